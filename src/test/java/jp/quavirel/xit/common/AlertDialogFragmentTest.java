/*
 * Drives AlertDialogFragment in Robolectric activities, idling the main looper after each show or
 * click so fragment transactions, dialog display and dismissal finish before the assertions. The
 * helper shows a one-button dialog and clicks it. The tests cover the button listener with button
 * listeners enabled and disabled, a second dialog replacing the first under the same "dialog" tag,
 * and a dialog saved with the activity state not coming back after that state goes through a
 * Parcel.
 */
package jp.quavirel.xit.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The app's dialogs: a button runs its listener; with button listeners disabled the dialog stays open. */
@RunWith(RobolectricTestRunner.class)
public class AlertDialogFragmentTest {

	/**
	 * Adds the which value of each click to clicks, so callers can count listener runs, and
	 * returns the dialog so its open state can be checked.
	 */
	private static AlertDialog showAndClick(Activity activity, boolean listenersEnabled, final List<Integer> clicks) {
		AlertDialogFragment.AlertDialogBuilder builder = new AlertDialogFragment.AlertDialogBuilder(activity);
		builder.setMessage("確認");
		builder.setPositiveButton("はい", new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface d, int which) { clicks.add(which); }
		});
		builder.setButtonListenersEnabled(listenersEnabled);
		AlertDialogFragment.show(activity, builder);
		// Fragment commits and dialog display are queued on the main looper, and idling runs them
		// before the fragment is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(AlertDialogFragment.isShowingDialog());
		// show adds the fragment under the tag "dialog", which every lookup here relies on.
		AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag("dialog")).getDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	@Test
	public void buttonHandling() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		List<Integer> clicks = new ArrayList<Integer>();
		// With listeners enabled, the click runs the listener and the dialog closes.
		assertFalse(showAndClick(activity, true, clicks).isShowing());
		assertEquals(DialogInterface.BUTTON_POSITIVE, (int) clicks.get(0));

		// With listeners disabled, the listener still runs, so clicks grows to 2, but the dialog
		// stays showing.
		AlertDialog kept = showAndClick(activity, false, clicks);
		assertEquals(2, clicks.size());
		assertTrue("listener ran, dialog stays open", kept.isShowing());
	}

	@Test
	public void secondDialogReplacesTheFirst() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AlertDialogFragment.AlertDialogBuilder first = new AlertDialogFragment.AlertDialogBuilder(activity);
		first.setMessage("1");
		AlertDialogFragment.show(activity, first);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog firstDialog = (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag("dialog")).getDialog();

		final List<Integer> dismissed = new ArrayList<Integer>();
		AlertDialogFragment.AlertDialogBuilder second = new AlertDialogFragment.AlertDialogBuilder(activity);
		second.setMessage("2");
		// The listener is null, yet clicking this button still closes the dialog, as the dismiss
		// count below shows.
		second.setPositiveButton("OK", null);
		AlertDialogFragment.show(activity, second, new DialogInterface.OnDismissListener() {
			@Override public void onDismiss(DialogInterface d) { dismissed.add(1); }
		});
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse("the first dialog is taken off", firstDialog.isShowing());
		assertTrue("taking it off neither closes the second", dismissed.isEmpty() && AlertDialogFragment.isShowingDialog());

		AlertDialog secondDialog = (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag("dialog")).getDialog();
		secondDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Closing the second dialog through its button calls its dismiss listener once and clears
		// the showing flag.
		assertEquals(1, dismissed.size());
		assertFalse(AlertDialogFragment.isShowingDialog());
	}

	@Test
	public void dialogOpenWhenTheProcessWasKilledIsClosedOnReturn() {
		ActivityController<Activity> before = Robolectric.buildActivity(Activity.class).setup();
		AlertDialogFragment.AlertDialogBuilder builder = new AlertDialogFragment.AlertDialogBuilder(before.get());
		builder.setMessage("確認");
		AlertDialogFragment.show(before.get(), builder);
		shadowOf(Looper.getMainLooper()).idle();
		Bundle saved = new Bundle();
		// Pause, save and stop run in the order the system uses when the activity goes to the
		// background.
		before.pause().saveInstanceState(saved).stop();
		// the state as the system keeps it for a killed process: written out and read back
		Parcel parcel = Parcel.obtain();
		saved.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Bundle restored = Bundle.CREATOR.createFromParcel(parcel);
		// The class loader is set so the fragment state in the restored Bundle can be read back.
		restored.setClassLoader(getClass().getClassLoader());
		Activity after = Robolectric.buildActivity(Activity.class).setup(restored).get();
		shadowOf(Looper.getMainLooper()).idle();
		// After restoring, no fragment with the tag is re-created and the static showing flag is
		// off.
		assertNull(after.getFragmentManager().findFragmentByTag("dialog"));
		assertFalse(AlertDialogFragment.isShowingDialog());
	}
}
