package jp.quavirel.xit.wireless.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import jp.co.quavirel.AirTunerService.LocalContentsParams;
import jp.co.quavirel.AirTunerService.MoveParams;
import jp.co.quavirel.standin.ShadowVenenoManage;
import jp.co.quavirel.standin.TunerBox;
import jp.quavirel.broadcast.MoveInterface;
import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.xit.common.CopyLogManager;
import jp.quavirel.xit.common.MultiChoiceListView;
import jp.quavirel.xit.common.TunerServiceManager;
import jp.quavirel.xit.common.CopyLogManager.CopyLogEntry;

/** Jobs 5 and 6: recordings chosen on the tuner are copied to the phone and handled there. */
@RunWith(RobolectricTestRunner.class)
public class CopyJobTest {

	/** Lets the service threads answer and the 1 s progress poll tick, on the paused main looper. */
	static void tick() throws Exception {
		// The real sleep gives the other threads time, then idleFor moves the looper clock by half
		// a second, so two ticks make one 1 s poll fire.
		Thread.sleep(20);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/** Ticks until the condition holds, for at least 60 s of real time (3000 ticks of 20 ms and more). */
	static void tickUntil(java.util.concurrent.Callable<Boolean> done) throws Exception {
		// At most 3000 ticks: with 20 ms of real sleep and 500 ms of looper time each, that is at
		// least 60 s real and up to 1500 s looper time.
		for (int i = 0; i < 3000 && !done.call(); i++) {
			tick();
		}
		// Checks once more, so a condition that never held fails here instead of the loop simply
		// ending.
		assertEquals(true, done.call());
	}

	static ListAdapter filled(android.app.ListActivity screen) throws Exception {
		// The list loads asynchronously; an adapter with zero rows keeps it ticking.
		tickUntil(() -> screen.getListAdapter() != null && screen.getListAdapter().getCount() > 0);
		return screen.getListAdapter();
	}

	/** The confirm screen the recorded list opens for the given recordings, chosen there (job 5). */
	static ATCopyConfirmActivity openConfirm(ListsStand stand, String... ids) throws Exception {
		final ActivityController<ATRecContentListActivity> list = Robolectric.buildActivity(ATRecContentListActivity.class).setup();
		// Waits until every requested id is among the ids RecordingJobTest.ids reads from the
		// list, split on spaces.
		ListsStand.until(() -> list.get().getListAdapter() != null
				&& Arrays.asList(RecordingJobTest.ids(list.get()).split(" ")).containsAll(Arrays.asList(ids)));
		MultiChoiceListView rows = (MultiChoiceListView) list.get().getListView();
		rows.startMultiChoice();
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			// Checks exactly the rows whose item equals a requested id and unchecks every other
			// row.
			rows.setItemChecked(i, Arrays.asList(ids).contains(rows.getAdapter().getItem(i)));
		}
		list.get().onMenuItemSelected(new RoboMenuItem(R.id.menu_item_copy));
		Intent intent = shadowOf(list.get()).getNextStartedActivity();
		// The copy item starts the confirm screen with the checked ids under KEY_COPY_CONTENTS, in
		// the order they were passed.
		assertEquals(Arrays.asList(ids), intent.getStringArrayListExtra("KEY_COPY_CONTENTS"));
		// The list is paused and stopped, as when the confirm screen covers it.
		list.pause().stop();
		// the phone's storage as StatFs measures it: 16 GB free
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 4194304, 4194304, 4194304);
		// The confirm screen is built from the very intent the list started. The 4194304 blocks
		// registered above are 16 GiB at 4096 bytes each, shown later as 16.0GB.
		return Robolectric.buildActivity(ATCopyConfirmActivity.class, intent).setup().get();
	}

	/** A copy made earlier (13000 as the confirm screen sends it, then the poll that files it). */
	static String copied(final ListsStand stand, final String id) throws Exception {
		LocalContentsParams local = new LocalContentsParams();
		local.setDlnaObjectID(id);
		local.setServerID(TunerBox.get().prop("udn"));
		MoveParams params = new MoveParams();
		params.setContentsSavePath(MoveInterface.getContentsPath(stand.app, true));
		// The same parameters the confirm screen sends: the recording's object id, the tuner's udn
		// as server and the app's contents folder as the save path.
		params.setLocalContentsParams(local);
		// Request 13000 starts the move; arg1 0 is the accepted answer.
		assertEquals(0, stand.request(13000, ListsStand.bundle("MoveParams", params)).arg1);
		TunerBox.get().awaitEvents();
		// 13002 asks for progress; 100 means the copy is complete.
		assertEquals(100, stand.request(13002, null).arg1);
		// The copy is filed into copycontent afterwards, so this waits for a row with this
		// dlnaObjectId. The returned objectId is what the lists use as the item.
		ListsStand.until(() -> stand.value("copycontent", "objectId", "dlnaObjectId = ?", id) != null);
		return stand.value("copycontent", "objectId", "dlnaObjectId = ?", id);
	}

	static void click(ATCopyConfirmActivity confirm, int button, boolean confirmDialog) {
		// Presses an action-bar button of the confirm screen. Where the button asks first, the
		// latest dialog's positive button is accepted; both steps idle so their posted work runs.
		confirm.getActionBar().getCustomView().findViewById(button).performClick();
		ListsStand.idle();
		if (confirmDialog) {
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			ListsStand.idle();
		}
	}

	@Test
	public void copyCancelledRetriedReachesFullAndShowsInLocalList() throws Exception {
		ShadowVenenoManage.reset();
		final ListsStand stand = new ListsStand();
		final ATCopyConfirmActivity confirm = openConfirm(stand, "200000001001");
		assertEquals(1, filled(confirm).getCount());

		// the tuner is held busy so that the first copy is still at 0 % when the user cancels it
		CountDownLatch gate = new CountDownLatch(1);
		// A task blocking on the latch is queued on the tuner's event executor, so every event
		// behind it waits until countDown.
		ReflectionHelpers.<ExecutorService>getField(TunerBox.get(), "eventThread").execute(() -> {
			try { gate.await(); } catch (InterruptedException e) { }
		});
		click(confirm, R.id.button_start_copy, true);
		// progressTimer being set means the confirm screen has started polling progress.
		ListsStand.until(() -> ReflectionHelpers.getField(confirm, "progressTimer") != null); // the tuner took it
		View retry = confirm.getActionBar().getCustomView().findViewById(R.id.button_retry_copy);
		// Ten ticks (5 s of looper time) keep the copy polled at 0 % before the cancel.
		for (int i = 0; i < 10; i++) {
			tick();
		}
		click(confirm, R.id.button_cancel_copy, true);
		// The retry button appearing shows the cancel was handled; only then is the tuner
		// released.
		tickUntil(() -> retry.getVisibility() == View.VISIBLE);
		gate.countDown();
		// Drains the events held behind the gate, so they don't arrive during the retry.
		TunerBox.get().awaitEvents();

		// Retry, unlike start and cancel, asks no confirmation.
		click(confirm, R.id.button_retry_copy, false);
		View start = confirm.getActionBar().getCustomView().findViewById(R.id.button_start_copy);
		tickUntil(() -> start.getVisibility() == View.VISIBLE);
		click(confirm, R.id.button_start_copy, true);
		ProgressBar progress = (ProgressBar) confirm.findViewById(R.id.progress_copy);
		tickUntil(() -> progress.getProgress() == 100);
		assertEquals(View.VISIBLE, confirm.findViewById(R.id.view_copy_complete).getVisibility());
		List<String> log = new ArrayList<String>();
		for (CopyLogEntry entry : CopyLogManager.loadCopyLogs(stand.app)) {
			log.add(entry.getMessage());
		}
		List<String> expected = new ArrayList<String>();
		// The log must hold exactly these four messages in this order: start, user cancel, manual
		// retry, success.
		for (CopyLogEntry.CopyLogMessage m : new CopyLogEntry.CopyLogMessage[] { CopyLogEntry.CopyLogMessage.Start,
				CopyLogEntry.CopyLogMessage.UserCancel, CopyLogEntry.CopyLogMessage.ManualRetry,
				CopyLogEntry.CopyLogMessage.SuccessComplete }) {
			expected.add(confirm.getString(CopyLogEntry.getMessageResIds().get(m)));
		}
		assertEquals(expected, log);
		// The finished copy is filed asynchronously, so the test waits for its row before opening
		// the local list.
		ListsStand.until(() -> stand.value("copycontent", "objectId", "dlnaObjectId = ?", "200000001001") != null);

		ATCopyContentListActivity local = Robolectric.buildActivity(ATCopyContentListActivity.class).setup().get();
		assertEquals(1, filled(local).getCount());
		// The free space comes from the StatFs figures registered in openConfirm.
		assertEquals("本体空き容量 16.0GB", ((TextView) local.findViewById(R.id.text_view_storage_info)).getText().toString());
	}

	/** Job 6: local copies selected together: one is protected, then both are deleted and the protected one stays. */
	@Test
	public void localCopiesSelectedAreProtectedAndDeleted() throws Exception {
		ShadowVenenoManage.reset();
		final ListsStand stand = new ListsStand();
		final String kept = copied(stand, "200000001001");
		// Two copies are made; only the first will be protected.
		final String gone = copied(stand, "200000001003");
		final ATCopyContentListActivity screen = Robolectric.buildActivity(ATCopyContentListActivity.class).setup().get();
		// Row order isn't fixed, so below the kept copy's row is found by its item.
		ListsStand.until(() -> filled(screen).getCount() == 2);
		MultiChoiceListView list = (MultiChoiceListView) screen.getListView();
		list.startMultiChoice();
		list.setItemChecked(kept.equals(screen.getListAdapter().getItem(0)) ? 0 : 1, true);
		screen.onMenuItemSelected(new RoboMenuItem(R.id.program_protect));
		// the screen ends the protect (its progress closes, the selection ends) on the service's answer
		final android.app.Dialog protecting = ShadowDialog.getLatestDialog();
		// Both the stored protection and the closed progress dialog show that the service
		// answered.
		ListsStand.until(() -> "1".equals(stand.value("copycontent", "protection", "objectId = ?", kept))
				&& !protecting.isShowing());

		// Protecting ended the selection, so it is started again.
		list.startMultiChoice();
		list.setItemChecked(0, true);
		list.setItemChecked(1, true);
		screen.onMenuItemSelected(new RoboMenuItem(R.id.menu_item_delete));
		ListsStand.idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Both rows are deleted; only the unprotected copy leaves the table, and the list shrinks
		// to one.
		ListsStand.until(() -> stand.value("copycontent", "objectId", "objectId = ?", gone) == null
				&& screen.getListAdapter().getCount() == 1);
		assertEquals(kept, screen.getListAdapter().getItem(0));
	}

	/** Job 6: a copy is checked while the phone's copies folder is gone (removed outside the app): the list stays. */
	@Test
	public void copyCheckedWhileItsFolderIsGone() throws Exception {
		ShadowVenenoManage.reset();
		final ListsStand stand = new ListsStand();
		copied(stand, "200000001001");
		File dir = new File(MoveInterface.getContentsPath(stand.app, true));
		for (File f : dir.listFiles()) {
			f.delete();
		}
		// File.delete removes a directory only when it is empty, hence the files go first.
		assertEquals(true, dir.delete());
		final ATCopyContentListActivity screen = Robolectric.buildActivity(ATCopyContentListActivity.class).setup().get();
		// The row comes from the database, so it is still listed without its folder.
		assertEquals(1, filled(screen).getCount());
		MultiChoiceListView list = (MultiChoiceListView) screen.getListView();
		list.startMultiChoice();
		list.setItemChecked(0, true);
		// The row can still be checked.
		assertEquals(1, list.getCheckedItemCount());
	}

	/** Job 6: a checked copy is offered 保護 in the selection's menu, which protects it; checked again, 保護解除 unprotects it. */
	@Test
	public void checkedCopyIsProtectedThenUnprotectedFromTheSelectionMenu() throws Exception {
		ShadowVenenoManage.reset();
		final ListsStand stand = new ListsStand();
		final String path = copied(stand, "200000001001");
		final ATCopyContentListActivity screen = Robolectric.buildActivity(ATCopyContentListActivity.class).setup().get();
		filled(screen);
		final MultiChoiceListView list = (MultiChoiceListView) screen.getListView();
		list.startMultiChoice();
		list.setItemChecked(0, true);
		// For an unprotected copy 保護解除 is hidden, so only 保護 is offered.
		assertEquals(false, list.getActionModeMenu().findItem(R.id.program_unprotect).isVisible());
		assertEquals(true, list.getActionModeMenu().performIdentifierAction(R.id.program_protect, 0));
		// The screen ends the selection only when the service answers, so both are awaited.
		ListsStand.until(() -> "1".equals(stand.value("copycontent", "protection", "objectId = ?", path))
				&& !list.isActionModeActive()); // the screen ends the selection on the service's answer

		list.startMultiChoice();
		list.setItemChecked(0, true);
		// Once protected, the copy is offered only 保護解除.
		assertEquals(false, list.getActionModeMenu().findItem(R.id.program_protect).isVisible());
		assertEquals(true, list.getActionModeMenu().performIdentifierAction(R.id.program_unprotect, 0));
		ListsStand.until(() -> "0".equals(stand.value("copycontent", "protection", "objectId = ?", path)));
	}

	/** Job 6: the side panel's copy list plays the tapped copy on the viewing screen. */
	@Test
	public void sidePanelCopyListPlaysTheTappedCopy() throws Exception {
		ShadowVenenoManage.reset();
		final ListsStand stand = new ListsStand();
		final String path = copied(stand, "200000001001");
		final List<Object> played = new ArrayList<Object>();
		// the viewing screen loads the phone's copies for its split bar (applyAudioOutput)
		RecordedContentQuery.loadContentsByStorage(stand.app,
				RecordedContentManager2.getInstance().getContents(RecordedContentManager2.StorageType.Internal), true);
		// A bare activity hosts the screen layout, as in ATSplitBarTest.
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		a.setContentView(R.layout.activity_screen);
		ATSplitBar bar = (ATSplitBar) a.findViewById(R.id.slidbar);
		bar.create(null, a.findViewById(R.id.action_bar_view));
		ListsStand.idle();
		bar.onTapped(a.findViewById(R.id.buttoncopylist_tab));
		ListsStand.idle();
		// The copy panel is a private field of the bar, read by reflection.
		ATSplitCopyContentListView panel = ReflectionHelpers.getField(bar, "copyListView");
		assertEquals(View.VISIBLE, panel.getVisibility());
		ListView list = (ListView) panel.getViewPager().getChildAt(0).findViewById(R.id.listview01);
		assertEquals(1, list.getAdapter().getCount());
		// Collects the obj of every service message with what 14; the played path is expected
		// among them.
		TunerServiceManager.getInstance().bindService(m -> { if (m.what == 14) played.add(m.obj); }, ListsStand.ACTION);
		shadowOf(list).performItemClick(0);
		// CurrentContent is ready straight after the click, before the service answers.
		assertEquals(true, CurrentContent.isReady());
		ListsStand.until(() -> played.contains(path));
		assertEquals(true, CurrentContent.isAlternateSource());
	}

	/** Job 6: a copy picked in the copy list plays on the viewing screen: its clock moves, the play key pauses and goes on. */
	@Test
	public void copyPickedInTheCopyListPlays() throws Exception {
		ShadowVenenoManage.reset();
		final ListsStand stand = new ListsStand();
		final String path = copied(stand, "200000001001");
		ATScreenActivity screen = stand.screen();
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.screen_menu_copy_list));
		// The copy list is opened for a result and built from that request, so its result goes
		// back to the screen.
		Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
		ATCopyContentListActivity list = Robolectric.buildActivity(ATCopyContentListActivity.class, request).setup().get();
		filled(list);
		shadowOf(list.getListView()).performItemClick(0);
		stand.shown.pause();
		shadowOf(screen).receiveResult(request, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		// stand.shown is paused and resumed around receiveResult, the order in which Android hands
		// a result back.
		stand.shown.resume();
		View keys = screen.findViewById(R.id.screen_volume_controller);
		ATScreenPlayControllerKeyView clock = (ATScreenPlayControllerKeyView) screen.findViewById(R.id.screen_controller);
		tickUntil(() -> TunerBox.get().changes().contains("local startPreview") && keys.findViewById(R.id.play_button).isEnabled()
				&& clock.getSeekBarProgress() > 0);
		// selectContent must carry the copy's path followed by 0.
		assertEquals(true, TunerBox.get().changes().contains("local selectContent " + path + " 0"));
		keys.findViewById(R.id.play_button).performClick();
		tickUntil(() -> TunerBox.get().changes().contains("local pause"));
		// The play key toggles: the first press paused, this one replays.
		keys.findViewById(R.id.play_button).performClick();
		tickUntil(() -> TunerBox.get().changes().contains("local replay"));
		final long at = clock.getSeekBarProgress();
		// After the replay the seek bar must move past where it stood.
		tickUntil(() -> clock.getSeekBarProgress() > at);
	}

	@Test
	public void localCopyProtectedIsKeptLabelledPlayedThenDeleted() throws Exception {
		ShadowVenenoManage.reset();
		final ListsStand stand = new ListsStand();
		final String path = copied(stand, "200000001003");

		ATCopyContentListActivity list = Robolectric.buildActivity(ATCopyContentListActivity.class).setup().get();
		assertEquals(1, filled(list).getCount());
		View info = new View(list);
		info.setId(R.id.info_button);
		// A bare view with id info_button stands for the row's info key; the click starts the
		// detail screen.
		list.onItemClick(list.getListView(), info, 0, 0);
		Intent editIntent = shadowOf(list).getNextStartedActivity();
		final ATCopyContentEditActivity edit = Robolectric.buildActivity(ATCopyContentEditActivity.class, editIntent).setup().get();

		((Switch) edit.findViewById(R.id.protect_switch)).setChecked(true);
		// The protect image appears on the tuner's answer, and the row's protection becomes 1.
		ListsStand.until(() -> edit.findViewById(R.id.protect_img).getVisibility() == View.VISIBLE // the tuner's answer
				&& "1".equals(stand.value("copycontent", "protection", "objectId = ?", path)));
		shadowOf(edit).clickMenuItem(R.id.menu_item_delete);
		ListsStand.idle();
		// Deleting a protected copy is refused with a toast, and its row stays.
		assertEquals(edit.getString(R.string.messege_content_delete_protect_err2), ShadowToast.getTextOfLatestToast());
		assertEquals(path, stand.value("copycontent", "objectId", "dlnaObjectId = ?", "200000001003"));

		edit.findViewById(R.id.labelname_row).performClick();
		ListsStand.idle();
		AlertDialog labelDialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(labelDialog).getView()).setText("旅");
		labelDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The label is awaited both on the detail screen and in the copycontent row.
		ListsStand.until(() -> "旅".equals(((TextView) edit.findViewById(R.id.labelname_text)).getText().toString())
				&& "旅".equals(stand.value("copycontent", "label", "objectId = ?", path)));

		// play from the detail: the list hands the file on to the viewing screen (-8)
		shadowOf(edit).clickMenuItem(R.id.menu_item_play);
		// The detail's result is fed to the list, which answers its own caller with -8 and the
		// copy's objectId.
		shadowOf(list).receiveResult(editIntent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		assertEquals(-8, shadowOf(list).getResultCode());
		assertEquals(path, shadowOf(list).getResultIntent().getStringExtra("objectId"));

		// unprotected, the copy is deleted from its detail (opened again as the list opens it)
		final ATCopyContentEditActivity again = Robolectric.buildActivity(ATCopyContentEditActivity.class,
				new Intent(stand.app, ATCopyContentEditActivity.class).putExtra("REC_CONTENT_KEY",
						RecordedContentQuery.getDetailedContentInfo(stand.app, path))).setup().get();
		// The new detail gets the detailed info under REC_CONTENT_KEY, and its switch shows the
		// stored protection.
		assertEquals(true, ((Switch) again.findViewById(R.id.protect_switch)).isChecked());
		((Switch) again.findViewById(R.id.protect_switch)).setChecked(false);
		// Unprotecting is awaited before the delete, which is refused otherwise.
		ListsStand.until(() -> again.findViewById(R.id.protect_img).getVisibility() != View.VISIBLE);
		shadowOf(again).clickMenuItem(R.id.menu_item_delete);
		ListsStand.idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The confirmed delete finishes the detail and removes the row.
		ListsStand.until(() -> again.isFinishing()
				&& stand.value("copycontent", "objectId", "dlnaObjectId = ?", "200000001003") == null);
	}
}
