/*
 * Shows the details of a broadcast event or of a recorded or copied content item in an
 * AlertDialog, with a close button and, in mode 0, a button that adds a reservation or edits an
 * existing one. Callers set the mode, the ids and the reservation id before the dialog is created,
 * because onCreateDialog reads them once to decide where data comes from. In mode 0 the event is
 * read from the event content provider, or, without ids, requested from the tuner and later passed
 * in through setData. Other modes load a RecordedContent item. programData_ and recordData_ are
 * shared state: they fill the views and drive setLogo, isRecording and addReservation.
 */
package jp.quavirel.xit.wireless.app;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Messenger;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import jp.co.quavirel.AirTunerService.Message.ProgramInfo;
import jp.co.quavirel.AirTunerService.EventInfo;
import jp.co.quavirel.db.ProviderUris;
import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.stationtv.util.LogUtil;
import jp.quavirel.xit.common.ChannelData;
import jp.quavirel.xit.common.ChannelBroadcastListManager;
import jp.quavirel.xit.common.JstDateUtils;
import jp.quavirel.xit.common.TunerServiceManager;
import jp.quavirel.xit.common.ProgramInfo2;
import jp.quavirel.xit.common.GenreUtils;
import jp.quavirel.xit.common.TunerCommands;

/**
 * Suppresses the lint check for fragments without a public no-argument constructor, since the only
 * constructor here takes a Context.
 */
@SuppressLint("ValidFragment")
public class ATProgramDetailDialog extends DialogFragment implements DialogInterface.OnClickListener {
    public static final String     TAG                          = "StationTV";
    /**
     * May be null until onCreateDialog falls back to the activity; every method that needs it
     * returns early while it is null.
     */
    private Context                context_                     = null;
    private TextView               titleView_                   = null;
    private TextView               broadcastScheduleView_       = null;
    private TextView               broadcastStationView_        = null;
    private ImageView              broadcastStationImage_       = null;
    private TextView               genreView_                   = null;
    private ImageView              genreImage_                  = null;
    private TextView               programDetailView_           = null;
    private TextView               programLongDetailView_       = null;
    private ImageView              caProgramImage_              = null;
    /**
     * 0 shows an event with the reservation button; 2 shows copied content; any other value shows
     * recorded content.
     */
    private int                    mode_                        = 0;

    /**
     * Event shown in mode 0, filled by getProgramData or setData; set to null when the provider
     * query throws, and read by setLogo, isRecording and addReservation.
     */
    private EventInfo            programData_                 = null;
    private RecordedContent        recordData_                  = null;
    /**
     * Used as the eventID query argument in mode 0 and as the content id in the other modes; while
     * non-null, setData ignores tuner results.
     */
    private String                 programId_                   = null;
    private String                 programServiceId_            = null;
    /**
     * While this is ReservationUtil.noValue the positive button adds a reservation; any other
     * value makes it open the existing one for editing.
     */
    private String                 reservationId_               = ReservationUtil.noValue;
    private DialogInterface.OnDismissListener dismissListener_  = null;
    private boolean                isRecording_                 = false;
    
    /**
     * The context may be null; onCreateDialog then uses the hosting activity.
     */
    public ATProgramDetailDialog(Context context){
        super();
        context_ = context;
    }
    
