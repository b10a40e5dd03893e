/*
 * Declares handlers for device-maintenance commands (tuner reset, Wi-Fi, transcode, log-level,
 * remote and forum settings, connection state), each taking a request Message and returning a
 * reply Message.
 */
package jp.quavirel.broadcast;

import android.os.Message;

public interface CommandHandler
{

	Message handleResetAirTuner(Message msg);
	Message handleSetWifiInfo(Message msg);
	Message handleGetWifiInfo(Message msg);
	Message handleSetTranscodeSettings(Message msg);
	Message handleGetTranscodeSettings(Message msg);
	Message handleGetConnectionState(Message msg);
	Message handleGetLogLevel(Message msg);
	Message handleSetLogLevel(Message msg);
	Message handleGetRemoteSettings(Message msg);
	Message handleSetRemoteSettings(Message msg);
	Message handleGetNexTvForumSettings(Message msg);
	Message handleSetNexTvForumSettings(Message msg);

}
