/*
 * Runs a setup screen that finds a tuner device on the local network over UPnP, connects to it
 * through a bound tuner service, and can check for, download or apply firmware before moving on to
 * the main or channel-scan screens. Each onResume rebuilds the layout and picks one path:
 * firmware-update text, the finished screen, a fresh search through bindDeviceSearchService, or a
 * direct connect through prepareDeviceConnect. Service replies arrive in handleMessage, which
 * moves an integer state forward (0 search, 1 choosing from a list, 2 error, 3 search complete, 4
 * connecting, 5 firmware update, 6 update finished) and advances the progress step shown on
 * screen. The back key, the slide callback and the exit dialogs read that state to decide whether
 * to stop the search or disconnect before finishing. Device identity, pairing key and account data
 * are kept in shared preferences, and the nested dialog fragments call back into the activity
 * through getActivity().
 */
package jp.quavirel.xit.wireless.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import jp.co.quavirel.AirTunerService.Message.DeviceInfo;
import jp.co.quavirel.AirTunerService.Message.FirmwareInfo;
import jp.co.quavirel.AirTunerService.Message.LastAirTunerInfo;
import jp.co.quavirel.AirTunerService.XmppAccount;
import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.stationtv.util.LogHelper;
import jp.quavirel.xit.App;
import jp.quavirel.xit.common.AlertDialogFragment;
import jp.quavirel.xit.common.AppLogger;
import jp.quavirel.xit.common.AppPrefs;
import jp.quavirel.xit.common.AppUtils;
import jp.quavirel.xit.common.BaseActivity;
import jp.quavirel.xit.common.ChannelBroadcastListManager;
import jp.quavirel.xit.common.ChannelListManager;
import jp.quavirel.xit.common.MessageHandler;
import jp.quavirel.xit.common.NetAddressUtil;
import jp.quavirel.xit.common.ScreenUtils;
import jp.quavirel.xit.common.TunerServiceManager;
import jp.quavirel.xit.wireless.service.upnpdevicesearchservice.UpnpDeviceListResult;

/**
 * The activity is also a MessageHandler, and handleMessage is the single entry point for replies.
 * bindDeviceSearchService hands the activity itself to TunerServiceManager.attach, while
 * startDeviceConnect hands over the application context. All the fields below are touched from
 * lifecycle callbacks, timers, the battery receiver and handleMessage.
 */
