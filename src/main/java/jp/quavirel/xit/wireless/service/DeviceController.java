/*
 * Owns one tuner device's ControlInterface and a shared ControlInterfaceMoveContents, builds the
 * handlers that all receive this object as their ServiceContext, and tears them down. The
 * constructor creates and initialises both interfaces before any handler, since every handler is
 * given them. Client messengers and the messenger hub come from the TunerServiceHandler. connect
 * and disconnect only keep a count, and destroy uses that count together with isInitialized to
 * decide whether to disconnect and destroy the tuner. A flag set through setEnabled tells destroy
 * to stop the cloud tuner and release its tunnels.
 */
package jp.quavirel.xit.wireless.service;

import android.content.Context;
import android.os.Handler;
import android.os.Messenger;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.quavirel.AirTunerService.ControlInterface;
import jp.co.quavirel.AirTunerService.ControlInterfaceMoveContents;
import jp.co.quavirel.AirTunerService.Message.DeviceInfo;
import jp.quavirel.broadcast.BroadcastController;
import jp.quavirel.broadcast.BroadcastNotifier;
import jp.quavirel.broadcast.CloudPluginInterface;
import jp.quavirel.broadcast.CommandHandler;
import jp.quavirel.broadcast.MessengerHub;
import jp.quavirel.broadcast.MoveInterface;
import jp.quavirel.broadcast.OutputInterface;
import jp.quavirel.broadcast.PlayMessageHandler;
import jp.quavirel.broadcast.PreviewHandler;
import jp.quavirel.broadcast.PreviewMessageHandler;
import jp.quavirel.broadcast.ProgramHandler;
import jp.quavirel.broadcast.RecordContentManager;
import jp.quavirel.broadcast.ReserveInterface;
import jp.quavirel.broadcast.ServiceContext;
import jp.quavirel.broadcast.TunerHandler;
import jp.quavirel.stationtv.util.LogHelper;

public class DeviceController implements ServiceContext {
	private ControlInterface controlInterface = null;
	private ControlInterfaceMoveContents moveContents = null;
	private MessengerHub channelHandler = null;
	private BroadcastController messageHandler = null;
	private ProgramHandler programHandler = null;
	private TunerHandler tunerHandler = null;
	private BroadcastNotifier broadcastNotifier = null;
	private PreviewMessageHandler previewMessageHandler = null;
	private OutputInterface outputInterface = null;
	private PreviewHandler previewHandler = null;
	private ReserveInterface reserveInterface = null;
	private RecordContentManager recordContentManager = null;
	private PlayMessageHandler playMessageHandler = null;
	private CommandHandler commandHandler = null;
	private MoveInterface moveInterface = null;
	private CloudPluginInterface cloudPluginInterface = null;
	private DeviceInfo deviceInfo;
	private Context context;
	private Handler handler;
	/**
	 * Slot index given at construction and returned by getState.
	 */
	private int deviceSlot = -1;
	/**
	 * Returned by getDeviceCode. destroy resets it to 0 after destroying the tuner.
	 */
	private int connectionCount = 0;
	/**
	 * Set through setEnabled. When true, destroy stops the cloud tuner and releases its tunnels.
	 */
	private boolean cloudTunerStarted = false;

	public DeviceController(Context context, int devicSlotIndex, DeviceInfo deviceInfo, Handler handler) {
		this.context = context;
		this.deviceSlot = devicSlotIndex;
		this.deviceInfo = deviceInfo;
		this.handler = handler;

		// The fields start out null, so each block runs once here and builds a fresh instance.
		if (controlInterface == null) {
			controlInterface = new ControlInterface(this.context);
			// init runs before any handler is built, since every handler below receives this
			// interface.
			controlInterface.init();
		}
		if (moveContents == null) {
			// Player of the contents copied to this terminal, shared by the handlers below.
			moveContents = new ControlInterfaceMoveContents();
			moveContents.init();
		}
		if (channelHandler == null) {
			// getClientMessengers and getMessengerHub delegate to this handler.
			channelHandler = new TunerServiceHandler(controlInterface, this.context, this);
		}
		if (messageHandler == null) {
			// This handler and the preview, output and play handlers also drive moveContents.
			messageHandler = new ChannelInterface(controlInterface, moveContents, this.context, this);
		}
		if (programHandler == null) {
			programHandler = new ProgramHandler(controlInterface, this.context, this);
		}
		if (tunerHandler == null) {
			tunerHandler = new TunerHandler(controlInterface, this.context, this);
		}
		if (broadcastNotifier == null) {
			broadcastNotifier = new BroadcastNotifier(controlInterface, this.context, this);
		}
		if (previewMessageHandler == null) {
			previewMessageHandler = new PreviewMessageHandler(controlInterface, this.context, this, moveContents);
		}
		if (outputInterface == null) {
			outputInterface = new OutputInterface(controlInterface, this.context, this, moveContents);
		}
		if (previewHandler == null) {
			previewHandler = new PreviewHandler(controlInterface, this.context, this);
		}
		if (reserveInterface == null) {
			reserveInterface = new ReserveInterface(controlInterface, this.context, this);
		}
		if (recordContentManager == null) {
			recordContentManager = new RecordContentManager(controlInterface, this.context, this);
		}
		if (playMessageHandler == null) {
			playMessageHandler = new PlayMessageHandler(controlInterface, moveContents, this.context, this);
		}
		if (commandHandler == null) {
			commandHandler = new AirTunerMessageHandler(controlInterface, this.context, this);
		}
		if (cloudPluginInterface == null) {
			cloudPluginInterface = new CloudPluginInterface(controlInterface, context, this);
		}
		if (moveInterface == null) {
			moveInterface = new MoveInterface(controlInterface, moveContents, this.context, this);
		}				
	}
	
