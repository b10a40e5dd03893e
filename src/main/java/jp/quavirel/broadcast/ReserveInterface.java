/*
 * Bridges client requests and tuner-service callbacks to reservation operations on the recording
 * service behind ControlInterface. Reservation-control callbacks are dispatched by request type to
 * methods that build a ReservationInfo from program, service and channel data, validate it with
 * checkReservationAvailable or checkReservationConflict, then create or update it. Client Messages
 * are handled by methods that unparcel reservation data from the Bundle and return a reply Message
 * whose arg1 carries the result. Update notifications start a ReservationListThread that copies
 * the service's list into the local reservation table and then tells every client, while bulk adds
 * run on a ReservationAddThread that replies per item and with a final tally.
 */
package jp.quavirel.broadcast;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import jp.co.quavirel.AirTunerService.BroadcastTypeT;
import jp.co.quavirel.AirTunerService.ChannelInfo;
import jp.co.quavirel.AirTunerService.ControlInterface;
import jp.co.quavirel.AirTunerService.Message.DeviceInfo;
import jp.co.quavirel.AirTunerService.Message.iCommandSettings;
import jp.co.quavirel.AirTunerService.ReservationInfo;
import jp.co.quavirel.AirTunerService.ReturnValue;
import jp.co.quavirel.AirTunerService.WebSocketProgram;
import jp.co.quavirel.AirTunerService.WebSocketReservation;
import jp.co.quavirel.AirTunerService.WebSocketService;
import jp.co.quavirel.db.ProviderUris;
import jp.quavirel.log.DeviceConfig;
import jp.quavirel.log.DownloadState;
import jp.quavirel.log.ReservationQuery;
import jp.quavirel.stationtv.util.LogHelper;

