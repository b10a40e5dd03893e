/*
 * Turns each incoming Message into a call on the air tuner ControlInterface and returns a reply
 * Message. The reply's what code, from 11000 to 11013, names the operation, and its arg1 carries
 * the result. Setters read a Parcelable from the request Bundle after giving it the context's
 * class loader, then pass it on. Getters put the returned Parcelable into the reply Bundle under
 * the same key, or set arg1 to -1 when nothing comes back. For log levels and client ID actions,
 * the request's arg1 selects the value or the action.
 */
package jp.quavirel.xit.wireless.service;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import jp.co.quavirel.AirTunerService.ControlInterface;
import jp.co.quavirel.AirTunerService.LoggingLevel;
import jp.co.quavirel.AirTunerService.Message.NexTvForumInfo;
import jp.co.quavirel.AirTunerService.Message.RemoteSettings;
import jp.co.quavirel.AirTunerService.Message.TranscodeSettings;
import jp.co.quavirel.AirTunerService.Message.WiFiSettings;
import jp.co.quavirel.AirTunerService.ReturnValue;
import jp.quavirel.broadcast.CommandHandler;
import jp.quavirel.broadcast.ServiceContext;
import jp.quavirel.log.AppLog;
import jp.quavirel.stationtv.util.LogHelper;

/**メッセージに対応してエアチューナーの処理を実行するクラス。
 */
public class AirTunerMessageHandler implements CommandHandler {
	/**
	 * Every handler delegates its work to this interface.
	 */
	private ControlInterface airTuner;
	/**
	 * Used only for its class loader when unparcelling request Bundles.
	 */
	private Context context;
	private ServiceContext serviceCallback = null;

	/**コンストラクタ。
	 * @param airtuner エアチューナーの操作インタフェース
	 * @param context 受信データのクラスローダーを取得するコンテキスト
	 * @param callback コールバック
	 */
	public AirTunerMessageHandler(ControlInterface airtuner, Context context, ServiceContext callback) {
		airTuner = airtuner;
		this.context = context;
		serviceCallback = callback;
	}

	@Override
	public Message handleResetAirTuner(Message message) {
		// The tuner's return code is passed through unchanged in arg1.
		int res = airTuner.doAirTunerReset();
		Message res_msg = Message.obtain(null, 11000);
		res_msg.arg1 = res;
		return res_msg;
	}

	@Override
	public Message handleSetWifiInfo(Message message) {
		// Stays -1 when the request carries no WiFiSettings, and the tuner is then not called.
		int res = -1;
		Bundle bundle = message.getData();
		// The Bundle must have this class loader before getParcelable so the WiFiSettings class
		// can be found when it is unparcelled.
		bundle.setClassLoader(context.getClassLoader());
		WiFiSettings param = (WiFiSettings) bundle.getParcelable("WiFiSettings");
		if (param != null) {
			res = airTuner.setAirTunerWiFi(param);
		}
		Message res_msg = Message.obtain(null, 11001);
		res_msg.arg1 = res;
		return res_msg;
	}

	@Override
	public Message handleGetWifiInfo(Message message) {
		Message res_msg = Message.obtain(null, 11002);
		WiFiSettings p = airTuner.getAirTunerWiFi();

		if (p == null) {
			res_msg.arg1 = -1;
		} else {
			res_msg.arg1 = 0;
			// Message.getData creates an empty Bundle on first use, so the reply can hold the
			// settings without setData.
			res_msg.getData().putParcelable("WiFiSettings", p);
		}
		return res_msg;
	}

	@Override
	public Message handleSetTranscodeSettings(Message message) {
		int res = -1;
		Bundle bundle = message.getData();
		bundle.setClassLoader(context.getClassLoader());
		TranscodeSettings param = (TranscodeSettings) bundle.getParcelable("TranscodeSettings");
		if (param != null) {
			res = airTuner.setAirTunerTranscodeSettings(param);
		}
		Message res_msg = Message.obtain(null, 11003);
		res_msg.arg1 = res;
		return res_msg;
	}

