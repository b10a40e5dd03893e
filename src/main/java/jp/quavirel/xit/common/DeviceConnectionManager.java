package jp.quavirel.xit.common;

import android.content.Context;
import android.os.Messenger;

import jp.co.quavirel.AirTunerService.Message.DeviceInfo;
import jp.co.quavirel.AirTunerService.Message.FirmwareInfo;

/**
 *
 * デバイス接続動作を行うためのクラス。
 *
 */
public abstract class DeviceConnectionManager {
	/**
	 * Subclasses supply getDeviceInfo, whose base version returns null; getInstance returns the app's
	 * manager. Every send method passes getDeviceInfo on, and sendConnectDB calls a method on it directly.
	 */
	public Context context;
	public int deviceCount = 0;

	/**
	 * 本クラスのインスタンスを取得する。
	 *
	 * @return インスタンス
	 */
	public static DeviceConnectionManager getInstance() {
		return jp.quavirel.xit.wireless.app.DeviceConnectionManager.getInstance2();
	}

    /**
     * コンテキストを設定する。
     *
     * @param context コンテキスト
     */
    public void setContext(Context context) {
        this.context = context;
    }

	/**
	 * ユーザーが操作するデバイス情報を取得する。
	 *
	 * @return ユーザーが操作するデバイス情報
	 */
	public DeviceInfo getDeviceInfo() {
		return null;
	}

	/**
	 * イベント通知を受信するため、デバイスのイベント通知リストにユーザー端末の情報を登録する。
	 *
	 * @param receiver デバイス通知の受信用ハンドラメッセージ
	 */
	public void sendRegisterNotifyMessageReceiver(Messenger receiver) {
		AppLogger.logDebug("StationTV", "DeviceConnectionManager#sendRegisterNotifyMessageReceiver");
		// Registration and unregistration both use the device from getDeviceInfo at call time.
		TunerCommands.registerDevice(receiver, getDeviceInfo());
	}

	/**
	 * イベント通知を受信するため、デバイスのイベント通知リストにユーザー端末の情報を削除する。
	 *
	 * @param receiver デバイス通知の受信用ハンドラメッセージ
	 */
	public void sendUnregisterNotifyMessageReceiver(Messenger receiver) {
		AppLogger.logDebug("StationTV", "DeviceConnectionManager#sendUnregisterNotifyMessageReceiver");
		TunerCommands.unregisterDevice(receiver, getDeviceInfo());
	}

	/**
	 * デバイスと接続する。
	 *
	 * @param receiver デバイス通知の受信用ハンドラメッセージ
	 */
	public void sendConnectDB(Messenger receiver) {
		AppLogger.logDebug("StationTV", "DeviceConnectionManager#sendConnectDB");
		// Needs a non-null device from getDeviceInfo.
		TunerCommands.connectDevice(receiver, getDeviceInfo().GetUrl());
	}

	/**
	 * 選択中のデバイスとの接続を解除する。
	 *
	 * @param receiver デバイス通知の受信用ハンドラメッセージ
	 */
	public void sendDisconnectDevice(Messenger receiver) {
		AppLogger.logDebug("StationTV", "DeviceConnectionManager#sendDisconnectDevice");
		DeviceInfo device = getDeviceInfo();

		// Sends selectDevice with 0 once per counted device, then resets the count; with a count
		// of 0 nothing is sent.
		for (int i = 0; i < deviceCount; i++) {
			TunerCommands.selectDevice(receiver, device, 0);
		}
		deviceCount = 0;
	}

	/**
	 * デバイスのファームの更新有無を確認する。
	 *
	 * @param receiver デバイス通知の受信用ハンドラメッセージ
	 * @param tunerId チューナータイプ
	 * @param firmwareInfo ファーム更新情報
	 */
	public void sendCheckUpdateFirmware(Messenger receiver, final int tunerId, FirmwareInfo firmwareInfo) {
		AppLogger.logDebug("StationTV", "DeviceConnectionManager#sendCheckUpdateFirmware");
		TunerCommands.updateFirmware(receiver, tunerId, firmwareInfo);
	}

	/**
	 * デバイスファームのダウンロード可能状態へ遷移する。
	 *
	 * @param receiver デバイス通知の受信用ハンドラメッセージ
	 * @param tunerId チューナータイプ
	 * @param firmwareInfo ファーム更新情報
	 */
	public void sendUpdateFirmware(Messenger receiver, final int tunerId, FirmwareInfo firmwareInfo) {
		AppLogger.logDebug("StationTV", "DeviceConnectionManager#sendUpdateFirmware");
		TunerCommands.sendFirmwareInfo(receiver, tunerId, firmwareInfo);
	}

	/**
	 * デバイスファームのダウンロードする。
	 *
	 * @param receiver デバイス通知の受信用ハンドラメッセージ
	 * @param firmwareInfo ファーム更新情報
	 */
	public void sendDownloadFirmware(Messenger receiver, FirmwareInfo firmwareInfo) {
		AppLogger.logDebug("StationTV", "DeviceConnectionManager#sendDownloadFirmware");
		TunerCommands.sendFirmwareUpdate(receiver, firmwareInfo);
	}

	/**
	 * デバイスファームのダウンロードをキャンセルする。
	 *
	 * @param receiver デバイス通知の受信用ハンドラメッセージ
	 */
	public void sendCancelDownloadFirmware(Messenger receiver) {
		AppLogger.logDebug("StationTV", "DeviceConnectionManager#sendCancelDownloadFirmware");
		TunerCommands.cancelDownloadFirmware(receiver);
	}

	/**
	 * スキャンが実行されているかどうか問い合わせる。
	 *
	 * @param receiver デバイス通知の受信用ハンドラメッセージ
	 */
	public void sendIsDoneChannelScan(Messenger receiver) {
		AppLogger.logDebug("StationTV", "DeviceConnectionManager#sendIsDoneChannelScan");
		TunerCommands.resumeTuner(receiver);
	}

	/**
	 * 最後に視聴されたチャンネル情報を問い合わせる。
	 *
	 * @param receiver デバイス通知の受信用ハンドラメッセージ
	 */
	public void sendGetLastChannel(Messenger receiver) {
		AppLogger.logDebug("StationTV", "DeviceConnectionManager#sendGetLastChannel");
		TunerCommands.pauseTuner(receiver);
	}

	/**
	 * サーバとの接続用バックグラウンドサービスへ通知する。
	 *
	 * @param receiver デバイス通知の受信用ハンドラメッセージ
	 */
	public void sendCloudStreamOpenTunnel(Messenger receiver) {
		AppLogger.logDebug("StationTV", "DeviceConnectionManager#sendCloudStreamOpenTunnel");
		TunerCommands.openCloudStreamTunnels(receiver);
	}
}
