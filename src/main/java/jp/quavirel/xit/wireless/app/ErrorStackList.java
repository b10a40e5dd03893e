/*
 * Queues integer error items and shows them one at a time, each for 15 seconds. show pushes an
 * item and, if nothing is current, reports it to the listener and starts a Timer. When the timer
 * fires, its task posts message 0 to HideHandler, which removes the head, reports it hidden and
 * shows the next item. Call setBaseValue first to choose the sentinel that means no item; it
 * defaults to -1.
 */
package jp.quavirel.xit.wireless.app;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import jp.quavirel.xit.common.AppLogger;

public class ErrorStackList 
{
	ArrayList<Integer> stack = new ArrayList<Integer>();
	private Handler handler = null;
	private Runnable timeoutTask = null;
	private int currentItem = -1;
	private int noValue = -1;
	private int displayedItem = -1;
	private StackListener listener = null;
	private int hideDelayMs = 15 * 1000;
	private Timer hideTimer = null;
	/**
	 * Created along with the object, so timeouts run on the thread whose looper was current at
	 * construction rather than on the Timer thread.
	 */
	private HideHandler hideHandler = new HideHandler();

	public void setBaseValue(int value) {
		noValue = value;
		currentItem = noValue;
		displayedItem = noValue;
	}

	public void setListener(StackListener listener) {
		this.listener = listener;
	}
	
	public int getDisplayedItem() {
		return displayedItem;
	}

	public void resetDisplayed() {
		displayedItem = noValue;
	}
	
	public void show(int item) {
		displayedItem = item;
		if (item == noValue) return;
		
		// Showing the item already on screen restarts its 15-second timeout instead of queueing it
		// again.
		if (currentItem == item)
		{
			cancelHideTimer();
			startHideTimer();
		}
		else
		{
			boolean isPushed = false;
			int len = stack.size();
			// A repeat of the last queued item is not pushed twice, but an equal item deeper in
			// the queue still is.
			if(len > 0 && stack.get(len-1) == item) {
			// スタックの最後が同じ値なので追加しない
				isPushed = true;
			}
			if(!isPushed){
				stack.add(item);
			}
			// 表示中の項目がなければ次を表示
			if (currentItem == noValue) {
				showNextItem();
			}
		}
	}
	
	/**
	 * Empties the queue and drops the current item without notifying the listener; the restarted
	 * timer will still fire once and report the sentinel as hidden.
	 */
	public void clear() {
		AppLogger.logError("ATErrorStackList", "ATErrorStackList clear");
		cancelHideTimer();
		startHideTimer();
		stack.clear();
		currentItem = noValue;
		displayedItem = noValue;
	}

	private void cancelHideTimer()
	{
		if (hideTimer != null)
		{
			// タイマーをキャンセル
			hideTimer.cancel();
			hideTimer = null;
		}
	}

	private void startHideTimer()
	{
		AppLogger.logError("ATErrorStackList", "ATErrorStackList startHideTimer");
		cancelHideTimer();
		
		if (hideTimer==null)
		{
			hideTimer = new Timer();
		}
		hideTimer.schedule(new TimerTask() {
			
			public void run() {
				Message msg = Message.obtain(null, 0);
				hideHandler.sendMessage(msg);
			}
		}, hideDelayMs);
	}

	private void showNextItem() {
		if (stack.size() > 0)
		{
			// The head stays in the list while it is shown; onHideTimeout removes it.
			currentItem = stack.get(0);
			if (listener != null)
				listener.onItemShown(currentItem);
			startHideTimer();
		}
	}

	private void onHideTimeout() {
		// タイムアウトが発生したことにより
		// Array.remove で削除し、次のエラーを出す
		int hiddenItem = currentItem;
		currentItem = noValue;
		if (stack.size() > 0) 
			stack.remove(0);
		
		if (listener != null) 
			listener.onItemHidden(hiddenItem);

		showNextItem();
	}

	private class HideHandler extends Handler
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what) {
			case 0:
				onHideTimeout();
				break;
			default:
				break;
			}
		}
	}

	public interface StackListener {
		void onItemShown(int item);
		void onItemHidden(int item);
	}
}