	@Override
	public Message handleGetTranscodeSettings(Message message) {
		Message res_msg = Message.obtain(null, 11004);
		TranscodeSettings p = airTuner.getAirTunerTranscodeSettings();
		if (p == null) {
			res_msg.arg1 = -1;
		} else {
			res_msg.arg1 = 0;
			res_msg.getData().putParcelable("TranscodeSettings", p);
		}
		return res_msg;
	}

	@Override
	public Message handleGetConnectionState(Message message) {
		Message msg = Message.obtain(null, 11007);

		// arg1 is 1 when connected and 0 otherwise; this reply has no error value.
		if (airTuner.isAirTunerConnected()) {
			msg.arg1 = 1;
		} else {
			msg.arg1 = 0;
		}
		return msg;
	}

	/* (非 Javadoc)
	 * @see jp.quavirel.broadcast.CommandHandler#handleGetLogLevel(android.os.Message)
	 */
	@Override
	public Message handleGetLogLevel(Message message) {
		LoggingLevel param = airTuner.getLoggingLevel();
		Message msg = Message.obtain(null, 11008);

		// A null level from the tuner is reported as -1, which a caller can tell apart from the 0
		// that means OFF.
		if (param == null) {
			msg.arg1 = -1;
		} else {
			// Levels map to 0, 1 and 2, the same numbering handleSetLogLevel accepts. Any other level
			// leaves arg1 at 0 from obtain(), the same as OFF.
			switch (param.getLoggingLevel()) {
			case LOGGING_LEVEL_OFF:
				msg.arg1 = 0;
				break;
			case LOGGING_LEVEL_WO_PRIVACY:
				msg.arg1 = 1;
				break;
			case LOGGING_LEVEL_ALL:
				msg.arg1 = 2;
				break;
			default:
				break;
			}
		}
		return msg;
	}

	/* (非 Javadoc)
	 * @see jp.quavirel.broadcast.CommandHandler#handleSetLogLevel(android.os.Message)
	 */
	@Override
	public Message handleSetLogLevel(Message message) {
		LoggingLevel.LoggingLevelT param = LoggingLevel.LoggingLevelT.LOGGING_LEVEL_OFF;
		Message msg = Message.obtain(null, 11009);

		// Preset to -1 so an arg1 outside 0 to 2, for example 3, returns at the default branch
		// without calling the tuner.
		msg.arg1 = -1;

		switch (message.arg1) {
		case 0:
			param = LoggingLevel.LoggingLevelT.LOGGING_LEVEL_OFF;
			break;
		case 1:
			param = LoggingLevel.LoggingLevelT.LOGGING_LEVEL_WO_PRIVACY;
			break;
		case 2:
			param = LoggingLevel.LoggingLevelT.LOGGING_LEVEL_ALL;
			break;
		default:
			return msg;
		}
		// The tuner's result replaces the -1 only for an accepted level.
		int res = airTuner.setLoggingLevel(param);
		msg.arg1 = res;
		return msg;
	}

	/* (非 Javadoc)
	 * @see jp.quavirel.broadcast.CommandHandler#handleSetRemoteSettings(android.os.Message)
	 */
	@Override
	public Message handleSetRemoteSettings(Message message) {
		int res = -1;
		Bundle bundle = message.getData();
		// Same as the Wi-Fi setter: the class loader must be set before RemoteSettings is read.
		bundle.setClassLoader(context.getClassLoader());
		RemoteSettings param = (RemoteSettings) bundle.getParcelable("RemoteSettings");
		if (param != null) {
			res = airTuner.setAirTunerRemoteSettings(param);
			LogHelper.logDebug("AirTunerInterface", "setAirTunerRemoteSettings ret = " + res);
		}
		Message res_msg = Message.obtain(null, 11010);
		res_msg.arg1 = res;
		return res_msg;
	}

