/*
 * Linear layout base that keeps its Context and a set of shared layout parameter presets, with
 * helpers to toggle visibility, swap in a single child and dismiss the soft keyboard.
 */
package jp.quavirel.xit.common;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

public abstract class BaseLinearLayout extends LinearLayout
{
	/**
	 * Each preset is one static object shared by every user, so a change to one reaches all views
	 * laid out with it; applyWeights, for example, sets the weight on two of them.
	 */
	public static final LinearLayout.LayoutParams MATCH_PARENT = new LinearLayout.LayoutParams(
		ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

	public static final LinearLayout.LayoutParams MATCH_WRAP = new LinearLayout.LayoutParams(
		ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

	/**
	 * A zero width or height combined with a weight lets LinearLayout divide the leftover space by
	 * weight.
	 */
	public static final LinearLayout.LayoutParams WEIGHT_WIDTH_PARAMS
	= new LinearLayout.LayoutParams(0,
		android.view.ViewGroup.LayoutParams.MATCH_PARENT);

	public static final LinearLayout.LayoutParams WEIGHT_HEIGHT_PARAMS
	= new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
		0);

	public static final LinearLayout.LayoutParams WRAP_WIDTH_PARAMS
	= new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
		android.view.ViewGroup.LayoutParams.MATCH_PARENT);


	public BaseLinearLayout(final Context context)
	{
		super(context);
		this.context = context;
	}

	public Context context;

	public void setVisibility(final boolean isVisible)
	{
		// False maps to GONE, which frees the layout space, rather than to INVISIBLE.
		if(isVisible)
		{
			this.setVisibility(View.VISIBLE);
		} else
		{
			this.setVisibility(View.GONE);
		}
	}

	/**
	 * Sets the weight of the weighted layout params and fills the parent.
	 * The arguments are not used.
	 */
	public void applyWeights(final int index, final View childView, final int currentIndex)
	{
		WEIGHT_WIDTH_PARAMS.weight = 1f;
		WEIGHT_HEIGHT_PARAMS.weight = 1f;
		this.setLayoutParams(MATCH_PARENT);

	}

	public void replaceContent(final View parent)
	{
		// Removing all children first means the layout ends up holding exactly one child, which
		// fills it.
		this.removeAllViews();
		this.addView(parent, MATCH_PARENT);
	}

	public void hideKeyboard(final View view)
	{
		// Works through the given view's window token, so that view should be attached to a
		// window.
		final InputMethodManager imm = (InputMethodManager)this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

}
