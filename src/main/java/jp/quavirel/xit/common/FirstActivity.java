/*
 * Entry activity that logs each lifecycle callback and, on creation, resets the ChannelListManager
 * instance before running its initialisation hook. It also reads the first-run flag that
 * AppPrefs.markFirstRunDone writes.
 */
package jp.quavirel.xit.common;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;

public class FirstActivity extends Activity {
    public SharedPreferences prefs = null;
    @Override
	protected void onCreate( Bundle savedInstanceState ){
		//継承元の処理を実行
        AppLogger.logError( "StationTV", "FirstActivity#onCreate()" );
		super.onCreate( savedInstanceState );

		// Runs after super.onCreate and before initialize, so the reset comes before any
		// initialisation work.
		ChannelListManager.resetInstance();
        
        //初期化処理を実行
		initialize();	
	}
    
	@Override
	protected void onResume(){
		AppLogger.logError( "StationTV", "FirstActivity#onResume" );
		super.onResume();
	}
	
	@Override
	protected void onDestroy(){
		AppLogger.logError( "StationTV", "FirstActivity#onDestroy" );
		super.onDestroy();
	}
	@Override
	protected void onPause(){
		AppLogger.logError( "StationTV", "FirstActivity#onPause" );
		super.onPause();
	}
    
    // 初回起動フラグ（FirstKey）の値を返す。未設定の場合はfalse。
    public boolean isFirstLaunch(){
		// Stores the preferences in the public prefs field as a side effect; the file name matches
		// the one AppPrefs writes.
		prefs = getSharedPreferences( AppPrefs.packageName, Activity.MODE_PRIVATE);
    	return prefs.getBoolean( "FirstKey", false);
    	
    }
    
    /** 初期化処理 */
    public void initialize(){
    }

}
