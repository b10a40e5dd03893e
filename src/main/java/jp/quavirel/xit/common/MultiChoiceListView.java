/*
 * A ListView whose multi-choice action mode is run by a ListActionModeController. The setters
 * forward menu, layout and callback settings to the controller, and enableMultiChoice links the
 * controller to this view and turns on modal multiple choice. Item clicks reach onItemClick first;
 * while the controller's mode is active with nothing checked, it checks the clicked row instead of
 * reporting the click.
 */
package jp.quavirel.xit.common;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupMenu;

public class MultiChoiceListView extends ListView implements AdapterView.OnItemClickListener {
	private ListActionModeController multiChoiceHelper = new ListActionModeController();
	private AdapterView.OnItemClickListener itemClickListener = null;

	public MultiChoiceListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMultiChoiceListViewListener(ListActionModeController.ActionModeCallback listener) {
		multiChoiceHelper.setCallback(listener);
	}

	public void setMultiChoiceCustomViewListener(ListActionModeController.ActionItemCallback listener) {
		multiChoiceHelper.setActionKeyView(listener);
	}

	public void setActionModeMenuId(int resId) {
		multiChoiceHelper.setMenuResId(resId);
	}

	public void setCustomViewLayoutId(int resId) {
		multiChoiceHelper.setLayoutResId(resId);
	}

	public void setCustomViewPopupMenuId(int menuId) {
		multiChoiceHelper.setPopupMenuResId(menuId);
	}

	public void enableMultiChoice(Activity activity) {
		multiChoiceHelper.setListView(this);
		multiChoiceHelper.init(activity);
		// CHOICE_MODE_MULTIPLE_MODAL only works with a MultiChoiceModeListener, which the next
		// line takes from the controller.
		setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
		setMultiChoiceModeListener(multiChoiceHelper.getMultiChoiceListener());
	}

	public void startMultiChoice() {
		multiChoiceHelper.startActionMode((View) this);
	}

	public void finishMultiChoice() {
		multiChoiceHelper.finishActionMode();
	}

	public Menu getActionModeMenu() {
		return multiChoiceHelper.getActionMenu();
	}

	public boolean isActionModeActive() {
		return multiChoiceHelper.isActive();
	}

	public View getCustomView() {
		return multiChoiceHelper.getAnchorView();
	}

	public PopupMenu getCustomViewPopupMenu() {
		return multiChoiceHelper.getPopupMenu();
	}

	/**
	 * Checks positions 0 to getCount()-1, so an empty list checks nothing. In modal mode, the
	 * first check starts the action mode if none is running.
	 */
	public void checkAllItems() {
		for (int position = 0; position < getCount(); position++) {
			setItemChecked(position, true);
		}
	}

	@Override
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		itemClickListener = listener;
		super.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Example: after startMultiChoice with no selection, tapping row 3 checks row 3, and the
		// caller's listener is not called.
		if (multiChoiceHelper.isActive() && getCheckedItemCount() == 0) {
			setItemChecked(position, true);
		} else {
			if (itemClickListener != null) {
				itemClickListener.onItemClick(parent, view, position, id);
			}
		}
	}

}
