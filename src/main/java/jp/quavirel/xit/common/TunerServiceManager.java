/*
 * Binds to a tuner service over Android Messenger IPC and sends it command messages, acting as a
 * process-wide singleton. attach must supply a Context before bindService, which builds
 * localMessenger around a Handler that forwards replies to a listener and to DeviceInfoManager.
 * When a binding connects, serviceMessenger is set and a code-0 message is posted locally to
 * announce readiness. Most send methods build a Message with what, arg1, arg2 and obj plus a
 * bundle payload, and set replyTo to the caller's messenger or to localMessenger. They return
 * false when either messenger is missing or the send throws RemoteException. sendMessageWithMap
 * instead delivers to the local side. Each successful bind is kept in connections so it can be
 * unbound later.
 */
package jp.quavirel.xit.common;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.RemoteException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import jp.quavirel.xit.wireless.device.DeviceInfoManager;

public class TunerServiceManager {

	/**
	 * Created eagerly when the class loads, so getInstance normally returns this one object.
	 */
	private static TunerServiceManager instance = new TunerServiceManager();

	public static TunerServiceManager getInstance() {
		if (instance == null) {
			instance = new TunerServiceManager();
		}

		return instance;
	}

	/**
	 * Set once by attach and cleared by detach. bindService and both unbind methods depend on it.
	 */
	private Context context;
	/**
	 * Non-null only between onServiceConnected and onServiceDisconnected. Every service send
	 * checks it and returns false while it is null.
	 */
	private Messenger serviceMessenger;
	/**
	 * Replaced on every bindService call, so messages without an explicit replyTo are answered to
	 * the most recent listener.
	 */
	private Messenger localMessenger;
	/**
	 * Holds connections in bind order, with index 0 the oldest. unbindLast relies on that order.
	 */
	private List<AirTunerConnection> connections = new LinkedList<AirTunerConnection>();

	public void attach(Context context) {
		// A second attach is ignored while a context is held. To swap contexts, call detach first.
		if (!isContextSet()) {
			this.context = context;
		}
	}

	public void detach() {
		// This does not unbind anything, and both unbind methods do nothing while context is null,
		// so unbind before detaching.
		this.context = null;
	}

	private boolean isContextSet() {
		return (context != null);
	}