public class EasySettingDeviceSearchActivity extends BaseActivity implements View.OnClickListener,
      MessageHandler
{
   /**
    * Bind action for the UPnP search service, used by bindDeviceSearchService. Being static final,
    * it is resolved once from DeviceModeConfig when the class initialises, so a later mode change
    * does not alter it.
    */
   private final static String              searchServiceAction = DeviceModeConfig.getUpnpMessengerAction();
   /**
    * Bind action for the connection service, used by startDeviceConnect and rebindConnectService.
    * It is resolved once when the class is loaded, in the same way as the search action.
    */
   private final static String              connectServiceAction = DeviceModeConfig.getMessengerAction();

   /**
    * Flow state changed only through setState. It starts at 0, so a new instance counts as
    * searching until another path sets it: 1 when the list dialog opens, 2 on errors, 3 on
    * completion, 4 while connecting, 5 during a firmware update, 6 once the update result dialog
    * is up.
    */
   private int                              state               = 0;
   private SharedPreferences                commonPrefs         = null;
   private SharedPreferences                devicePrefs         = null;
   /**
    * Set by onResume: 0 when isFirstRun is true, otherwise 1. completeDeviceSearch uses it to
    * choose between showing the Next button (0) and calling sendNext at once (1).
    */
   private int                              screenMode          = 0;
   /**
    * Holds a Wi-Fi lock. onResume acquires it and onPause releases it, so the lock is held only
    * while the screen is in the foreground.
    */
   private WifiLockHolder                   screenHelper        = new WifiLockHolder();
   /**
    * Set once the help activity has been launched, and cleared at the end of onResume after a path
    * has been chosen. startDeviceConnect therefore sees true when returning from help and only
    * restores the progress display. It also stops the device-list reply from finishing the
    * activity while help is open.
    */
   private boolean                          helpOpened          = false;
   /**
    * Set after the one automatic re-search that follows a failed connect. Once true,
    * hasSavedDevice returns false, so the re-search offers the device list instead of
    * reconnecting. When isFirst is false it also blocks any further retry.
    */
   private boolean                          autoRetried         = false;
   /**
    * Read from the "IsFirst" intent extra and defaults to true. While it stays true, each failed
    * local connect triggers another re-search.
    */
   private boolean                          isFirst             = true;
   /**
    * True from onStop or onPause until the next onResume. While true, firmware results are written
    * to preferences instead of being shown as dialogs, and onResume shows them later.
    */
   private boolean                          stopped             = false;
   /**
    * One-shot guards for showProgressStep3 and showProgressStep5, reset in onCreate. They stop
    * repeated service notifications from re-running the step.
    */
   private boolean                          step3Reached        = false;
   private boolean                          step5Reached        = false;
   /**
    * Guards the last-channel reply so goToMainScreen runs once for each activity instance.
    */
   private boolean                          channelInfoSent     = false;
   /**
    * Queue of local interface addresses still to be searched. startDeviceSearch(true) refills it,
    * and each search removes the head. The device-list reply searches the next address while any
    * remain.
    */
   private List<NetAddressUtil.HostAddress> hostAddressList     = new ArrayList<NetAddressUtil.HostAddress>();
   /**
    * Collects supported devices across all interfaces searched. It is cleared when the search
    * service reports binding in state 0, before the first search starts.
    */
   private UpnpDeviceListResult             deviceList          = new UpnpDeviceListResult();
   /**
    * onResume calls begin, onUserLeaveHint calls apply, and startActivity or
    * startActivityForResult call cancel. onPause notifies the slide callback only when isApplied
    * reports true, which happens when the user left the app rather than moving to another screen
    * of it.
    */
   private PendingFlag                      connectionTracker   = new PendingFlag();

   /**
    * Non-null while the download progress dialog exists. The download-start reply ignores
    * duplicates when it is set, and the progress reply dismisses the dialog and clears this field
    * on finish or failure.
    */
   ATDownloadFirmwareUtility.ATDownloadProgressDialog            progressDialog = null;

   /**
    * Kept so the confirm dialog's YES button can read the FirmwareInfo the dialog was built with.
    */
   ATDownloadFirmwareUtility.DownloadFirmwareConfirmDialog       firmwareConfirmDialog = null;

   /**
    * Built by sendDownloadFirmware when the battery is low. The battery receiver starts the
    * download once charging begins while this dialog is showing, then clears the field.
    */
   ATDownloadFirmwareUtility.DownloadFirmwareLowBatteryConfirmDialog      lowBatteryDownloadDialog = null;

   /**
    * Read from the "IsDownloadPreconnect" intent extra. When true, the first binding reply opens
    * the firmware download confirm instead of connecting, and the download outcomes lead to
    * showDownloadProcessConfirm instead of sendDownloadComplete.
    */
   boolean                                  isDownloadPreconnect = false;

   // アニメーション制御用
   private CountDownTimer                   animationTimer      = null;
   /**
    * Index into animationFrames that the next tick will draw. It advances by one on every 100 ms
    * tick.
    */
   private int                              animationFrame      = 0;
   /**
    * When false, the animation stops on the last frame instead of wrapping back to frame 0.
    */
   private boolean                          animationLoop       = true;
   /**
    * Drawable resource ids read from the typed-array resource passed to startAnimation or
    * startOutsideAnimation.
    */
   int[]                                    animationFrames     = null;

   // プログレス画面の状態フラグ（画面回転時の復帰用）
   private boolean                          progressStarted     = false;

   /**
    * adjustLayout also reads this value: a negative step turns the outside animation upright and
    * pads it from the bottom. startDeviceConnect uses it to restore the matching step after
    * returning from help.
    */
   int                                      progressStep        = 0;   // 0=未開始, 1〜5=進捗ステップ,
                                                                        // -1=F/Wダウンロード中
   boolean                                  windowFocusHandled  = false;

   /**
    * Updated by the ACTION_BATTERY_CHANGED receiver. The firmware paths compare them against a
    * level of 30 and the charging status. Both stay 0 until the first broadcast arrives.
    */
   private int                              batteryLevel        = 0;
   private int                              batteryStatus       = 0;
   /**
    * Created when a firmware update is available on a non-local build. The battery receiver either
    * shows it or, if charging starts while it is showing, starts the update with its FirmwareInfo.
    */
   private LowBatteryConfirmDialog          lowBatteryDialog    = null;
   /**
    * Created once and reused. onResume registers it and onPause unregisters it and sets it to
    * null, so register and unregister calls stay paired.
    */
   private BroadcastReceiver                batteryReceiver     = null;
   private boolean                          initialized         = false;
   /**
    * Set to true on the first binding reply in state 4, so later replies are ignored.
    * startDeviceConnect and startBindTimeout reset it to false. The bind timeout rebinds only if
    * it is still false.
    */
   boolean                                  bindInProgress      = false;  // バインド実行中フラグ
   /**
    * Five-second timer started after the connect service is bound. Both startBindTimeout and
    * onPause cancel it.
    */
   private CountDownTimer                   bindTimeoutTimer    = null;

   /**
    * Copies each entry's resource id out of the typed array, using 0 where an entry is not a
    * resource. It then recycles the array, which obtainTypedArray requires. The array should have
    * at least one entry, because each tick reads index 0 first.
    */
   private int[] loadAnimationFrames( int animationResId )
   {
      TypedArray ta = getResources().obtainTypedArray( animationResId );
      int frameCount = ta.length();
      int[] animationFrames = new int[frameCount];

      for ( int i = 0; i < frameCount; i++ )
      {
          animationFrames[i] = ta.getResourceId( i, 0 );
      }
      ta.recycle();

      return animationFrames;
   }

   // easy_setting_search_animetion 上でフレームアニメーションを開始する
   private void startAnimation( int animationResId, boolean loop, boolean hideOtherImage )
   {
      // Draws frames on the inner animation view and hides the static outside image, fading it out
      // over 500 ms when hideOtherImage is set. Cancelling first matters because both animation
      // methods share one timer field, and two live timers would fight over the same views.
      cancelAnimation();

      animationLoop = loop;

      animationFrames = loadAnimationFrames( animationResId );
      if ( animationFrames == null )
      {
         return;
      }

      animationFrame = 0;

      ImageView searchingImage = (ImageView)findViewById( R.id.easy_setting_search_outside );
      if ( searchingImage != null )
      {
         if ( hideOtherImage )
         {
            // The fade is attached before the view is made invisible, so the view fades out
            // instead of vanishing at once.
            AlphaAnimation anim = new AlphaAnimation( 1.0f, 0.0f );
            anim.setDuration( 500 );
            searchingImage.setAnimation( anim );
         }
         searchingImage.setVisibility( View.INVISIBLE );
      }

      // Ticks every 100 ms for 9,990,000 ms, which is about 99,900 frames or roughly 2.8 hours.
      // onFinish only resets the index and does not restart the timer. Views are looked up on
      // every tick, so frames keep landing on the current layout after onResume replaces the
      // content view.
      animationTimer = new CountDownTimer( 9990000, 100 )
      {
         @Override
         public void onFinish()
         {
            animationFrame = 0;
         }

         @Override
         public void onTick( long millisUntilFinished )
         {
            ImageView animationImage = (ImageView)findViewById( R.id.easy_setting_search_animetion );

            if ( animationImage != null )
            {
               animationImage.setImageResource( animationFrames[animationFrame] );
               animationImage.setVisibility( View.VISIBLE );
            }

            ImageView animationImageOutside = (ImageView)findViewById( R.id.easy_setting_search_animetion_outside );

            if ( animationImageOutside != null )
            {
               animationImageOutside.setVisibility( View.INVISIBLE );
            }
            // Example with a 10-frame array: indices 0 to 9 cycle once per second when looping.
            // When not looping, the index stays at 9 and that frame is redrawn on every tick.
            if ( animationFrame + 1 >= animationFrames.length )
            {
               if ( animationLoop == true )
               {
                  animationFrame = 0;
               }
            }
            else
            {
               animationFrame++;
            }
         }
      };

      animationTimer.start();
   }

   // easy_setting_search_animetion_outside 上でフレームアニメーションを開始する
   private void startOutsideAnimation( int animationResId, boolean loop )
   {
      // Mirror of startAnimation: frames go to the outside animation view, the inner view is
      // hidden, and the static outside image is shown. It cancels any running timer first, since
      // both methods share animationTimer.
      cancelAnimation();

      animationLoop = loop;

      animationFrames = loadAnimationFrames( animationResId );
      if ( animationFrames == null )
      {
         return;
      }

      animationFrame = 0;

      ImageView searchingImage = (ImageView)findViewById( R.id.easy_setting_search_outside );
      if ( searchingImage != null )
      {
         searchingImage.setVisibility( View.VISIBLE );
      }

      animationTimer = new CountDownTimer( 9990000, 100 )
      {
         @Override
         public void onFinish()
         {
            animationFrame = 0;
         }

         @Override
         public void onTick( long millisUntilFinished )
         {
            ImageView animationImage = (ImageView)findViewById( R.id.easy_setting_search_animetion );

            if ( animationImage != null )
            {
               animationImage.setVisibility( View.INVISIBLE );
            }

            ImageView animationImageOutside = (ImageView)findViewById( R.id.easy_setting_search_animetion_outside );

            if ( animationImageOutside != null )
            {
               animationImageOutside.setImageResource( animationFrames[animationFrame] );
               animationImageOutside.setVisibility( View.VISIBLE );
            }
            if ( animationFrame + 1 >= animationFrames.length )
            {
               if ( animationLoop == true )
               {
                  animationFrame = 0;
               }
            }
            else
            {
               animationFrame++;
            }
         }
      };

      animationTimer.start();
   }

   /**
    * Stops the shared frame timer without clearing the field. Calling cancel on a timer that has
    * already stopped has no effect, so onPause and both start methods can call this freely.
    */
   private void cancelAnimation()
   {
      if ( animationTimer != null )
      {
         animationTimer.cancel();
      }
   }

   /**
    * The step is set before adjustLayout because adjustLayout reads progressStep to rotate and pad
    * the outside animation. progressStarted stops startDeviceConnect from showing step 1 again.
    * Channel index 0 uses the inner animation; any other index uses the outside one.
    */
   private void showProgressStep1()
   {
      progressStep = 1;
      adjustLayout( (FrameLayout)findViewById( R.id.screen_root_framelayout ) );
      progressStarted = true;

      // Channel index 0 is the local path; other values take the remote texts and the outside
      // animation throughout these step methods.
      if ( DeviceModeConfig.getChannelIndex() == 0 )
      {
         TextView guideTextView = (TextView)findViewById( R.id.easy_setting_progress_guide_text );
         if ( guideTextView != null )
         {
            guideTextView.setText( (String)getText( R.string.label_searching_progress ) );
         }
         startAnimation( R.array.easy_setting_search_animation_frames, true, false );
      }
      else
      {
         TextView progressTextView = (TextView)findViewById( R.id.easy_setting_progress_guide_text );
         if ( progressTextView != null )
         {
            progressTextView.setText( (String)getText( R.string.label_searching_progress_outside_1 ) );
         }
         startOutsideAnimation( R.array.easy_setting_search_animation_frames, true );
      }
   }

   /**
    * On the local path only the text changes and the running animation continues. On other paths
    * the text changes and the animation switches to the inner view, fading out the static outside
    * image.
    */
   private void showProgressStep2()
   {
      progressStep = 2;
      if ( DeviceModeConfig.getChannelIndex() == 0 )
      {
         TextView progressTextView = (TextView)findViewById( R.id.easy_setting_progress_guide_text );
         if ( progressTextView != null )
         {
            progressTextView.setText( (String)getText( R.string.label_searching_progress_2 ) );
         }
      }
      else
      {
         TextView progressTextView = (TextView)findViewById( R.id.easy_setting_progress_guide_text );
         if ( progressTextView != null )
         {
            progressTextView.setText( (String)getText( R.string.label_searching_progress_outside_2 ) );
         }
         startAnimation( R.array.easy_setting_search_animation_frames, true, true );
      }
   }

   /**
    * The guard makes only the first call act. Both the connect result and the start-connect
    * notification call this method, depending on the path.
    */
   private void showProgressStep3()
   {
      if ( step3Reached == true )
      {
         return;
      }
      step3Reached = true;
      progressStep = 3;
      if ( DeviceModeConfig.getChannelIndex() == 0 )
      {
         TextView progressTextView = (TextView)findViewById( R.id.easy_setting_progress_guide_text );
         if ( progressTextView != null )
         {
            progressTextView.setText( (String)getText( R.string.label_searching_progress_3 ) );
         }
      }
      else
      {
         TextView progressTextView = (TextView)findViewById( R.id.easy_setting_progress_guide_text );
         if ( progressTextView != null )
         {
            progressTextView.setText( (String)getText( R.string.label_searching_progress_outside_3 ) );
         }
      }
   }

   /**
    * Called only when the tuner-found notification arrives on a non-zero channel index. It has no
    * guard and just updates the step and the text.
    */
   private void showProgressStep4()
   {
      TextView progressTextView = (TextView)findViewById( R.id.easy_setting_progress_guide_text );
      progressStep = 4;
      if ( progressTextView != null )
      {
         progressTextView.setText( (String)getText( R.string.label_searching_progress_outside_4 ) );
      }
   }

   /**
    * Shown after a remote connect or stream tunnel succeeds. The guard keeps the text from being
    * reset when both replies arrive.
    */
   private void showProgressStep5()
   {
      if ( step5Reached == true )
      {
         return;
      }
      step5Reached = true;
      progressStep = 5;

      TextView progressTextView = (TextView)findViewById( R.id.easy_setting_progress_guide_text );
      if ( progressTextView != null )
      {
         progressTextView.setText( (String)getText( R.string.label_searching_progress_outside_6 ) );
      }
   }

   private void showDownloadProgress( boolean isTitleVisible )
   {
      // A step of -1 makes adjustLayout turn the outside animation upright and pad it from the
      // bottom instead of the top. Outside channel index 0, this method only changes the layout.
      progressStep = -1;
      adjustLayout( (FrameLayout)findViewById( R.id.screen_root_framelayout ) );
      progressStarted = true;

      if ( DeviceModeConfig.getChannelIndex() == 0 )
      {
         TextView progressTextView = (TextView)findViewById( R.id.easy_setting_progress_guide_text );
         if ( progressTextView != null )
         {
            // Passing false leaves the guide text empty. startDeviceConnect does this for the
            // pre-connect download path, including after returning from help.
            String downloadText = isTitleVisible ? (String)getText( R.string.info_download_firmware_progress ) : "";
            progressTextView.setText( downloadText );
         }
         startOutsideAnimation( R.array.easy_setting_search_animation_frames, true );
      }
   }

   /**
    * This runs only for configuration changes the activity declares it handles itself. It
    * re-applies the orientation-dependent sizes without rebuilding the views.
    */
   @Override
   public void onConfigurationChanged( Configuration newConfig )
   {
      super.onConfigurationChanged( newConfig );
      adjustLayout( (FrameLayout)findViewById( R.id.screen_root_framelayout ) );
   }

   /**
    * Runs adjustLayout once, on the first focus gain. The flag is never reset, so later focus
    * changes leave the layout as it is.
    */
   @Override
   public void onWindowFocusChanged( boolean hasFocus )
   {
      super.onWindowFocusChanged( hasFocus );

      if ( windowFocusHandled == false )
      {
         adjustLayout( (FrameLayout)findViewById( R.id.screen_root_framelayout ) );
         windowFocusHandled = true;
      }
   }

   /**
    * Converts dp to pixels with a half-up rounding offset. Densities strictly between 1.3 and 1.4
    * are treated as 2.0. Examples: 29 dp at density 1.33 gives 29 × 2 + 0.5 = 58.5, which becomes
    * 58 px; at density 3.0 it gives 87.5, which becomes 87 px.
    */
   public static int dpToPx( Context context, int dp )
   {
      float scale = context.getResources().getDisplayMetrics().density;
      double density = (double)scale;
      if ( density < 1.4 && density > 1.3 )
      {
         scale = 2;
      }
      // The cast truncates, and with the 0.5 offset that rounds positive values to the nearest
      // pixel.
      return (int)(dp * scale + 0.5f);
   }

   // 画像サイズ調整
   public void adjustLayout( FrameLayout layout )
   {
      // Resizes and pads each search-screen image and the guide text for the current orientation
      // and screen size. A null layout or a missing view id is skipped, so each layout variant can
      // lack some views. onResume calls it on the freshly inflated layout before setContentView;
      // other callers pass the root frame already on screen.
      if ( layout == null )
      {
         return;
      }

      // The portrait and landscape device images are switched opposite ways here and in the next
      // block, so exactly one of them is visible in each orientation.
      ImageView image = (ImageView)layout.findViewById( R.id.easy_setting_search_device_p );
      if ( image != null )
      {
         if ( ScreenUtils.isLandscape( this ) == true )
         {
            image.setVisibility( View.GONE );
         }
         else
         {
            if ( ScreenUtils.isLargeScreen( this ) == false )
            {
               image.setPadding( 0, 0, 0, dpToPx( this, 29 ) );
               ViewGroup.LayoutParams params = image.getLayoutParams();
               // 横幅設定
               params.width = dpToPx( this, 105 );
               // 縦長設定
               params.height = dpToPx( this, 233 );
               image.setLayoutParams( params );
            }
            else
            {
               image.setPadding( 0, 0, 0, dpToPx( this, 80 ) );
            }
            image.setVisibility( View.VISIBLE );
         }
      }

      image = (ImageView)layout.findViewById( R.id.easy_setting_search_device_l );
      if ( image != null )
      {
         if ( ScreenUtils.isLandscape( this ) == true )
         {
            if ( ScreenUtils.isLargeScreen( this ) == false )
            {
               image.setPadding( 0, 0, 0, dpToPx( this, 78 ) );
               ViewGroup.LayoutParams params = image.getLayoutParams();
               // 横幅設定
               params.width = dpToPx( this, 204 );
               // 縦長設定
               params.height = dpToPx( this, 183 );
               image.setLayoutParams( params );
            }
            else
            {
               image.setPadding( 0, 0, 0, dpToPx( this, 138 ) );
            }
            image.setVisibility( View.VISIBLE );
         }
         else
         {
            image.setVisibility( View.GONE );
         }
      }

      // On small screens the inner animation gets a fixed 40 × 150 dp box. Large screens keep the
      // size from the layout.
      image = (ImageView)layout.findViewById( R.id.easy_setting_search_animetion );
      if ( image != null )
      {
         if ( ScreenUtils.isLargeScreen( this ) == false )
         {
            ViewGroup.LayoutParams params = image.getLayoutParams();
            // 横幅設定
            params.width = dpToPx( this, 40 );
            // 縦長設定
            params.height = dpToPx( this, 150 );
            image.setLayoutParams( params );
         }
      }
      image = (ImageView)layout.findViewById( R.id.easy_setting_search_animetion_outside );
      if ( image != null )
      {
         // プログレス画像の向きを設定
         if ( progressStep < 0 )
         {
            image.setRotation( 0 );
         }
         else
         {
            // A 180° rotation turns the view around its centre, so the top padding below ends up
            // at the bottom on screen. That places the image the same way as the upright download
            // case, which uses bottom padding.
            image.setRotation( 180 );
         }
         if ( ScreenUtils.isLandscape( this ) == true )
         {
            if ( ScreenUtils.isLargeScreen( this ) == false )
            {
               // アニメーション画像の位置調整
               if ( progressStep < 0 )
               {
                  image.setPadding( 0, 0, 0, dpToPx( this, 104 ) );
               }
               else
               {
                  // Example on a small landscape screen: 104 dp of top padding on the rotated view
                  // looks like 104 dp at the bottom, matching the unrotated download layout.
                  image.setPadding( 0, dpToPx( this, 104 ), 0, 0 );
               }
               ViewGroup.LayoutParams params = image.getLayoutParams();
               // 横幅設定
               params.width = dpToPx( this, 40 );
               // 縦長設定
               params.height = dpToPx( this, 254 );
               image.setLayoutParams( params );
            }
            else
            {
               // アニメーション画像の位置調整
               if ( progressStep < 0 )
               {
                  image.setPadding( 0, 0, 0, dpToPx( this, 220 ) );
               }
               else
               {
                  image.setPadding( 0, dpToPx( this, 220 ), 0, 0 );
               }
               ViewGroup.LayoutParams params = image.getLayoutParams();
               // 横幅設定
               params.width = dpToPx( this, 80 );
               // 縦長設定
               params.height = dpToPx( this, 520 );
               image.setLayoutParams( params );
            }
         }
         else
         {
            if ( ScreenUtils.isLargeScreen( this ) == false )
            {
               // アニメーション画像の位置調整
               if ( progressStep < 0 )
               {
                  image.setPadding( 0, 0, 0, dpToPx( this, 124 ) );
               }
               else
               {
                  image.setPadding( 0, dpToPx( this, 124 ), 0, 0 );
               }
               ViewGroup.LayoutParams params = image.getLayoutParams();
               // 横幅設定
               params.width = dpToPx( this, 40 );
               // 縦長設定
               params.height = dpToPx( this, 274 );
               image.setLayoutParams( params );
            }
            else
            {
               // アニメーション画像の位置調整
               if ( progressStep < 0 )
               {
                  image.setPadding( 0, 0, 0, dpToPx( this, 220 ) );
               }
               else
               {
                  image.setPadding( 0, dpToPx( this, 220 ), 0, 0 );
               }
               ViewGroup.LayoutParams params = image.getLayoutParams();
               // 横幅設定
               params.width = dpToPx( this, 80 );
               // 縦長設定
               params.height = dpToPx( this, 520 );
               image.setLayoutParams( params );
            }
         }
      }
      image = (ImageView)layout.findViewById( R.id.easy_setting_search_outside );
      if ( image != null )
      {
         if ( ScreenUtils.isLandscape( this ) == true )
         {
            if ( ScreenUtils.isLargeScreen( this ) == false )
            {
               image.setPadding( 0, 0, 0, dpToPx( this, 254 ) );
               ViewGroup.LayoutParams params = image.getLayoutParams();
               // 横幅設定
               params.width = dpToPx( this, 52 );
               // 縦長設定
               params.height = dpToPx( this, 306 );
               image.setLayoutParams( params );
            }
            else
            {
               image.setPadding( 0, 0, 0, dpToPx( this, 520 ) );
               ViewGroup.LayoutParams params = image.getLayoutParams();
               // 横幅設定
               params.width = dpToPx( this, 104 );
               // 縦長設定
               params.height = dpToPx( this, 624 );
               image.setLayoutParams( params );
            }
         }
         else
         {
            if ( ScreenUtils.isLargeScreen( this ) == false )
            {
               image.setPadding( 0, 0, 0, dpToPx( this, 274 ) );
               ViewGroup.LayoutParams params = image.getLayoutParams();
               // 横幅設定
               params.width = dpToPx( this, 52 );
               // 縦長設定
               params.height = dpToPx( this, 326 );
               image.setLayoutParams( params );
            }
            else
            {
               image.setPadding( 0, 0, 0, dpToPx( this, 520 ) );
               ViewGroup.LayoutParams params = image.getLayoutParams();
               // 横幅設定
               params.width = dpToPx( this, 104 );
               // 縦長設定
               params.height = dpToPx( this, 624 );
               image.setLayoutParams( params );
            }
         }
      }

      // In landscape the animation block sits at the bottom-left with padding on the left side. In
      // portrait it is centred horizontally at the bottom with no padding.
      FrameLayout animationFrameLayout = (FrameLayout)layout.findViewById( R.id.easy_setting_device_search_animation_layout );
      if ( animationFrameLayout != null )
      {
         if ( ScreenUtils.isLandscape( this ) == true )
         {
            if ( ScreenUtils.isLargeScreen( this ) == false )
            {
               animationFrameLayout.setPadding( dpToPx( this, 30 ), 0, 0, 0 );
            }
            else
            {
               animationFrameLayout.setPadding( dpToPx( this, 58 ), 0, 0, 0 );
            }
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)animationFrameLayout.getLayoutParams();
            params.gravity = Gravity.BOTTOM;
            animationFrameLayout.setLayoutParams( params );
         }
         else
         {
            animationFrameLayout.setPadding( 0, 0, 0, 0 );
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)animationFrameLayout.getLayoutParams();
            params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
            animationFrameLayout.setLayoutParams( params );
         }
      }

      // In landscape the guide text is anchored to the bottom with a fixed height. The large left
      // padding leaves room for the animation beside it.
      LinearLayout guideLayout = (LinearLayout)layout.findViewById( R.id.easy_setting_progress_guide_text_layout );
      if ( guideLayout != null )
      {
         if ( ScreenUtils.isLandscape( this ) == true )
         {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)guideLayout.getLayoutParams();
            params.gravity = Gravity.BOTTOM;
            // In state 3 the animation has been hidden by completeDeviceSearch, so the text only
            // gets narrow padding on both sides.
            if ( getState() == 3 )
            {
               guideLayout.setPadding( dpToPx( this, 20 ), 0, dpToPx( this, 20 ), 0 );
               if ( ScreenUtils.isLargeScreen( this ) == false )
               {
                  params.height = dpToPx( this, 183 );
               }
               else
               {
                  params.height = dpToPx( this, 388 );
               }
            }
            else
            {
               if ( ScreenUtils.isLargeScreen( this ) == false )
               {
                  guideLayout.setPadding( dpToPx( this, 256 ), 0, dpToPx( this, 20 ), 0 );
                  params.height = dpToPx( this, 183 );
               }
               else
               {
                  guideLayout.setPadding( dpToPx( this, 452 ), 0, dpToPx( this, 28 ), 0 );
                  params.height = dpToPx( this, 388 );
               }
            }
            guideLayout.setLayoutParams( params );
         }
         else
         {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)guideLayout.getLayoutParams();
            params.gravity = Gravity.NO_GRAVITY;
            // In portrait the text wraps its content and is pushed below the images by top
            // padding: 125 dp on small screens, 180 dp on large ones.
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            if ( ScreenUtils.isLargeScreen( this ) == false )
            {
               guideLayout.setPadding( dpToPx( this, 20 ), dpToPx( this, 125 ), dpToPx( this, 20 ), 0 );
            }
            else
            {
               guideLayout.setPadding( 0, dpToPx( this, 180 ), 0, 0 );
            }
            guideLayout.setLayoutParams( params );
         }
      }
   }

   /**
    * Only resets flags and reads the extras. The content view is inflated in onResume, so every
    * resume starts from a fresh layout.
    */
   @Override
   protected void onCreate( Bundle savedInstanceState )
   {
      super.onCreate( savedInstanceState );

      // Decides, for the life of this instance, whether connecting starts with a firmware download
      // prompt.
      isDownloadPreconnect = getIntent().getBooleanExtra( "IsDownloadPreconnect", false );

      progressStarted = false; // プログレス表示状態をリセット
      step3Reached = false;
      step5Reached = false;
      progressStep = 0; // プログレスステップをリセット
      progressDialog = null;
      helpOpened = false;
      isFirst = getIntent().getBooleanExtra( "IsFirst", true );
      autoRetried = false;
      channelInfoSent = false;
   }

   @Override
   protected void onDestroy()
   {
      super.onDestroy();
   }

   @Override
   protected void onStop()
   {
      super.onStop();

      stopped = true;
      // Runs only when the activity is being hidden rather than finished. If the tracker reports
      // zero started activities, the whole app has gone to the background, and the slide callback
      // is asked to react.
      if ( isFinishing() == false )
      {
         App app = (App)getApplication();
         if ( app != null )
         {
            ActivityCounter tracker = app.getActivityTracker();
            if ( tracker != null )
            {
               if ( tracker.getStartedCount() == 0 )
               {
                  AppLogger.logInfo( "EasySettingChannelScanActivity", "onStop : appWantFinish" );
                  SlideStateManager.notifySlideCallback();
               }
            }
         }
      }
   }

   /**
    * Undoes everything onResume set up: timers, Wi-Fi lock, keep-screen-on flag and battery
    * receiver. It also decides whether the service binding or the activity itself should be
    * dropped.
    */
   @Override
   protected void onPause()
   {
      super.onPause();

      AppLogger.logInfo( "StationTV", "EasySettingDeviceSearchActivity#onPause" );

      // Stopping the bind timer here stops it from rebinding the connect service while the screen
      // is paused.
      cancelAnimation(); // タイマー停止
      cancelBindTimeout();

      stopped = true;

      if ( screenHelper != null )
      {
         screenHelper.releaseWifiLock();
      }

      // スリープ無効化フラグを解除
      getWindow().clearFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );

      // A search still running in state 0 is abandoned by unbinding and detaching. The next
      // onResume starts the search again from scratch.
      if ( getState() == 0 )
      {
         TunerServiceManager.getInstance().unbindAll();
         TunerServiceManager.getInstance().detach();
      }

      // Clearing this makes replies that arrive while paused fall into their devicePrefs-null
      // branches. The device-list reply finishes the activity (unless help is open), the
      // connect-failure reply skips the retry, and hasSavedDevice returns false.
      devicePrefs = null;

      if ( batteryReceiver != null )
      {
         unregisterReceiver( batteryReceiver );
         batteryReceiver = null;
      }

      // State 6 means the firmware result dialog has already been shown. Leaving the screen then
      // disconnects, removes the slide hooks and finishes, and returns before the tracker check.
      if ( getState() == 6 )
      {
         AppLogger.logInfo( "StationTV", "F/W\u66f4\u65b0\u5b8c\u4e86" );
         disconnectService();
         SlideStateManager.setSearchVisible( false );
         SlideStateManager.setSlideCallback( null );
         finish();

         return;
      }

      // The slide callback is notified only when the tracker was applied by onUserLeaveHint and
      // not cancelled by a screen change.
      if ( connectionTracker != null && connectionTracker.isApplied() )
      {
         SlideStateManager.notifySlideCallback();
      }
   }

   @Override
   protected void onResume()
   {
      super.onResume();

      stopped = false;

      // A firmware result stored while the activity was stopped is read and reset to 0 before
      // anything else. Resetting it means the result dialog appears only once: 1 shows success,
      // any other non-zero value shows failure.
      SharedPreferences pref = getSharedPreferences( AppPreferences.prefsName, Context.MODE_PRIVATE );
      int result = pref.getInt( "preference_key_firmware_update_result", 0 );
      AppLogger.logInfo( "StationTV", "F/W\u66f4\u65b0\u7d50\u679c " + result );
      SharedPreferences.Editor editor = pref.edit();
      editor.putInt( "preference_key_firmware_update_result", 0 );
      editor.commit();

      if ( result != 0 )
      {
         UpdateFirmwareCompleteDialog newFragment = new UpdateFirmwareCompleteDialog();
         Bundle arguments = new Bundle();
         if ( result == 1 )
         {
            arguments.putBoolean( "IsSuccess", true );
         }
         else
         {
            arguments.putBoolean( "IsSuccess", false );
         }
         newFragment.setArguments( arguments );
         newFragment.show( getFragmentManager(), "StationTV" );

         // Returning here skips the Wi-Fi lock, the new layout, the receiver and the service
         // binding. The result dialog's OK button then disconnects and finishes.
         return;
      }

      // Paired with the release in onPause, so the lock is held only while the screen is resumed.
      if ( screenHelper != null )
      {
         screenHelper.acquireWifiLock( this, getString( R.string.app_name ) );
      }
      // スリープ無効化フラグを追加
      getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );

      // A fresh layout is inflated on every resume. adjustLayout runs on it directly because it is
      // not yet attached and findViewById on the activity would not find its views.
      FrameLayout frameLayout = (FrameLayout)getLayoutInflater().inflate( R.layout.activity_easy_setting_device_search, null );
      adjustLayout( frameLayout );
      setContentView( frameLayout );

      // These three buttons must exist in the layout; the lookups are not null-checked before
      // setOnClickListener.
      Button button = (Button)findViewById( R.id.easy_setting_next_button );
      button.setOnClickListener( this );

      button = (Button)findViewById( R.id.easy_setting_searching_appexit_button );
      button.setOnClickListener( this );
      button = (Button)findViewById( R.id.easy_setting_searching_appinit_button );
      button.setOnClickListener( this );

      // Both preference files are re-read here. Setting devicePrefs again undoes the clearing done
      // in onPause.
      commonPrefs = getSharedPreferences( AppPrefs.packageName, Context.MODE_PRIVATE );
      devicePrefs = getSharedPreferences( AppPreferences.prefsName, Context.MODE_PRIVATE );

      // Chooses the title and the completion behaviour. A non-first run also clears the progress
      // title text.
      if ( isFirstRun() == true )
      {
         screenMode = 0;
         setTitle( getString( R.string.activity_title_easy_setting ) );
      }
      else
      {
         screenMode = 1;
         setTitle( getString( R.string.activity_title_searching ) );

         TextView titleTextView = (TextView)frameLayout.findViewById( R.id.easy_setting_progress_guide_title_text );
         if ( titleTextView != null )
         {
            titleTextView.setText( "" );
         }
      }

      // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current level
      // and status right away, before any firmware decision needs them.
      IntentFilter filter = new IntentFilter();
      filter.addAction( Intent.ACTION_BATTERY_CHANGED );
      if ( batteryReceiver == null )
      {
         batteryReceiver = new BroadcastReceiver()
         {
            @Override
            public void onReceive( Context context, Intent intent )
            {
               String action = intent.getAction();
               if ( action.equals( Intent.ACTION_BATTERY_CHANGED ) )
               {
                  batteryLevel = intent.getIntExtra( BatteryManager.EXTRA_LEVEL, 0 );
                  batteryStatus = intent.getIntExtra( BatteryManager.EXTRA_STATUS, 0 );

                  AppLogger.logInfo( "StationTV", "BroadcastReceiver: action = " + action + ", level = " + batteryLevel + ", status = " + batteryStatus );
                  // If the update warning is showing and charging starts, the update is sent with
                  // the FirmwareInfo the dialog was given, and the dialog is dismissed.
                  if ( lowBatteryDialog != null )
                  {
                     boolean isShowing = false;
                     if ( ( lowBatteryDialog.getDialog() != null ) && ( lowBatteryDialog.getDialog().isShowing() ) )
                     {
                        AppLogger.logInfo( "StationTV", "\u30c0\u30a4\u30a2\u30ed\u30b0\u8868\u793a\u4e2d" );
                        isShowing = true;
                     }

                     if ( ( batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING ) && ( isShowing == true ) )
                     {
                        // ファーム更新
                        sendUpdateFirmware( lowBatteryDialog.GetFirmwareInfo() );
                        lowBatteryDialog.dismiss();
                     }
                  }

                  // Example during a firmware update (state 5): level 25 while discharging sends
                  // message 1022 and shows the warning if it is not already up. Level 31, or any
                  // level while charging, does neither.
                  if ( ( batteryStatus != BatteryManager.BATTERY_STATUS_CHARGING ) && ( getState() == 5 ) && ( batteryLevel <= 30 ) )
                  {
                     TunerServiceManager.getInstance().sendMessageWithParcel( (Messenger)null, 1022, 0, 0, (Object)null, (String)null, (Parcelable)null );
                     if ( lowBatteryDialog != null )
                     {
                        boolean isShowing = false;
                        if ( ( lowBatteryDialog.getDialog() != null ) && ( lowBatteryDialog.getDialog().isShowing() ) )
                        {
                           AppLogger.logInfo( "StationTV", "\u30c0\u30a4\u30a2\u30ed\u30b0\u8868\u793a\u4e2d" );
                           isShowing = true;
                        }

                        if ( isShowing == false )
                        {
                           // ダイアログ表示
                           lowBatteryDialog.show( getFragmentManager(), "StationTV" );
                        }
                     }
                  }
                  // If the download warning is showing and charging starts, the dialog is
                  // dismissed and cleared, and then the download starts. sendDownloadFirmware
                  // tests the battery again, finds it charging and goes straight to the service.
                  if ( lowBatteryDownloadDialog != null )
                  {
                     boolean isShowing = false;
                     if ( ( lowBatteryDownloadDialog.getDialog() != null ) && ( lowBatteryDownloadDialog.getDialog().isShowing() ) )
                     {
                        AppLogger.logInfo( "StationTV", "\u30c0\u30a4\u30a2\u30ed\u30b0\u8868\u793a\u4e2d" );
                        isShowing = true;
                     }

                     if ( ( batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING ) && ( isShowing == true ) )
                     {
                        // ダウンロード開始
                        FirmwareInfo info = lowBatteryDownloadDialog.GetFirmwareInfo();
                        lowBatteryDownloadDialog.dismiss();
                        lowBatteryDownloadDialog = null;
                        sendDownloadFirmware( info );
                     }
                  }
               }
            }
         };
      }
      // Registered on every resume. The field keeps one receiver object, so the unregister in
      // onPause always matches.
      registerReceiver( batteryReceiver, filter );

      // The path is chosen in priority order: an update already running (state 5) only restores
      // its texts; a finished first-run search (state 3) redraws the completion screen on the new
      // layout; with no saved device the search starts; otherwise the saved device is connected.
      if ( getState() == 5 )
      {
         AppLogger.logInfo( "StationTV", "F/W\u66f4\u65b0\u4e2d" );
         TextView titleTextView = (TextView)findViewById( R.id.easy_setting_progress_guide_title_text );
         titleTextView.setText( R.string.info_searching_update_progress );
         TextView progressTextView = (TextView)findViewById( R.id.easy_setting_progress_guide_text );
         // Mode 1 uses one set of update guide strings and every other mode uses the alternative
         // set; sendUpdateFirmware makes the same choice.
         if ( DeviceModeConfig.getMode() != 1 )
         {
            progressTextView.setText( R.string.info_searching_update_guide_310L );
         }
         else
         {
            progressTextView.setText( R.string.info_searching_update_guide );
         }

      }
      else if ( ( screenMode == 0 ) && ( getState() == 3 ) )
      {
         // 最終画面
         completeDeviceSearch();
      }
      else if ( hasSavedDevice() == false )
      {
         // 端末未登録時：Progress画面を表示してからUPnP検索を開始
         showProgressStep1();
         // The progress is shown before binding, so the first step is on screen before any reply
         // can arrive.
         bindDeviceSearchService();
      }
      else
      {
         // 端末登録済み時：接続を開始
         prepareDeviceConnect();
      }

      // Cleared only after the path above has run, so startDeviceConnect could still see that the
      // user came back from help.
      helpOpened = false;

      if ( connectionTracker != null )
      {
         connectionTracker.begin();
      }

      SlideStateManager.setSearchVisible( true );
      // Registered on every resume and cleared on every exit path. The callback decides what to
      // stop based on the state at the moment the slide changes.
      SlideStateManager.setSlideCallback( new SlideStateManager.SlideCallback()
      {
         @Override
         public void onSlideChanged()
         {
            switch ( getState() )
            {
            case 0:
            case 4:
               // During search or connect, a run where FirstKey is still false resets the stored
               // device and exits. Otherwise only the search is stopped or the device disconnected
               // before finishing.
               if ( commonPrefs.getBoolean( "FirstKey", false ) == false )
               {
                  resetAndExit();
               }
               else
               {
                  if ( getState() == 0 )
                  {
                     sendStopDeviceSearch();
                  }
                  else if ( getState() == 4 )
                  {
                     disconnectService();
                  }
                  TunerServiceManager.getInstance().unbindAll();
                  TunerServiceManager.getInstance().detach();
                  finish();
               }
               break;
            case 1:
               resetAndExit();
               break;
            case 2:
               TunerServiceManager.getInstance().unbindAll();
               TunerServiceManager.getInstance().detach();
               finish();
               break;
            case 3:
               resetAndExit();
               break;
            case 5:
               // In the update state the callback acts only when a low-battery dialog is showing.
               // dismissAllowingStateLoss allows dismissal even after the state has been saved.
               if ( ( lowBatteryDialog != null ) && ( ( lowBatteryDialog.getDialog() != null ) && ( lowBatteryDialog.getDialog().isShowing() ) ) )
               {
                  lowBatteryDialog.dismissAllowingStateLoss();
                  lowBatteryDialog = null;
                  TunerServiceManager.getInstance().unbindAll();
                  TunerServiceManager.getInstance().detach();
                  finish();
               }
               if ( ( lowBatteryDownloadDialog != null ) && ( ( lowBatteryDownloadDialog.getDialog() != null ) && ( lowBatteryDownloadDialog.getDialog().isShowing() ) ) )
               {
                  lowBatteryDownloadDialog.dismissAllowingStateLoss();
                  lowBatteryDownloadDialog = null;
                  TunerServiceManager.getInstance().unbindAll();
                  TunerServiceManager.getInstance().detach();
                  finish();
               }
               break;
            default:
               break;
            }
         }
      } );
   }

   /**
    * Stops whatever the current state has running, wipes the stored device and account data when
    * FirstKey is false, then unbinds, detaches and finishes. The slide callback, AppExitDialog's
    * YES and the scan-error alert all lead here.
    */
   private void resetAndExit()
   {
      if ( getState() == 0 )
      {
         sendStopDeviceSearch();
      }
      else if ( getState() == 4 )
      {
         disconnectService();
      }

      SharedPreferences appPref = getSharedPreferences( AppPrefs.packageName, Context.MODE_PRIVATE );
      final boolean showMainGuide = appPref.getBoolean( "FirstKey", false );

      // Writing null through the editor removes each key. The next visit therefore sees no saved
      // device, and hasSavedDevice returns false.
      if ( showMainGuide == false )
      {
         SharedPreferences pref = getSharedPreferences( AppPreferences.prefsName, Context.MODE_PRIVATE );
         SharedPreferences.Editor editor = pref.edit();
         editor.putString( "DeviceUrlKey", null );
         editor.putString( "DeviceUdnKey", null );
         editor.putString( "DeviceSerialNumberKey", null );
         editor.putString( "DeviceModelNameKey", null );
         editor.putString( "preference_key_pairing_key", null );
         editor.putString( "preference_key_xmmp_account_password", null );
         editor.putString( "preference_key_xmmp_account_port", null );
         editor.putString( "preference_key_xmmp_account_resourceid", null );
         editor.putString( "preference_key_xmmp_account_username", null );
         editor.putString( "preference_key_xmmp_account_servername", null );
         editor.commit();
         editor.commit();
         // The help page URL is cleared together with the device, so help content from the removed
         // device is not reused.
         ATHelpActivity.clearPageUrl();
      }
      TunerServiceManager.getInstance().unbindAll();
      TunerServiceManager.getInstance().detach();
      finish();
   }

   @Override
   protected void onUserLeaveHint()
   {
      // Called when the user leaves through something like the home key. Marking the tracker here
      // lets onPause tell that apart from moving to another screen.
      super.onUserLeaveHint();
      // このActivityからbackgroundに退避する時
      if ( connectionTracker != null )
      {
         connectionTracker.apply();
      }
   }

   @Override
   public void startActivity( Intent intent )
   {
      // 次画面に遷移する時
      if ( connectionTracker != null )
      {
         // Every in-app screen change goes through this override and cancels the tracker, so
         // onPause does not notify the slide callback for it.
         connectionTracker.cancel();
      }
      super.startActivity( intent );
   }

   @Override
   public void startActivityForResult( Intent intent, int requestCode )
   {
      if ( connectionTracker != null )
      {
         // The same cancel is made here because some screen changes use this method instead of
         // startActivity.
         connectionTracker.cancel();
      }
      super.startActivityForResult( intent, requestCode );
   }

   @Override
   public boolean onCreateOptionsMenu( Menu menu )
   {
      getMenuInflater().inflate( R.menu.menu_easy_setting_help, menu );
      return super.onCreateOptionsMenu( menu );
   }

   @Override
   public boolean onOptionsItemSelected( MenuItem item )
   {
      if ( item.getItemId() == R.id.general_help_menu )
      {
         // Guards against stacking help activities from repeated taps. The flag stays set until
         // onResume clears it.
         if ( helpOpened == false )
         {
            Intent intent = new Intent( this, ATHelpActivity.class );
            startActivity( intent );
         }
         helpOpened = true;
      }
      // Returns true for every item, so the framework handles no menu item after this method.
      return true;
   }

   @Override
   public boolean dispatchKeyEvent( KeyEvent event )
   {
      // Only the back key is handled here; all other keys go through the normal dispatch.
      if ( event.getKeyCode() != KeyEvent.KEYCODE_BACK )
      {
         return super.dispatchKeyEvent( event );
      }

      // When handleBackKey returns false the event is reported as not handled and no state action
      // runs.
      if ( handleBackKey( event ) == false )
      {
         return false;
      }

      AppLogger.logDebug( "StationTV", "EasySettingDeviceSearchActivity#dispatchKeyEvent state : " + getState() );

      // State 0 or 4 on a run where FirstKey is false asks for confirmation; otherwise the search
      // is stopped or the device disconnected before finishing. State 1 goes to the connection
      // screen, 2 finishes, and 3 always asks.
      switch ( getState() )
      {
      case 0:
      case 4:
         if ( commonPrefs.getBoolean( "FirstKey", false ) == false )
         {
            AppExitDialog newFragment = new AppExitDialog();
            newFragment.show( getFragmentManager(), "StationTV" );
         }
         else
         {
            if ( getState() == 0 )
            {
               sendStopDeviceSearch();
            }
            else if ( getState() == 4 )
            {
               disconnectService();
            }
            TunerServiceManager.getInstance().unbindAll();
            TunerServiceManager.getInstance().detach();
            finish();
         }
         return true;
      case 1:
         goToConnectionScreen();
         return true;
      case 2:
         TunerServiceManager.getInstance().unbindAll();
         TunerServiceManager.getInstance().detach();
         finish();
         return true;
      case 3:
         AppExitDialog newFragment = new AppExitDialog();
         newFragment.show( getFragmentManager(), "StationTV" );
         return true;
      case 5:
         // During a firmware update the back key only shows the cannot-abort message. The break
         // then falls through to return false.
         showAbortDialog();
         break;
      default:
         break;
      }
      return false;
   }

   @Override
   public void onClick( View view )
   {
      // Next requests the last channel, which leads on to the main screen. Exit unbinds and
      // finishes. Init asks before resetting all settings.
      int id = view.getId();
      if ( id == R.id.easy_setting_next_button )
      {
         sendNext();
      }
      else if ( id == R.id.easy_setting_searching_appexit_button )
      {
         TunerServiceManager.getInstance().unbindAll();
         TunerServiceManager.getInstance().detach();
         finish();
      }
      else if ( id == R.id.easy_setting_searching_appinit_button )
      {
         showInitDialog();
      }
   }

   @Override
   public void handleMessage( Message msg )
   {
      AppLogger.logDebug( "StationTV", "<< EasySettingDeviceSearchActivity#handleMessage >>" );

      // The cases follow the service's reply codes. The log text in each case names the request it
      // answers.
      switch ( msg.what )
      {
      // Code 0, which the log lines tie to the service binding, is read by state. In state 0 the
      // collected list is cleared and the first interface search starts; if no local address
      // exists, the error screen is shown.
      case 0:
         switch ( getState() )
         {
         case 0:
            deviceList.clear();
            if ( startDeviceSearch( true ) == false )
            {
               showErrorState( 0 );
            }
            AppLogger.logDebug( "StationTV", "EasySettingDeviceSearchActivity#handleMessage : 0 (STATE_DEVICE_SEARCH) " );
            break;
         case 4:
            // Only the first binding reply in state 4 starts the connection. Setting the flag also
            // tells the bind timeout not to rebind.
            if ( bindInProgress == true )
            {
               AppLogger.logInfo( "StationTV", "EasySettingDeviceSearchActivity#handleMessage bind_service_ " );
            }
            else
            {
               bindInProgress = true;
               // On the pre-connect download path no FirmwareInfo is known yet, so null is passed.
               // sendDownloadFirmware later falls back to
               // ATDownloadFirmwareUtility.getFirmwareInfo.
               if ( isDownloadPreconnect == true )
               {
                  showFirmwareConfirm( null );
               }
               else
               {
                  startConnection();
               }
               AppLogger.logDebug( "StationTV", "EasySettingDeviceSearchActivity#handleMessage : 0 (STATE_DEVICE_CONNECT) " );
            }
            break;
         default:
            break;
         }
         break;

      case 1000:
         AppLogger.logDebug( "StationTV", "EasySettingDeviceSearchActivity#handleMessage : connectDB " );
         // The provider URI from the reply is stored before connecting. The local path (channel
         // index 0) then connects directly and all other paths connect through the cloud.
         saveContentProviderUri( msg );
         if ( DeviceModeConfig.getChannelIndex() == 0 )
         {
            sendConnectDevice();
         }
         else
         {
            sendCloudConnect();
         }
         break;

      // Reply to the connect request. arg1 carries the result: 0 is success, -1001 is a pairing
      // failure, and anything else is a connection failure.
      case 1003:
         AppLogger.logDebug( "StationTV", "EasySettingDeviceSearchActivity#handleMessage : connectDevice result : " + msg.arg1 );

         // On remote paths arg2 is saved as the event port whether or not the connect succeeded.
         if ( DeviceModeConfig.getChannelIndex() != 0 )
         {
            // ポート番号を保存
            SharedPreferences sp = getSharedPreferences( AppPreferences.prefsName, Context.MODE_PRIVATE );
            if ( sp != null )
            {
               SharedPreferences.Editor editor = sp.edit();
               editor.putInt( "preference_key_outside_event_port", msg.arg2 );
               editor.commit();
            }
         }

         if ( msg.arg1 == 0 )
         {
            if ( DeviceModeConfig.getChannelIndex() == 0 )
            {
               showProgressStep3();
               if ( DeviceModeConfig.isRecordingMode() == true )
               {
                  completeDeviceSearch();
               }
               else
               {
                  sendCheckUpdateFirmware();
               }
            }
            else
            {
               // A remote connect in recording mode opens the stream tunnel next, and that reply
               // continues the flow. Otherwise step 5 is shown and either the firmware check runs
               // or the search completes.
               if ( DeviceModeConfig.isRecordingMode() == true )
               {
                  sendCloudStreamOpenTunnel();
               }
               else
               {
                  showProgressStep5();
                  if ( needsFirmwareUpdate() == true )
                  {
                     sendCheckUpdateFirmware();
                  }
                  else
                  {
                     completeDeviceSearch();
                  }
               }
            }
         }
         else if ( msg.arg1 == -1001 )
         {
            disconnectService();
            showPairingError();
         }
         else
         {
            //サーバとの接続に失敗しました
            disconnectService();
            // Retry rule, traced: on the first local failure autoRetried is false, so the search
            // is redone and autoRetried becomes true. On a second failure with isFirst false the
            // error is shown; with isFirst true it retries again. Remote paths and a paused
            // activity (devicePrefs null) never retry.
            if ( ( autoRetried == true && isFirst == false ) || devicePrefs == null || DeviceModeConfig.getChannelIndex() != 0 )
            {
               if ( DeviceModeConfig.getChannelIndex() == 0 )
               {
                  showErrorState( 0 );
               }
               else
               {
                  if ( DeviceModeConfig.isRecordingMode() == true )
                  {
                     showErrorState( 4 );
                  }
                  else
                  {
                     // Remote failures outside recording mode are mapped to specific error screens
                     // by their code.
                     handleConnectError( msg.arg1 );
                  }
               }
            }
            else
            {
               // 再検索
               bindDeviceSearchService();
               AppLogger.logDebug( "StationTV", "EasySettingDeviceSearchActivity#handleMessage: \u81ea\u52d5\u518d\u691c\u7d22" );
               autoRetried = true;
            }
         }
         break;

      case 1004:
         AppLogger.logDebug( "StationTV", "EasySettingDeviceSearchActivity#handleMessage : registerNotifyMessageReceiver " );
         // A non-zero result shows a toast and finishes; zero moves on to the database connection,
         // whose reply is logged as connectDB.
         if ( msg.arg1 != 0 )
         {
            Toast.makeText( getApplicationContext(), R.string.label_non_secure, Toast.LENGTH_LONG ).show();
            TunerServiceManager.getInstance().unbindAll();
            TunerServiceManager.getInstance().detach();
            finish();
            break;
         }
         sendNotifyRegister();
         break;

      // Every branch of this case ends in completeDeviceSearch. The DeviceInfo is only checked for
      // null and for a null version.
      case 1006:
      {
         if ( msg.arg1 != 0 )
         {
            completeDeviceSearch();
            break;
         }
         Bundle data = msg.getData();
         data.setClassLoader( getClassLoader() );
         DeviceInfo deviceInfo = (DeviceInfo)data.getParcelable( "DeviceInfo" );
         if ( deviceInfo == null )
         {
            completeDeviceSearch();
            break;
         }
         if ( deviceInfo.GetVersion() == null )
         {
            completeDeviceSearch();
            break;
         }
         completeDeviceSearch();
         break;
      }

      case 1008:
      {
         AppLogger.logDebug( "StationTV", "EasySettingDeviceSearchActivity#handleMessage : notifyConnectDevice " );

         Bundle bundle = msg.getData();
         bundle.setClassLoader( getClassLoader() );
         // Setting the class loader before reading lets the bundle rebuild the parcelables
         // declared in this app.
         byte[] bytes = bundle.getByteArray( "PairingKey" );
         // ペアリングコードを保存
         if ( devicePrefs != null && bytes != null )
         {
            String pairingKey = "";
            // Each byte becomes two uppercase hex digits. For example, bytes 0x0A and 0xFF produce
            // "0AFF".
            for ( byte b : bytes )
            {
               pairingKey += String.format( "%02X", b );
            }
            SharedPreferences.Editor editor = devicePrefs.edit();
            editor.putString( "preference_key_pairing_key", pairingKey );
            editor.commit();
         }

         // The XMPP account fields are saved only while resumed, since devicePrefs is null after
         // onPause. resetAndExit and AppExitDialog remove them again.
         XmppAccount condition = (XmppAccount)bundle.getParcelable( "XmppAccount" );

         if ( devicePrefs != null && condition != null )
         {
            SharedPreferences.Editor editor = devicePrefs.edit();
            editor.putString( "preference_key_xmmp_account_password", condition.getPassword() );
            editor.putString( "preference_key_xmmp_account_port", condition.getPort() );
            editor.putString( "preference_key_xmmp_account_resourceid", condition.getResourceId() );
            editor.putString( "preference_key_xmmp_account_username", condition.getUserName() );
            editor.putString( "preference_key_xmmp_account_servername", condition.getXmppServerName() );
            editor.commit();
         }

         break;
      }

      case 1010:
      {
         AppLogger.logDebug( "StationTV", "EasySettingDeviceSearchActivity#handleMessage : checkUpdateFirmware flag -> " + msg.arg1 );
         // Result 1 on the local path means an update is to be applied. On other channel indices
         // the same result drops through to the final branch and completes the search.
         if ( msg.arg1 == 1 && DeviceModeConfig.getChannelIndex() == 0 )
         {
            ATDownloadFirmwareUtility.setDownloadFirmwareExist( EasySettingDeviceSearchActivity.this, false );
            Bundle bundle = msg.getData();
            bundle.setClassLoader( getClassLoader() );
            FirmwareInfo info = (FirmwareInfo)bundle.getParcelable( "FirmwareInfo" );

            // State 5 is set before any dialog so that back, slide and battery handling treat the
            // screen as updating.
            setState( 5 );
            // Local builds ask for confirmation, and returning here leaves handleMessage at once.
            // Other builds go straight to the battery check.
            if ( DeviceModeConfig.isLocalBuild() == true )
            {
               UpdateFirmwareConfirmDialog newFragment = new UpdateFirmwareConfirmDialog();
               Bundle arguments = new Bundle();
               arguments.putParcelable( "FirmwareInfo", info );
               newFragment.setArguments( arguments );
               newFragment.show( getFragmentManager(), "StationTV" );
               return;
            }
            else
            {
               // バッテリー残量が少ないとき
               lowBatteryDialog = new LowBatteryConfirmDialog();
               Bundle arguments = new Bundle();
               arguments.putParcelable( "FirmwareInfo", info );
               lowBatteryDialog.setArguments( arguments );
               // Example: level 31, or any level while charging, updates at once. Level 30 while
               // discharging either records a failure result of 2 (if stopped) or shows the
               // warning, which the receiver can turn into an update once charging begins.
               if ( ( batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING ) || ( batteryLevel > 30 ) )
               {
                  // ファーム更新
                  sendUpdateFirmware( info );
               }
               else
               {
                  if ( stopped == true )
                  {
                     AppLogger.logDebug( "StationTV", "EasySettingDeviceSearchActivity#handleMessage : \u30d0\u30c3\u30c6\u30ea\u30fc\u6b8b\u91cf\u4f4e\u4e0b isDestroyed!!!" );
                     SharedPreferences pref = getSharedPreferences( AppPreferences.prefsName, Context.MODE_PRIVATE );
                     SharedPreferences.Editor editor = pref.edit();
                     editor.putInt( "preference_key_firmware_update_result", 2 );
                     editor.commit();
                  }
                  else
                  {
                     lowBatteryDialog.show( getFragmentManager(), "StationTV" );
                  }
               }
            }

         }
         else if ( msg.arg1 == 2 )
         {
            // Result 2 means a download is offered. If a download was already stored the search
            // completes; otherwise the stored-download flag is set before the confirm dialog
            // appears.
            if ( ATDownloadFirmwareUtility.isDownloadFirmwareExist( EasySettingDeviceSearchActivity.this ) == true )
            {
               // 前回ダウンロード済み
               completeDeviceSearch();
               break;
            }
            ATDownloadFirmwareUtility.setDownloadFirmwareExist( EasySettingDeviceSearchActivity.this, true );
            Bundle bundle = msg.getData();
            bundle.setClassLoader( getClassLoader() );
            FirmwareInfo info = (FirmwareInfo)bundle.getParcelable( "FirmwareInfo" );
            showFirmwareConfirm( info );
         }
         else
         {
            // Any other result clears the stored-download flag and completes the search.
            ATDownloadFirmwareUtility.setDownloadFirmwareExist( EasySettingDeviceSearchActivity.this, false );
            completeDeviceSearch();
         }
         break;
      }

      case 1012:
      {
         AppLogger.logDebug( "StationTV", "EasySettingDeviceSearchActivity#handleMessage : notifyUpdateFirmwareComplete " + msg.arg1 );

         // While stopped, the outcome is stored as 1 for success or 2 otherwise, and onResume
         // shows it. No state change is made here.
         if ( stopped == true )
         {
            AppLogger.logDebug( "StationTV", "EasySettingDeviceSearchActivity#handleMessage : isDestroyed!!!" );
            SharedPreferences pref = getSharedPreferences( AppPreferences.prefsName, Context.MODE_PRIVATE );
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt( "preference_key_firmware_update_result", msg.arg1 == 0 ? 1 : 2 );
            editor.commit();
            break;
         }

         UpdateFirmwareCompleteDialog newFragment = new UpdateFirmwareCompleteDialog();
         Bundle arguments = new Bundle();
         if ( msg.arg1 == 0 )
         {
            arguments.putBoolean( "IsSuccess", true );
         }
         else if ( msg.arg1 == -2 )
         {
            // Result -2 shows nothing and leaves the state at 5.
            break;
         }
         else
         {
            arguments.putBoolean( "IsSuccess", false );
         }
         newFragment.setArguments( arguments );
         newFragment.show( getFragmentManager(), "StationTV" );

         // State 6 makes the next onPause disconnect and finish the activity.
         setState( 6 );
         break;
      }

      // The step depends on the path: step 2 locally, step 4 remotely.
      case 1019:
         AppLogger.logDebug( "StationTV", "EasySettingDeviceSearchActivity#handleMessage : NOTIFY_TUNER_FOUND " );
         if ( DeviceModeConfig.getChannelIndex() == 0 )
         {
            showProgressStep2();
         }
         else
         {
            showProgressStep4();
         }
         break;

      case 1027:
         AppLogger.logDebug( "StationTV", "EasySettingDeviceSearchActivity#handleMessage : NOTIFY_INIT_CLOUDTUNER " );
         // Only a successful cloud-tuner init on a remote path advances to step 2.
         if ( msg.arg1 == 0 && DeviceModeConfig.getChannelIndex() != 0 )
         {
            showProgressStep2();
         }
         break;

      case 1028:
         AppLogger.logDebug( "StationTV", "EasySettingDeviceSearchActivity#handleMessage : NOTIFY_START_CONNECT " );
         if ( DeviceModeConfig.getChannelIndex() != 0 )
         {
            showProgressStep3();
         }
         break;

      case 1031:
         AppLogger.logDebug( "StationTV", "EasySettingDeviceSearchActivity#handleMessage : CLOUD_OPEN_TUNNNELS :" + msg.arg1 );

         if ( msg.arg1 == 0 )
         {
            // After the tunnels open, the device connect request follows and its reply is handled
            // like any other connect result.
            sendConnectDevice();
         }
         else
         {
            handleConnectError( msg.arg1 );
         }
         break;

      case 1032:
         if ( msg.arg1 == 0 )
         {
            // ダウンロード開始
            if ( progressDialog != null )
            {
               // A second start notice while the progress dialog exists is ignored, so only one
               // dialog and one progress layout are created.
               break;
            }
            // The download layout is shown first, which makes adjustLayout use step -1 for the
            // outside animation.
            showDownloadProgress( true );

            progressDialog = ATDownloadFirmwareUtility.ATDownloadProgressDialog.newInstance( EasySettingDeviceSearchActivity.this );
            // The dialog's key or click listener cancels the download in the service.
            progressDialog.setDialogOnKeyListener( new DialogInterface.OnClickListener() {
               @Override
               public void onClick( DialogInterface dialog, int which )
               {
                  sendCancelDownload();
               }
            } );
         }
         else
         {
            // ダウンロード失敗
            ATDownloadFirmwareUtility.DownloadFirmwareResultDialog newFragment = ATDownloadFirmwareUtility.DownloadFirmwareResultDialog.newInstance( EasySettingDeviceSearchActivity.this, msg.arg1 );
            // When the failure dialog closes, the pre-connect path asks what to do next, and the
            // other path sends the download-complete message.
            newFragment.setDialogOnDismissListener( new DialogInterface.OnDismissListener() {
               @Override
               public void onDismiss( DialogInterface dialog )
               {
                  if ( isDownloadPreconnect == true )
                  {
                     showDownloadProcessConfirm();
                  }
                  else
                  {
                     sendDownloadComplete();
                  }
               }
            } );
         }
         break;

      case 1033:
         if ( msg.arg1 == 1 )
         {
            // Result 1 means the download finished. The stored-download flag is cleared here, and
            // when the result dialog closes the firmware check runs again on the normal path.
            ATDownloadFirmwareUtility.setDownloadFirmwareExist( EasySettingDeviceSearchActivity.this, false );
            if ( progressDialog != null )
            {
               progressDialog.dismissAllowingStateLoss();
            }
            progressDialog = null;
            ATDownloadFirmwareUtility.DownloadFirmwareResultDialog newFragment = ATDownloadFirmwareUtility.DownloadFirmwareResultDialog.newInstance( this, 0 );
            newFragment.setDialogOnDismissListener( new DialogInterface.OnDismissListener() {
               @Override
               public void onDismiss( DialogInterface dialog )
               {
                  if ( isDownloadPreconnect == true )
                  {
                     showDownloadProcessConfirm();
                  }
                  else
                  {
                     sendCheckUpdateFirmware();
                  }
               }
            } );
         }
         else if ( msg.arg1 < 0 )
         {
            // A negative result is a failure: the progress dialog is removed and the failure
            // dialog follows the same close rules as a failed start.
            if ( progressDialog != null )
            {
               progressDialog.dismissAllowingStateLoss();
            }
            progressDialog = null;
            ATDownloadFirmwareUtility.DownloadFirmwareResultDialog newFragment2 = ATDownloadFirmwareUtility.DownloadFirmwareResultDialog.newInstance( this, msg.arg1 );
            newFragment2.setDialogOnDismissListener( new DialogInterface.OnDismissListener() {
               @Override
               public void onDismiss( DialogInterface dialog )
               {
                  if ( isDownloadPreconnect == true )
                  {
                     showDownloadProcessConfirm();
                  }
                  else
                  {
                     sendDownloadComplete();
                  }
               }
            } );
         }
         else if ( msg.arg1 == 0 )
         {
            // Result 0 is a progress update; arg2 is passed to the dialog as the progress value.
            if ( progressDialog != null )
            {
               progressDialog.setProgress( msg.arg2 );
            }
         }
         break;

      case 1035:
         AppLogger.logDebug( "StationTV", "EasySettingDeviceSearchActivity#handleMessage : CLOUD_OPEN_STREAM_TUNNNELS :" + msg.arg1 );

         // On remote paths a successful stream tunnel shows step 5, then checks firmware only
         // outside recording mode. A failure disconnects and maps the error code.
         if ( msg.arg1 == 0 )
         {
            if ( DeviceModeConfig.getChannelIndex() != 0 )
            {
               showProgressStep5();
               if ( needsFirmwareUpdate() == true && DeviceModeConfig.isRecordingMode() == false )
               {
                  sendCheckUpdateFirmware();
               }
               else
               {
                  completeDeviceSearch();
               }
            }
         }
         else
         {
            //クラウドとのストリーム開始に失敗しました
            disconnectService();
            handleConnectError( msg.arg1 );
         }
         break;

      case 1100:
         AppLogger.logDebug( "StationTV", "EasySettingDeviceSearchActivity#handleMessage : getDeviceListComplete " );
         // A reply that arrives after onPause finishes the activity, unless the user is only
         // visiting help.
         if ( devicePrefs == null )
         {
            if ( helpOpened )
            {
               return;
            }

            TunerServiceManager.getInstance().unbindAll();
            TunerServiceManager.getInstance().detach();
            finish();
            return;
         }
         else
         {
            // Supported entries from this interface's reply are added to the list built up from
            // earlier interfaces.
            for ( UpnpDeviceListResult.UpnpDeviceEntry entry : parseDeviceList( msg ).getEntries() )
            {
               deviceList.addEntry( entry );
            }
            AppLogger.logInfo( "StationTV", "EasySettingDeviceSearchActivity#handleMessage : deviceList " + deviceList.getDeviceCount() );
            // 他NICの接続先も検索
            if ( hostAddressList.size() > 0 )
            {
               // While interfaces remain, the next one is searched. The decision below waits for
               // the last reply.
               if ( startDeviceSearch( false ) == false )
               {
                  showErrorState( 0 );
               }
            }
            else
            {
               // The search service is released here because the next step binds the connect
               // service.
               TunerServiceManager.getInstance().unbindAll();
               TunerServiceManager.getInstance().detach();

               DeviceConnectionManager.getInstance2().setContext( this );

               int devices = deviceList.getDeviceCount();
               String savedUdn = devicePrefs.getString( "DeviceUdnKey", null );

               // With no saved UDN, an empty list is an error. Otherwise the list dialog is shown,
               // provided hasSavedDevice agrees that no device is saved.
               if ( savedUdn == null )
               {
                  // デバイスが一つも見つからなかった場合
                  if ( devices < 1 )
                  {
                     showErrorState( 0 );
                  }
                  else if ( hasSavedDevice() == false )
                  {
                     showDeviceListDialog( deviceList );
                  }
                  else
                  {
                     int index = findSavedDeviceIndex( deviceList );
                     if ( index != -1 )
                     {
                        prepareDeviceConnect();
                     }
                     else
                     {
                        showErrorState( 0 );
                     }
                  }
               }
               else
               {
                  boolean notDetect = true;
                  if ( devices > 0 )
                  {
                     // Each entry whose UDN matches the saved one is saved again (refreshing the
                     // URL, serial and model) and connected. The loop runs through the whole list,
                     // so a device found on two interfaces matches twice.
                     for ( int i = 0; i < devices; i++ )
                     {
                        if ( savedUdn.equals( deviceList.getUdn( i ) ) )
                        {
                           saveDevice( deviceList, i );
                           prepareDeviceConnect();
                           notDetect = false;
                        }
                     }
                  }

                  if ( notDetect )
                  {
                     showErrorState( 0 );
                  }
               }
            }
         }
         break;

      case 1101:
         AppLogger.logDebug( "StationTV", "EasySettingDeviceSearchActivity#handleMessage : startSearchDeviceComplete " );
         // Once the service reports that the search has started, the collected results are
         // requested.
         sendGetDeviceList();
         break;

      case 2007:
         AppLogger.logDebug( "StationTV", "EasySettingDeviceSearchActivity#handleMessage : IS_DONE_CHANNEL_SCAN" );
         SlideStateManager.setSearchVisible( false );
         SlideStateManager.setSlideCallback( null );
         // The slide hooks are cleared first, because every branch below leaves this screen.
         if ( msg.arg1 == 0 )
         {
            // When arg1 is 0 and isNotTransScanSupported is false, an alert is shown whose OK
            // leads to resetAndExit. When it is true, the not-trans scan screen opens instead.
            if ( DeviceModeConfig.isNotTransScanSupported() == false )
            {
               AlertDialogFragment.AlertDialogBuilder alertDialogBuilder = new AlertDialogFragment.AlertDialogBuilder( this );
               alertDialogBuilder.setMessage( R.string.label_channel_scan_result_error );
               alertDialogBuilder.setCancelable( false );
               alertDialogBuilder.setPositiveButton( R.string.label_general_ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick( DialogInterface dialog, int id )
                  {
                     resetAndExit();
                  }
               } );
               AlertDialogFragment.show( this, alertDialogBuilder );
               break;
            }
            Intent intent = new Intent( this, EasySettingChannelScanNotTransActivity.class );
            startActivity( intent );
            finish();
            break;
         }
         // Any non-zero arg1 opens the scan result screen.
         Intent intent = new Intent( this, EasySettingChannelScanResultActivity.class );
         startActivity( intent );
         finish();
         break;

      case 2011:
         if ( msg.arg1 == 0 )
         {
            Bundle bundle2 = msg.getData();
            if ( bundle2 != null )
            {
               bundle2.setClassLoader( getClassLoader() );
               LastAirTunerInfo info = (LastAirTunerInfo)bundle2.getParcelable( "LastAirTunerInfo" );
               // In tuner mode, outside the mode6To12 group, a recording in progress is stored as
               // the pending program and the last channel id is cleared. In all other cases the
               // channel id from the bundle is stored.
               if ( DeviceModeConfig.isTunerMode() == true && info != null && DeviceModeConfig.isMode6To12() == false )
               {
                  if ( info.GetRecodingState() == LastAirTunerInfo.RecodingState.RS_RECORDING )
                  {
                     // 録画中の番組を保存し、チャンネルIDはクリアする
                     ChannelBroadcastListManager.setPendingProgram( info.GetRecodingBroadcastType().toValue(), info.GetRecodingServiceId() );
                     ChannelBroadcastListManager.setLastChannelId( null );
                  }
                  else
                  {
                     ChannelBroadcastListManager.setLastChannelId( bundle2.getString( "ChannelId", null ) );
                  }
               }
               else
               {
                  ChannelBroadcastListManager.setLastChannelId( bundle2.getString( "ChannelId", null ) );
               }
            }
         }
         // This guard sends a second reply on to nowhere, even if it also carries channel data.
         if ( channelInfoSent == false )
         {
            channelInfoSent = true;
            goToMainScreen();
         }
         break;

      default:
         break;
      }
   }

   /**
    * info may be null on the pre-connect path. The dialog is kept in a field so the YES branch can
    * read back the FirmwareInfo it was built with.
    */
   public void showFirmwareConfirm( FirmwareInfo info )
   {
      firmwareConfirmDialog = ATDownloadFirmwareUtility.DownloadFirmwareConfirmDialog.newInstance( this, info );
      firmwareConfirmDialog.setDialogOnKeyListener( new DialogInterface.OnClickListener() {
         @Override
         public void onClick( DialogInterface dialog, int which )
         {
            switch ( which )
            {
            // NO on the pre-connect path asks how to continue; otherwise it tells the service the
            // download step is done.
            case DialogInterface.BUTTON_NEGATIVE:
               // NO
               if ( isDownloadPreconnect == true )
               {
                  showDownloadProcessConfirm();
               }
               else
               {
                  sendDownloadComplete();
               }
               break;
            case DialogInterface.BUTTON_POSITIVE:
               // YES
               // ダウンロード開始
               if (firmwareConfirmDialog != null)
               {
                  sendDownloadFirmware(firmwareConfirmDialog.GetFirmwareInfo());
               }
               break;
            default:
               break;
            }
         }
      } );
   }

   public void showDownloadProcessConfirm()
   {
      ATDownloadFirmwareUtility.DownloadFirmwareProcessConfirmDialog newFragment = ATDownloadFirmwareUtility.DownloadFirmwareProcessConfirmDialog.newInstance( this );
      newFragment.setDialogOnKeyListener( new DialogInterface.OnClickListener() {
         @Override
         public void onClick( DialogInterface dialog, int which )
         {
            switch ( which )
            {
            case DialogInterface.BUTTON_NEGATIVE:
            {
               disconnectService();
               finish();
               break;
            }
            case DialogInterface.BUTTON_POSITIVE:
               // With the cloud plugin installed, the service is disconnected first and the plugin
               // connect mode takes over. Without it, step 1 progress is shown and the notify
               // receiver is registered to start connecting.
               if (DeviceModeConfig.hasCloudPluginInstalled( getApplicationContext() ))
               {
                  disconnectService();
                  // いったん切断してからプラグイン接続モードを開始する
                  openConnectMode();
               }
               else
               {
                  showProgressStep1();
                  startConnection();
               }
               break;
            default:
               break;
            }
         }
      } );
   }

   /**
    * Requests the done-channel-scan check. Its reply, logged as IS_DONE_CHANNEL_SCAN, chooses the
    * next screen.
    */
   private void sendStopService()
   {
      DeviceConnectionManager.getInstance2().sendIsDoneChannelScan( null );
   }

   // サービスとの切断を行う
   private void disconnectService() {
       // The shared manager is pointed at this activity before the disconnect and unregister
       // requests. unbindAll follows, but detach does not, so callers that finish afterwards
       // detach separately.
       DeviceConnectionManager.getInstance2().setContext( this );
       DeviceConnectionManager.getInstance2().sendDisconnectDevice( null );
       DeviceConnectionManager.getInstance2().sendUnregisterNotifyMessageReceiver( null );

       TunerServiceManager.getInstance().unbindAll();
   }

   /**
    * Registers the notify message receiver. The reply logged as registerNotifyMessageReceiver
    * moves on to connectDB.
    */
   private void startConnection()
   {
      DeviceConnectionManager.getInstance2().setContext( this );
      DeviceConnectionManager.getInstance2().sendRegisterNotifyMessageReceiver( (Messenger)null );
   }

   /**
    * The boolean selects local (false) or cloud (true) connection. Both results return as the
    * connect reply.
    */
   private void sendConnectDevice()
   {
      DeviceConnectionManager.getInstance2().sendConnectDevice( null, this, false );
   }

   /**
    * Same request as sendConnectDevice with the cloud flag set. The channel index decides which
    * one the connectDB reply calls.
    */
   private void sendCloudConnect()
   {
      DeviceConnectionManager.getInstance2().sendConnectDevice( null, this, true );
   }

   private void sendCloudStreamOpenTunnel()
   {
      DeviceConnectionManager.getInstance2().sendCloudStreamOpenTunnel( null );
   }

   private void sendNotifyRegister()
   {
      DeviceConnectionManager.getInstance2().sendConnectDB( null );
   }

   /**
    * Builds the FirmwareInfo to offer: the downloaded one in mode 4 or 5, or for local builds the
    * one matching the saved model name, which replaces any earlier value. It may still be null.
    */
   private void sendCheckUpdateFirmware()
   {
      FirmwareInfo info = null;
      if (DeviceModeConfig.isMode4Or5() == true)
      {
         info = ATDownloadFirmwareUtility.getFirmwareInfo( this );
      }
      LogHelper.logWarn( "StationTV", "sendCheckUpdateFirmware in" );
      if (DeviceModeConfig.isLocalBuild() == true)
      {
         LogHelper.logWarn( "StationTV", "sendCheckUpdateFirmware isNetworkDirectTunerFirmware in" );
         SharedPreferences prefs = getSharedPreferences( AppPreferences.prefsName, Context.MODE_PRIVATE );
         String specifyModel = prefs.getString( "DeviceModelNameKey", null );

         info = ATDownloadFirmwareUtility.getDirectTunerFirmwareInfo( this, specifyModel );
      }
      // The reply arrives as the checkUpdateFirmware result (1010).
      DeviceConnectionManager.getInstance2().sendCheckUpdateFirmware( null, 2, info );

   }

   /**
    * Switches the progress text to update wording before sending the update request, except in
    * mode 14. The outcome arrives as the notifyUpdateFirmwareComplete reply.
    */
   private void sendUpdateFirmware(FirmwareInfo info)
   {
      AppLogger.logInfo( "StationTV", "Enter sendUpdateFirmware" );

      if (DeviceModeConfig.getMode() != 14)
      {
         // Progress変更
         TextView titleTextView = (TextView)findViewById( R.id.easy_setting_progress_guide_title_text );
         titleTextView.setText( R.string.info_searching_update_progress );
         TextView progressTextView = (TextView)findViewById( R.id.easy_setting_progress_guide_text );
         if ( screenMode == 1 )
         {
            setTitle( "" );
         }
         // Example: level 30 while discharging shows the low-battery guide; level 31, or charging,
         // shows the normal guide.
         if ( ( batteryLevel <= 30 ) && ( batteryStatus != BatteryManager.BATTERY_STATUS_CHARGING ) )
         {
            // 注意メッセージを表示
            if ( DeviceModeConfig.getMode() != 1 )
            {
               progressTextView.setText( R.string.info_searching_update_guide2_310L );
            }
            else
            {
               progressTextView.setText( R.string.info_searching_update_guide2 );
            }
         }
         else
         {
            // 通常メッセージ
            if ( DeviceModeConfig.getMode() != 1 )
            {
               progressTextView.setText( R.string.info_searching_update_guide_310L );
            }
            else
            {
               progressTextView.setText( R.string.info_searching_update_guide );

            }
         }
      }

      DeviceConnectionManager.getInstance2().sendUpdateFirmware( null, 2, info );

      AppLogger.logInfo( "StationTV", "Exit sendUpdateFirmware" );
   }

   /**
    * At 30 or below while discharging, this only builds the low-battery download dialog and
    * returns. YES calls this method again, so the battery is tested again before any download
    * starts.
    */
   private void sendDownloadFirmware(FirmwareInfo info)
   {
      AppLogger.logInfo( "StationTV", "Enter sendDownloadFirmware" );

      if ( ( batteryStatus != BatteryManager.BATTERY_STATUS_CHARGING ) && ( batteryLevel <= 30 ) )
      {
         // バッテリー不足ダイアログを表示する
         lowBatteryDownloadDialog = ATDownloadFirmwareUtility.DownloadFirmwareLowBatteryConfirmDialog.newInstance( this, info );
         lowBatteryDownloadDialog.setDialogOnKeyListener( new DialogInterface.OnClickListener() {
            @Override
            public void onClick( DialogInterface dialog, int which )
            {
               switch ( which )
               {
               case DialogInterface.BUTTON_NEGATIVE:
                  // NO
                  if ( isDownloadPreconnect == true )
                  {
                     showDownloadProcessConfirm();
                  }
                  else
                  {
                     sendDownloadComplete();
                  }
                  break;
               // The info is read from the dialog because the local argument of the earlier call
               // is not kept.
               case DialogInterface.BUTTON_POSITIVE:
                  // YES
                  // ダウンロード開始
                  if (lowBatteryDownloadDialog != null)
                  {
                     sendDownloadFirmware(lowBatteryDownloadDialog.GetFirmwareInfo());
                  }
                  break;
               default:
                  break;
               }
            }
         } );
         return;
      }

      // A null info, as from the pre-connect path, falls back to the utility's stored
      // FirmwareInfo.
      if (info == null)
      {
         info = ATDownloadFirmwareUtility.getFirmwareInfo( this );
      }
      DeviceConnectionManager.getInstance2().sendDownloadFirmware( null, info );

      AppLogger.logInfo( "StationTV", "Exit sendDownloadFirmware" );
   }

   /**
    * Asks the service to cancel a running download. Its progress reply with a negative result then
    * closes the progress dialog.
    */
   private void sendCancelDownload()
   {
      AppLogger.logInfo( "StationTV", "Enter sendDownloadFirmware" );

      DeviceConnectionManager.getInstance2().sendCancelDownloadFirmware( null );

      AppLogger.logInfo( "StationTV", "Exit sendDownloadFirmware" );
   }

   /**
    * Starts a search on the first queued interface and removes that interface from the queue.
    * Example with interfaces A and B: the first call (true) searches A and leaves [B]; the next
    * list reply sees one address left and calls with false to search B; the reply after that finds
    * the queue empty and decides.
    */
   private boolean startDeviceSearch( boolean firstSearch )
   {
      AppLogger.logInfo( "StationTV", "EasySettingDeviceSearchActivity#startDeviceSearch isFirst = " + firstSearch );

      // Only the first search re-reads the local addresses. Later calls use what is left in the
      // queue.
      if ( firstSearch == true )
      {
         hostAddressList = NetAddressUtil.getHostAddressList( this );
      }

      // An empty queue returns false, and callers show the not-found error.
      if ( hostAddressList.size() == 0 )
      {
         AppLogger.logInfo( "StationTV", "startDeviceSearch: no hostAddressList" );
         return false;
      }

      // 先頭のNICのアドレスで検索開始
      int hostAddress = hostAddressList.get( 0 ).address;
      AppLogger.logInfo( "StationTV", "sendStartDeviceSearch: before START_SEARCH_DEVICE arg1 = " + Integer.toString( hostAddress ) + ", arg2 = 10" );
      // The address goes as arg1 and 10 as arg2 of message 1001, which the log names as the search
      // start.
      TunerServiceManager.getInstance().sendMessageWithParcel( (Messenger)null, 1001, hostAddress, 10, (Object)null, (String)null, (Parcelable)null );

      hostAddressList.remove( 0 );

      return true;
   }

   /**
    * Message 1002 with -1 in both arguments. Exit paths send it while the state is still 0.
    */
   private void sendStopDeviceSearch()
   {
      AppLogger.logInfo( "StationTV", "EasySettingDeviceSearchActivity#sendStopDeviceSearch" );

      TunerServiceManager.getInstance().sendMessageWithParcel( (Messenger)null, 1002, -1, -1, (Object)null, (String)null, (Parcelable)null );
   }

   /**
    * Message 1000 to the search service asks for the results. They come back as the device-list
    * reply.
    */
   private void sendGetDeviceList()
   {
      AppLogger.logInfo( "StationTV", "EasySettingDeviceSearchActivity#sendGetDeviceList" );

      TunerServiceManager.getInstance().sendMessageWithParcel( (Messenger)null, 1000, 0, 0, (Object)null, (String)null, (Parcelable)null );
   }

   /**
    * Logs every reported device field and keeps only entries whose model name is non-null and
    * supported. The reply bundle must contain "GET_DEVICE_LIST", because its count is read without
    * a null check.
    */
   private UpnpDeviceListResult parseDeviceList( Message msg )
   {
      Bundle bundle = msg.getData();
      bundle.setClassLoader( getClassLoader() );

      UpnpDeviceListResult getDeviceList;
      UpnpDeviceListResult exception;
      String s = new String();
      int count;

      getDeviceList = (UpnpDeviceListResult)bundle.getParcelable( "GET_DEVICE_LIST" );
      exception = new UpnpDeviceListResult();

      // 検索結果件数を取得
      count = getDeviceList.getDeviceCount();

      s = "GET_DEVICE_LIST_COMPLETE:" + msg.arg1 + "\n";
      s += "getDeviceCount:" + count + "\n";

      for ( int i = 0; i < count; i++ )
      {
         s += "-------------------------------------------------------------\n";
         s += "getFriendlyname:" + getDeviceList.getFriendlyName( i ) + "\n";
         s += "getManufacturer:" + getDeviceList.getManufacturer( i ) + "\n";
         s += "getManufacturerURL:" + getDeviceList.getManufacturerUrl( i ) + "\n";
         s += "getModelName:" + getDeviceList.getModelName( i ) + "\n";
         s += "getSerialNumber:" + getDeviceList.getSerialNumber( i ) + "\n";
         s += "getUDN:" + getDeviceList.getUdn( i ) + "\n";
         s += "getURLBase:" + getDeviceList.getUrlBase( i ) + "\n";
         s += "getDeviceURL:" + getDeviceList.getDeviceUrl( i ) + "\n";
         s += "-------------------------------------------------------------\n";

         String model = getDeviceList.getModelName( i );
         if ( model != null && DeviceModeConfig.isSupportedModel( model ) == true )
         {
            UpnpDeviceListResult.UpnpDeviceEntry deviceEntry = new UpnpDeviceListResult.UpnpDeviceEntry();
            // The entry's address field holds the friendly name, and index holds the position
            // within this one reply, not within the merged list.
            deviceEntry.address = getDeviceList.getFriendlyName( i );
            deviceEntry.index = Integer.toString( i );
            deviceEntry.manufacturer = getDeviceList.getManufacturer( i );
            deviceEntry.manufacturerUrl = getDeviceList.getManufacturerUrl( i );
            deviceEntry.modelName = getDeviceList.getModelName( i );
            deviceEntry.serialNumber = getDeviceList.getSerialNumber( i );
            deviceEntry.udn = getDeviceList.getUdn( i );
            deviceEntry.urlBase = getDeviceList.getUrlBase( i );
            deviceEntry.deviceUrl = getDeviceList.getDeviceUrl( i );
            exception.addEntry( deviceEntry );
         }
      }

      AppLogger.logInfo( "StationTV", s );

      return exception;
   }

   private void showDeviceListDialog( UpnpDeviceListResult list )
   {
      // Acts only during the search (state 0). Setting state 1 makes back go to the connection
      // screen and makes the slide callback reset.
      if ( getState() != 0 )
      {
         AppLogger.logInfo( "StationTV", "EasySettingDeviceSearchActivity#showDeviceListDialog error : state error " );
         return;
      }

      setState( 1 );
      DeviceListDialog dialog = new DeviceListDialog();
      dialog.setDeviceList( list );
      dialog.show( getFragmentManager(), "StationTV" );
   }

   /**
    * Returns the first index where both the saved URL and the saved UDN match. It returns -1 when
    * preferences are unavailable or nothing matches.
    */
   private int findSavedDeviceIndex( UpnpDeviceListResult list )
   {
      if ( devicePrefs == null )
      {
         return -1;
      }

      // 保存済みデバイスのURLとUDNでリストを検索し、一致するindexを返す
      String deviceUrl = devicePrefs.getString( "DeviceUrlKey", null );
      String deviceUdn = devicePrefs.getString( "DeviceUdnKey", null );

      int count = list.getDeviceCount();
      for ( int i = 0; i < count; i++ )
      {
         if ( deviceUrl.equals( list.getDeviceUrl( i ) ) == true && deviceUdn.equals( list.getUdn( i ) ) == true )
         {
            return i;
         }
      }

      return -1;
   }

   private void bindDeviceSearchService() {
       AppLogger.logInfo("StationTV", "EasySettingDeviceSearchActivity#startDeviceSearch");
       // State 0 is set before binding, so the binding reply takes the search branch.
       setState(0);

       TunerServiceManager.getInstance().attach(this);
       boolean flag = TunerServiceManager.getInstance().bindService(this, searchServiceAction);
       AppLogger.logInfo("StationTV", "EasySettingDeviceSearchActivity#startDeviceSearch bind : " + flag);
       if (!flag) {
           // デバイスが見つかりませんでした
           showErrorState(0);
       }
   }

   /**
    * State 3 marks the search as done. On a first run (screenMode 0) the progress is hidden, the
    * layout is re-adjusted for the completed state and the Next button is shown. Otherwise the
    * last channel is requested at once.
    */
   private void completeDeviceSearch()
   {
      AppLogger.logInfo( "StationTV", "EasySettingDeviceSearchActivity#completeDeviceSearch" );
      setState( 3 );

      if ( screenMode == 0 )
      {
         // Progressレイアウト非表示
         FrameLayout animationLayout = (FrameLayout)findViewById( R.id.easy_setting_device_search_animation_layout );
         animationLayout.setVisibility( View.GONE );

         // レイアウトの位置調整
         adjustLayout( (FrameLayout)findViewById( R.id.screen_root_framelayout ) );
         if ( ScreenUtils.isLargeScreen( this ) == false )
         {
            findViewById( R.id.easy_setting_divider ).setVisibility( View.VISIBLE );
         }

         FrameLayout frameLayout = (FrameLayout)findViewById( R.id.button_easy_setting_next_layout );
         frameLayout.setVisibility( View.VISIBLE );

         TextView textView = (TextView)findViewById( R.id.easy_setting_progress_guide_title_text );
         textView.setText( R.string.activity_title_searching );

         textView = (TextView)findViewById( R.id.easy_setting_progress_guide_text );
         textView.setText( R.string.label_searching_find );
      }
      else if ( screenMode == 1 )
      {
         sendNext();
      }
   }

   /**
    * Sends message 1006, used when the firmware download step is skipped or fails on the normal
    * path.
    */
   public void sendDownloadComplete()
   {
      TunerServiceManager.getInstance().sendMessageWithParcel( (Messenger)null, 1006, 0, 0, (Object)null, (String)null, (Parcelable)null );
   }

   /**
    * The slide hooks are cleared before leaving, so the callback cannot act on this finished
    * activity. The next screen is told not to check firmware.
    */
   protected void openConnectMode()
   {
      SlideStateManager.setSearchVisible( false );
      SlideStateManager.setSlideCallback( null );
      Intent intent = new Intent( this, ATConnectModeActivity.class );
      intent.putExtra( "IsCheckFW", false );
      startActivity( intent );
      finish();
   }

   /**
    * With no local interface address, remote paths where the manager still reports a host address
    * ask before connecting over mobile data. Local paths, or no address at all, show the not-found
    * error.
    */
   private void prepareDeviceConnect()
   {
      if ( NetAddressUtil.getHostAddressList( this ).size() == 0 )
      {
         int na = DeviceConnectionManager.getInstance2().getHostIpAddress();
         if ( DeviceModeConfig.getChannelIndex() != 0 && na != 0 )
         {
            // モバイルネットワークのダイアログ表示
            conformMobileNetworkDialog dialog = new conformMobileNetworkDialog();
            dialog.show( getFragmentManager(), "StationTV" );
            return;
         }
         else
         {
            showErrorState( 0 );
            AppLogger.logError( "StationTV", "EasySettingDeviceSearchActivity#startDeviceConnect error : no host address" );
            return;
         }
      }

      startDeviceConnect();
   }

   /**
    * Connects to the saved device, or, when returning from help, only rebuilds the progress
    * display for the saved step on the re-inflated layout.
    */
   private void startDeviceConnect()
   {
      // ヘルプ画面から戻った場合はプログレス表示の復帰のみ行う
      if ( helpOpened == true )
      {
         // The pre-connect download path restores an empty-titled download layout instead of a
         // numbered step.
         if (isDownloadPreconnect == true)
         {
            showDownloadProgress(false);
            return;
         }
         // Steps 2 to 5 restart the inner animation with a fade, because their own methods do not
         // always start it.
         switch ( progressStep )
         {
         case 1:
            showProgressStep1();
            break;
         case 2:
            showProgressStep2();
            startAnimation( R.array.easy_setting_search_animation_frames, true, true );
            break;
         case 3:
            showProgressStep3();
            startAnimation( R.array.easy_setting_search_animation_frames, true, true );
            break;
         case 4:
            showProgressStep4();
            startAnimation( R.array.easy_setting_search_animation_frames, true, true );
            break;
         case 5:
            showProgressStep5();
            startAnimation( R.array.easy_setting_search_animation_frames, true, true );
            break;
         default:
            break;
         }
         return;
      }

      // progressStarted stops a second step 1 or download layout if a progress display was already
      // started.
      if ( progressStarted == false && isDownloadPreconnect == false )
      {
         showProgressStep1();
      }
      if ( progressStarted == false && isDownloadPreconnect == true )
      {
         showDownloadProgress(false);
      }

      // The saved model name is applied to DeviceModeConfig before binding, so later mode checks
      // follow the chosen device.
      String modelName = devicePrefs.getString( "DeviceModelNameKey", null );
      DeviceModeConfig.applyModelName( modelName );

      AppLogger.logInfo( "StationTV", "EasySettingDeviceSearchActivity#startDeviceConnect" );
      // State 4 is set before the bind, so the binding reply starts the connection.
      setState( 4 );

      bindInProgress = false;

      // 指定デバイスと接続開始
      TunerServiceManager.getInstance().attach( this.getApplicationContext() );
      // The application context is attached here, unlike the activity that bindDeviceSearchService
      // attaches.
      boolean flag = TunerServiceManager.getInstance().bindService( this, connectServiceAction );
      AppLogger.logInfo( "StationTV", "EasySettingDeviceSearchActivity#onResume() bind : " + flag );
      if ( !flag )
      {
         showErrorState( 0 );
      }
      else
      {
         // バインドタイムアウト検知開始
         startBindTimeout();
      }
   }

   /**
    * Binds the connect service again without re-attaching, resetting state or starting a new
    * timeout.
    */
   private void rebindConnectService()
   {
      TunerServiceManager.getInstance().bindService( this, connectServiceAction );
   }

   /**
    * Single five-second wait. If no binding reply has set bindInProgress by then, the service is
    * bound again once; the rebind does not start another timer.
    */
   private void startBindTimeout()
   {
      cancelBindTimeout();
      bindInProgress = false;
      bindTimeoutTimer = new CountDownTimer( 5000, 5000 )
      {
         @Override
         public void onFinish()
         {
            if ( bindInProgress == false )
            {
               rebindConnectService();
            }
         }

         @Override
         public void onTick( long l )
         {
         }
      };
      bindTimeoutTimer.start();
   }

   /**
    * Stops a pending rebind. The timer field is kept as it is.
    */
   private void cancelBindTimeout()
   {
      if ( bindTimeoutTimer != null )
      {
         bindTimeoutTimer.cancel();
      }
   }

   /**
    * True only when preferences are loaded, both the URL and the UDN are stored, and no automatic
    * re-search has happened. After a retry it returns false, so the next list reply offers the
    * device list instead of reconnecting.
    */
   private boolean hasSavedDevice()
   {
      if ( devicePrefs == null )
      {
         return false;
      }

      String address = devicePrefs.getString( "DeviceUrlKey", null );
      String uuid = devicePrefs.getString( "DeviceUdnKey", null );

      return address == null || uuid == null ? false : autoRetried ? false : true;
   }

   /**
    * Stores the chosen entry's URL, UDN, serial and model, reading the previous model first so a
    * change can be detected. Does nothing while paused (devicePrefs null).
    */
   private void saveDevice( UpnpDeviceListResult list, int index )
   {
      if ( devicePrefs == null )
      {
         return;
      }

      String getDeviceModelName = devicePrefs.getString( "DeviceModelNameKey", null );

      String address = list.getDeviceUrl( index );
      String uuid = list.getUdn( index );
      String serialNumber = list.getSerialNumber( index );
      String getModelName = list.getModelName( index );

      SharedPreferences.Editor editor = devicePrefs.edit();
      editor.putString( "DeviceUrlKey", address );
      editor.putString( "DeviceUdnKey", uuid );
      editor.putString( "DeviceSerialNumberKey", serialNumber );
      editor.putString( "DeviceModelNameKey", getModelName );
      editor.commit();

      // 機種が変わった場合（または不明な場合）は保留中のURLを消去する
      if ( getDeviceModelName == null || getModelName == null )
      {
         // The help page URL is cleared when either model name is unknown or the model differs
         // from the one stored before.
         ATHelpActivity.clearPageUrl();
      }
      else if ( getDeviceModelName.equals( getModelName ) == false )
      {
         ATHelpActivity.clearPageUrl();
      }
   }

   private void saveContentProviderUri( Message msg )
   {
      String uri = msg.getData().getString( "String" );

      SharedPreferences.Editor editor = commonPrefs.edit();
      editor.putString( "ContentProviderUriKey", "content://" + uri );
      editor.commit();

      AppLogger.logDebug( "StationTV", "EasySettingDeviceSearchActivity#saveContentProviderUri uri : " + uri );
   }

   /**
    * Returns true when any mobile-type network reports a state other than UNKNOWN. A disconnected
    * mobile network still counts, because only UNKNOWN is excluded.
    */
   public boolean hasMobileNetwork()
   {
      ConnectivityManager cm = (ConnectivityManager)getSystemService( Context.CONNECTIVITY_SERVICE );
      if ( cm == null )
      {
         return false;
      }
      NetworkInfo[] info = cm.getAllNetworkInfo();
      if ( info == null )
      {
         return false;
      }

      for ( NetworkInfo netInfo : info )
      {
         if ( netInfo.getType() == ConnectivityManager.TYPE_MOBILE )
         {
            if ( netInfo.getState() != NetworkInfo.State.UNKNOWN )
            {
               return true;
            }
         }
      }
      return false;
   }

   private void showErrorState( int errorCode )
   {
      // State 2 makes back and slide simply unbind and finish.
      setState( 2 );

      showErrorLayout();

      FrameLayout animationLayout = (FrameLayout)findViewById( R.id.easy_setting_device_search_animation_layout );
      animationLayout.setVisibility( View.GONE );

      // フキダシエリアのメイン
      TextView view = (TextView)findViewById( R.id.easy_setting_guide_title_text );

      // Titles depend on mode 2 versus the others and on channel index. For remote paths errorCode
      // picks the title: 1 and 5 login timeout, 2 not found, 3 tunnel, 4 UPnP port, anything else
      // pairing.
      if ( DeviceModeConfig.getMode() == 2 )
      {
         if ( DeviceModeConfig.getChannelIndex() == 0 )
         {
            view.setText( R.string.label_searching_not_find_ybb );
         }
         else
         {
            switch ( errorCode )
            {
            case 1:
               view.setText( R.string.label_outside_login_timeout_title );
               break;
            case 2:
               view.setText( R.string.label_outside_not_find_title );
               break;
            case 3:
               view.setText( R.string.label_outside_tunnel_error_title );
               break;
            case 4:
               view.setText( R.string.label_outside_upnp_port_error_title );
               break;
            case 5:
               view.setText( R.string.label_outside_login_timeout_title );
               break;
            default:
               view.setText( R.string.label_pairing_error_title );
               break;
            }
         }
      }
      else
      {
         if ( DeviceModeConfig.getChannelIndex() == 0 )
         {
            view.setText( R.string.label_searching_not_find );
         }
         else
         {
            switch ( errorCode )
            {
            case 1:
               view.setText( R.string.label_outside_login_timeout_title );
               break;
            case 2:
               view.setText( R.string.label_outside_not_find_title );
               break;
            case 3:
               view.setText( R.string.label_outside_tunnel_error_title );
               break;
            case 4:
               view.setText( R.string.label_outside_upnp_port_error_title );
               break;
            case 5:
               view.setText( R.string.label_outside_login_timeout_title );
               break;
            default:
               view.setText( R.string.label_pairing_error_title );
               break;
            }
         }
      }
      view.setTextColor( Color.RED );

      // The app version is shown on the error screen so it can be read from there.
      TextView txtView = (TextView)findViewById( R.id.easy_setting_app_version_text );
      if ( txtView != null )
      {
         txtView.setText( (String)getText( R.string.label_setting_app_ver ) + AppUtils.getVersionName( this ) );
         txtView.setVisibility( View.VISIBLE );
      }

      WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService( Context.WIFI_SERVICE );
      ConnectivityManager cm = (ConnectivityManager)getSystemService( Context.CONNECTIVITY_SERVICE );

      // connectMode ends as 0 when Wi-Fi is on but not associated or no Wi-Fi manager is present,
      // 1 when Wi-Fi is disabled or disabling, and 2 when associated or completed. Any exception
      // leaves 0 and an empty SSID.
      String sxid = "";
      int connectMode = 0;
      try
      {
         // If the connectivity service is missing, this call throws inside the try and connectMode
         // stays 0.
         cm.getNetworkInfo( ConnectivityManager.TYPE_WIFI );
         if ( wifiManager != null )
         {
            // wifiチェック
            int wifiState = wifiManager.getWifiState();
            if ( wifiState != WifiManager.WIFI_STATE_DISABLING && wifiState != WifiManager.WIFI_STATE_DISABLED )
            {
               WifiInfo info = wifiManager.getConnectionInfo();
               if ( info.getSupplicantState() != SupplicantState.ASSOCIATED && info.getSupplicantState() != SupplicantState.COMPLETED )
               {
                  connectMode = 0;
               }
               else
               {
                  // The SSID is read only below API level 27. On newer levels sxid stays empty and
                  // the device-info text is hidden below.
                  if ( (27 > Build.VERSION.SDK_INT) )
                  {
                     sxid = info.getSSID();
                  }
                  connectMode = 2;
               }
            }
            else
            {
               connectMode = 1;
            }
         }
         else
         {
            connectMode = 0;
         }
      }
      catch ( Exception exception )
      {
         // 取得できない場合はそのまま続行する
      }

      // Remote paths, and later the Wi-Fi-off case, set this flag, which hides the init button in
      // the tail of the method.
      boolean trans = false;
      if ( DeviceModeConfig.getChannelIndex() != 0 )
      {
         trans = true;
      }

      // Wi-Fi is on but not connected. The message is chosen as for the title, and any unknown
      // remote errorCode hands over to showPairingError and returns.
      if ( connectMode == 0 )
      {
         // wifi未接続
         TextView msgTextView = (TextView)findViewById( R.id.easy_setting_guide_text );
         if ( msgTextView != null )
         {
            String msg = "";

            if ( DeviceModeConfig.getMode() == 2 )
            {
               if ( DeviceModeConfig.getChannelIndex() == 0 )
               {
                  msg = (String)getText( R.string.label_searching_not_find_wifi_msg1_ybb );
               }
               else
               {
                  switch ( errorCode )
                  {
                  case 1:
                     msg = (String)getText( R.string.label_outside_login_timeout );
                     break;
                  case 2:
                     msg = (String)getText( R.string.label_outside_not_find );
                     break;
                  case 3:
                     if (DeviceModeConfig.getChannelIndex() == 2)
                     {
                        msg = (String)getText( R.string.label_outside_only_reservation_tunnel_error );
                     }
                     else
                     {
                        msg = (String)getText( R.string.label_outside_tunnel_error );
                     }
                     break;
                  case 4:
                     msg = (String)getText( R.string.label_outside_upnp_port_error );
                     break;
                  case 5:
                     msg = (String)getText( R.string.label_outside_network_error );
                     break;
                  default:
                     showPairingError();
                     return;
                  }
               }
            }
            else
            {
               if ( DeviceModeConfig.getChannelIndex() == 0 )
               {
                  msg = (String)getText( R.string.label_searching_not_find_wifi_msg1 );
               }
               else
               {
                  switch ( errorCode )
                  {
                  case 1:
                     msg = (String)getText( R.string.label_outside_login_timeout );
                     break;
                  case 2:
                     msg = (String)getText( R.string.label_outside_not_find );
                     break;
                  case 3:
                     if (DeviceModeConfig.getChannelIndex() == 2)
                     {
                        msg = (String)getText( R.string.label_outside_only_reservation_tunnel_error );
                     }
                     else
                     {
                        msg = (String)getText( R.string.label_outside_tunnel_error );
                     }
                     break;
                  case 4:
                     msg = (String)getText( R.string.label_outside_upnp_port_error );
                     break;
                  case 5:
                     msg = (String)getText( R.string.label_outside_network_error );
                     break;
                  default:
                     showPairingError();
                     return;
                  }
               }
            }

            // A second line from msg2 is appended after a newline for every code that reached this
            // point.
            msg += "\n" + (String)getText( R.string.label_searching_not_find_wifi_msg2 );

            msgTextView.setText( msg );
         }
      }
      else if ( connectMode == 1 )
      {
         // Wi-Fi OFF
         TextView msgTextView = (TextView)findViewById( R.id.easy_setting_guide_text );
         if ( msgTextView != null )
         {
            // Mobile data is checked only on remote paths. An unknown errorCode then chooses the
            // mobile-data wording of the Wi-Fi-off message.
            boolean isMobile = false;
            if ( DeviceModeConfig.getChannelIndex() != 0 )
            {
               // モバイルネットワークチェック
               isMobile = hasMobileNetwork();
            }

            String msg = "";

            if ( DeviceModeConfig.getMode() == 2 )
            {
               if ( DeviceModeConfig.getChannelIndex() == 0 )
               {
                  msg = (String)getText( R.string.label_searching_not_find_wifi_off_ybb );
               }
               else
               {
                  switch ( errorCode )
                  {
                  case 1:
                     msg = (String)getText( R.string.label_outside_login_timeout );
                     break;
                  case 2:
                     msg = (String)getText( R.string.label_outside_not_find );
                     break;
                  case 3:
                     if (DeviceModeConfig.getChannelIndex() == 2)
                     {
                        msg = (String)getText( R.string.label_outside_only_reservation_tunnel_error );
                     }
                     else
                     {
                        msg = (String)getText( R.string.label_outside_tunnel_error );
                     }
                     break;
                  case 4:
                     msg = (String)getText( R.string.label_outside_upnp_port_error );
                     break;
                  case 5:
                     msg = (String)getText( R.string.label_outside_network_error );
                     break;
                  default:
                     if ( isMobile == true )
                     {
                        msg = (String)getText( R.string.label_searching_not_find_wifi_off_ybb_3g );
                     }
                     else
                     {
                        msg = (String)getText( R.string.label_searching_not_find_wifi_off_ybb );
                     }
                     break;
                  }
               }
            }
            else
            {
               if ( DeviceModeConfig.getChannelIndex() == 0 )
               {
                  msg = (String)getText( R.string.label_searching_not_find_wifi_off );
               }
               else
               {
                  switch ( errorCode )
                  {
                  case 1:
                     msg = (String)getText( R.string.label_outside_login_timeout );
                     break;
                  case 2:
                     msg = (String)getText( R.string.label_outside_not_find );
                     break;
                  case 3:
                     if (DeviceModeConfig.getChannelIndex() == 2)
                     {
                        msg = (String)getText( R.string.label_outside_only_reservation_tunnel_error );
                     }
                     else
                     {
                        msg = (String)getText( R.string.label_outside_tunnel_error );
                     }
                     break;
                  case 4:
                     msg = (String)getText( R.string.label_outside_upnp_port_error );
                     break;
                  case 5:
                     msg = (String)getText( R.string.label_outside_network_error );
                     break;
                  default:
                     if ( isMobile == true )
                     {
                        msg = (String)getText( R.string.label_searching_not_find_wifi_off_3g );
                     }
                     else
                     {
                        msg = (String)getText( R.string.label_searching_not_find_wifi_off );
                     }
                     break;
                  }
               }
            }

            msgTextView.setText( msg );

            TextView titleText = (TextView)findViewById( R.id.easy_setting_guide_title_text );
            // In mode 2 the title is also replaced with a Wi-Fi-off title, with a mobile-data
            // variant.
            if ( DeviceModeConfig.getMode() == 2 )
            {
               if ( isMobile == true )
               {
                  titleText.setText( R.string.label_searching_not_find_wifi_off_titel_ybb_3g );
               }
               else
               {
                  titleText.setText( R.string.label_searching_not_find_wifi_off_titel_ybb );
               }
            }
         }
         // Wi-Fi off always hides the init button, whatever the path.
         trans = true;
      }
      else if ( connectMode == 2 )
      {
         // pref読み出し
         SharedPreferences sharedPreferences = getSharedPreferences( AppPreferences.prefsName, Context.MODE_PRIVATE );

         // The tuner's Wi-Fi mode is read from a numeric string preference and defaults to 0. Mode
         // 2 forces 0, so only the normal messages are used there.
         int wifiMode = 0;
         String setting = sharedPreferences.getString( "preference_key_wifi_mode", null );
         if ( setting != null )
         {
            wifiMode = Integer.parseInt( setting );
         }

         if ( DeviceModeConfig.getMode() == 2 )
         {
            wifiMode = 0;
         }

         String wifi_channel = "";
         String w52Channel = "";
         String ip = "";
         String connecting = "";

         switch ( wifiMode )
         {
         case 1:
         case 2:
         {
            TextView msgTextView = (TextView)findViewById( R.id.easy_setting_guide_text );
            if ( msgTextView != null )
            {
               String msg = (String)getText( R.string.label_searching_not_find_wifi_msg3 );
               msgTextView.setText( msg );
            }

            // Mode 1 or 2 shows the tuner's own Wi-Fi details.
            String channelSetting = sharedPreferences.getString( "preference_key_wifi_24_channel", null );
            int wifi_24channel = 0;
            if ( channelSetting != null )
            {
               wifi_24channel = Integer.parseInt( channelSetting );
            }

            if ( wifi_24channel != 0 )
            {
               TypedArray ta = getResources().obtainTypedArray( R.array.wifisetting_wifi_2gchannel );
               // Channel numbers are 1-based. For example, channel 6 reads index 5, and a value
               // past the array's end leaves the text empty.
               if ( ( wifi_24channel - 1 ) < ta.length() )
               {
                  wifi_channel = ta.getString( wifi_24channel - 1 );
               }
               ta.recycle();
            }

            String w52Setting = sharedPreferences.getString( "preference_key_wifi_52_channel", null );
            int w52ChannelNumber = 0;
            if ( w52Setting != null )
            {
               w52ChannelNumber = Integer.parseInt( w52Setting );
            }
            // Only W52 channels 36, 40, 44 and 48 have labels; any other value leaves the text
            // empty.
            switch ( w52ChannelNumber )
            {
            case 36:
               w52Channel = getString( R.string.array_setting_w52_ch_36 );
               break;
            case 40:
               w52Channel = getString( R.string.array_setting_w52_ch_40 );
               break;
            case 44:
               w52Channel = getString( R.string.array_setting_w52_ch_44 );
               break;
            case 48:
               w52Channel = getString( R.string.array_setting_w52_ch_48 );
               break;
            default:
               break;
            }

            // 0 shows manual IP and 1 shows DHCP; a missing or other value leaves the IP text
            // empty.
            String str = sharedPreferences.getString( "preference_key_wifi_dhcp", null );
            int dhcp = -1;
            if ( str != null )
            {
               dhcp = Integer.parseInt( str );
            }

            if ( dhcp == 0 )
            {
               ip = getString( R.string.array_setting_wifi_ip_manual );
            }
            if ( dhcp == 1 )
            {
               ip = getString( R.string.array_setting_wifi_ip_dhcp );
            }

            // スマホ
            TextView deviceTitle = (TextView)findViewById( R.id.easy_setting_device_info_title_text );
            if ( deviceTitle != null )
            {
               deviceTitle.setVisibility( View.VISIBLE );
            }

            TextView textView2 = (TextView)findViewById( R.id.easy_setting_device_info_text );
            if ( textView2 != null )
            {
               textView2.setText( String.format( (String)getText( R.string.label_device_info ), sxid ) );

               if ( (27 > Build.VERSION.SDK_INT) )
               {
                  textView2.setVisibility( View.VISIBLE );
               }
               else
               {
                  textView2.setVisibility( View.GONE );
               }
            }

            // チューナー
            TextView tunerTitle = (TextView)findViewById( R.id.easy_setting_tuner_info_title_text );
            if ( tunerTitle != null )
            {
               tunerTitle.setVisibility( View.VISIBLE );
            }

            TextView tunerText = (TextView)findViewById( R.id.easy_setting_tuner_info_text );
            if ( tunerText != null )
            {
               // Mode 1 formats the 2.4 GHz and W52 channels. Mode 2 adds the IP setting as a
               // third argument.
               if ( wifiMode == 1 )
               {
                  tunerText.setText( String.format( (String)getText( R.string.label_tuner_info_sa ), wifi_channel, w52Channel ) );
               }
               else
               {
                  tunerText.setText( String.format( (String)getText( R.string.label_tuner_info_ap ), wifi_channel, w52Channel, ip ) );
               }

               tunerText.setVisibility( View.VISIBLE );
            }
            break;
         }
         // Mode 3 shows the router SSID and the connecting band (0 for 2.4 GHz, 1 for W52)
         // together with a message asking to switch networks. The router lines are hidden from API
         // level 27.
         case 3:
         {
            // ST
            TextView msgView2 = (TextView)findViewById( R.id.easy_setting_guide_text );
            if ( msgView2 != null )
            {
               String msg = (String)getText( R.string.label_searching_not_find_wifi_msg3 );
               msgView2.setText( msg );
            }

            String ssid = sharedPreferences.getString( "preference_key_wifi_ssid", "" );
            String connectingSetting = sharedPreferences.getString( "preference_key_wifi_connecting", null );
            int connectingBand = -1;
            if ( connectingSetting != null )
            {
               connectingBand = Integer.parseInt( connectingSetting );
            }
            if ( connectingBand == 0 )
            {
               connecting = getString( R.string.array_setting_wifi_w24 );
            }
            if ( connectingBand == 1 )
            {
               connecting = getString( R.string.array_setting_wifi_w52 );
            }

            // スマホ
            TextView view121 = (TextView)findViewById( R.id.easy_setting_device_info_title_text );
            if ( view121 != null )
            {
               view121.setVisibility( View.VISIBLE );
            }

            TextView view12 = (TextView)findViewById( R.id.easy_setting_device_info_text );
            if ( view12 != null )
            {
               view12.setText( String.format( (String)getText( R.string.label_device_info ), sxid ) );
               if ( (27 > Build.VERSION.SDK_INT) )
               {
                  view12.setVisibility( View.VISIBLE );
               }
               else
               {
                  view12.setVisibility( View.GONE );
               }
            }

            // チューナー
            TextView tunerTitle2 = (TextView)findViewById( R.id.easy_setting_tuner_info_title_text );
            if ( tunerTitle2 != null )
            {
               tunerTitle2.setVisibility( View.VISIBLE );
            }

            TextView tunerText2 = (TextView)findViewById( R.id.easy_setting_tuner_info_text );
            if ( tunerText2 != null )
            {
               tunerText2.setText( (String)getText( R.string.label_tuner_info_st ) );
               tunerText2.setVisibility( View.VISIBLE );
            }

            // ルーター
            TextView routerTitle = (TextView)findViewById( R.id.easy_setting_router_info_title_text );
            if ( routerTitle != null )
            {
               if ( (27 > Build.VERSION.SDK_INT) )
               {
                  routerTitle.setVisibility( View.VISIBLE );
               }
               else
               {
                  routerTitle.setVisibility( View.GONE );
               }
            }

            TextView routerText = (TextView)findViewById( R.id.easy_setting_router_info_text );
            if ( routerText != null )
            {
               routerText.setText( String.format( (String)getText( R.string.label_router_info ), ssid, connecting ) );

               if ( (27 > Build.VERSION.SDK_INT) )
               {
                  routerText.setVisibility( View.VISIBLE );
               }
               else
               {
                  routerText.setVisibility( View.GONE );
               }
            }

            // ネットワークの切替要求メッセージ
            TextView infoTextView = (TextView)findViewById( R.id.easy_setting_guide2_text );
            if ( infoTextView != null )
            {
               infoTextView.setText( (String)getText( R.string.label_searching_not_find_wifi_st_msg ) );
               infoTextView.setVisibility( View.VISIBLE );
            }
            break;
         }
         // Any other Wi-Fi mode uses the same message choice as the not-connected case, but
         // without the appended second line. That line goes into a separate view, and only on the
         // local path.
         default:
         {
            // 通常
            TextView view3 = (TextView)findViewById( R.id.easy_setting_guide_text );
            if ( view3 != null )
            {
               String msg = "";
               if ( DeviceModeConfig.getMode() == 2 )
               {
                  if ( DeviceModeConfig.getChannelIndex() == 0 )
                  {
                     msg = (String)getText( R.string.label_searching_not_find_wifi_msg1_ybb );
                  }
                  else
                  {
                     switch ( errorCode )
                     {
                     case 1:
                        msg = (String)getText( R.string.label_outside_login_timeout );
                        break;
                     case 2:
                        msg = (String)getText( R.string.label_outside_not_find );
                        break;
                     case 3:
                        if (DeviceModeConfig.getChannelIndex() == 2)
                        {
                           msg = (String)getText( R.string.label_outside_only_reservation_tunnel_error );
                        }
                        else
                        {
                           msg = (String)getText( R.string.label_outside_tunnel_error );
                        }
                        break;
                     case 4:
                        msg = (String)getText( R.string.label_outside_upnp_port_error );
                        break;
                     case 5:
                        msg = (String)getText( R.string.label_outside_network_error );
                        break;
                     default:
                        showPairingError();
                        return;
                     }
                  }
               }
               else
               {
                  if ( DeviceModeConfig.getChannelIndex() == 0 )
                  {
                     msg = (String)getText( R.string.label_searching_not_find_wifi_msg1 );
                  }
                  else
                  {
                     switch ( errorCode )
                     {
                     case 1:
                        msg = (String)getText( R.string.label_outside_login_timeout );
                        break;
                     case 2:
                        msg = (String)getText( R.string.label_outside_not_find );
                        break;
                     case 3:
                        if (DeviceModeConfig.getChannelIndex() == 2)
                        {
                           msg = (String)getText( R.string.label_outside_only_reservation_tunnel_error );
                        }
                        else
                        {
                           msg = (String)getText( R.string.label_outside_tunnel_error );
                        }
                        break;
                     case 4:
                        msg = (String)getText( R.string.label_outside_upnp_port_error );
                        break;
                     case 5:
                        msg = (String)getText( R.string.label_outside_network_error );
                        break;
                     default:
                        showPairingError();
                        return;
                     }
                  }
               }

               view3.setText( msg );
            }

            // スマホ
            TextView view1 = (TextView)findViewById( R.id.easy_setting_device_info_title_text );
            if ( view1 != null )
            {
               if ( (27 > Build.VERSION.SDK_INT) )
               {
                  view1.setVisibility( View.VISIBLE );
               }
               else
               {
                  view1.setVisibility( View.GONE );
               }
            }

            view1 = (TextView)findViewById( R.id.easy_setting_device_info_text );
            if ( view1 != null )
            {
               view1.setText( String.format( (String)getText( R.string.label_device_info ), sxid ) );

               if ( (27 > Build.VERSION.SDK_INT) )
               {
                  view1.setVisibility( View.VISIBLE );
               }
               else
               {
                  view1.setVisibility( View.GONE );
               }
            }

            view1 = (TextView)findViewById( R.id.easy_setting_guide2_text );
            if ( view1 != null )
            {
               if ( DeviceModeConfig.getChannelIndex() == 0 )
               {
                  String msg2 = (String)getText( R.string.label_searching_not_find_wifi_msg2 );
                  view1.setText( msg2 );
                  view1.setVisibility( View.VISIBLE );
               }
            }
            break;
         }
         }
      }

      // The shared tail shows the error illustration and the exit row, plus the divider on small
      // screens.
      ImageView imageView = (ImageView)findViewById( R.id.easy_setting_guide_illust_error_image );
      if ( imageView != null )
      {
         imageView.setVisibility( View.VISIBLE );
      }

      if ( ScreenUtils.isLargeScreen( this ) == false )
      {
         findViewById( R.id.easy_setting_divider ).setVisibility( View.VISIBLE );
         View initLayout = findViewById( R.id.easy_setting_searching_appexit_linearlayout );
         if ( initLayout != null )
         {
            initLayout.setVisibility( View.VISIBLE );
         }
      }
      else
      {
         View initLayout = findViewById( R.id.easy_setting_searching_appexit_linearlayout );
         if ( initLayout != null )
         {
            initLayout.setVisibility( View.VISIBLE );
         }
      }
      String deviceUdn = null;
      if ( devicePrefs != null )
      {
         deviceUdn = devicePrefs.getString( "DeviceUdnKey", null );
      }
      // With no saved UDN, or on a remote path, the init button is hidden. When the exit row is a
      // FrameLayout, the exit button is centred in it.
      if ( deviceUdn == null || trans == true )
      {
         View wifiButton = findViewById( R.id.easy_setting_searching_appinit_button );
         if ( wifiButton != null )
         {
            wifiButton.setVisibility( View.GONE );
         }
         View exitLayout = findViewById( R.id.easy_setting_searching_appexit_linearlayout );
         if ( exitLayout != null )
         {
            if ( exitLayout instanceof FrameLayout )
            {
               View exitButton = findViewById( R.id.easy_setting_searching_appexit_button );
               ViewGroup.LayoutParams params = exitButton.getLayoutParams();
               FrameLayout.LayoutParams params2;
               // The copy constructor takes only the width and height of the old parameters, and
               // centred gravity is then added.
               params2 = new FrameLayout.LayoutParams( params );
               params2.gravity = Gravity.CENTER_HORIZONTAL;

               exitButton.setLayoutParams( params2 );
            }
         }
      }
   }

   /**
    * Switches from the progress layout to the error layout. Each view is null-checked, so layouts
    * without some of them still work.
    */
   private void showErrorLayout()
   {
      // Progressレイアウト非表示
      FrameLayout progressFrameLayout = (FrameLayout)findViewById( R.id.easy_setting_device_search_progress_layout );
      if ( progressFrameLayout != null )
      {
         progressFrameLayout.setVisibility( View.GONE );
      }

      // プログレスガイドテキスト非表示
      LinearLayout guideLayout = (LinearLayout)findViewById( R.id.easy_setting_progress_guide_text_layout );
      if ( guideLayout != null )
      {
         guideLayout.setVisibility( View.GONE );
      }

      // エラーレイアウト表示
      FrameLayout errorFrameLayout = (FrameLayout)findViewById( R.id.easy_setting_device_search_error_layout );
      if ( errorFrameLayout != null )
      {
         errorFrameLayout.setVisibility( View.VISIBLE );
      }
   }

   /**
    * Same error screen as showErrorState, with pairing-failure texts and without the Wi-Fi probe.
    * A remote path, or no saved UDN, hides the init button.
    */
   private void showPairingError()
   {
      setState( 2 );

      showErrorLayout();

      FrameLayout animationLayout = (FrameLayout)findViewById( R.id.easy_setting_device_search_animation_layout );
      animationLayout.setVisibility( View.GONE );

      TextView view = (TextView)findViewById( R.id.easy_setting_guide_title_text );
      if ( DeviceModeConfig.getChannelIndex() == 0 )
      {
         view.setText( R.string.label_pairing_error_title );
      }
      else
      {
         view.setText( R.string.label_pairing_error_outside_title );
      }
      view.setTextColor( Color.RED );

      TextView txtView = (TextView)findViewById( R.id.easy_setting_app_version_text );
      if ( txtView != null )
      {
         txtView.setText( (String)getText( R.string.label_setting_app_ver ) + AppUtils.getVersionName( this ) );
         txtView.setVisibility( View.VISIBLE );
      }

      TextView msgTextView = (TextView)findViewById( R.id.easy_setting_guide_text );
      if ( msgTextView != null )
      {
         String msg;
         // Remote paths use the remote pairing message. Local recording mode has its own variant.
         if ( DeviceModeConfig.getChannelIndex() != 0 )
         {
            msg = (String)getText( R.string.label_pairing_error_outside_msg1 );
         }
         else
         {
            if ( DeviceModeConfig.isRecordingMode() == true )
            {
               msg = (String)getText( R.string.label_pairing_error_msg1_pc );
            }
            else
            {
               msg = (String)getText( R.string.label_pairing_error_msg1 );
            }
         }
         msgTextView.setText( msg );
      }

      ImageView imageView = (ImageView)findViewById( R.id.easy_setting_guide_illust_error_image );
      if ( imageView != null )
      {
         imageView.setVisibility( View.VISIBLE );
      }

      if ( ScreenUtils.isLargeScreen( this ) == false )
      {
         findViewById( R.id.easy_setting_divider ).setVisibility( View.VISIBLE );
         View initLayout = findViewById( R.id.easy_setting_searching_appexit_linearlayout );
         if ( initLayout != null )
         {
            initLayout.setVisibility( View.VISIBLE );
         }
      }
      else
      {
         View initLayout = findViewById( R.id.easy_setting_searching_appexit_linearlayout );
         if ( initLayout != null )
         {
            initLayout.setVisibility( View.VISIBLE );
         }
      }
      String deviceUdn = null;
      if ( devicePrefs != null )
      {
         deviceUdn = devicePrefs.getString( "DeviceUdnKey", null );
      }
      boolean trans = false;
      if ( DeviceModeConfig.getChannelIndex() != 0 )
      {
         trans = true;
      }
      if ( deviceUdn == null || trans == true )
      {
         View wifiButton = findViewById( R.id.easy_setting_searching_appinit_button );
         if ( wifiButton != null )
         {
            wifiButton.setVisibility( View.GONE );
         }
         View exitLayout = findViewById( R.id.easy_setting_searching_appexit_linearlayout );
         if ( exitLayout != null )
         {
            if ( exitLayout instanceof FrameLayout )
            {
               View exitButton = findViewById( R.id.easy_setting_searching_appexit_button );
               ViewGroup.LayoutParams params = exitButton.getLayoutParams();
               FrameLayout.LayoutParams params2;
               params2 = new FrameLayout.LayoutParams( params );
               params2.gravity = Gravity.CENTER_HORIZONTAL;

               exitButton.setLayoutParams( params2 );
            }
         }
      }
   }

   private int getState()
   {
      return state;
   }

   private void setState( int newState )
   {
      state = newState;
   }

   // 初期化
   protected void showInitDialog()
   {
      // 初期化ダイアログ
      AlertDialogFragment.AlertDialogBuilder dialog = new AlertDialogFragment.AlertDialogBuilder( this );

      final EasySettingDeviceSearchActivity activity = this;

      dialog.setMessage( getString( R.string.label_setting_app_init_run_msg ) );
      // One listener serves both buttons, and only the positive button acts: it resets
      // preferences, deletes the stored channel XML, unbinds, detaches and finishes.
      DialogInterface.OnClickListener positiveButtonListener = new DialogInterface.OnClickListener() {
         @Override
         public void onClick( DialogInterface dialog, int which )
         {
            switch ( which )
            {
            case DialogInterface.BUTTON_POSITIVE:
               AppPreferences.resetPreferences( (Activity)activity, false );
               ChannelListManager.getInstance().deleteXmlData( (Activity)activity );
               TunerServiceManager.getInstance().unbindAll();
               TunerServiceManager.getInstance().detach();
               activity.finish();
               break;
            default:
               break;
            }
         }
      };
      dialog.setPositiveButton( R.string.label_general_ok, positiveButtonListener );
      dialog.setNegativeButton( R.string.label_general_cancel, positiveButtonListener );

      AlertDialogFragment.show( activity, dialog );
   }

   protected boolean isFirstRun()
   {
      // Returns true while FirstKey is absent or false, and false once setup has recorded it.
      SharedPreferences prefs = commonPrefs;

      // 初起動
      if ( prefs.getBoolean( "FirstKey", false ) == false )
      {
         return true;
      }

      return false;
   }

   // F/W更新中戻るボタン処理
   private void showAbortDialog()
   {
      // 中断できませんダイアログ
      AlertDialogFragment.AlertDialogBuilder dialog = new AlertDialogFragment.AlertDialogBuilder( this );

      dialog.setMessage( getString( R.string.info_searching_update_abort ) );
      // OK does nothing. The dialog only explains that an update cannot be interrupted, and the
      // activity stays in state 5.
      DialogInterface.OnClickListener positiveButtonListener = new DialogInterface.OnClickListener() {
         @Override
         public void onClick( DialogInterface dialog, int which )
         {
            // 何もしない
         }
      };
      dialog.setPositiveButton( R.string.label_general_ok, positiveButtonListener );

      AlertDialogFragment.show( this, dialog );
   }

   protected void goToConnectionScreen()
   {
      // The slide hooks are cleared before the screen change so the callback cannot act on this
      // finishing activity.
      SlideStateManager.setSearchVisible( false );
      SlideStateManager.setSlideCallback( null );

      // 初回接続画面への遷移
      Intent intent = new Intent( this, EasySettingDeviceConnectionActivity.class );
      startActivity( intent );
      finish();
   }

   protected void goToMainScreen()
   {
      // On the local path the next screen depends on whether the channel scan is done: if it is,
      // or on the first run, the scan check is requested and its reply navigates. Otherwise the
      // main screen opens directly. Remote paths always open the main screen.
      if ( DeviceModeConfig.getChannelIndex() == 0 )
      {
         // メイン画面への遷移
         if ( screenMode == 1 )
         {
            boolean doneChannelScan = commonPrefs.getBoolean( "ChannelScanKey", false );
            if ( doneChannelScan == true )
            {
               sendStopService();
            }
            else
            {
               SlideStateManager.setSearchVisible( false );
               SlideStateManager.setSlideCallback( null );

               Intent intent = new Intent( this, ATScreenActivity.class );
               startActivity( intent );
               finish();
            }
         }
         else
         {
            boolean isFirstRun = isFirstRun();
            if ( isFirstRun == true )
            {
               sendStopService();
               return;
            }

            SlideStateManager.setSearchVisible( false );
            SlideStateManager.setSlideCallback( null );
            Intent intent = new Intent( this, ATScreenActivity.class );
            startActivity( intent );
            finish();
         }
      }
      else
      {
         SlideStateManager.setSearchVisible( false );
         SlideStateManager.setSlideCallback( null );
         Intent intent = new Intent( this, ATScreenActivity.class );
         startActivity( intent );
         finish();
      }
   }

   /**
    * Requests the last channel. The 2011 reply stores it and then navigates once.
    */
   private void sendNext()
   {
      DeviceConnectionManager.getInstance2().sendGetLastChannel( null );
   }

   /**
    * Only remote paths in mode 4 or 5 ask for an update, and only if no download is stored yet and
    * a local interface address exists.
    */
   private boolean needsFirmwareUpdate()
   {
      if ( DeviceModeConfig.getChannelIndex() == 0 )
      {
         return false;
      }

      if ( DeviceModeConfig.isMode4Or5() == true )
      {
         if ( ATDownloadFirmwareUtility.isDownloadFirmwareExist( this ) == true )
         {
            // 前回ダウンロード済み
            return false;
         }

         // ネットワーク接続時のみ許可
         return NetAddressUtil.getHostAddressList( this ).size() == 0 ? false : true;
      }
      return false;
   }

   /**
    * Maps remote failure codes to error screens. For example, -1006 leads to showErrorState(3),
    * the tunnel error. -1009 shows nothing and leaves the current screen, and any unlisted code
    * uses the generic screen (0).
    */
   private void handleConnectError( int errorCode )
   {
      switch ( errorCode )
      {
      case -1010:
         showErrorState( 5 );
         break;
      case -1009:
         break;
      case -1008:
      case -1003:
      case -1002:
         showErrorState( 1 );
         break;
      case -1007:
      case -1006:
      case -1005:
         showErrorState( 3 );
         break;
      case -1004:
         showErrorState( 2 );
         break;
      default:
         showErrorState( 0 );
         break;
      }
   }

   /**
    * Lets the user pick one of the found devices. setDeviceList must be called before show; rows
    * are built in the same order as the result, so a tapped position is also an index into
    * listResult_.
    */
   public static final class DeviceListDialog extends DialogFragment implements AdapterView.OnItemClickListener
   {
      private AlertDialog      mDialog;
      UpnpDeviceListResult     listResult_ = null;
      List<DeviceEntry> list_       = new LinkedList<DeviceEntry>();

      @Override
      public Dialog onCreateDialog( Bundle savedInstanceState )
      {
         LayoutInflater factory = LayoutInflater.from( getActivity() );
         View layout;
         if ( DeviceModeConfig.getMode() == 2 )
         {
            layout = factory.inflate( R.layout.dialog_easy_setting_device_list_ybb, null );
         }
         else
         {
            layout = factory.inflate( R.layout.dialog_easy_setting_device_list, null );
         }
         ListView listView = (ListView)layout.findViewById( R.id.easy_setting_device_list );

         // The adapter holds the list_ reference, so entries added by setDeviceList before
         // creation appear in the list.
         listView.setAdapter( new DeviceListAdapter( getActivity(), R.layout.list_item_easy_setting_device, list_ ) );
         listView.setOnItemClickListener( this );

         mDialog = new AlertDialog.Builder( getActivity() ).setTitle( R.string.label_easy_setting_guide_title_3 ).setView( layout ).create();
         // Taps outside do not close it. Back cancels it, and onCancel opens the connection
         // screen.
         mDialog.setCanceledOnTouchOutside( false );
         return mDialog;
      }

      @Override
      public void onCancel( DialogInterface dialog )
      {
         super.onCancel( dialog );
         dialog.cancel();

         Activity activity = getActivity();
         if ( activity != null && activity instanceof EasySettingDeviceSearchActivity )
         {
            EasySettingDeviceSearchActivity eesda = (EasySettingDeviceSearchActivity)activity;
            eesda.goToConnectionScreen();
         }
      }

      @Override
      public void onItemClick( AdapterView<?> adapterView, View view, int index, long id )
      {
         // The dialog is dismissed first, then the chosen entry is saved and connected through the
         // host activity.
         dismiss();

         Activity activity = getActivity();
         if ( activity != null && activity instanceof EasySettingDeviceSearchActivity )
         {
            EasySettingDeviceSearchActivity eesda = (EasySettingDeviceSearchActivity)activity;

            eesda.saveDevice( listResult_, index );
            eesda.prepareDeviceConnect();
         }
      }

      @Override
      public void onPause()
      {
         super.onPause();
         // Dismissed on every pause, so it never stays up across a resume. onResume then shows the
         // list again if the search is repeated.
         this.dismiss();
      }

      @Override
      public void onResume()
      {
         super.onResume();

         try
         {
            // The framework's own title divider and title views are recoloured by looking up their
            // ids. A missing id leaves the views as they are, and any exception is ignored.
            final Resources resources = mDialog.getContext().getResources();

            // 上辺の横線
            final int titleDividerId = resources.getIdentifier( "titleDivider", "id", "android" );
            View divider = getDialog().findViewById( titleDividerId );
            if ( divider != null )
            {
               divider.setBackgroundColor( resources.getColor( R.color.at_control_color ) );
            }

            // タイトルの文字
            final int alertTitleId = resources.getIdentifier( "alertTitle", "id", "android" );
            TextView alertTitle = (TextView)getDialog().findViewById( alertTitleId );
            if ( alertTitle != null )
            {
               alertTitle.setTextColor( resources.getColor( R.color.at_control_color ) );
            }
         }
         catch ( Exception exception )
         {
         }
      }

      public void setDeviceList( UpnpDeviceListResult listResult )
      {
         listResult_ = listResult;

         List<DeviceEntry> list2 = new LinkedList<DeviceEntry>();

         for ( int i = 0; i < listResult.getDeviceCount(); i++ )
         {
            list2.add( new DeviceEntry( listResult.getSerialNumber( i ), listResult.getFriendlyName( i ), listResult.getModelName( i ) ) );
         }

         // Adds to the existing list without clearing it, so each dialog instance should receive
         // one result set.
         list_.addAll( list2 );
      }
   }

   public static final class conformMobileNetworkDialog extends DialogFragment implements DialogInterface.OnClickListener, DialogInterface.OnKeyListener
   {
      @Override
      public Dialog onCreateDialog( Bundle savedInstanceState )
      {
         // Asks whether to connect over mobile data. YES connects directly; NO opens the plugin
         // connect mode.
         TextView text = new TextView( getActivity() );
         text.setText( R.string.info_mobile_network );
         AlertDialog dialog = new AlertDialog.Builder( getActivity() ).setView( text ).setNegativeButton( R.string.label_general_no, this )
               .setPositiveButton( R.string.label_general_yes, this ).setOnKeyListener( this ).create();
         dialog.setCanceledOnTouchOutside( false );
         return dialog;
      }

      @Override
      public void onClick( DialogInterface dialog, int which )
      {
         Activity activity = getActivity();
         if ( activity != null && activity instanceof EasySettingDeviceSearchActivity )
         {
            EasySettingDeviceSearchActivity eesda = (EasySettingDeviceSearchActivity)activity;

            switch ( which )
            {
            case DialogInterface.BUTTON_NEGATIVE:
               // NO
               eesda.openConnectMode();
               break;
            case DialogInterface.BUTTON_POSITIVE:
               // YES
               eesda.startDeviceConnect();
               break;
            default:
               break;
            }
         }
      }

      @Override
      public boolean onKey( DialogInterface dialog, int keyCode, KeyEvent event )
      {
         // Returning true consumes every key, so back cannot close the dialog without an answer.
         return true;
      }
   }

   /**
    * Row data for the device list: serial number, friendly name and model name, copied from the
    * search result.
    */
   private static class DeviceEntry
   {
      String serialNumber;
      String friendlyName;
      String modelName;

      public DeviceEntry( String number, String name, String model )
      {
         serialNumber = number;
         friendlyName = name;
         modelName = model;
      }

      public String getSerialNumber()
      {
         return serialNumber;
      }

      public String getFriendlyName()
      {
         return friendlyName;
      }

      public String getModelName()
      {
         return modelName;
      }
   }

   /**
    * Adapter that reuses row views through a ViewHolder, so each recycled row skips the two
    * findViewById calls.
    */
   private static class DeviceListAdapter extends ArrayAdapter<DeviceEntry>
   {
      private Context            context;
      private List<DeviceEntry>  items;
      private int                itemLayout;

      public DeviceListAdapter( Context context, int itemLayout, List<DeviceEntry> items )
      {
         super( context, itemLayout, items );
         this.context = context;
         this.items = items;
         this.itemLayout = itemLayout;
      }

      @Override
      public View getView( int position, View convertView, ViewGroup parent )
      {
         final ViewHolder holder;
         final LayoutInflater inflater = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );

         // A new row is inflated only when no recycled view is given, and its holder is stored in
         // the view tag for later reuse.
         if ( convertView == null )
         {
            convertView = inflater.inflate( itemLayout, parent, false );
            holder = createViewHolder( convertView );
            convertView.setTag( holder );
         }
         else
         {
            holder = (ViewHolder)convertView.getTag();
         }

         DeviceEntry deviceEntry = items.get( position );

         // PC models are listed by friendly name and other models by serial number.
         if ( DeviceModeConfig.isPcModelName( deviceEntry.getModelName() ) == true )
         {
            holder.serialNumberView.setText( deviceEntry.getFriendlyName() );
         }
         else
         {
            holder.serialNumberView.setText( deviceEntry.getSerialNumber() );
         }

         // The model column shows a fixed name in mode 2. In the listed modes it shows a PC label,
         // a series label for model mode 11, the raw model for modes 10, 13, 14 and 15, or a
         // default tuner label. Any other mode shows the raw model name.
         if ( DeviceModeConfig.getMode() == 2 )
         {
            holder.modelNameView.setText( R.string.label_setting_tuner_sbb_name );
         }
         else
         {
            if ( DeviceModeConfig.getMode() == 1
                  || DeviceModeConfig.getMode() == 4
                  || DeviceModeConfig.getMode() == 5
                  || DeviceModeConfig.getMode() == 6
                  || DeviceModeConfig.getMode() == 7
                  || DeviceModeConfig.getMode() == 8
                  || DeviceModeConfig.getMode() == 12
                  || DeviceModeConfig.getMode() == 10
                  || DeviceModeConfig.getMode() == 13
                  || DeviceModeConfig.getMode() == 11 )
            {
               if ( DeviceModeConfig.isPcModelName( deviceEntry.getModelName() ) == true )
               {
                  holder.modelNameView.setText( R.string.label_setting_tuner_pc_name );
               }
               else
               {
                  int mode = DeviceModeConfig.getModelMode( deviceEntry.getModelName() );
                  if ( mode == 11 )
                  {
                     holder.modelNameView.setText( R.string.label_setting_tuner_smb_series );
                  }
                  else if ( mode == 10 || mode == 13
                        || mode == 14 || mode == 15 )
                  {
                     holder.modelNameView.setText( deviceEntry.getModelName() );
                  }
                  else
                  {
                     holder.modelNameView.setText( R.string.label_setting_tuner_pixela_name );
                  }
               }
            }
            else
            {
               holder.modelNameView.setText( deviceEntry.getModelName() );
            }
         }

         return convertView;
      }

      private ViewHolder createViewHolder( View convertView )
      {
         ViewHolder viewHolder = new ViewHolder();
         viewHolder.serialNumberView = (TextView)convertView.findViewById( R.id.serialNumber );
         viewHolder.modelNameView = (TextView)convertView.findViewById( R.id.modelName );
         return viewHolder;
      }
   }

   /**
    * Caches the two text views of a row.
    */
   private static class ViewHolder
   {
      TextView serialNumberView;
      TextView modelNameView;
   }

   /**
    * Confirms quitting setup. YES does the same work as resetAndExit: stop the search or
    * disconnect, wipe stored device data while FirstKey is false, unbind, detach and finish.
    */
   public final static class AppExitDialog extends DialogFragment implements DialogInterface.OnClickListener, DialogInterface.OnKeyListener
   {
      private AlertDialog mDialog;

      @Override
      public Dialog onCreateDialog( Bundle savedInstanceState )
      {
         TextView text = new TextView( getActivity() );
         text.setText( R.string.info_easy_setting_abort );
         text.setPadding( 20, 20, 20, 20 );
         mDialog = new AlertDialog.Builder( getActivity() ).setTitle( R.string.label_comfirm_app_close ).setView( text ).setNegativeButton( R.string.label_general_no, this )
               .setPositiveButton( R.string.label_general_yes, this ).setOnKeyListener( this ).create();
         // Outside taps are ignored and onKey consumes every key, so only the two buttons close
         // it.
         mDialog.setCanceledOnTouchOutside( false );
         return mDialog;
      }

      @Override
      public void onClick( DialogInterface dialog, int which )
      {
         switch ( which )
         {
         case DialogInterface.BUTTON_NEGATIVE:
            // No
            dismiss();
            break;

         case DialogInterface.BUTTON_POSITIVE:
            Activity activity = getActivity();
            if ( activity != null )
            {
               if ( activity instanceof EasySettingDeviceSearchActivity )
               {
                  EasySettingDeviceSearchActivity eesda = (EasySettingDeviceSearchActivity)activity;

                  // The host's current state decides whether a search must be stopped or the
                  // device disconnected before the wipe.
                  if ( eesda.getState() == 0 )
                  {
                     eesda.sendStopDeviceSearch();
                  }
                  else if ( eesda.getState() == 4 )
                  {
                     eesda.disconnectService();
                  }

                  SharedPreferences commonPreferences = getActivity().getSharedPreferences( AppPrefs.packageName, Context.MODE_PRIVATE );
                  final boolean showMainGuide = commonPreferences.getBoolean( "FirstKey", false );
                  if ( showMainGuide == false )
                  {
                     SharedPreferences pref = eesda.getSharedPreferences( AppPreferences.prefsName, Context.MODE_PRIVATE );
                     SharedPreferences.Editor editor = pref.edit();
                     editor.putString( "DeviceUrlKey", null );
                     editor.putString( "DeviceUdnKey", null );
                     editor.putString( "DeviceSerialNumberKey", null );
                     editor.putString( "DeviceModelNameKey", null );
                     editor.putString( "preference_key_pairing_key", null );
                     editor.putString( "preference_key_xmmp_account_password", null );
                     editor.putString( "preference_key_xmmp_account_port", null );
                     editor.putString( "preference_key_xmmp_account_resourceid", null );
                     editor.putString( "preference_key_xmmp_account_username", null );
                     editor.putString( "preference_key_xmmp_account_servername", null );
                     editor.commit();
                     ATHelpActivity.clearPageUrl();
                  }
                  // Dismissed before finishing so the fragment does not stay behind the closing
                  // activity.
                  dismiss();

                  TunerServiceManager.getInstance().unbindAll();
                  TunerServiceManager.getInstance().detach();
                  eesda.finish();
               }
            }
            break;

         default:
            break;
         }
      }

      @Override
      public boolean onKey( DialogInterface dialog, int keyCode, KeyEvent event )
      {
         return true;
      }

      @Override
      public void onResume()
      {
         super.onResume();

         try
         {
            final Resources resources = mDialog.getContext().getResources();

            // 上辺の横線
            final int titleDividerId = resources.getIdentifier( "titleDivider", "id", "android" );
            View divider = getDialog().findViewById( titleDividerId );
            if ( divider != null )
            {
               divider.setBackgroundColor( resources.getColor( R.color.at_control_color ) );
            }

            // タイトルの文字
            final int alertTitleId = resources.getIdentifier( "alertTitle", "id", "android" );
            TextView alertTitle = (TextView)getDialog().findViewById( alertTitleId );
            if ( alertTitle != null )
            {
               alertTitle.setTextColor( resources.getColor( R.color.at_control_color ) );
            }
         }
         catch ( Exception exception )
         {
         }
      }
   }


   /**
    * Warns that the battery is low before a firmware update. The FirmwareInfo is read from the
    * arguments in onCreateDialog, so GetFirmwareInfo returns null until the dialog has been
    * created.
    */
   public final static class LowBatteryConfirmDialog extends DialogFragment implements DialogInterface.OnClickListener, DialogInterface.OnKeyListener
   {
      private FirmwareInfo firmware_info_ = null;

      public FirmwareInfo GetFirmwareInfo() {
          return firmware_info_;
      }

      @Override
      public Dialog onCreateDialog( Bundle savedInstanceState )
      {
         Bundle arguments = getArguments();
         firmware_info_ = (FirmwareInfo)arguments.getParcelable( "FirmwareInfo" );

         final AlertDialog dialog = new AlertDialog.Builder( getActivity() ).setTitle( R.string.label_searching_update_low_battery ).setMessage( R.string.info_searching_update_low_battery)
               .setOnKeyListener( this ).setPositiveButton( R.string.label_general_ok, this ).setNegativeButton( R.string.label_general_cancel, this)
               .create();
         dialog.setCanceledOnTouchOutside( false );
         return dialog;
      }

      @Override
      public void onClick( DialogInterface dialog, int which )
      {
         switch ( which )
         {
         case DialogInterface.BUTTON_NEGATIVE:
            // 中止ボタン
            {
               // Cancel abandons setup: it unbinds, detaches and finishes the host.
               dismiss();

               TunerServiceManager.getInstance().unbindAll();
               TunerServiceManager.getInstance().detach();
               Activity activity = getActivity();
               if ( activity != null )
               {
                  activity.finish();
               }
            }
            break;

         case DialogInterface.BUTTON_POSITIVE:
            // 了解しましたボタン
            {
               dismiss();
               Activity activity = getActivity();
               if ( activity != null )
               {
                  if ( activity instanceof EasySettingDeviceSearchActivity )
                  {
                     EasySettingDeviceSearchActivity eesda = (EasySettingDeviceSearchActivity)activity;
                     // OK repeats the firmware check. The check reply tests the battery again and
                     // either updates or warns again.
                     eesda.sendCheckUpdateFirmware();
                  }
               }
            }
            break;

         default:
            break;
         }
      }

      @Override
      public boolean onKey( DialogInterface dialog, int keyCode, KeyEvent event )
      {
         // Consuming every key keeps back from closing the warning without an answer.
         return true;
      }
   }

   /**
    * Asks local builds whether to apply the firmware. The state is already 5 when it opens.
    */
   public final static class UpdateFirmwareConfirmDialog extends DialogFragment implements DialogInterface.OnClickListener, DialogInterface.OnKeyListener
   {
      private FirmwareInfo firmware_info_ = null;

      public FirmwareInfo GetFirmwareInfo() {
          return firmware_info_;
      }

      @Override
      public Dialog onCreateDialog( Bundle savedInstanceState )
      {
         Bundle arguments = getArguments();
         firmware_info_ = (FirmwareInfo)arguments.getParcelable( "FirmwareInfo" );

         final AlertDialog dialog = new AlertDialog.Builder( getActivity() ).setTitle( R.string.label_confirm_upload_firmware_title ).setMessage( R.string.label_confirm_upload_firmware)
               .setOnKeyListener( this ).setPositiveButton( R.string.label_general_ok, this ).setNegativeButton( R.string.label_general_cancel, this).create();
         dialog.setCanceledOnTouchOutside( false );
         return dialog;
      }

      @Override
      public void onClick( DialogInterface dialog, int which )
      {
         switch ( which )
         {
         case DialogInterface.BUTTON_NEGATIVE:
            // NOの場合→F/W更新は行わずに検索完了とする
            {
               dismiss();
               Activity activity = getActivity();
               if ( activity != null )
               {
                  if ( activity instanceof EasySettingDeviceSearchActivity )
                  {
                     EasySettingDeviceSearchActivity eesda = (EasySettingDeviceSearchActivity)activity;
                     // NO skips the update and completes the search as if no firmware were
                     // offered.
                     eesda.completeDeviceSearch();
                  }
               }
            }
            break;

         case DialogInterface.BUTTON_POSITIVE:
            // YESの場合→そのままF/W更新開始
            {
               dismiss();
               Activity activity = getActivity();
               if ( activity != null )
               {
                  if ( activity instanceof EasySettingDeviceSearchActivity )
                  {
                     EasySettingDeviceSearchActivity eesda = (EasySettingDeviceSearchActivity)activity;
                     // YES sends the update with the FirmwareInfo taken from the arguments.
                     eesda.sendUpdateFirmware( firmware_info_ );
                  }
               }
            }
            break;

         default:
            break;
         }
      }

      @Override
      public boolean onKey( DialogInterface dialog, int keyCode, KeyEvent event )
      {
         return true;
      }
   }

   /**
    * Shows the update outcome from the "IsSuccess" argument, which both creators set. OK, or a
    * back key that handleBackKey accepts, disconnects and finishes the host. Other keys are
    * consumed.
    */
   public final static class UpdateFirmwareCompleteDialog extends DialogFragment implements DialogInterface.OnClickListener, DialogInterface.OnKeyListener
   {
      @Override
      public Dialog onCreateDialog( Bundle savedInstanceState )
      {
         final AlertDialog dialog;
         Bundle arguments = getArguments();
         // Local builds get a titled message. Other builds show a success or failure message, and
         // on success the wording depends on whether the mode is 1.
         if ( arguments.getBoolean( "IsSuccess" ) == true )
         {
            if ( DeviceModeConfig.isLocalBuild() == true )
            {
               dialog = new AlertDialog.Builder( getActivity() ).setTitle( R.string.label_confirm_upload_firmware_title ).setMessage( R.string.info_searching_update_guide_110w)
                     .setOnKeyListener( this ).setPositiveButton( R.string.label_general_ok, this ).create();
            }
            else if ( DeviceModeConfig.getMode() != 1 )
            {
               dialog = new AlertDialog.Builder( getActivity() ).setMessage( R.string.label_fw_update_success_310L ).setOnKeyListener( this ).setPositiveButton( R.string.label_general_ok,
                     this ).create();
            }
            else
            {
               dialog = new AlertDialog.Builder( getActivity() ).setMessage( R.string.label_fw_update_success ).setOnKeyListener( this ).setPositiveButton( R.string.label_general_ok,
                     this ).create();
            }
         }
         else
         {
            if ( DeviceModeConfig.isLocalBuild() == true )
            {
               dialog = new AlertDialog.Builder( getActivity() ).setTitle( R.string.label_confirm_upload_firmware_title ).setMessage( R.string.label_fw_update_failed_exit_app )
                     .setOnKeyListener( this ).setPositiveButton( R.string.label_general_ok, this ).create();
            }
            else
            {
               dialog = new AlertDialog.Builder( getActivity() ).setMessage( R.string.label_fw_update_failed ).setOnKeyListener( this ).setPositiveButton( R.string.label_general_ok,
                     this ).create();
            }
         }
         dialog.setCanceledOnTouchOutside( false );
         return dialog;
      }

      @Override
      public void onClick( DialogInterface dialog, int which )
      {
         if ( which == DialogInterface.BUTTON_POSITIVE )
         {
            AppFinish();
         }
      }

      private void AppFinish()
      {
         dismiss();
         Activity activity = getActivity();
         if ( activity != null )
         {
            if ( activity instanceof EasySettingDeviceSearchActivity )
            {
               EasySettingDeviceSearchActivity eesda = (EasySettingDeviceSearchActivity)activity;
               eesda.disconnectService();
               eesda.finish();
            }
         }
      }

      @Override
      public boolean onKey( DialogInterface dialog, int keyCode, KeyEvent event )
      {
         Activity activity = getActivity();
         if ( activity != null )
         {
            if ( activity instanceof EasySettingDeviceSearchActivity )
            {
               EasySettingDeviceSearchActivity eesda = (EasySettingDeviceSearchActivity)activity;
               // Back closes the activity only when handleBackKey returns true. All keys are
               // consumed either way, so the dialog never closes on its own.
               if ( eesda.handleBackKey( event ) == true )
               {
                  AppFinish();
               }
               return true;
            }
         }
         return true;
      }
   }
}