public class ReserveInterface
    implements ControlInterface.ReservationControlCallback,
        ControlInterface.ReservationUpdateCallback {
  /**
   * Supplies the client Messengers that broadcasts go to and the DeviceInfo used for storage
   * checks and for the UDN passed to list refreshes.
   */
  private ServiceContext host = null;
  private Context context;
  private ControlInterface controlInterface;
  /**
   * Most recently started list refresh; startListUpdate replaces it on every call, so
   * waitForUpdate joins only the latest thread.
   */
  private ReservationListThread updateThread = null;
  /**
   * Current bulk-add worker, replaced by each addReservationList call after any running one has
   * stopped.
   */
  private ReservationAddThread addThread;

  /**
   * Background refresh of the local reservation table, followed by a notification to every
   * registered client.
   */
  private class ReservationListThread extends Thread {
    private String udn;

    public ReservationListThread(String udn) {
      this.udn = udn;
    }

    @Override
    public void run() {
      // Runs the whole table rewrite first, so clients are told only after the rows are in place;
      // fetchReservationList is synchronized, so overlapping refresh threads run one after
      // another.
      fetchReservationList(this.udn);
      Message message = Message.obtain(null, 8004);
      for (Messenger m : host.getClientMessengers()) {
        try {
          // A fresh copy is obtained for each send because one Message instance cannot be handed
          // to several Messengers; a RemoteException from one client is logged and the loop goes
          // on to the rest.
          m.send(Message.obtain(message));
        } catch (RemoteException e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Adds a list of reservations one by one on its own thread, replying to a single Messenger after
   * each item and once more with the totals.
   */
  private class ReservationAddThread extends Thread {

    private List<jp.co.quavirel.AirTunerService.Message.ReservationInfo> reservations;
    private Messenger replyTo;
    /**
     * Volatile so a cancel() call from the handler thread is seen by run() at its next loop check.
     */
    private volatile boolean cancelled = false;

    public ReservationAddThread(
        List<jp.co.quavirel.AirTunerService.Message.ReservationInfo> aReservations,
        Messenger aMes) {
      this.reservations = aReservations;
      this.replyTo = aMes;
    }

    public void cancel() {
      cancelled = true;
    }

    @Override
    public void run() {
      int okCount = 0;
      int errCount = 0;

      // Calls pauseNotifyUpdate(0) before the loop and resumeNotifyUpdate(0) after it. The resume
      // call is still reached after a cancel, since cancelling only breaks out of the loop.
      controlInterface.pauseNotifyUpdate(0);
      Message message = Message.obtain(null, 8010);
      LogHelper.logDebug(TAG, "AddReservationList: size = " + reservations.size());
      for (jp.co.quavirel.AirTunerService.Message.ReservationInfo itr : reservations) {
        // Cancelling stops before the next item; the item in progress still completes and is
        // replied to, and items never reached are counted neither as ok nor as errors.
        if (cancelled) {
          break;
        }
        Message msgDataResponse = addReservationInfo(itr);
        // arg1 of 0 counts as success and any other value as an error. For example, three items
        // where only the second fails give two ok replies and one failure reply, then a final
        // message with arg1 2 and arg2 1.
        if (0 == msgDataResponse.arg1) {
          ++okCount;
        } else {
          ++errCount;
        }
        try {
          replyTo.send(msgDataResponse);
        } catch (RemoteException e) {
          e.printStackTrace();
        }
      }
      controlInterface.resumeNotifyUpdate(0);
      message.arg1 = okCount;
      message.arg2 = errCount;
      try {
        // The summary is always sent last, after every per-item reply, so a client can treat it as
        // the end of the batch.
        replyTo.send(message);
      } catch (RemoteException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Registers this instance for both update and control callbacks on the given ControlInterface;
   * release() undoes this registration.
   */
  public ReserveInterface(ControlInterface control, Context context, ServiceContext host) {
    controlInterface = control;
    this.context = context;
    this.host = host;
    control.setNotifyReservationUpdateCallback(this);
    control.setNotifyReservationControlCallBack(this);
  }

  private static final String TAG = "ReserveInterface";

  /**
   * Release resources for this instance
   */
  public void release() {
    // Callbacks are removed before waiting so no new refresh thread is started while the last one
    // is joined.
    controlInterface.removeNotifyReservationUpdateCallBack(this);
    controlInterface.removeNotifyReservationControlCallBack(this);
    waitForUpdate();
  }

  @Override
  public int onReservationControl(
      long objectId,
      int callType,
      int requestType,
      long quality,
      long repeatWeekDay,
      long serviceObjectId,
      long startTime,
      long duration) {
    if (callType != 1) {
      return 0;
    }
    if (requestType == 0) {
      return deleteReservation(objectId);
    } else if (requestType == 1) {
      return updateEpgReservation(objectId, quality, repeatWeekDay);
    } else if (requestType == 2) {
      return addEpgReservation(objectId, quality, repeatWeekDay);
    } else if (requestType == 3) {
      return updateManualReservation(
          objectId, quality, repeatWeekDay, serviceObjectId, startTime, duration);
    } else if (requestType == 4) {
      return addManualReservation(quality, repeatWeekDay, serviceObjectId, startTime, duration);
    } else {
      return 0;
    }
  }

  /**
   * Builds an EPG reservation from the first program found for objectId, resolving the channel
   * triplet and broadcast wave from the channel list. Returns -1 when no program is found, when
   * validation fails (clients are notified of the validation code) or when creation fails;
   * otherwise returns 0 and logs the added program.
   */
  public int addEpgReservation(long objectId, long quality, long repeatWeekDay) {
    int result = 0;

    List<WebSocketProgram> programs = controlInterface.getProgramData(objectId);
    if (programs.size() == 0) {
      return -1;
    }

    WebSocketProgram program = programs.get(0);
    ReservationInfo ri = new ReservationInfo();
    ri.setReservationType(ReservationInfo.ReservationTypeT.RT_EPG);
    ri.setTitle(program.getEventName());
    ri.setLabel("");
    ri.setDesiredPriority(0);
    ri.setEventId(program.getEventId());
    ri.setStartTime((int) program.getStartDate());
    ri.setDuration((int) (program.getEndDate() - program.getStartDate()));
    String chid = program.getChannelTableID();
    {
      // Scans for the channel whose ID equals the program's channel table ID and stops at the
      // first match. With no match, or a null ID, the network, stream and service IDs and the wave
      // stay unset; an unrecognised broadcast type leaves only the wave unset.
      ChannelInfo[] cis = controlInterface.getChannelList().getObjectArray();
      if (cis != null) {
        for (ChannelInfo ci : cis) {
          if (ci.getId().equals(chid)) {
            ri.setOriginalNetworkId(ci.getNetworkId());
            ri.setTransportStreamId(ci.getTsId());
            ri.setServiceId(ci.getServiceId());
            switch (ci.getBroadcastType()) {
              case BROADCAST_TYPE_TR:
                ri.setBroadcastWave(ReservationInfo.BroadcastWaveT.TR);
                break;
              case BROADCAST_TYPE_BS:
                ri.setBroadcastWave(ReservationInfo.BroadcastWaveT.BS);
                break;
              case BROADCAST_TYPE_CS:
                ri.setBroadcastWave(ReservationInfo.BroadcastWaveT.CS);
                break;
              default:
                break;
            }
            break;
          }
        }
      }
    }
    ri.setTimeMigration(1);
    // A repeatWeekDay of 0 means a one-time recording: one repeat and no weekday. Any other value
    // becomes the weekday field, with a repeat count of 0.
    if (repeatWeekDay == 0l) {
      ri.setRepeatCount(1);
      ri.setRepeatWeekDay(0);
    } else {
      ri.setRepeatCount(0);
      ri.setRepeatWeekDay((int) repeatWeekDay);
    }
    // The quality passed in is one-based and the stored quality is zero-based, so a quality of 1
    // becomes quality 0.
    ri.setRecordContentQuality((int) quality - 1);
    // Validation runs before anything is sent to the service; on failure the returned code goes to
    // every client through notifyError and creation is skipped.
    int errCode = checkReservationAvailable(context, ri, host.getDeviceInfo());
    if (errCode != 0) {
      notifyError(errCode);
      return -1;
    }

    ReturnValue rval = controlInterface.createDmsReservation(ri);
    if (rval != null) {
      // An error of Integer.MIN_VALUE is accepted like 0, so only other nonzero codes or a null
      // return make the result -1.
      if ((rval.getError() != 0)
          && (rval.getError()) != Integer.MIN_VALUE) {
        result = -1;
      }
    } else {
      result = -1;
    }

    if (result == 0) {
      controlInterface.sendLogReservationAddedEpg(program, chid);
    }
    return result;
  }

  /**
   * Rebuilds an existing EPG reservation with new quality and repeat settings while keeping its
   * title, priority, event, start and duration. Result starts at -1, so a lookup that finds a
   * reservation of another record type returns -1 without checking or updating.
   */
  public int updateEpgReservation(long objectId, long quality, long repeatWeekDay) {
    int result = -1;

    List<WebSocketReservation> reservations = controlInterface.getReservations(objectId, false);
    if (reservations.size() == 0) {
      return -1;
    }

    WebSocketReservation reservation = reservations.get(0);
    ReservationInfo ri = new ReservationInfo();
    // The reservation ID is derived from the object ID, and the update call below uses it to
    // address the existing entry.
    ri.setId(WebSocketReservation.toReservationId(reservation.getObjectId()));
    // record type 2: EPG reservation
    if (reservation.getRecordType() == WebSocketReservation.RECORD_TYPE_EPG) {
      ri.setReservationType(ReservationInfo.ReservationTypeT.RT_EPG);
      ri.setEventId(reservation.getProgram().getEventId());
      ri.setTitle(reservation.getTitle());
      ri.setDesiredPriority(reservation.getDesiredPriority());
      ri.setStartTime((int) reservation.getStartDate());
      ri.setDuration((int) reservation.getDuration());
      String chid = reservation.getChannelTableID();
      {
        ChannelInfo[] cis = controlInterface.getChannelList().getObjectArray();
        if (cis != null) {
          for (ChannelInfo ci : cis) {
            if (ci.getId().equals(chid)) {
              ri.setOriginalNetworkId(ci.getNetworkId());
              ri.setTransportStreamId(ci.getTsId());
              ri.setServiceId(ci.getServiceId());
              switch (ci.getBroadcastType()) {
                case BROADCAST_TYPE_TR:
                  ri.setBroadcastWave(ReservationInfo.BroadcastWaveT.TR);
                  break;
                case BROADCAST_TYPE_BS:
                  ri.setBroadcastWave(ReservationInfo.BroadcastWaveT.BS);
                  break;
                case BROADCAST_TYPE_CS:
                  ri.setBroadcastWave(ReservationInfo.BroadcastWaveT.CS);
                  break;
                default:
                  break;
              }
              break;
            }
          }
        }
      }
      ri.setTimeMigration(1);
      if (repeatWeekDay == 0l) {
        ri.setRepeatCount(1);
        ri.setRepeatWeekDay(0);
      } else {
        ri.setRepeatCount(0);
        ri.setRepeatWeekDay((int) repeatWeekDay);
      }
      ri.setRecordContentQuality((int) quality - 1);

      // Checks conflicts only, passing no DeviceInfo; in checkReservationConflict the storage
      // branch applies only to manual reservations anyway.
      int errCode = checkReservationConflict(context, ri, null);
      if (errCode != 0) {
        notifyError(errCode);
        return -1;
      }

      // The service returns the updated reservation, or null on failure, which leaves the result
      // at -1 without notifying clients.
      ri = controlInterface.updateDmsReservation(ri.getId(), ri);
      if (ri != null) {
        result = 0;
      }
    }
    return result;
  }

  /**
   * Builds a time-specified reservation for the first service matching serviceObjectId, with an
   * empty title and the caller's start and duration. Returns -1 when no service is found, when
   * validation fails, or when creation fails; the latter also sends error 201 to clients. On
   * success it logs the addition with the stored start and duration.
   */
  public int addManualReservation(
      long quality, long repeatWeekDay, long serviceObjectId, long startTime, long duration) {
    int result = 0;

    List<WebSocketService> services = controlInterface.getServiceDataListObjectId(serviceObjectId);
    if (services.size() == 0) {
      return -1;
    }

    WebSocketService service = services.get(0);
    ReservationInfo ri = new ReservationInfo();
    ri.setReservationType(ReservationInfo.ReservationTypeT.RT_MANUAL);
    ri.setTitle("");
    ri.setLabel("");
    ri.setDesiredPriority(0);
    ri.setStartTime((int) startTime);
    ri.setDuration((int) duration);
    String chid = service.getChannelTableID();
    {
      ChannelInfo[] cis = controlInterface.getChannelList().getObjectArray();
      if (cis != null) {
        for (ChannelInfo ci : cis) {
          if (ci.getId().equals(chid)) {
            ri.setOriginalNetworkId(ci.getNetworkId());
            ri.setTransportStreamId(ci.getTsId());
            ri.setServiceId(ci.getServiceId());
            switch (ci.getBroadcastType()) {
              case BROADCAST_TYPE_TR:
                ri.setBroadcastWave(ReservationInfo.BroadcastWaveT.TR);
                break;
              case BROADCAST_TYPE_BS:
                ri.setBroadcastWave(ReservationInfo.BroadcastWaveT.BS);
                break;
              case BROADCAST_TYPE_CS:
                ri.setBroadcastWave(ReservationInfo.BroadcastWaveT.CS);
                break;
              default:
                break;
            }
            break;
          }
        }
      }
    }
    ri.setTimeMigration(1);
    if (repeatWeekDay == 0l) {
      ri.setRepeatCount(1);
      ri.setRepeatWeekDay(0);
    } else {
      ri.setRepeatCount(0);
      ri.setRepeatWeekDay((int) repeatWeekDay);
    }
    ri.setRecordContentQuality((int) quality - 1);
    int errCode = checkReservationAvailable(context, ri, host.getDeviceInfo());
    if (errCode != 0) {
      notifyError(errCode);
      return -1;
    }

    // Unlike the EPG path, any nonzero error here counts as failure.
    ReturnValue rval = controlInterface.createDmsReservation(ri);
    if (rval != null) {
      if (rval.getError() != 0) {
        notifyError(201);
        result = -1;
      }
    } else {
      notifyError(201);
      result = -1;
    }

    if (result == 0) {
      controlInterface.sendLogReservationAddedTime(
          service, ri.getStartTime(), ri.getDuration());
    }
    return result;
  }

  /**
   * Requires both the reservation and the target service to exist, otherwise returns -1. Only
   * manual reservations are rebuilt; any other record type returns -1 untouched.
   */
  public int updateManualReservation(
      long objectId,
      long quality,
      long repeatWeekDay,
      long serviceObjectId,
      long startTime,
      long duration) {
    int result = -1;
    boolean msgfg = false;

    List<WebSocketReservation> reservations = controlInterface.getReservations(objectId, false);
    if (reservations.size() == 0) {
      return -1;
    }
    WebSocketReservation reservation = reservations.get(0);

    List<WebSocketService> services = controlInterface.getServiceDataListObjectId(serviceObjectId);
    if (services.size() == 0) {
      return -1;
    }
    WebSocketService service = services.get(0);

    ReservationInfo ri = new ReservationInfo();
    ri.setId(WebSocketReservation.toReservationId(reservation.getObjectId()));
    // record type 3: manual (time specified) reservation
    if (reservation.getRecordType() == WebSocketReservation.RECORD_TYPE_MANUAL) {
      ri.setReservationType(ReservationInfo.ReservationTypeT.RT_MANUAL);
      ri.setTitle(reservation.getTitle());
      ri.setDesiredPriority(reservation.getDesiredPriority());
      ri.setStartTime((int) startTime);
      ri.setDuration((int) duration);
      String chid = service.getChannelTableID();
      {
        ChannelInfo[] cis = controlInterface.getChannelList().getObjectArray();
        if (cis != null) {
          for (ChannelInfo ci : cis) {
            if (ci.getId().equals(chid)) {
              ri.setOriginalNetworkId(ci.getNetworkId());
              ri.setTransportStreamId(ci.getTsId());
              ri.setServiceId(ci.getServiceId());
              switch (ci.getBroadcastType()) {
                case BROADCAST_TYPE_TR:
                  ri.setBroadcastWave(ReservationInfo.BroadcastWaveT.TR);
                  break;
                case BROADCAST_TYPE_BS:
                  ri.setBroadcastWave(ReservationInfo.BroadcastWaveT.BS);
                  break;
                case BROADCAST_TYPE_CS:
                  ri.setBroadcastWave(ReservationInfo.BroadcastWaveT.CS);
                  break;
                default:
                  break;
              }
              break;
            }
          }
        }
      }
      ri.setTimeMigration(1);
      if (repeatWeekDay == 0l) {
        ri.setRepeatCount(1);
        ri.setRepeatWeekDay(0);
      } else {
        ri.setRepeatCount(0);
        ri.setRepeatWeekDay((int) repeatWeekDay);
      }
      ri.setRecordContentQuality((int) quality - 1);
      // Passing DeviceInfo enables the storage check in checkReservationConflict, which leaves
      // this reservation's own entry out of the existing total so its old estimate is not counted
      // twice.
      int errCode = checkReservationConflict(context, ri, host.getDeviceInfo());
      if (errCode != 0) {
        notifyError(errCode);
        return -1;
      }

      ri = controlInterface.updateDmsReservation(ri.getId(), ri);
      // A null result sends error 202 to clients.
      if (ri == null) {
        notifyError(202);
        result = -1;
      } else {
        result = 0;
      }
      if (result == 0) {
        // Compares against the reservation as it was before the update and patches that local
        // copy, so the update log is sent only when start, duration or channel actually changed.
        if (reservation.getStartDate() != startTime) {
          reservation.setStartDate(startTime);
          msgfg = true;
        }
        if (reservation.getDuration() != duration) {
          reservation.setDuration(duration);
          msgfg = true;
        }
        // A channel change is detected only when both the old and the new channel IDs are non-null
        // and differ.
        if ((reservation.getChannelTableID() != null)
            && (chid != null)
            && (!chid.equals(reservation.getChannelTableID()))) {
          reservation.setChannelTableID(chid);
          reservation.setServiceInfo(service);
          msgfg = true;
        }
        if (msgfg) {
          controlInterface.sendLogReservationUpdated(reservation);
        }
      }
    }

    return result;
  }

  /**
   * Deletes by the reservation ID derived from objectId and returns the service's result
   * unchanged. On success, the deletion log is sent only if a lookup by the same object ID still
   * returns an entry.
   */
  public int deleteReservation(long objectId) {
    String reservationId = WebSocketReservation.toReservationId(objectId);
    int result = controlInterface.deleteDmsReservation(reservationId);
    if (result == 0) {
      List<WebSocketReservation> list = controlInterface.getReservations(objectId, false);
      if (list.size() != 0) {
        controlInterface.sendLogReservationDeleted(list.get(0));
      }
    }
    return result;
  }

  /**
   * Handles a client delete request. The reply's arg1 is -1 when the Bundle has no ReservationId,
   * otherwise the service's result, with the ID echoed back so the client can match the reply to
   * its request.
   */
  public Message removeReservation(Message aMsg) {
    Message msgResponse = Message.obtain(null, 8000);
    String reservationId = aMsg.getData().getString("ReservationId");

    LogHelper.logDebug("", "RemoveReservation " + reservationId);
    if (reservationId == null) {
      msgResponse.arg1 = -1;
      return msgResponse;
    }
    msgResponse.arg1 = controlInterface.deleteDmsReservation(reservationId);
    msgResponse.getData().putString("ReservationId", reservationId);
    return msgResponse;
  }

  /**
   * Converts the parcelled message form into the service's ReservationInfo. Type codes 0, 1 and 2
   * become direct, manual and EPG, and any other code leaves the type unset; protection becomes
   * desired priority, and the channel ID is resolved to network, stream and service IDs through
   * the channel list.
   */
  private ReservationInfo fromMessageInfo(
      jp.co.quavirel.AirTunerService.Message.ReservationInfo info) {
    ReservationInfo ri = new ReservationInfo();
    ri.setId(info.GetReservationId());

    switch (info.GetReservationType()) {
      case 0:
        ri.setReservationType(ReservationInfo.ReservationTypeT.RT_DIRECT);
        break;
      case 1:
        ri.setReservationType(ReservationInfo.ReservationTypeT.RT_MANUAL);
        break;
      case 2:
        ri.setReservationType(ReservationInfo.ReservationTypeT.RT_EPG);
        break;
      default:
        break;
    }
    ri.setTitle(info.GetTitle());
    ri.setLabel(info.GetLabel());
    ri.setDesiredPriority(info.GetProtection());
    ri.setEventId(info.GetEventId());
    ri.setStartTime(info.GetStartTime());
    ri.setDuration(info.GetDuration());
    String chid = info.GetChannelId();
    {
      ChannelInfo[] cis = controlInterface.getChannelList().getObjectArray();
      if (cis != null) {
        for (ChannelInfo ci : cis) {
          if (ci.getId().equals(chid)) {
            ri.setOriginalNetworkId(ci.getNetworkId());
            ri.setTransportStreamId(ci.getTsId());
            ri.setServiceId(ci.getServiceId());
            switch (ci.getBroadcastType()) {
              case BROADCAST_TYPE_TR:
                ri.setBroadcastWave(ReservationInfo.BroadcastWaveT.TR);
                break;
              case BROADCAST_TYPE_BS:
                ri.setBroadcastWave(ReservationInfo.BroadcastWaveT.BS);
                break;
              case BROADCAST_TYPE_CS:
                ri.setBroadcastWave(ReservationInfo.BroadcastWaveT.CS);
                break;
              default:
                break;
            }
            break;
          }
        }
      }
    }
    ri.setTimeMigration(info.GetTimeMigration());
    ri.setRepeatCount(info.GetRecordCount());
    ri.setRepeatWeekDay(info.GetRepeatDayOfTheWeek());
    ri.setRecordContentQuality(info.GetRecQuality());

    return ri;
  }

  /**
   * Reverse mapping for replies: the three known types become 0, 1 and 2, and the channel ID is
   * copied as it is rather than resolved. The duplicate-weekday and child flags are also carried
   * over.
   */
  private jp.co.quavirel.AirTunerService.Message.ReservationInfo toMessageInfo(
      ReservationInfo ri) {
    jp.co.quavirel.AirTunerService.Message.ReservationInfo info =
        new jp.co.quavirel.AirTunerService.Message.ReservationInfo();
    info.SetReservationId(ri.getId());
    if (ri.getReservationType() == ReservationInfo.ReservationTypeT.RT_DIRECT) {
      info.SetReservationType(0);
    }
    if (ri.getReservationType() == ReservationInfo.ReservationTypeT.RT_MANUAL) {
      info.SetReservationType(1);
    }
    if (ri.getReservationType() == ReservationInfo.ReservationTypeT.RT_EPG) {
      info.SetReservationType(2);
    }
    info.SetTitle(ri.getTitle());
    info.SetLabel(ri.getLabel());
    info.SetProtection(ri.getDesiredPriority());
    info.SetEventId(ri.getEventId());
    info.SetStartTime(ri.getStartTime());
    info.SetDuration(ri.getDuration());
    info.SetChannelId(ri.getChannelId());
    info.SetTimeMigration(ri.getTimeMigration());
    info.SetRecordCount(ri.getRepeatCount());
    info.SetRepeatDayOfTheWeek(ri.getRepeatWeekDay());
    info.SetIsChild(ri.getIsChild());
    info.SetDuplicateWeekDay(ri.getDuplicateWeekDay());

    return info;
  }

  /**
   * Updates the reservation sent by a client. The class loader must be set on the Bundle before
   * getParcelable so the app's ReservationInfo Parcelable can be recreated. The reply's arg1 is -1
   * on failure, or 0 with the ID and DuplicateWeekDay returned by the service.
   */
  public Message updateReservation(Message aMsg) {
    Bundle bundle = aMsg.getData();
    bundle.setClassLoader(context.getClassLoader());
    jp.co.quavirel.AirTunerService.Message.ReservationInfo info =
        bundle.getParcelable("ReservationInfo");
    ReservationInfo ri = fromMessageInfo(info);
    ReservationInfo riResponse = controlInterface.updateDmsReservation(info.GetReservationId(), ri);

    Message msgResponse = Message.obtain(null, 8001);
    if (riResponse == null) {
      msgResponse.arg1 = -1;
    } else {
      LogHelper.logDebug(
          "",
          "UPDATE_RESERVATION: ReservationId = "
              + riResponse.getId()
              + ", DuplicateWeekDay = "
              + riResponse.getDuplicateWeekDay());
      msgResponse.arg1 = 0;
      msgResponse.getData().putString("ReservationId", riResponse.getId());
      msgResponse
          .getData()
          .putInt("DuplicateWeekDay", riResponse.getDuplicateWeekDay());
    }
    return msgResponse;
  }

  /**
   * Shared by single and bulk adds. The reply's arg1 is -1 when the service returns nothing, the
   * service's own code when it reports an error, -1 when there is no error but no reservation
   * object, and otherwise 0 with the new ID and DuplicateWeekDay.
   */
  private Message addReservationInfo(
      jp.co.quavirel.AirTunerService.Message.ReservationInfo aInfo) {
    LogHelper.logDebug(TAG, "Enter AddReservation");
    ReservationInfo riRequest = fromMessageInfo(aInfo);
    ReturnValue rval = controlInterface.createDmsReservation(riRequest);
    ReservationInfo riResponse =
        (ReservationInfo) ((rval == null) ? null : rval.getObject());
    Message msgResponse = Message.obtain(null, 8003);
    if (rval == null) {
      msgResponse.arg1 = -1;
    } else {
      if (rval.getError() != 0) {
        msgResponse.arg1 = rval.getError();
      } else if (riResponse == null) {
        msgResponse.arg1 = -1;
      } else {
        LogHelper.logDebug(
            "",
            "ADD_RESERVATION: ReservationId = "
                + riResponse.getId()
                + ", DuplicateWeekDay = "
                + riResponse.getDuplicateWeekDay());
        msgResponse.arg1 = 0;
        msgResponse.getData().putString("ReservationId", riResponse.getId());
        msgResponse
            .getData()
            .putInt("DuplicateWeekDay", riResponse.getDuplicateWeekDay());
      }
    }
    LogHelper.logDebug(TAG, "Exit AddReservation");
    return msgResponse;
  }
  /**
   * Synchronous single add; the reply is returned directly instead of going through replyTo.
   */
  public Message addReservation(Message aMsg) {
    Bundle bundle = aMsg.getData();
    bundle.setClassLoader(context.getClassLoader());
    jp.co.quavirel.AirTunerService.Message.ReservationInfo info =
        bundle.getParcelable("ReservationInfo");
    return  addReservationInfo(info);
  }

  /**
   * Starts an asynchronous bulk add and returns null, because every reply for the batch goes to
   * aMsg.replyTo from the worker thread. A missing list returns an empty reply at once, with arg1
   * and arg2 both 0.
   */
  public Message addReservationList(Message aMsg) {
    LogHelper.logDebug(TAG, "Enter AddReservationList");
    Bundle bundle = aMsg.getData();
    bundle.setClassLoader(context.getClassLoader());

    ArrayList<jp.co.quavirel.AirTunerService.Message.ReservationInfo> reservationInfoList =
            bundle.getParcelableArrayList("ReservationInfoList");
    Message msgResponse = Message.obtain(null, 8010);
    if (reservationInfoList == null) {
      LogHelper.logDebug(TAG, "AddReservationList: reservationInfoList == null");
      return msgResponse;
    }
    // Cancel a running add thread and wait for it to finish
    if (addThread != null && addThread.isAlive()) {
      addThread.cancel();
      // Polls every millisecond until the old worker has exited, so two workers never interleave
      // their pause and resume calls or their replies.
      while (addThread.isAlive()) {
        try {
          Thread.sleep(1);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
    }
    addThread = new ReservationAddThread(reservationInfoList, aMsg.replyTo);
    addThread.start();
    LogHelper.logDebug(TAG, "Exit AddReservationList");
    return null;
  }

  /**
   * Only raises the cancel flag and does not wait. The running worker still finishes its current
   * item and sends its summary; returns null because no direct reply is made.
   */
  public Message cancelReservationList(Message aMsg) {
    if (addThread != null && addThread.isAlive()) {
      addThread.cancel();
    }
    return null;
  }

  /**
   * Dry-runs a registration through the service. On success the reply's arg1 is 0 and each
   * returned entry is stored under "Reservation" plus its index, for example Reservation0 and
   * Reservation1. An empty result still gives arg1 0 and no entries, while a null result gives -1.
   */
  public Message testReservation(Message aMsg) {
    Bundle bundle = aMsg.getData();
    bundle.setClassLoader(context.getClassLoader());
    jp.co.quavirel.AirTunerService.Message.ReservationInfo info =
        bundle.getParcelable("ReservationInfo");
    ReservationInfo ri = fromMessageInfo(info);
    ReservationInfo[] riResponse = controlInterface.testRegisterDmsReservation(ri);
    Message msgResponse = Message.obtain(null, 8009);
    if (null == riResponse) {
      msgResponse.arg1 = -1;
    } else {
      LogHelper.logDebug("TestReservation", "TestReservation size : " + riResponse.length);
      msgResponse.arg1 = 0;
      for (int i = 0; i < riResponse.length; i++) {
        jp.co.quavirel.AirTunerService.Message.ReservationInfo consumeRi = toMessageInfo(riResponse[i]);
        msgResponse.getData().putParcelable("Reservation" + i, consumeRi);
        LogHelper.logDebug("TestReservation", "TestReservation date : " + consumeRi.GetStartTime());
      }
    }
    return msgResponse;
  }

  /**
   * Same as testReservation for a list of requests, replying under a different code. A missing
   * list is treated as empty, and an empty array is still passed to the service.
   */
  public Message testReservationMulti(Message aMsg) {

    Bundle bundle = aMsg.getData();
    bundle.setClassLoader(context.getClassLoader());
    ArrayList<jp.co.quavirel.AirTunerService.Message.ReservationInfo> ins = bundle.getParcelableArrayList("ReservationInfoList");
    ReservationInfo[] ri = new ReservationInfo[(ins == null) ? 0 : ins.size()];
    for( int i = 0; i < ri.length; i++ ){
      jp.co.quavirel.AirTunerService.Message.ReservationInfo aInfo = ins.get(i);
      ri[i] = fromMessageInfo(aInfo);
    }

    LogHelper.logDebug("TestReservation", "testRegisterDmsReservationMulti size : " + ri.length);
    // ri[0] is read here only when the incoming list holds at least one entry.
    if (ri.length > 0) {
      LogHelper.logDebug("TestReservation", "testRegisterDmsReservationMulti size : " + ri[0].getTitle());
    }

    ReservationInfo[] riResponse = controlInterface.testRegisterDmsReservationMulti(ri);
    Message msgResponse = Message.obtain(null, 8012);
    if (null == riResponse) {
      msgResponse.arg1 = -1;
    } else {
      LogHelper.logDebug("TestReservation", "TestReservation size : " + riResponse.length);
      msgResponse.arg1 = 0;
      for (int i = 0; i < riResponse.length; i++) {
        jp.co.quavirel.AirTunerService.Message.ReservationInfo consumeRi = toMessageInfo(riResponse[i]);
        msgResponse.getData().putParcelable("Reservation" + i, consumeRi);
        LogHelper.logDebug("TestReservation", "TestReservation date : " + consumeRi.GetStartTime());
      }
    }
    return msgResponse;
  }


  /**
   * Returns the current settings parcelled under "iCommandSettings"; the reply's arg1 stays 0.
   */
  public Message getCommandSettings(Message aMsg) {
    iCommandSettings setting = controlInterface.getICommandSettings();
    Message msgResponse = Message.obtain(null, 8006);
    msgResponse.getData().putParcelable("iCommandSettings", setting);
    return msgResponse;
  }

  /**
   * Applies client settings and returns the service's result code in arg1.
   */
  public Message setCommandSettings(Message aMsg) {
    Bundle bundle = aMsg.getData();
    bundle.setClassLoader(context.getClassLoader());
    iCommandSettings setting = bundle.getParcelable("iCommandSettings");
    int result = controlInterface.setICommandSettings(setting);
    Message msgResponse = Message.obtain(null, 8007);
    msgResponse.arg1 = result;
    return msgResponse;
  }

  /**
   * Runs the service's test and returns its result code in arg1.
   */
  public Message commandTest(Message aMsg) {
    int result = controlInterface.iCommandTest();
    Message msgResponse = Message.obtain(null, 8008);
    msgResponse.arg1 = result;
    return msgResponse;
  }

  @Override
  public void onReservationUpdated() {
    LogHelper.logDebug(TAG, "NOTIFY_UPDATE_RESERVATION_INFO");
    startListUpdate(host.getDeviceInfo().GetUDN());
  }

  /**
   * Does not check for a running refresh; the earlier thread keeps running but is no longer
   * referenced, and the two run their table rewrites one after another.
   */
  public void startListUpdate(String udn) {
    updateThread = new ReservationListThread(udn);
    updateThread.start();
  }
  /**
   * Blocks until the latest refresh finishes; an interrupt is logged and the wait ends early.
   */
  public void waitForUpdate() {
    if( updateThread != null ){
      try {
        updateThread.join();
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
}



  /**
   * Rewrites the local reservation table from the service's list, bracketed by the before and
   * after database-update calls, which are made on every path. A null list deletes every row and
   * returns early. Otherwise one row per reservation is built and the whole batch is written with
   * a single insertRows call.
   */
  private synchronized void fetchReservationList(String udn) {
    LogHelper.logDebug("AirTunerService", "Enter GetReservationList");
    logMemory("before GetReservationList");

    controlInterface.beforeReservationDBUpdate();

    ReservationInfo[] reservationList = controlInterface.getRecReserveList();
    if (reservationList == null) {
      LogHelper.logInfo("AirTunerService", "reservationList == null");
      TunerDbAccess.deleteAll(context, "reservation");
      controlInterface.afterReservationDBUpdate();
      return;
    }

    LogHelper.logInfo("AirTunerService", "reservationList.length = " + reservationList.length);
    List<ContentValues> valuesList = new ArrayList<>();

    for (int i = 0; i < reservationList.length; i++) {
      ContentValues values = new ContentValues();
      BroadcastTypeT bt = BroadcastTypeT.BROADCAST_TYPE_TR;
      switch (reservationList[i].getBroadcastWave()) {
        case TR:
          bt = BroadcastTypeT.BROADCAST_TYPE_TR;
          break;
        case BS:
          bt = BroadcastTypeT.BROADCAST_TYPE_BS;
          break;
        case CS:
          bt = BroadcastTypeT.BROADCAST_TYPE_CS;
          break;
        default:
          break;
      }

      // One row per reservation; enums are stored as integers (direct 0, manual 1, EPG 2; idle 0
      // through done 4), and a value outside those cases leaves its column out of the row.
      values.put("reservationID", reservationList[i].getId());
      values.put("eventID", reservationList[i].getEventId());
      values.put("channelTableID",
                 reservationList[i].getChannelId());
      {
        values.put("title", reservationList[i].getTitle());

        switch (reservationList[i].getReservationType()) {
          case RT_DIRECT:
            values.put("reservationType", 0);
            break;
          case RT_MANUAL:
            values.put("reservationType", 1);
            break;
          case RT_EPG:
            values.put("reservationType", 2);
            break;
          default:
            break;
        }
        values.put("protection", reservationList[i].getDesiredPriority());
        values.put("desiredRecordQuality",
                   reservationList[i].getRecordContentQuality() );
        values.put("scheduledStartDateTime",
                   reservationList[i].getStartTime());
        values.put("scheduledDuration",
                   reservationList[i].getDuration());
        values.put("repeatDayOfTheWeek",
                   reservationList[i].getRepeatWeekDay());
        values.put("totalDesiredRecordCount",
                   reservationList[i].getRepeatCount());
        values.put("timeMigration",
                   reservationList[i].getTimeMigration());

        switch (reservationList[i].getScheduleState()) {
          case SS_IDLE:
            values.put("scheduleState", 0);
            break;
          case SS_PREPARING:
            values.put("scheduleState", 1);
            break;
          case SS_RUNNING:
            values.put("scheduleState", 2);
            break;
          case SS_INDEFINITE_END:
            values.put("scheduleState", 3);
            break;
          case SS_DONE:
            values.put("scheduleState", 4);
            break;
          default:
            break;
        }

        values.put("currentRecordCount",
                   reservationList[i].getCurrentRecordCount());
        values.put("failRecordCount",
                   reservationList[i].getFailRecordCount());
        values.put("failRecordState",
                   reservationList[i].getFailRecordState());

        values.put("label", reservationList[i].getLabel());
        values.put("duplicateWeekDay",
                   reservationList[i].getDuplicateWeekDay());
        values.put("isChild", reservationList[i].getIsChild());
        values.put("caProgramInfo", reservationList[i].getPayService());
      }
      valuesList.add(values);
    }
    TunerDbAccess.insertRows(context, "reservation", valuesList, true, null, null);
    valuesList.clear();

    System.gc();
    controlInterface.afterReservationDBUpdate();
    logMemory("after GetReservationList");
    LogHelper.logDebug("AirTunerService", "Exit GetReservationList");
  }

  /**
   * Logs heap figures in kilobytes using integer division; for example a total of 268,435,456
   * bytes logs as 262144.
   */
  public void logMemory(String title) {
    Runtime systemTotalMemory = Runtime.getRuntime();
    int totalMemory = (int) (systemTotalMemory.totalMemory() / 1024);
    int freeMemory = (int) (systemTotalMemory.freeMemory() / 1024);
    int usedMemory = (int) ((systemTotalMemory.totalMemory() - systemTotalMemory.freeMemory()) / 1024);
    int maxMemory = (int) (systemTotalMemory.maxMemory() / 1024);
    LogHelper.logDebug("AirTunerService", title + ": totalMemory[KB] = " + totalMemory);
    LogHelper.logDebug("AirTunerService", title + ": freeMemory[KB] = " + freeMemory);
    LogHelper.logDebug("AirTunerService", title + ": usedMemory[KB] = " + usedMemory);
    LogHelper.logDebug("AirTunerService", title + ": maxMemory[KB] = " + maxMemory);
  }

  /**
   * Sends the code in arg1 of a fresh copy for every client, so validation failures from the add
   * and update paths reach all clients, not only the requester.
   */
  public void notifyError(int code) {
    LogHelper.logDebug("ServiceInterface", "NOTIFY_RESERVATION_ERROR");
    Message message = Message.obtain(null, 8013);
    message.arg1 = code;
    for (Messenger m : host.getClientMessengers()) {
      try {
        m.send(Message.obtain(message));
      } catch (RemoteException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Sums the estimated bytes of the reservations loaded by ReservationQuery at the given rate.
   * When ignore and its ID are non-null, the entry whose name equals that ID is skipped; otherwise
   * every entry counts.
   */
  public static long sumEstimatedBytes(Context context, ReservationInfo ignore, int rate) {
    long total = 0;

    List<DownloadState> list = new LinkedList<>();
    ReservationQuery.loadReservations(context, list, 1);
    for (int i = 0; i < list.size(); ++i) {
      if (ignore == null || ignore.getId() == null) {
        total += list.get(i).estimateBytes(rate);
      } else {
        if (!ignore.getId().equals(list.get(i).getName())) {
          total += list.get(i).estimateBytes(rate);
        }
      }
    }

    return total;
  }

  /**
   * Counts rows in the recorded-content provider, returning 0 when the query yields no cursor; the
   * cursor is closed in every case.
   */
  public static int countReservations(Context context) {
    Cursor cursor = null;

    try {
      cursor = context.getContentResolver().query(ProviderUris.RecContentUris.uri, null, null, null, null);
      return (cursor != null) ? cursor.getCount() : 0;
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  /**
   * Scales duration by the rate for rateParam, times 1024, divided by 3600. For example, a
   * duration of 1800 at a rate of 8.0 gives 1800 times 8 times 1024 divided by 3600, which is
   * 4096.
   */
  public long estimateSizeBytes(ReservationInfo rinfo, int rateParam) {

    final float rate = DeviceConfig.getRate(rateParam);
    return (long) ((long) rinfo.getDuration() * rate * 1024.0F / 3600.0);
  }

  /**
   * Returns 0 if the reservation can be registered, otherwise an error code.
   */
  public int checkReservationAvailable(Context context, ReservationInfo rinfo, DeviceInfo aDeviceInfo) {

    // too many reservations
    if (ReservationQuery.countPending(context, 0, false)
        >= DeviceConfig.getBufferSize()) {
      // Checks run in a fixed order and the first failing one decides the code, so with too many
      // pending reservations a storage problem is never reported.
      return 3;
    }

    // too many recorded contents
    final int totalCount = countReservations(context);
    if (totalCount >= DeviceConfig.getTimeoutMs()) {
      return 4;
    }

    if (aDeviceInfo != null) {
      // The storage checks are skipped when no DeviceInfo is given: a missing device gives 6, an
      // uninitialised one gives 5.
      if (aDeviceInfo.GetStorageState() == DeviceInfo.StrageState.NOT_CONNECTED) {
        return 6;
      }

      if (aDeviceInfo.GetStorageState() == DeviceInfo.StrageState.NOT_INITIALIZED) {
        return 5;
      }

      // space needed by the existing reservations plus this one, in megabytes
      long reservedBytes = sumEstimatedBytes(context, null, aDeviceInfo.GetStorageAssumedBitrate());
      // In ATS mode existing reservations are not counted, so only the new reservation's estimate
      // is compared with free space.
      reservedBytes = (DeviceConfig.isAtsMode()) ? 0 : reservedBytes;
      long reservationNeedBytes = estimateSizeBytes(rinfo, aDeviceInfo.GetStorageAssumedBitrate()) + reservedBytes;
      // Free space is floored to whole megabytes: 5,242,880 free bytes gives 5, so any need above
      // 5 returns 7.
      long storageEnableMegBytes = (aDeviceInfo.GetStorageFreeByte() / 1024) / 1024;

      if (storageEnableMegBytes < reservationNeedBytes) {
        return 7;
      }
    }

    // Conflict checks come last and receive no DeviceInfo, so the storage comparison is not
    // repeated there.
    return checkReservationConflict(context, rinfo, null);
  }

  /**
   * Returns the first matching code: 2 for an EPG event conflict, 7 for too little space for a
   * manual reservation when DeviceInfo is given, 1 for an overlap with a scheduled entry, 102 or
   * 101 when this reservation is already running or preparing, and 0 otherwise.
   */
  public int checkReservationConflict(Context context, ReservationInfo rinfo, DeviceInfo aDeviceInfo) {
    int waveType = -1;
    if (rinfo.getReservationType() == ReservationInfo.ReservationTypeT.RT_EPG) {
      // Broadcast waves map to 0, 1 and 2; an unset wave leaves -1, which is still passed to
      // hasConflict.
      waveType = (rinfo.getBroadcastWave() == ReservationInfo.BroadcastWaveT.TR) ? 0 : waveType;
      waveType = (rinfo.getBroadcastWave() == ReservationInfo.BroadcastWaveT.BS) ? 1 : waveType;
      waveType = (rinfo.getBroadcastWave() == ReservationInfo.BroadcastWaveT.CS) ? 2 : waveType;
      if (ReservationQuery.hasConflict(context,
          rinfo.getId(),
          rinfo.getEventId(),
          waveType,
          rinfo.getTransportStreamId())) {
        return 2;
      }
    }

    if (rinfo.getReservationType() == ReservationInfo.ReservationTypeT.RT_MANUAL
        && aDeviceInfo != null) {
      // Passes rinfo as the entry to ignore, so when rinfo already has an ID its existing estimate
      // is left out of the total.
      long reservedBytes = sumEstimatedBytes(context, rinfo, aDeviceInfo.GetStorageAssumedBitrate());
      reservedBytes = (DeviceConfig.isAtsMode()) ? 0 : reservedBytes;
      long reservationNeedBytes = estimateSizeBytes(rinfo, aDeviceInfo.GetStorageAssumedBitrate()) + reservedBytes;
      long storageEnableMegBytes = (aDeviceInfo.GetStorageFreeByte() / 1024) / 1024;
      if (storageEnableMegBytes < reservationNeedBytes) {
        return 7;
      }
    }

    // overlaps an existing reservation
    DownloadState state = ReservationQuery.findScheduled(context, rinfo.getId(), rinfo.getStartTime(), rinfo.getDuration());
    if (state != null) {
      return 1;
    }

    // New reservations have no ID and skip this state check; a running state is checked before a
    // preparing one.
    if (rinfo.getId() != null) {
      state = ReservationQuery.findReservation(context, rinfo.getId(), 0);
      if (state != null) {
        if (state.isRunning()) {
          return 102;
        }
        if (state.isPreparing()) {
          return 101;
        }
      }
    }
    return 0;
  }

}