	public boolean bindService(jp.quavirel.xit.common.MessageHandler listener, String action) {
		AppLogger.logError("StationTV", "TunerServiceManager#doBindService");
		// A new handler replaces the previous one, and replies routed through localMessenger from
		// now on reach this listener.
		localMessenger = new Messenger(new MessageHandler(listener));
		AirTunerConnection connection = new AirTunerConnection();
		Intent intent = new Intent(action);
		// Setting a package makes the intent explicit, so only that one app's service can match
		// the action.
		intent.setPackage("jp.quavirel.lucastation.wireless.app");
		// BIND_AUTO_CREATE starts the service if needed. attach must have been called first,
		// because context is dereferenced here.
		boolean ret = context.bindService(intent, connection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		AppLogger.logError("StationTV", ">> bindService result = " + ret);
		// Only successful binds are tracked, so the unbind methods never unbind a connection that
		// failed to bind.
		if (ret) {
			connections.add(connection);
		}

		return ret;
	}

	public void unbindAll() {
		AppLogger.logError("StationTV", "TunerServiceManager#doAllUnbindService");
		if (connections != null && context != null) {
			for (int idx = 0; idx < connections.size(); ++idx) {
				context.unbindService(connections.get(idx));
			}
			AppLogger.logError("StationTV", "TunerServiceManager#doAllUnbindService clear count : " + connections.size());
			// Clearing after the loop leaves the list empty, so a second unbindAll unbinds
			// nothing.
			connections.clear();
		}
	}

	/** Unbinds every connection except the most recently added one. */
	public void unbindLast() {
		AppLogger.logError("StationTV", "TunerServiceManager#doUnbindService");
		// With zero or one connection nothing happens, so the newest binding is never dropped
		// here.
		if (connections != null && context != null && connections.size() > 1) {
			// Example: with 3 connections idx is 2, so indexes 0 and 1 are unbound, and then the
			// head is removed twice, leaving only the third connection.
			int idx = connections.size() - 1;
			for (int clearIdx = 0; clearIdx < idx; ++clearIdx) {
				context.unbindService(connections.get(clearIdx));
			}
			// Removal waits until all unbinding is done, so the first loop's indexes stay valid.
			for (int removeIdx = 0; removeIdx < idx; ++removeIdx) {
				connections.remove(0);
			}
			AppLogger.logError("StationTV", "TunerServiceManager#doUnbindService clear count : " + idx);
			AppLogger.logError("StationTV", "TunerServiceManager#doUnbindService count : " + connections.size());
		}
	}

	public boolean sendMessageWithParcel(Messenger replyTo, int what, int arg1, int arg2, Object obj, String key, Parcelable value) {
		if (serviceMessenger == null || localMessenger == null) {
			return false;
		}

		Message msg = Message.obtain(null, what, arg1, arg2, obj);
		// A key without a value is sent as the string itself under "String". TunerCommands uses
		// this to pass plain ids.
		if (key != null && value != null) {
			msg.getData().putParcelable(key, value);
		}
		else if (key != null) {
			msg.getData().putString("String", key);
		}

		// Without a caller messenger, replies go back to the handler created in bindService.
		if (replyTo == null) {
			msg.replyTo = localMessenger;
		}
		else {
			msg.replyTo = replyTo;
		}

		try {
			serviceMessenger.send(msg);
		}
		catch (RemoteException e) {
			AppLogger.logInfo("StationTV", "TunerServiceManager#sendMessageToTuner error : " + e.getMessage());
			return false;
		}

		return true;
	}

	public boolean sendMessageWithTwoParcels(Messenger replyTo, int what, int arg1, int arg2, Object obj, String key1, Parcelable value1, String key2,
			Parcelable value2, String key3, String value3) {
		if (serviceMessenger == null || localMessenger == null) {
			return false;
		}

		Message msg = Message.obtain(null, what, arg1, arg2, obj);
		// Each of the three entries is added only when both its key and its value are non-null, so
		// any of them may be absent.
		if (key1 != null && value1 != null) {
			msg.getData().putParcelable(key1, value1);
		}
		if (key2 != null && value2 != null) {
			msg.getData().putParcelable(key2, value2);
		}
		if (key3 != null && value3 != null) {
			msg.getData().putString(key3, value3);
		}

		if (replyTo == null) {
			msg.replyTo = localMessenger;
		}
		else {
			msg.replyTo = replyTo;
		}

		try {
			serviceMessenger.send(msg);
		}
		catch (RemoteException e) {
			AppLogger.logInfo("StationTV", "TunerServiceManager#sendMessageToTuner error : " + e.getMessage());
			return false;
		}

		return true;
	}

	public boolean sendMessageWithParcelsAndInt(Messenger replyTo, int what, int arg1, int arg2, Object obj, String key1, Parcelable value1, String key2,
			Parcelable value2, String countKey, int count) {
		if (serviceMessenger == null || localMessenger == null) {
			return false;
		}

		Message msg = Message.obtain(null, what, arg1, arg2, obj);
		if (key1 != null && value1 != null) {
			msg.getData().putParcelable(key1, value1);
		}
		if (key2 != null && value2 != null) {
			msg.getData().putParcelable(key2, value2);
		}
		// The int is added whenever its key is set, including a value of 0.
		if (countKey != null) {
			msg.getData().putInt(countKey, count);
		}

		if (replyTo == null) {
			msg.replyTo = localMessenger;
		}
		else {
			msg.replyTo = replyTo;
		}

		try {
			serviceMessenger.send(msg);
		}
		catch (RemoteException err) {
			AppLogger.logInfo("StationTV", "TunerServiceManager#sendMessageToTuner error : " + err.getMessage());
			return false;
		}

		return true;
	}

	public boolean sendMessageWithIntAndString(Messenger replyTo, int what, int arg1, int arg2, Object obj, String key1, int value1, String key2,
			String value2) {
		if (serviceMessenger == null || localMessenger == null) {
			return false;
		}

		Message msg = Message.obtain(null, what, arg1, arg2, obj);
		// Both entries are written unconditionally, even when a value is null.
		msg.getData().putInt(key1, value1);
		msg.getData().putString(key2, value2);

		if (replyTo == null) {
			msg.replyTo = localMessenger;
		}
		else {
			msg.replyTo = replyTo;
		}

		try {
			serviceMessenger.send(msg);
		}
		catch (RemoteException e) {
			return false;
		}

		return true;
	}

	public <T extends Parcelable> boolean sendMessageWithParcelList(Messenger replyTo, int what, int arg1, int arg2, Object obj, String key,
			ArrayList<T> value) {
		if (serviceMessenger == null || localMessenger == null) {
			return false;
		}

		Message msg = Message.obtain(null, what, arg1, arg2, obj);
		if (key != null && value != null) {
			// A null list with a key falls back to storing the key text under "String", as in
			// sendMessageWithParcel.
			msg.getData().putParcelableArrayList(key, value);
		}
		else if (key != null) {
			msg.getData().putString("String", key);
		}

		if (replyTo == null) {
			msg.replyTo = localMessenger;
		}
		else {
			msg.replyTo = replyTo;
		}

		try {
			serviceMessenger.send(msg);
		}
		catch (RemoteException e) {
			AppLogger.logInfo("StationTV", "TunerServiceManager#sendMessageToTuner error : " + e.getMessage());
			return false;
		}

		return true;
	}

	public boolean sendMessageWithStringArray(Messenger replyTo, int what, int arg1, int arg2, Object obj, String key, ArrayList<String> value) {
		if (serviceMessenger == null || localMessenger == null) {
			return false;
		}

		Message msg = Message.obtain(null, what, arg1, arg2, obj);
		// value must be non-null, since its size and contents are read directly.
		msg.getData().putStringArray(key, value.toArray(new String[value.size()]));

		if (replyTo == null) {
			msg.replyTo = localMessenger;
		}
		else {
			msg.replyTo = replyTo;
		}

		try {
			serviceMessenger.send(msg);
		}
		catch (RemoteException e) {
			AppLogger.logInfo("StationTV", "TunerServiceManager#sendMessageToTuner3 error : " + e.getMessage());
			return false;
		}

		return true;
	}

	public boolean sendMessageWithString(Messenger replyTo, int what, int arg1, int arg2, Object obj, String key, String value) {
		if (serviceMessenger == null || localMessenger == null) {
			return false;
		}

		Message msg = Message.obtain(null, what, arg1, arg2, obj);
		msg.getData().putString(key, value);

		if (replyTo == null) {
			msg.replyTo = localMessenger;
		}
		else {
			msg.replyTo = replyTo;
		}

		try {
			serviceMessenger.send(msg);
		}
		catch (RemoteException e) {
			AppLogger.logInfo("StationTV", "TunerServiceManager#sendMessageToTuner4 error : " + e.getMessage());
			return false;
		}

		return true;
	}

	public boolean sendMessageWithTwoStrings(Messenger replyTo, int what, int arg1, int arg2, Object obj, String key1, String value1, String key2,
			String value2) {
		if (serviceMessenger == null || localMessenger == null) {
			return false;
		}

		Message msg = Message.obtain(null, what, arg1, arg2, obj);
		// Both strings are stored unconditionally. This follows the same send and replyTo steps as
		// the other senders.
		msg.getData().putString(key1, value1);
		msg.getData().putString(key2, value2);

		if (replyTo == null) {
			msg.replyTo = localMessenger;
		}
		else {
			msg.replyTo = replyTo;
		}

		try {
			serviceMessenger.send(msg);
		}
		catch (RemoteException err) {
			AppLogger.logInfo("StationTV", "TunerServiceManager#sendMessageToTuner4 error : " + err.getMessage());
			return false;
		}

		return true;
	}

	/** Sends a message to the local handler (or the given messenger) rather than to the tuner service. */
	public boolean sendMessageWithMap(Messenger replyTo, int what, int arg1, int arg2, Object obj, Map<String, String> values) {
		boolean ret = true;

		// Unlike the service senders, this does not check for serviceMessenger, because the
		// message never goes to the service.
		Message msg = Message.obtain(null, what, arg1, arg2, obj);

		if (values != null) {
			// Each map entry becomes a string in the bundle under its own key.
			for (Iterator<Entry<String, String>> iterator = values.entrySet().iterator(); iterator.hasNext();) {
				Entry<String, String> entry = iterator.next();
				msg.getData().putString(entry.getKey(), entry.getValue());
			}
		}

		try {
			// With no replyTo, the message goes to the local handler, so localMessenger must
			// exist, which requires bindService to have run.
			if (replyTo == null) {
				localMessenger.send(msg);
			}
			else {
				replyTo.send(msg);
			}
		}
		catch (RemoteException e) {
			ret = false;
			AppLogger.logInfo("StationTV", "TunerServiceManager#sendMessageToActivity error : " + e.getMessage());
		}

		return ret;
	}

	/**
	 * All instances write the same outer serviceMessenger, so the latest connection wins and any
	 * disconnect clears it for every caller.
	 */
	private class AirTunerConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			AppLogger.logError("StationTV", "TunerServiceManager$AirTunerServiceConnection#onServiceConnected");
			serviceMessenger = new Messenger(service);
			// A code-0 message with no data is posted to the local handler so the listener learns
			// that sends can now succeed.
			sendMessageWithMap(null, 0, 0, 0, null, null);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			AppLogger.logError("StationTV", "TunerServiceManager$AirTunerServiceConnection#onServiceDisconnected");
			// From here until the service reconnects, every service send returns false.
			serviceMessenger = null;
		}
	}

	/**
	 * Receives replies on the thread whose Looper it was created on, then fans each message out to
	 * the listener and to DeviceInfoManager.
	 */
	public static class MessageHandler extends Handler {

		private WeakReference<jp.quavirel.xit.common.MessageHandler> listener = null;

		public MessageHandler(jp.quavirel.xit.common.MessageHandler listener) {
			// A weak reference, so this Handler does not keep the listener alive after its owner
			// is gone.
			this.listener = new WeakReference<jp.quavirel.xit.common.MessageHandler>(listener);
		}

		@Override
		public void handleMessage(Message msg) {
			AppLogger.logError("StationTV", "TunerServiceManager$MessageHandler#handleMessage : " + msg.what);
			super.handleMessage(msg);
			// Once the listener has been collected, it is skipped, but dispatch below still runs.
			if (listener.get() != null) {
				listener.get().handleMessage(msg);
			}

			// DeviceInfoManager sees every message, whether or not a listener is still present.
			DeviceInfoManager.getInstance().dispatch(msg);
		}
	}
}
