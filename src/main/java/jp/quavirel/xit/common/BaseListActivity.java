/*
 * List-screen counterpart of BaseActivity that applies AppUtils.setTransparentNavigationBar right
 * after the platform's onCreate.
 */
package jp.quavirel.xit.common;

import android.app.ListActivity;
import android.os.Bundle;

public abstract class BaseListActivity extends ListActivity
{
	private boolean flagOne = false;/* [要注意] flagOne,Two は利用しない */

	private boolean flagTwo = false;

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		AppUtils.setTransparentNavigationBar(this);
	}
}