    /**
     * Called from onDismiss after the fragment's own dismiss handling.
     */
    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        dismissListener_ = listener;
    }

    /**
     * Must be set before the dialog is created, because onCreateDialog reads it only once to pick
     * the layout of buttons and the data source.
     */
    public void setDialogMode(int mode) {
        mode_ = mode;
    }
    
    public void setReservationId(String reservationId){
        reservationId_ = reservationId;
    }
    
    /**
     * With both values non-null, mode 0 loads the event from the provider instead of asking the
     * tuner for the current program.
     */
    public void setProgramId(String programID , String programServiceId) {
        programId_ = programID;
        programServiceId_ = programServiceId;
    }
    
    /**
     * Builds the dialog and loads its data synchronously, except when mode 0 has no ids, where the
     * content arrives later through setData.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog alartDialog;

        // Falls back to the activity so the data loaders and formatters, which all return early on
        // a null context, can run.
        if(context_ == null){
            context_ = getActivity();
        }

        LayoutInflater inflater = LayoutInflater.from(getActivity());

        // Inflated without a parent because the AlertDialog takes ownership of the view through
        // setView.
        View view = inflater.inflate(getRootLayoutId(), null);
        
        // Each lookup may yield null if an overriding getRootLayoutId supplies a layout without
        // that id, which is why every setter checks its view first.
        titleView_ = (TextView) view.findViewById(R.id.title_text);
        broadcastScheduleView_ = (TextView) view.findViewById(R.id.broadcast_schedule_text);
        broadcastStationView_ = (TextView) view.findViewById(R.id.broadcast_station_text);
        broadcastStationImage_ = (ImageView) view.findViewById(R.id.broadcast_img);
        genreView_ = (TextView) view.findViewById(R.id.genre_text);
        genreImage_ = (ImageView) view.findViewById(R.id.genre_img);
        programDetailView_ = (TextView) view.findViewById(R.id.program_detail_text);
        programLongDetailView_ = (TextView) view.findViewById(R.id.program_long_detail_text);
        caProgramImage_ = (ImageView) view.findViewById(R.id.pay_state_image);
        
        if(mode_ == 0) {
            int labelId;
            
            // Compared by reference, so only the noValue object itself selects the add label.
            if(reservationId_ == ReservationUtil.noValue){
                labelId = R.string.label_reservation;
            }else{
                labelId = R.string.label_reservation_info;
            }
            
            AlertDialog.Builder builder  = new AlertDialog.Builder(getActivity());
            builder.setView(view)
            .setTitle(R.string.label_program_detail)
            .setNegativeButton(R.string.label_close, this);
            
            // Both buttons report to onClick, which dispatches on the button code.
            builder.setPositiveButton(labelId, this);
            
            alartDialog = builder.create();
            
            if(programId_ != null && programServiceId_ != null){
                getProgramData();
                setProgramData(programData_);
                // Button visibility is set when the dialog is shown, since the AlertDialog's
                // buttons are only looked up at that point.
                alartDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    
                    @Override
                    public void onShow(DialogInterface dialog) {
                        if(isRecording()){
                            ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).setVisibility(View.GONE);
                        } else {
                            ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).setVisibility(View.VISIBLE);                            
                        }
                    }
                });
            } else {
                // The views stay empty until setData receives the tuner's answer.
                getCurrentProgramInfo();
            }
        }else{
            // Recorded and copied content get only a close button, so onClick never sees a
            // positive press in these modes.
            alartDialog = new AlertDialog.Builder(getActivity()).setView(view).setTitle(R.string.label_program_detail)
                    .setNegativeButton(R.string.label_close, this).create();

            if (mode_ == 2) {
                getCopyContentInfo();
            } else {
                getRecordContentInfo();
            }
            // If the content lookup found nothing, recordData_ is null and setRecordData leaves
            // the views empty.
            setRecordData(recordData_);
        }

        return alartDialog;
    }

    public void setRecordState(boolean isRecording) {
        isRecording_ = isRecording;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener_ != null) {
            dismissListener_.onDismiss(dialog);
        }
    }

    private void getCurrentProgramInfo() {
        // ProgramInfoを取得
        TunerCommands.requestCurrentProgramInfo(null);
    }
    
    /**
     * Re-reads the event for the stored ids and refreshes the views, keeping the dialog in step
     * with provider changes.
     */
    public void updateData() {
        LogUtil.d(TAG, "Enter updateData");
        getProgramData();
        setProgramData(programData_);
        LogUtil.d(TAG, "Exit updateData");
    }
    
    /**
     * Handles the tuner's current-program answer requested by getCurrentProgramInfo; results are
     * ignored once a specific event id is set, so they cannot overwrite it.
     */
    public void setData(final ProgramInfo result){
        if(programId_ != null){
            return;
        }

        // Replaced before the null checks, so an empty result leaves an event with id 0 that
        // addReservation refuses.
        programData_ = new EventInfo();
        final ChannelData currentChInfo = ChannelBroadcastListManager.getInstance().getCurrentChannel();
        
        // With no current channel or no result, programData_ stays a fresh empty EventInfo and
        // only the button visibility is updated.
        if (currentChInfo.getChannelId().isEmpty() || result == null) {
            showReservationButton();
            return;
        }
        
        programData_.setChannelTableID(currentChInfo.getChannelId());
        programData_.setTitle(result.GetTitle());
        programData_.setScheduledStartTime(result.GetScheduledStartTime());
        programData_.setScheduledEndTime(result.GetScheduledEndTime());
        programData_.setGenre1(result.GetGenre1());
        programData_.setId(result.GetEventId());
        programData_.setDescription(result.GetDescription());
        programData_.setLongDescription(result.GetLongDescription());
        programData_.setCaProgramInfo(result.GetCaProgramInfo());

        // Looks up an existing reservation for this event so the positive button switches between
        // add and edit.
        String reservationId = ReservationScheduleManager.getInstance().getReservationIdByEventId(result.GetEventId());
        setReservationId(reservationId);
        // Relabels first, then decides visibility, because a recording or a missing channel hides
        // the button whatever its label.
        updateReservationButton();
        showReservationButton();
        
        setProgramData(programData_);
    }

    // UTILITY関数
    public void setProgramData(EventInfo programData) {
        // Copies an event into the views; a null event leaves them untouched, and times are Unix
        // seconds passed on to setTimeData.
        if(programData == null){
            return;
        }

        String title = programData.getTitle();

        if(titleView_ != null){
            titleView_.setText(title);
        }

        setTimeData(programData.getScheduledStartTime(), programData.getScheduledEndTime());

        // The genre is only shown for an event with a title, so an empty event keeps the genre
        // views unchanged.
        if(title != null && title.length() > 0) {
            setGenre(programData.getGenre1());
        }

        if(programDetailView_ != null) {
            String detail = new String();

            // A non-zero CA program value prefixes the short description with the pay-program
            // notice and, below, shows the pay icon.
            if(programData.getCaProgramInfo() != 0){
                detail += getText(R.string.ca_program_description);
            }

            if(programData.getDescription() != null){
                detail += programData.getDescription();
            }

            programDetailView_.setText(detail);            
        }

        if(programLongDetailView_ != null) {
            programLongDetailView_.setText(programData.getLongDescription());
        }

        if (caProgramImage_ != null) {
            caProgramImage_.setVisibility(programData.getCaProgramInfo() == 0 ? View.GONE : View.VISIBLE);
        }
        
        // The logo is asked for with no bytes, which makes setLogo request it; the answer must be
        // passed back through setLogo.
        final ChannelData channelInfo = ChannelBroadcastListManager.getInstance().findChannelInAllLists(
                programData.getChannelTableID());

        if (channelInfo != null) {
            setBroadcastStation(channelInfo);
            setLogo(channelInfo.getBroadcastType(), channelInfo.getServiceId(), null);
        }
    }

    /**
     * Copies a recorded or copied item into the views; the end time is the creation time plus the
     * duration, so creation 1000 and duration 1800 show 1000 to 2800 with a 1800-second length.
     */
    public void setRecordData(RecordedContent recordData) {
        if(context_ == null) return;

        if(recordData == null) return;

        String title = recordData.getTitle();
        
        if(titleView_ != null){
            titleView_.setText(title);
        }

        int startTime = recordData.getCreationTime();
        setTimeData(startTime, startTime + recordData.getDuration());
        setGenre(recordData.getGenre());

        if(programDetailView_ != null) {
            
            String detail = new String();

            if(recordData.getCaProgramInfo() != 0){
                detail += getText(R.string.ca_program_description);
            }

            if(recordData.getDescription() != null){
                detail += recordData.getDescription();
            }

            programDetailView_.setText(detail);
        }

        if(programLongDetailView_ != null){
            programLongDetailView_.setText(recordData.getLongDescription());
        }

        if (caProgramImage_ != null) {
            caProgramImage_.setVisibility(recordData.getCaProgramInfo() != 0 ? View.VISIBLE : View.GONE);
        }
        
        String channelTableId = recordData.getChannelTableId();

        // Prefers the stored channel record for name and number; when it cannot be loaded, type
        // and service id are parsed from the channel table id string and the item's own name and
        // number are shown.
        if (channelTableId != null) {
            ChannelData info = new ChannelData();
            int type;
            int id;
            if (info.loadByChannelId(context_, channelTableId)) {
                type = info.getBroadcastType();
                id = info.getServiceId();
            } else {
                type = ChannelData.getBroadcastTypeCode(channelTableId);
                id = ChannelData.parseLastHex4(channelTableId);
                // Cleared so the fallback below uses the recorded item's channel fields.
                info = null;
            }
            
            if (info != null) {
                setBroadcastStation(info);
            } else {
                setBroadcastStation(recordData);
            }
            
            setLogo(type, id, null);
        } else {
            setBroadcastStation(recordData);
        }
    }

    /**
     * Formats the label as type prefix, three-digit channel number and name; channel 5 on type
     * code 1 gives the BS label, a space, "005", a space and the name, and unknown type codes add
     * no prefix.
     */
    private void setBroadcastStation(RecordedContent recordData){
        if(context_ == null) return;
        
        String station = recordData.getChannelName();
        String channel = String.format("%03d", recordData.getChannelNr());
        String channelType = "";
        
        switch (ChannelData.getBroadcastTypeCode(recordData.getChannelTableId())) {
        case 0:
            channelType = context_.getString(R.string.label_general_broadcast_type_td) + ' ';
            break;
        case 1:
            channelType = context_.getString(R.string.label_general_broadcast_type_bs) + ' ';
            break;
        case 2:
            channelType = context_.getString(R.string.label_general_broadcast_type_cs) + ' ';
            break;
        default:
            break;
        }
        
        if(broadcastStationView_ != null){
            broadcastStationView_.setText(channelType + channel + ' ' + station);
        }
    }
    
    /**
     * Same layout as the recorded variant, but the channel number string is used as stored,
     * without padding.
     */
    private void setBroadcastStation(ChannelData info){
        if(context_ == null) return;
        
        String station = info.getChannelName();
        String channel = info.getChannelNumber();
        String channelType = "";
        
        switch (info.getBroadcastType()) {
        case 0:
            channelType = context_.getString(R.string.label_general_broadcast_type_td) + ' ';
            break;
        case 1:
            channelType = context_.getString(R.string.label_general_broadcast_type_bs) + ' ';
            break;
        case 2:
            channelType = context_.getString(R.string.label_general_broadcast_type_cs) + ' ';
            break;
        default:
            break;
        }
        
        if(broadcastStationView_ != null){
            broadcastStationView_.setText(channelType + channel + ' ' + station);
        }
    }
    
    /**
     * Public so a caller can hand back logo bytes that arrived after a request. The channel is
     * taken from programData_ first, else from recordData_; without either, nothing happens.
     */
    public void setLogo(int channelType, int serviceId, byte[] logoData) {
        final ChannelData channelInfo;
        
        if (programData_ != null) {
            channelInfo = ChannelBroadcastListManager.getInstance().findChannelInAllLists(programData_.getChannelTableID());
        } else if (recordData_ != null) {
            channelInfo = ChannelBroadcastListManager.getInstance().findChannelInAllLists(recordData_.getChannelTableId());
        } else {
            return;
        }
        
        if (channelInfo == null) {
            return;
        }
        // Drops logos for any other channel than the one shown, so a late answer for a previous
        // event cannot replace the image.
        if (channelInfo.getBroadcastType() != channelType || channelInfo.getServiceId() != serviceId) {
            return;
        }
        
        // With no bytes the logo is requested: mode 2 sends message 13016 through
        // TunerServiceManager, other modes use TunerCommands.requestLogo.
        if (logoData == null) {
            // 再取得
            if (mode_ == 2) {
                TunerServiceManager.getInstance().sendMessageWithParcel((Messenger) null, 13016,
                        channelType, serviceId, (Object) null, (String) null, (Parcelable) null); 
            } else {
                TunerCommands.requestLogo(null, channelType, serviceId);
            }            
        } else {
            // Bytes that do not decode to a bitmap leave the current image in place.
            final Bitmap logoBitmap = BitmapFactory.decodeByteArray(logoData, 0, logoData.length);

            if (logoBitmap != null) {
                broadcastStationImage_.setImageBitmap(logoBitmap);
            }
        }
    }
    
    /**
     * Name and icon both come from GenreUtils for the same genre code.
     */
    private void setGenre(int genre) {
        if(context_ == null) return;

        if(genreView_ != null){
            genreView_.setText(GenreUtils.getGenreName(context_, genre));
        }

        if (genreImage_ != null) {
            genreImage_.setImageResource(GenreUtils.getGenreIcon(genre));
        }
    }
    
    /**
     * Times are Unix seconds and are turned into milliseconds for the formatters; equal start and
     * end pass 0 as the range end, and only a positive gap is shown as a length, so 3600 to 5400
     * shows a 1800-second duration.
     */
    private void setTimeData(int startTime, int endTime) {
        if(context_ == null) return;

        long startt = (long)startTime * 1000;
        String date = JstDateUtils.formatTime("yyyy/MM/dd (E)", startt);
        String time = JstDateUtils.formatTimeRange(startt, (long)endTime * 1000);
        
        if(startTime == endTime) {
            time = JstDateUtils.formatTimeRange(startt, 0L);
        }
        
        int diff = endTime - startTime;
        String sDiff = "";
        
        if(diff > 0) {
            sDiff = GenreUtils.formatDuration(context_, diff);
        }
        
        if(broadcastScheduleView_ != null){
            broadcastScheduleView_.setText(date + ' ' + time + ' ' + sDiff);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The close button dismisses explicitly; the positive button dismisses only after a
        // reservation screen has been started.
        if(which == Dialog.BUTTON_NEGATIVE) {
            dismiss();
        } else if(which == Dialog.BUTTON_POSITIVE){
            if(reservationId_ == ReservationUtil.noValue){
                addReservation();
            }else{
                editReservation();
            }
        }
    }
    
    /**
     * Opens the edit screen in mode 1 for the stored reservation; if it cannot be loaded the
     * dialog stays open.
     */
    private void editReservation(){
        if(context_ == null) return;
        
        Reservation entity = ReservationQuery.getReservation(context_, reservationId_, 0);

        if(entity == null){
            return;
        }

        Intent editIntent = new Intent(context_, ATReservationEditActivity.class);
        editIntent.putExtra("RESERVATION_ENTITY", entity);
        editIntent.putExtra("RESERVATION_MODE", 1);
        editIntent.putExtra("TRANSITION_SOURCE", ReservationUtil.TransitionSource.PROGRAM_DETAIL_VIEW.name());
        context_.startActivity(editIntent);

        dismiss();
    }
    
    /**
     * Opens the reservation screen in mode 0, prefilled from the shown event, and then dismisses
     * the dialog.
     */
    private void addReservation() {
        if(context_ == null) return;
        
        if(programData_ == null){
            return;
        }

        // An id of 0 marks an event with no data, such as an empty tuner result, so nothing is
        // opened.
        if(programData_.getId() == 0) {
            return;
        }

        Intent intent = new Intent(context_, ATReservationEditActivity.class);

        int startTime = programData_.getScheduledStartTime();
        int endTime   = programData_.getScheduledEndTime();
        // Scheduled times are in seconds, so an event from 72000 to 75600 gives a duration of
        // 3600.
        int duration  = endTime - startTime;

        Reservation entity = new Reservation();
        entity.setTitle(programData_.getTitle());         // タイトル
        entity.setEventId(programData_.getId());
        entity.setReservationType(2);                     // 予約種別
        entity.setStartTime(startTime );                  // 開始時間(UNIX時間/UTC)
        entity.setDuration(duration);                     // 収録時間(UNIXUTC)
        entity.setChannelId(programData_.getChannelTableID()); // CH識別文字列
        entity.setRepeatDayOfWeek(0);                              // 繰り返し情報
        entity.setProtection(false);                         // 有効/無効フラグ
        entity.setTimeMigration(true);                   // 自動登録フラグ
        entity.setReservationId(reservationId_);          // 番組識別ID
        entity.setErrorCount(programData_.getCaProgramInfo()); // CA Program Info
        
        intent.putExtra("RESERVATION_ENTITY", entity);
        intent.putExtra("RESERVATION_MODE", 0);
        intent.putExtra("TRANSITION_SOURCE", ReservationUtil.TransitionSource.PROGRAM_DETAIL_VIEW.name());
        context_.startActivity(intent);
        
        dismiss();
    }

    /**
     * Reads the event with the stored event and service ids from the provider. A thrown query or
     * read leaves programData_ null, while a null cursor keeps the previous value. For a shared
     * event, the fields other than channel and id are replaced with those of the first referenced
     * program that is not itself a share.
     */
    private void getProgramData() {
        if(context_ == null) return;
        
        String[] columns = new String[] {
                "title",
                "channelTableID",
                "genre1",
                "eventID",
                "scheduledStartTime",
                "scheduledEndTime",
                "description",
                "longDescription",
                "eventShare",
                "eventShareEventID",
                "caProgramInfo",
                "eventShareServiceID"
        };

        Cursor cursor = null;
        String where = "eventID = ? AND serviceID = ?";
        String[] sargs = {programId_, programServiceId_};
        LogUtil.d(TAG, "getProgramData id = " + programId_ + ":" + programServiceId_);

        try{
            cursor = context_.getContentResolver().query(ProviderUris.EventUris.uri, columns, where, sargs, null);
        }catch(Exception e){
            programData_ = null;
            return;
        }
        
        try {
            if (cursor != null) {
                LogUtil.d(TAG, "getProgramData count = " + cursor.getCount());
                cursor.moveToFirst();
                programData_ = new EventInfo();
                programData_.setChannelTableID(cursor.getString(cursor.getColumnIndex("channelTableID")));
                //eventShare
                programData_.setHasShareEvent((cursor.getInt(cursor.getColumnIndex("eventShare")) == 0)
                        ? false
                        : true);
                //eventShareEventID
                programData_.setReferEventId(cursor.getInt(cursor
                        .getColumnIndex("eventShareEventID")));
                // title
                programData_.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                // 開始時間
                programData_.setScheduledStartTime(cursor.getInt(cursor.getColumnIndex("scheduledStartTime")));
                // 終了時間
                programData_.setScheduledEndTime(cursor.getInt(cursor.getColumnIndex("scheduledEndTime")));
                // ジャンル
                programData_.setGenre1(cursor.getInt(cursor.getColumnIndex("genre1")));
                // イベントID
                programData_.setId(cursor.getInt(cursor.getColumnIndex("eventID")));
                // 番組詳細
                programData_.setDescription(cursor.getString(cursor.getColumnIndex("description")));
                // 番組詳細（長文)
                programData_.setLongDescription(
                        cursor.getString(cursor.getColumnIndex("longDescription")));
                // CA番組情報
                programData_.setCaProgramInfo(cursor.getInt(cursor.getColumnIndex("caProgramInfo")));
                //イベント共有サービスID
                programData_.setReferServiceId(cursor.getInt(cursor.getColumnIndex("eventShareServiceID")));

                //イベント共有の場合
                if (programData_.getHasShareEvent()) {
                    //番組情報取得(イベント共有ID,イベント共有サービスID)
                    // ProgramInfo2 slots: subtitle = title, reminder = eventShare, seriesId = genre1,
                    // count = caProgramInfo; the query fills no long description (imageUrl stays null).
                    for (ProgramInfo2 sharedProgramData : ChannelBroadcastListManager.getInstance().queryProgramsByEventAndService(
                            programData_.getReferEventId(), programData_.getReferServiceId())) {
                        sharedProgramData.getStartTime();
                        //イベント共有の場合はスルー
                        if (sharedProgramData.isReminder()) {
                            // Entries that are themselves shares are skipped so the copied fields
                            // come from the program that carries the content.
                            continue;
                        }
                        
                        // title
                        programData_.setTitle(sharedProgramData.getSubtitle());
                        // 開始時間
                        programData_.setScheduledStartTime(sharedProgramData.getStartTime());
                        // 終了時間
                        programData_.setScheduledEndTime(sharedProgramData.getEndTime());
                        // ジャンル
                        programData_.setGenre1(sharedProgramData.getSeriesId());
                        // 番組詳細
                        programData_.setDescription(sharedProgramData.getDescription());
                        // 番組詳細（長文)
                        programData_.setLongDescription(sharedProgramData.getImageUrl());
                        // CA番組情報
                        programData_.setCaProgramInfo(sharedProgramData.getCount());
                        // Only the first suitable entry is used.
                        break;
                    }
                }
            } else {
                LogUtil.d(TAG, "getProgramData null");
            }
        } catch (Exception e) {
            // Any read failure, including a missing column, discards the partly filled event so
            // views and reservations never see it.
            programData_ = null;
        } finally {
            // Closed in finally so the cursor is released on both the success and the failure
            // path.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * In this mode the program id is the recorded content's id.
     */
    private void getRecordContentInfo() {
        if(context_ == null) return;
        
        recordData_ = ContentDao.findRecordedById(context_, programId_);
    }

    /**
     * Copied content is looked up by the same program id through a different query.
     */
    private void getCopyContentInfo() {
        if(context_ == null) return;
        
        recordData_ = RecordedContentQuery.getChannelContentInfo(context_, programId_);
    }

    /**
     * Does nothing before the dialog exists, since there is no button to relabel yet.
     */
    private void updateReservationButton() {
        AlertDialog dialog = (AlertDialog)getDialog();
        if(dialog == null){
            return;
        }
        
        Button button = dialog.getButton(Dialog.BUTTON_POSITIVE);
        if(button != null){
            int labelId;
            
            if(reservationId_ == ReservationUtil.noValue){
                labelId = R.string.label_reservation;
            }else{
                labelId = R.string.label_reservation_info;
            }
            
            button.setText(labelId);
        }
    }
    
    /**
     * Public hook for callers to refresh the button when the recording state changes.
     */
    public void updateRecordingState() {
        showReservationButton();
    }
    
    /**
     * Applies the visibility only when both the dialog and its positive button exist.
     */
    private void showReservationButton(int visibility) {
        Dialog dialog = getDialog();
        
        if (dialog != null) {
            Button button = ((AlertDialog)dialog).getButton(Dialog.BUTTON_POSITIVE);
            
            if (button != null) {
                button.setVisibility(visibility);
            }            
        }
    }
    
    /**
     * Hides the reservation button while this event is being recorded or when no current channel
     * is set.
     */
    private void showReservationButton() {
        ChannelData ci = ChannelBroadcastListManager.getInstance().getCurrentChannel();

        if (isRecording() || (ci.getChannelId().isEmpty())) {
            showReservationButton(View.GONE);
        } else {
            showReservationButton(View.VISIBLE);
        }
    }
    
    /**
     * Matches the active recording against the shown event. ScheduleManager.getActiveDuration is
     * treated as the recording's event id, and 0 means no match. With a different id, a match
     * still counts when getActiveCount is 0 and getActiveId falls in the half-open range from
     * start to end, so for 1000 to 2800 the value 2800 does not match. Either way the recording's
     * channel label must equal the event's channel table id.
     */
    private boolean isRecording() {
        if (programData_ == null) {
            return false;
        }

        if (ScheduleManager.isRecordingState()) {
            int recordEventId = ScheduleManager.getActiveDuration();

            if (recordEventId == 0) {
                return false;
            }
            
            if (recordEventId != programData_.getId()) {
                boolean found = false;
                if (ScheduleManager.getActiveCount() == 0) {
                    int recordTimeSec = ScheduleManager.getActiveId();
                    if (recordTimeSec >= programData_.getScheduledStartTime() && recordTimeSec <  programData_.getScheduledEndTime()) {
                        found = true;
                    }                    
                }

                if (!found) {
                    return false;                    
                }
            }
            
            String recordChannelId = ScheduleManager.getActiveLabel();       

            if (recordChannelId == null) {
                return false;
            }

            if (recordChannelId.equals(programData_.getChannelTableID())) {
                return true;
            }
        }
        
        return false;
    }
        
    /**
     * Overridable so a subclass can supply another layout with the same view ids.
     */
    public int getRootLayoutId() {
        return R.layout.dialog_program_detail;
    }
}
