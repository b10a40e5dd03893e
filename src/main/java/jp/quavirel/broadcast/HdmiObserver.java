/*
 * Tracks the HDMI switch state from kernel uevents and the sysfs switch files and forwards each
 * accepted change to a Handler. The constructor starts watching uevents for the HDMI switch device
 * path and reads the current state from sysfs. Every uevent or refresh funnels into
 * updateSwitchState, which filters the new state and posts a message whose arg1 is the state and
 * whose "Name" extra is the switch name. isHdmiOn reads sysfs on demand without posting anything.
 */
package jp.quavirel.broadcast;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.UEventObserver;

import java.io.FileNotFoundException;
import java.io.FileReader;
import jp.quavirel.stationtv.util.LogHelper;

public class HdmiObserver extends UEventObserver
	{
		private final Context context;
		private final Handler handler;
		/**
		 * Not reference-counted, so the single release after each post ends the hold.
		 */
		private final PowerManager.WakeLock wakeLock;

		private int switchState;
		private int previousState;

		private String switchName;

		public HdmiObserver(Context context, Handler handler)
		{
			this.context = context;
			this.handler = handler;

			PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "XitWireless:HDMIObserver");
			wakeLock.setReferenceCounted(false);

			startObserving("DEVPATH=/devices/virtual/switch/hdmi");

			refreshSwitchState();
		}

		@Override
		public void finalize() throws Throwable
		{
			try
			{
				super.finalize();
			}
			finally
			{
				// Runs even if super.finalize throws, so observation stops and the wake lock is
				// freed.
				stopObserving();
				wakeLock.release();
			}
		}

		@Override
		public void onUEvent(UEvent event)
		{			
			LogHelper.logError("StationTV", "HDMI UEVENT: " + event.toString());

			try
			{
				String name = event.get("SWITCH_NAME");
				// A missing or non-numeric SWITCH_STATE throws NumberFormatException, which is
				// logged and the event dropped.
				int state = Integer.parseInt(event.get("SWITCH_STATE"));
				updateSwitchState(name, state);
			}
			catch (NumberFormatException e)
			{
				LogHelper.logDebug("StationTV", "Could not parse switch state from event " + event);
			}
		}

		private final synchronized void refreshSwitchState()
		{
			String name = switchName;
			// Cached values are the fallbacks: if a read fails, whatever was not yet read keeps
			// its last known value.
			int state = switchState;

			previousState = switchState;

			try
			{
				char[] buffer = new char[1024];

				String newName;
				FileReader file = new FileReader("/sys/class/switch/hdmi/state");
				int len;
				try { len = file.read(buffer, 0, 1024); } finally { file.close(); }
				// An empty file makes read return -1, so building the String throws and the
				// generic catch keeps the cached state.
				state = Integer.valueOf((new String(buffer, 0, len)).trim());
				file = new FileReader("/sys/class/switch/hdmi/name");
				try { len = file.read(buffer, 0, 1024); } finally { file.close(); }
				newName = new String(buffer, 0, len).trim();
				name = newName;
			}
			catch (FileNotFoundException e)
			{
				LogHelper.logDebug("StationTV", "This kernel does not have HDMI support");
			}
			catch (Exception e)
			{
				LogHelper.logDebug("StationTV", e.getMessage());
			}

			updateSwitchState(name, state);
		}
		
		public boolean isHdmiOn ()
		{
			String name = switchName;
			int state = switchState;

			previousState = switchState;

			try
			{
				char[] buffer = new char[1024];

				String newName;
				FileReader file = new FileReader("/sys/class/switch/hdmi/state");
				int len;
				try { len = file.read(buffer, 0, 1024); } finally { file.close(); }
				state = Integer.valueOf((new String(buffer, 0, len)).trim());
				file = new FileReader("/sys/class/switch/hdmi/name");
				try { len = file.read(buffer, 0, 1024); } finally { file.close(); }
				newName = new String(buffer, 0, len).trim();
				name = newName;
			}
			catch (FileNotFoundException e)
			{
				LogHelper.logDebug("StationTV", "This kernel does not have HDMI support");
			}
			catch (Exception e)
			{
				LogHelper.logDebug("StationTV", e.getMessage());
			}

			// Only state 0 counts as off; any other value, including a cached one kept after a
			// failed read, counts as on.
			if (state == 0)
			{
				// state off
				return false;
			}
			else if (state == 1)
			{
				return true;
			}
			else if (state == 2)
			{
				return true;
			}
			
			return true;
		}
		
		private final synchronized void updateSwitchState(String name, int state)
		{
			// proceed only when the combined state bits are zero or a single bit
			if ((switchState | state) == ((switchState | state) & -(switchState | state)))
			{
				switchName = name;
				previousState = switchState;				
				switchState = state;
				wakeLock.acquire();				
				
				if (handler != null)
				{
					Message message = Message.obtain(null, 0);
					message.arg1 = state;
					message.getData().putString("Name", name);				
					handler.sendMessage(message);
				}
				wakeLock.release();
			}
		}
	}