	/**
	 * Everything runs only while controlInterface is set. The record, reserve, program and preview
	 * handlers are released first, and then the tuner is disconnected and destroyed.
	 */
	public void destroy(boolean killProcessFlag) {
		if (controlInterface != null) {
			recordContentManager.release();
			reserveInterface.release();
			programHandler.release();
			previewMessageHandler.releasePreview();
			// Disconnect and destroy run while a connection is counted, or while the interface is
			// still initialised (never connected); after the last disconnect it is already destroyed.
			if (connectionCount >= 1 || controlInterface.isInitialized()) {
				controlInterface.disconnect();
				// The cloud tuner is stopped after the tuner disconnects and before it is
				// destroyed.
				if (cloudTunerStarted == true) {
					LogHelper.logDebug("DeviceController", "Finalaize: stopCloudTuner ret = "+cloudPluginInterface.stopCloudTuner());
					LogHelper.logDebug("DeviceController", "Finalaize: finishCloudTuner ret = "+cloudPluginInterface.releaseTunnels());
				}
				LogHelper.logDebug("DeviceController", "before destroy");
				// 破棄処理が終わらない場合に備え、一定時間後にプロセスを終了させる
				Timer killProcessTimer = null;
				// With killProcessFlag, a daemon timer kills this process after 10000 ms if
				// destroy has not returned by then. It is cancelled as soon as destroy returns.
				if (killProcessFlag) {
					killProcessTimer = new Timer(true);
					killProcessTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							LogHelper.logDebug("AirTunerService", "Finalaize kill");
							android.os.Process.killProcess(android.os.Process.myPid());
						}
					}, 10000);
				}
				controlInterface.destroy();
				if (killProcessTimer != null) {
					killProcessTimer.cancel();
				}
				LogHelper.logDebug("DeviceController", "after destroy");
				// Nulling the interface makes a later destroy call skip the whole tuner section.
				controlInterface = null;
				connectionCount = 0;
			}
			cloudPluginInterface.finalize();
		}
		// moveContents is destroyed only when moveInterface exists, right after moveInterface is
		// released.
		if (moveInterface != null) {
			moveInterface.release();
			if (moveContents != null) {
				moveContents.destroy();
			}
		}
	}
	
	/* (非 Javadoc)
	 * @see jp.quavirel.broadcast.ServiceContext#getState()
	 */
	@Override
	public int getState() {
		// Returns the slot index passed to the constructor.
		return deviceSlot;
	}

	/* (非 Javadoc)
	 * @see jp.quavirel.broadcast.ServiceContext#getDeviceInfo()
	 */
	@Override
	public DeviceInfo getDeviceInfo() {
		return this.deviceInfo;
	}
	
	/* (非 Javadoc)
	 * @see jp.quavirel.broadcast.ServiceContext#setDeviceInfo(jp.co.quavirel.AirTunerService.Message.DeviceInfo)
	 */
	@Override
	public void setDeviceInfo(DeviceInfo deviceInfo) {
		this.deviceInfo = deviceInfo;
	}

	/* (非 Javadoc)
	 * @see jp.quavirel.broadcast.ServiceContext#getDeviceCode()
	 */
	@Override
	public int getDeviceCode() {
		// Returns the current connection count.
		return connectionCount;
	}
	
	/* (非 Javadoc)
	 * @see jp.quavirel.broadcast.ServiceContext#connect()
	 */
	@Override
	public void connect() {
		// There is no upper limit. Each connect raises the count that destroy checks.
		this.connectionCount++;
	}
	
	/* (非 Javadoc)
	 * @see jp.quavirel.broadcast.ServiceContext#disconnect()
	 */
	@Override
	public void disconnect() {
		// Not clamped, so more disconnects than connects take the count below zero. destroy then
		// disconnects the tuner only while it is still initialised.
		this.connectionCount--;
	}
	
	/* (非 Javadoc)
	 * @see jp.quavirel.broadcast.ServiceContext#getClientMessengers()
	 */
	@Override
	public List<Messenger> getClientMessengers()
	{
	    // Delegates to the TunerServiceHandler, the same object returned by getMessengerHub.
	    return channelHandler.getClientMessengers();
	}

	@Override
	public MessengerHub getMessengerHub() {
		return channelHandler;
	}

	@Override
	public BroadcastController getBroadcastController() {
		return messageHandler;
	}

	@Override
	public ProgramHandler getProgramHandler() {
		return programHandler;
	}

	public TunerHandler getTunerHandler() {
		return tunerHandler;
	}

	@Override
	public BroadcastNotifier getBroadcastNotifier() {
		return broadcastNotifier;
	}
	
	@Override
	public PreviewMessageHandler getPreviewMessageHandler() {
		return previewMessageHandler;
	}

	public OutputInterface getOutputInterface() {
		return outputInterface;
	}

	@Override
	public ReserveInterface getReserveInterface() {
		return reserveInterface;
	}

	@Override
	public RecordContentManager getRecordContentManager() {
		return recordContentManager;
	}

	public PlayMessageHandler getPlayMessageHandler() {
		return playMessageHandler;
	}
	
	public CommandHandler getCommandHandler() {
		return commandHandler;
	}

	public MoveInterface getMoveInterface() {
		return moveInterface;
	}

	@Override
	public CloudPluginInterface getCloudPluginInterface() {
		return cloudPluginInterface;
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Only records the flag. destroy reads it to decide on the cloud tuner shutdown.
		cloudTunerStarted = enabled;
	}

	@Override
	public boolean isCloudEnabled() {
		return cloudTunerStarted;
	}
}