	/* (非 Javadoc)
	 * @see jp.quavirel.broadcast.CommandHandler#handleGetRemoteSettings(android.os.Message)
	 */
	@Override
	public Message handleGetRemoteSettings(Message message) {
		Message res_msg = Message.obtain(null, 11011);
		ReturnValue ret = airTuner.getAirTunerRemoteSettings();
		LogHelper.logDebug("AirTunerInterface", "getAirTunerRemoteSettings ret = " + ret.getError());
		RemoteSettings remote = (RemoteSettings) ret.getObject();

		// The reply depends only on whether an object came back. The error code from getError is
		// logged but never put in arg1, so an error with an object still replies 0.
		if (remote == null) {
			res_msg.arg1 = -1;
		} else {
			res_msg.arg1 = 0;
			res_msg.getData().putParcelable("RemoteSettings", remote);
		}
		return res_msg;
	}

	/* (非 Javadoc)
	 * @see jp.quavirel.broadcast.CommandHandler#handleSetNexTvForumSettings(android.os.Message)
	 */
	@Override
	public Message handleSetNexTvForumSettings(Message message) {
		int ret;
		Message msg = Message.obtain(null, 11012);
		// Request arg1 selects the action: 0 registers, 1 deletes and 2 resets the client ID. The
		// delete and reset results go straight into arg1.
		switch (message.arg1) {
		case 0:
			ReturnValue id1 = airTuner.registClientID();
			if (id1.getError() != 0) {
				// A nonzero error from registClientID is returned as-is, with no NexTvForumInfo
				// attached.
				msg.arg1 = id1.getError();
				break;
			}
			NexTvForumInfo info1 = (NexTvForumInfo) id1.getObject();
			if (info1 == null) {
				msg.arg1 = -1;
				break;
			} else {
				// A getRes of 0 is reported as -1 and any other value as 0. The info is attached
				// in both cases, so the caller still gets the details of a failed registration.
				if (info1.getRes() == 0) {
					msg.arg1 = -1;
				} else {
					msg.arg1 = 0;
				}
				msg.getData().putParcelable("NexTvForumInfo", info1);
			}
			break;
		case 1:
			ret = airTuner.deleteClientID();
			msg.arg1 = ret;
			break;
		case 2:
			ret = airTuner.resetClientID();
			msg.arg1 = ret;
			break;
		default:
			// Returns before the debug log, so unknown actions are not logged.
			msg.arg1 = -1;
			return msg;
		}
		LogHelper.logDebug("AirTunerInterface", "SetAirTunerNexTvForumSettings ret = " + msg.arg1 + " arg1:" + message.arg1);
		return msg;
	}

	/* (非 Javadoc)
	 * @see jp.quavirel.broadcast.CommandHandler#handleGetNexTvForumSettings(android.os.Message)
	 */
	@Override
	public Message handleGetNexTvForumSettings(Message message) {
		Message msg = Message.obtain(null, 11013);
		// verifyClientID is always called, and its object decides the reply whatever request arg1
		// is.
		ReturnValue id1 = airTuner.verifyClientID();
		NexTvForumInfo info1 = (NexTvForumInfo) id1.getObject();

		StringBuilder sb = new StringBuilder();
		sb.append("GetAirTunerNexTvForumSettings");
		// With arg1 0 the remote limit is not fetched, so the reply has no date or remaining count
		// copied from it.
		if (message.arg1 == 0) {
			sb.append(" arg1:" + message.arg1);
		} else {
			ReturnValue limit = airTuner.getRemoteLimit();
			NexTvForumInfo info2 = (NexTvForumInfo) limit.getObject();
			// Date and remaining are copied onto info1 only when both calls report error 0 and
			// both return an object; otherwise only the two error codes are logged.
			if (id1.getError() != 0 || limit.getError() != 0 || info1 == null || info2 == null) {
				sb.append(" ret.getError():" + id1.getError());
				sb.append(" remoteLimit.getError():" + limit.getError());
			} else {
				sb.append(" setDate:" + info2.getDate());
				sb.append(" setRemaining:" + info2.getRemaining());
				info1.setDate(info2.getDate());
				info1.setRemaining(info2.getRemaining());
			}
		}
		AppLog.TagLogger.debug(sb.toString());
		// As with remote settings, a verifyClientID error that still returns an object gives arg1
		// 0.
		if (info1 == null) {
			msg.arg1 = -1;
		} else {
			msg.arg1 = 0;
			msg.getData().putParcelable("NexTvForumInfo", info1);
		}
		return msg;
	}
}
