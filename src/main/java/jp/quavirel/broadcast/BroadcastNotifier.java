/*
 * Bridges a tuner control layer to bound clients by registering itself for seven callback kinds
 * and turning each callback into an Android Message that is broadcast to every client Messenger
 * held by the ServiceContext. Request methods take a client Message and either build a reply
 * Message or forward arguments to the control layer and return null. Mail and receiver-message
 * callbacks first pull the full list from the control layer and write it into a local table
 * through TunerDbAccess, then send a bare notice. One error kind clears the enabled flag and
 * finalizes the preview through the ServiceContext's preview handler.
 */
package jp.quavirel.broadcast;

import android.content.ContentValues;
import android.content.Context;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

import jp.co.quavirel.AirTunerService.AutoMessageInfo;
import jp.co.quavirel.AirTunerService.ControlInterface;
import jp.co.quavirel.AirTunerService.EmmMailInfo;
import jp.co.quavirel.AirTunerService.Message.AribErrorInfo;
import jp.co.quavirel.AirTunerService.NotifyInformation;
import jp.co.quavirel.AirTunerService.ReceiverMessageInfo;
import jp.quavirel.stationtv.util.LogHelper;

public class BroadcastNotifier implements
	ControlInterface.InformationCallback, ControlInterface.CaAlternativeCallback, ControlInterface.ParentalLockCallback, ControlInterface.BroadcastMailCallback, ControlInterface.AutoMessageCallback, ControlInterface.BoardStateCallback, ControlInterface.ReceiverMessageCallback
{

    /**
     * Fields are assigned before any registration call, so a callback that fires while the
     * constructor is still running already finds controlInterface, context and mServiceContext
     * set.
     */
    public BroadcastNotifier(ControlInterface control, Context context, ServiceContext serviceContext)
    {
    	this.controlInterface = control;
    	this.context = context;
    	mServiceContext = serviceContext;

    	this.controlInterface.setNotifyInfomationCallback(this);
    	this.controlInterface.setNotifyCaAlternativeCallback(this);
    	this.controlInterface.setNotifyParentalLockCallback(this);
    	this.controlInterface.setNotifyBroadcastMailCallback(this);
    	this.controlInterface.setNotifyAutoMessageCallback(this);
    	this.controlInterface.setNotifyBoardStateCallback(this);
    	this.controlInterface.setNotifyReceiverMessageCallback(this);
    }

    /**
     * Replies with an empty message of this what-code; the incoming message is not read and no
     * time value is attached.
     */
    public Message getBroadcastReferenceTime(Message receivedMessage)
    {
    	return Message.obtain(null, 4002);
    }

    /**
     * The reply carries a freshly constructed BoardInfo under the key "BoardInfo"; no field of it
     * is filled from the control layer here.
     */
    public Message getBoardInfo(Message receivedMessage)
    {
    	Message msg = Message.obtain(null, 4003);

    	jp.co.quavirel.AirTunerService.Message.BoardInfo boardInfo = new jp.co.quavirel.AirTunerService.Message.BoardInfo();
    	msg.getData().putParcelable("BoardInfo", boardInfo);

    	return msg;
    }

    /**
     * Builds the reply by asking the control layer for the current auto message and translating
     * its three enums into the parcelable message type; the incoming message is read only for
     * arg1.
     */
    public Message getAutoMessageInfo(Message receivedMessage)
    {
    	Message msg = Message.obtain(null, 4006);
	   	// Any nonzero arg1 counts as true, so 1 and -1 both ask for superimposed display.
	   	boolean isDispSuperImpose = (receivedMessage.arg1 != 0);

    	AutoMessageInfo autoMessageInfo = controlInterface.getAutoMessageInfo(isDispSuperImpose);
	   	// When the control layer has no message the reply still goes out with the what-code but
	   	// without an "AutoMessageInfo" parcelable, so clients must check for the key.
	   	if (autoMessageInfo != null)
	   	{
	   		jp.co.quavirel.AirTunerService.Message.AutoMessageInfo autoMessageInfo2 = new
	   				jp.co.quavirel.AirTunerService.Message.AutoMessageInfo();

	   		// Display actions outside the three tested values leave the display type of the copy
	   		// unset.
	   		if (autoMessageInfo.getDisplayAction() == AutoMessageInfo.DisplayAction.ERASABLE_DISPLAY)
	   		{
	   			autoMessageInfo2.SetDisplayType(
	   					jp.co.quavirel.AirTunerService.Message.AutoMessageInfo.DisplayType.ERASABLE_DISPLEY);
	   		}
	   		else if (autoMessageInfo.getDisplayAction() == AutoMessageInfo.DisplayAction.ERASE)
	   		{
	   			autoMessageInfo2.SetDisplayType(
	   					jp.co.quavirel.AirTunerService.Message.AutoMessageInfo.DisplayType.ERASE_DIRECTION);
	   		}
	   		else if (autoMessageInfo.getDisplayAction() == AutoMessageInfo.DisplayAction.FORCED_DISPLAY)
	   		{
	   			autoMessageInfo2.SetDisplayType(
	   					jp.co.quavirel.AirTunerService.Message.AutoMessageInfo.DisplayType.FORCED_DISPLAY);
	   		}

	   		// Each source position maps to exactly one target position; an unmatched value leaves
	   		// the horizontal position at the copy's default.
	   		if (autoMessageInfo.getHorizontalPosition() == AutoMessageInfo.HorizontalPosition.H_CENTER)
	   		{
	   			autoMessageInfo2.SetHorizontalPosition(
	   					jp.co.quavirel.AirTunerService.Message.AutoMessageInfo.HorizontalPosition.CENTER);
	   		}
	   		else if (autoMessageInfo.getHorizontalPosition() == AutoMessageInfo.HorizontalPosition.H_LEFT)
	   		{
	   			autoMessageInfo2.SetHorizontalPosition(
	   					jp.co.quavirel.AirTunerService.Message.AutoMessageInfo.HorizontalPosition.LEFT);
	   		}
	   		else if (autoMessageInfo.getHorizontalPosition() == AutoMessageInfo.HorizontalPosition.H_RIGHT)
	   		{
	   			autoMessageInfo2.SetHorizontalPosition(
	   					jp.co.quavirel.AirTunerService.Message.AutoMessageInfo.HorizontalPosition.RIGHT);
	   		}
	   		else if (autoMessageInfo.getHorizontalPosition() == AutoMessageInfo.HorizontalPosition.H_NONE)
	   		{
	   			autoMessageInfo2.SetHorizontalPosition(
	   					jp.co.quavirel.AirTunerService.Message.AutoMessageInfo.HorizontalPosition.NO_DIRECTION);
	   		}

	   		// Same one-to-one mapping for the vertical axis, with the same default-on-no-match
	   		// behavior.
	   		if (autoMessageInfo.getVerticalPosition() == AutoMessageInfo.VerticalPosition.V_BOTTOM)
	   		{
	   			autoMessageInfo2.SetVerticalPosition(
	   					jp.co.quavirel.AirTunerService.Message.AutoMessageInfo.VerticalPosition.BOTTOM);
	   		}
	   		else if (autoMessageInfo.getVerticalPosition() == AutoMessageInfo.VerticalPosition.V_CENTER)
	   		{
	   			autoMessageInfo2.SetVerticalPosition(
	   					jp.co.quavirel.AirTunerService.Message.AutoMessageInfo.VerticalPosition.CENTER);
	   		}
	   		else if (autoMessageInfo.getVerticalPosition() == AutoMessageInfo.VerticalPosition.V_TOP)
	   		{
	   			autoMessageInfo2.SetVerticalPosition(
	   					jp.co.quavirel.AirTunerService.Message.AutoMessageInfo.VerticalPosition.TOP);
	   		}
	   		else if (autoMessageInfo.getVerticalPosition() == AutoMessageInfo.VerticalPosition.V_NONE)
	   		{
	   			autoMessageInfo2.SetVerticalPosition(
	   					jp.co.quavirel.AirTunerService.Message.AutoMessageInfo.VerticalPosition.NO_DIRECTION);
	   		}

	   		// Text is copied unchanged, so the reply holds the same string the control layer
	   		// returned.
	   		autoMessageInfo2.SetText(autoMessageInfo.getMessage());

	   		msg.getData().putParcelable("AutoMessageInfo", autoMessageInfo2);
	   	}

	   	return msg;
    }

    /**
     * Forwards a client request to the control layer: the object id comes from the data Bundle
     * under key "String" and the number from arg1, and no reply is produced.
     */
    public Message setEmmMail(Message receivedMessage)
    {
    	// The cast keeps only the low eight bits of arg1, so 200 arrives as -56 and 256 arrives as
    	// 0.
    	byte num = (byte) receivedMessage.arg1;
    	String objectId = receivedMessage.getData().getString("String");
    	controlInterface.setEmmMail(objectId, num);

    	return null;
    }

    /**
     * Mirrors setEmmMail but forwards to setReceiverMessage; no reply message is produced.
     */
    public Message setReceiverMessage(Message receivedMessage)
    {
    	// Same byte cast as in setEmmMail: 300 becomes 44.
    	byte num = (byte) receivedMessage.arg1;
    	String objectId = receivedMessage.getData().getString("String");
    	controlInterface.setReceiverMessage(objectId, num);

    	return null;
    }

    /**
     * Starts true and is cleared only by the YBB_CERT_ERROR branch of onInformation; nothing in
     * this class sets it back to true.
     */
    public boolean isEnabled()
    {
    	return enabled;
    }

	@Override
	public void onInformation(NotifyInformation infoValue)
	{
		LogHelper.logWarn("BroadcastingInterface", "NOTIFY_ARIB_ERROR: " + infoValue.getInfoDescript());

		// The client list is fetched once, before the switch, and that same list is used for the
		// final broadcast.
		List<Messenger> clients = mServiceContext.getClientMessengers();

		// This message is a template: each client gets its own copy from Message.obtain, which
		// also copies the data Bundle, so the template itself is never handed to a Messenger.
		Message message = Message.obtain(null, 4000);
		jp.co.quavirel.AirTunerService.Message.AribErrorInfo aribErrorInfo = new
				jp.co.quavirel.AirTunerService.Message.AribErrorInfo();

		// Each source descriptor maps to the same-named AribErrorInfo descriptor; a value without
		// a case leaves the descriptor unset.
		switch(infoValue.getInfoDescript())
		{
			case ARIB_ERROR_E200:
				aribErrorInfo.SetNotifyDescript(AribErrorInfo.NotifyDescript.ARIB_ERROR_E200);
				break;
			case ARIB_ERROR_E201:
				aribErrorInfo.SetNotifyDescript(AribErrorInfo.NotifyDescript.ARIB_ERROR_E201);
				break;
			case ARIB_ERROR_E202:
				aribErrorInfo.SetNotifyDescript(AribErrorInfo.NotifyDescript.ARIB_ERROR_E202);
				break;
			case ARIB_ERROR_E203:
				aribErrorInfo.SetNotifyDescript(AribErrorInfo.NotifyDescript.ARIB_ERROR_E203);
				break;
			case ARIB_ERROR_E204:
				aribErrorInfo.SetNotifyDescript(AribErrorInfo.NotifyDescript.ARIB_ERROR_E204);
				break;
			case ARIB_ERROR_E209:
				aribErrorInfo.SetNotifyDescript(AribErrorInfo.NotifyDescript.ARIB_ERROR_E209);
				break;
			case ARIB_ERROR_E210:
				aribErrorInfo.SetNotifyDescript(AribErrorInfo.NotifyDescript.ARIB_ERROR_E210);
				break;
			case ARIB_ERROR_E301:
				aribErrorInfo.SetNotifyDescript(AribErrorInfo.NotifyDescript.ARIB_ERROR_E301);
				break;
			case ARIB_ERROR_E400:
				aribErrorInfo.SetNotifyDescript(AribErrorInfo.NotifyDescript.ARIB_ERROR_E400);
				break;
			case ARIB_ERROR_E401:
				aribErrorInfo.SetNotifyDescript(AribErrorInfo.NotifyDescript.ARIB_ERROR_E401);
				break;
			case ARIB_ERROR_E402:
				aribErrorInfo.SetNotifyDescript(AribErrorInfo.NotifyDescript.ARIB_ERROR_E402);
				break;
			case BCAS_ERROR_A1FF:
				aribErrorInfo.SetNotifyDescript(AribErrorInfo.NotifyDescript.BCAS_ERROR_A1FF);
				break;
			case BCAS_ERROR_A102:
				aribErrorInfo.SetNotifyDescript(AribErrorInfo.NotifyDescript.BCAS_ERROR_A102);
				break;
			case BCAS_ERROR_A103:
				aribErrorInfo.SetNotifyDescript(AribErrorInfo.NotifyDescript.BCAS_ERROR_A103);
				break;
			case BCAS_ERROR_8901:
				aribErrorInfo.SetNotifyDescript(AribErrorInfo.NotifyDescript.BCAS_ERROR_8901);
				break;
			case BCAS_ERROR_8902:
				aribErrorInfo.SetNotifyDescript(AribErrorInfo.NotifyDescript.BCAS_ERROR_8902);
				break;
			case BCAS_ERROR_8903:
				aribErrorInfo.SetNotifyDescript(AribErrorInfo.NotifyDescript.BCAS_ERROR_8903);
				break;
			case BCAS_ERROR_A104:
				aribErrorInfo.SetNotifyDescript(AribErrorInfo.NotifyDescript.BCAS_ERROR_A104);
				break;
			case BCAS_ERROR_A105:
				aribErrorInfo.SetNotifyDescript(AribErrorInfo.NotifyDescript.BCAS_ERROR_A105);
				break;
			case BCAS_ERROR_A106:
				aribErrorInfo.SetNotifyDescript(AribErrorInfo.NotifyDescript.BCAS_ERROR_A106);
				break;
			case BCAS_ERROR_A107:
				aribErrorInfo.SetNotifyDescript(AribErrorInfo.NotifyDescript.BCAS_ERROR_A107);
				break;
			case BCAS_ERROR_EC01:
				aribErrorInfo.SetNotifyDescript(AribErrorInfo.NotifyDescript.BCAS_ERROR_EC01);
				break;
			case BCAS_ERROR_EC02:
				aribErrorInfo.SetNotifyDescript(AribErrorInfo.NotifyDescript.BCAS_ERROR_EC02);
				break;
			case BCAS_ERROR_ECFF:
				aribErrorInfo.SetNotifyDescript(AribErrorInfo.NotifyDescript.BCAS_ERROR_ECFF);
				break;
			case BCAS_REMOVE:
				aribErrorInfo.SetNotifyDescript(AribErrorInfo.NotifyDescript.BCAS_REMOVE);
				break;
			case BCAS_INSERT:
				aribErrorInfo.SetNotifyDescript(AribErrorInfo.NotifyDescript.BCAS_INSERT);
				break;
			case CP_DISCONNECT:
				aribErrorInfo.SetNotifyDescript(AribErrorInfo.NotifyDescript.CP_DISCONNECT);
				break;
			case CP_TIMEOUT_DISCONNECT:
				aribErrorInfo.SetNotifyDescript(AribErrorInfo.NotifyDescript.CP_TIMEOUT_DISCONNECT);
				break;
			case CP_ERR_FAILED_SEND_DISCONNECT:
				aribErrorInfo.SetNotifyDescript(AribErrorInfo.NotifyDescript.CP_ERR_FAILED_SEND_DISCONNECT);
				break;
			// For a socket error clients first receive a separate state message carrying the
			// current service state in arg1 and the DeviceInfo parcel, and only afterwards the
			// error message itself.
			case UPNP_SOCKET_ERROR:
				{
					Message msg = Message.obtain(null, 1002);

					int state = mServiceContext.getState();
					msg.arg1 = state;
					msg.getData().putParcelable("DeviceInfo", mServiceContext.getDeviceInfo());

					// クライアントに通知
					List<Messenger> messangerClients = mServiceContext.getClientMessengers();
					// A RemoteException from one client is printed and the loop goes on, so the
					// remaining clients still get the state message.
					for (Messenger messenger : messangerClients)
					{
						try {
							messenger.send(Message.obtain(msg));
						}
						catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				}

				aribErrorInfo.SetNotifyDescript(AribErrorInfo.NotifyDescript.UPNP_SOCKET_ERROR);
				break;
			// Same pre-notification of state and DeviceInfo as the socket error case, sent before
			// the timeout error message.
			case UPNP_SOCKET_TIMEOUT_ERROR:
				{
					Message msg = Message.obtain(null, 1002);

					int state = mServiceContext.getState();
					msg.arg1 = state;
					msg.getData().putParcelable("DeviceInfo", mServiceContext.getDeviceInfo());

					// クライアントに通知
					List<Messenger> messangerClients = mServiceContext.getClientMessengers();
					for (Messenger messenger : messangerClients)
					{
						try {
							messenger.send(Message.obtain(msg));
						}
						catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				}

				aribErrorInfo.SetNotifyDescript(AribErrorInfo.NotifyDescript.UPNP_SOCKET_TIMEOUT_ERROR);
				break;
			case AUTH_TIMEOUT_ERROR:
				aribErrorInfo.SetNotifyDescript(AribErrorInfo.NotifyDescript.AUTH_TIMEOUT_ERROR);
				break;
			case TUNER_BUSY_ERROR:
				aribErrorInfo.SetNotifyDescript(AribErrorInfo.NotifyDescript.TUNER_BUSY_ERROR);
				break;
			case TUNER_URL_ERROR:
				aribErrorInfo.SetNotifyDescript(AribErrorInfo.NotifyDescript.TUNER_URL_ERROR);
				break;
			case TUNER_TIMEOUT_ERROR:
				aribErrorInfo.SetNotifyDescript(AribErrorInfo.NotifyDescript.TUNER_TIMEOUT_ERROR);
				break;
			case PLAYER_FATAL_ERROR:
				aribErrorInfo.SetNotifyDescript(AribErrorInfo.NotifyDescript.PLAYER_FATAL_ERROR);
				break;
			case PLAY_NOERR:
				aribErrorInfo.SetNotifyDescript(AribErrorInfo.NotifyDescript.PLAY_NOERR);
				break;
			case PLAY_ERROR_E202:
				aribErrorInfo.SetNotifyDescript(AribErrorInfo.NotifyDescript.PLAY_ERROR_E202);
				break;
			case PLAY_ERROR_E203:
				aribErrorInfo.SetNotifyDescript(AribErrorInfo.NotifyDescript.PLAY_ERROR_E203);
				break;
			case PLAY_ERROR_NO_CARD:
				aribErrorInfo.SetNotifyDescript(AribErrorInfo.NotifyDescript.PLAY_ERROR_NO_CARD);
				break;
			case PLAY_ERROR_NOT_CONTRACT:
				aribErrorInfo.SetNotifyDescript(AribErrorInfo.NotifyDescript.PLAY_ERROR_NOT_CONTRACT);
				break;
			case PLAY_ERROR_NOT_COPY:
				aribErrorInfo.SetNotifyDescript(AribErrorInfo.NotifyDescript.PLAY_ERROR_NOT_COPY);
				break;
			case PLAY_ERROR_I_FRAME:
				aribErrorInfo.SetNotifyDescript(AribErrorInfo.NotifyDescript.PLAY_ERROR_I_FRAME);
				break;
			case PLAY_ERROR_NO_TS:
				aribErrorInfo.SetNotifyDescript(AribErrorInfo.NotifyDescript.PLAY_ERROR_NO_TS);
				break;
			case PLAY_ERROR_NO_DATA:
				aribErrorInfo.SetNotifyDescript(AribErrorInfo.NotifyDescript.PLAY_ERROR_NO_DATA);
				break;
			case CAS_ERROR_EC21:
				aribErrorInfo.SetNotifyDescript(AribErrorInfo.NotifyDescript.CAS_ERROR_EC21);
				break;
			case CAS_ERROR_EC22:
				aribErrorInfo.SetNotifyDescript(AribErrorInfo.NotifyDescript.CAS_ERROR_EC22);
				break;
			case CAS_ERROR_EC23:
				aribErrorInfo.SetNotifyDescript(AribErrorInfo.NotifyDescript.CAS_ERROR_EC23);
				break;
			// Besides being reported, this error disables the notifier and finalizes the preview
			// with a null argument, both before any client sees the error message.
			case YBB_CERT_ERROR:
				{
			    	enabled = false;
			    	mServiceContext.getPreviewMessageHandler().handleFinalizePreview(null);
			    	aribErrorInfo.SetNotifyDescript(AribErrorInfo.NotifyDescript.YBB_CERT_ERROR);
				}
				break;
			case NOT_REGISTERED:
				aribErrorInfo.SetNotifyDescript(AribErrorInfo.NotifyDescript.NOT_REGISTERED);
				break;
			case REMOTE_VIEWING_PROHIBITED:
				aribErrorInfo.SetNotifyDescript(AribErrorInfo.NotifyDescript.REMOTE_VIEWING_PROHIBITED);
				break;
			case TUNER_RECORDING:
				aribErrorInfo.SetNotifyDescript(AribErrorInfo.NotifyDescript.TUNER_RECORDING);
				break;
		}

		// Records whether the condition began or ended; an occurrence value outside these two
		// leaves the type unset.
		switch (infoValue.getIsOccurred())
		{
		case OCCURRED:
			aribErrorInfo.SetOccurredType(AribErrorInfo.OccurredType.OCCURRED);
			break;
		case FINISHED:
			aribErrorInfo.SetOccurredType(AribErrorInfo.OccurredType.FINISHED);
			break;
		}

		message.getData().putParcelable("AribErrorInfo", aribErrorInfo);
		// arg1 carries the numeric value of the mapped descriptor, so a client can branch on it
		// without unparceling AribErrorInfo.
		message.arg1 = aribErrorInfo.GetNotifyDescript().toValue();

		// A client whose Messenger throws RemoteException is skipped after the stack trace is
		// printed; the loop continues with the rest.
		for (Messenger messenger : clients)
		{
			try
			{
				messenger.send(Message.obtain(message));
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onCaAlternative(boolean needDataBroadcastPlayer, boolean caiExist)
	{
		LogHelper.logWarn("BroadcastingInterface",
    			"NOTIFY_CA_ALTERNATIVE: show = " + needDataBroadcastPlayer +
    			", caiExist = " + caiExist);

    	List<Messenger> clients = mServiceContext.getClientMessengers();
		Message message = Message.obtain(null, 4009);
		message.arg1 = needDataBroadcastPlayer ? 1 : 0;
		message.arg2 = caiExist ? 1 : 0;

		for (Messenger messenger : clients)
		{
			try {
				messenger.send(Message.obtain(message));
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onParentalLockChanged(boolean limit)
	{
    	LogHelper.logWarn("BroadcastingInterface",
    			"NOTIFY_PARENTAL_INFO_UPDATED: isLimit = " + limit);

    	Message msg = Message.obtain(null, 4001);
    	msg.arg1 = limit ? 1 : 0;
    	for (Messenger messenger : mServiceContext.getClientMessengers())
    	{
    		try {
				messenger.send(Message.obtain(msg));
			} catch (RemoteException e) {
				e.printStackTrace();
			}
    	}
	}

	// 放送型メール受信
    @Override
    public void onBroadcastMail() {
		LogHelper.logWarn("BroadcastingInterface", "NOTIFY_BROADCAST_MAIL_RECIEVED");

		Message msg = Message.obtain(null, 4008);

		List<ContentValues> rows = new ArrayList<ContentValues>();
		EmmMailInfo[] mailList = controlInterface.getEmmMailList();
		// A null list skips the database write but the notice is still sent to all clients.
		if (mailList != null) {
			LogHelper.logInfo("BroadcastingInterface",
					"mailList.length = " + mailList.length);
			for (EmmMailInfo mailItem : mailList) {
				ContentValues row = new ContentValues();
				String message = mailItem.getMessage();

				// The title is the first 20 characters of the message, or the whole message when
				// shorter: a 35-character message yields characters 0 to 19, an 8-character one
				// yields all 8.
				int titleLength = message.length();
				if (titleLength > 20) {
					titleLength = 20;
				}
				String title = message.substring(0, titleLength);
				row.put("title", title);
				row.put("date", mailItem.getReceivetime());
				row.put("description", message);
				row.put("caBroadcasterGroupID", mailItem.getCaBroadcasterGroupId());
				row.put("messageID", mailItem.getMessageId());
				row.put("reading", mailItem.getReading());
				// The relation URI column is filled with an empty string rather than left out of
				// the row.
				row.put("upnpRelationUri", "");
				row.put("objectId", mailItem.getObjectId());

				rows.add(row);
			}

			TunerDbAccess.insertRows(
					context,
					"mail",
					rows,
					true,
					null,
					null);
			// The list is emptied only after insertRows returns, so the call receives every row
			// built in the loop.
			rows.clear();
		}

		for (Messenger messenger : mServiceContext.getClientMessengers()) {
			try {
				messenger.send(Message.obtain(msg));
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
    }

	@Override
	public void onAutoMessage(boolean needAutoMessagePlayer)
	{
    	LogHelper.logWarn("BroadcastingInterface",
    			"NOTIFY_AUTO_MESSAGE_UPDATED");

    	Message msg = Message.obtain(null, 4005);
    	msg.arg1 = needAutoMessagePlayer ? 1 : 0;

    	for (Messenger messenger : mServiceContext.getClientMessengers())
    	{
    		try {
				messenger.send(Message.obtain(msg));
			} catch (RemoteException e) {
				e.printStackTrace();
			}
    	}

	}

	@Override
	public void onBoardStateChanged()
	{
		LogHelper.logWarn("BroadcastingInterface",
    			"NOTIFY_UPDATE_BOARD_STATE");

    	Message msg = Message.obtain(null, 4004);
    	for (Messenger messenger : mServiceContext.getClientMessengers())
    	{
    		try {
				messenger.send(Message.obtain(msg));
			} catch (RemoteException e) {
				e.printStackTrace();
			}
    	}
	}

	// リモートメッセージ受信
    @Override
    public void onReceiverMessage() {
		LogHelper.logWarn("BroadcastingInterface", "NOTIFY_RECEIVER_MESSAGE_RECEIEVED");

		Message msg = Message.obtain(null, 4007);

		List<ContentValues> rows = new ArrayList<ContentValues>();
		ReceiverMessageInfo[] receiverMessageList = controlInterface.getReceiverMessageList();
		if (receiverMessageList != null) {
			LogHelper.logInfo("BroadcastingInterface",
					"receiverMessageList.length = " + receiverMessageList.length);
			for (ReceiverMessageInfo messageItem : receiverMessageList) {
				ContentValues row = new ContentValues();
				// Only items of type DOWNLOAD become rows; other types are read from the list but
				// never stored.
				if (messageItem.getReceiverMessageType() == ReceiverMessageInfo.MessageType.DOWNLOAD) {
					String message = messageItem.getMessage();
					// Title is cut to at most 20 characters in the same way as in onBroadcastMail.
					int titleLength = message.length();
					if (titleLength > 20) {
						titleLength = 20;
					}
					String title = message.substring(0, titleLength);
					row.put("title", title);
					row.put("date", messageItem.getReceivetime());
					row.put("description", message);
					row.put("reading", messageItem.getReading());
					// Because the enclosing test admits only DOWNLOAD items, the rows written here
					// get receiveMessageType 1.
					if (messageItem.getReceiverMessageType() == ReceiverMessageInfo.MessageType.ICOMMAND) {
						row.put("receiveMessageType", 0);
					} else if (messageItem.getReceiverMessageType() == ReceiverMessageInfo.MessageType.DOWNLOAD) {
						row.put("receiveMessageType", 1);
					} else if (messageItem.getReceiverMessageType() == ReceiverMessageInfo.MessageType.UNKNOWN) {
						row.put("receiveMessageType", 2);
					}
					row.put("upnpRelationUri", "");
					row.put("objectId", messageItem.getObjectId());

					rows.add(row);
				}
			}

			// insertRows runs even when no item passed the filter, in which case it receives an
			// empty list.
			TunerDbAccess.insertRows(
					context,
					"message",
					rows,
					true, 
					null,
					null);
			rows.clear();
		}

		for (Messenger messenger : mServiceContext.getClientMessengers()) {
			try {
				messenger.send(Message.obtain(msg));
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
    }

    /**
     * Control layer set in the constructor; used both as the callback source and for pulling lists
     * and auto message data.
     */
    private ControlInterface controlInterface;
	/**
	 * Used only as the context argument for the database writes in the two list callbacks.
	 */
	private Context context;
    /**
     * Supplies the client Messengers for every broadcast, plus the state, DeviceInfo and preview
     * handler used by onInformation.
     */
    private ServiceContext mServiceContext = null;
    private boolean enabled = true;
}
