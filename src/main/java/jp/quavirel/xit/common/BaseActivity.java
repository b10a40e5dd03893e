/*
 * Base screen that applies the transparent navigation bar setting when created and tracks back key
 * events, so subclasses can react only to a completed back press.
 */
package jp.quavirel.xit.common;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

public abstract class BaseActivity extends Activity
{
	private boolean backKeyPending = false;

	private boolean backKeyHeld = false;

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		AppUtils.setTransparentNavigationBar(this);
	}

	/**
	 * Returns true only on the ACTION_UP that ends a back press whose first ACTION_DOWN had repeat
	 * count 0. Held-key repeats keep the press pending, and any other action resets it. Other keys
	 * return false and leave the state unchanged.
	 */
	public boolean handleBackKey(final android.view.KeyEvent event)
	{
		boolean ret = false;

		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
		{
			if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0)
			{
				this.backKeyHeld = true;
			}
			if (event.getAction() == KeyEvent.ACTION_DOWN)
			{
				this.backKeyPending = true;
			} else if (event.getAction() == KeyEvent.ACTION_UP && this.backKeyHeld)
			{
				this.backKeyHeld = false;
				if (this.backKeyPending)
				{
					ret = true;
				}
				this.backKeyPending = false;
			} else
			{
				this.backKeyPending = false;
			}
		}
		return ret;
	}
}
