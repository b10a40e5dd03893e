/*
 * Drives MultiChoiceListView on a three-row ArrayAdapter inside a Robolectric activity. One Lists
 * object serves as both the action-mode callback and the custom-view callback. Listeners, the
 * custom layout id and the popup menu id are all set before enableMultiChoice is called. Two rows
 * are then checked, and the test reads the custom view's title and enabled state before ending the
 * mode.
 */
package jp.quavirel.xit.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import jp.quavirel.lucastation.wireless.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Checking list rows starts the action mode whose title counts the checked rows; its popup follows isPopupEnabled. */
@RunWith(RobolectricTestRunner.class)
public class MultiChoiceListViewTest {

	/**
	 * Answers every callback with a no-op; only popup varies, and it stays false here, so
	 * isPopupEnabled reports the popup as off.
	 */
	static class Lists implements ListActionModeController.ActionModeCallback, ListActionModeController.ActionItemCallback {
		boolean popup;
		@Override public boolean isPopupEnabled() { return popup; }
		@Override public boolean onPopupItemSelected(MenuItem item) { return true; }
		@Override public boolean onCreateMenu(Menu menu) { return true; }
		@Override public boolean onPrepareMenu(Menu menu) { return true; }
		@Override public boolean onMenuItemSelected(MenuItem item) { return true; }
		@Override public boolean onItemCheckedChanged(ActionMode m, View v, int pos, long id, boolean checked) { return true; }
		@Override public void onActionModeDestroyed() { }
	}

	@Test
	public void actionModeTitleAndPopup() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MultiChoiceListView list = new MultiChoiceListView(activity, null);
		list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, new String[] {"a", "b", "c"}));
		activity.setContentView(list);
		Lists screen = new Lists();
		list.setMultiChoiceListViewListener(screen);
		list.setMultiChoiceCustomViewListener(screen);
		list.setCustomViewLayoutId(R.layout.view_text_spinner_action_mode);
		list.setCustomViewPopupMenuId(R.menu.menu_action_mode_spinner_popup);
		list.enableMultiChoice(activity);

		// Rows 0 and 2 are checked programmatically, with no tap, and this alone is expected to
		// start the action mode.
		list.setItemChecked(0, true);
		list.setItemChecked(2, true);
		assertTrue(list.isActionModeActive());
		// The title is the label_individual_selection format filled with the checked count, 2
		// here.
		TextView title = (TextView) list.getCustomView().findViewById(R.id.title_text);
		assertEquals(activity.getString(R.string.label_individual_selection, 2), title.getText().toString());
		// Because popup is false, the custom view itself is expected to be disabled.
		assertFalse("popup off for this list", list.getCustomView().isEnabled());

		// finishMultiChoice ends the mode, so isActionModeActive must turn false.
		list.finishMultiChoice();
		assertFalse(list.isActionModeActive());
	}
}
