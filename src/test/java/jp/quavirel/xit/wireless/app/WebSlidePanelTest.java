package jp.quavirel.xit.wireless.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.PopupMenu;

import jp.quavirel.lucastation.wireless.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPopupMenu;

/** The split-bar web panel's toolbar: back, reload, the bookmark list, and adding the page as a bookmark. */
@RunWith(RobolectricTestRunner.class)
public class WebSlidePanelTest {

	@Test
	public void toolbarNavigatesAndBookmarksTheCurrentPage() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		WebView web = new WebView(a);
		WebSlidePanel panel = new WebSlidePanel(a);
		panel.setupPanels(1, web, 48, new ProgressBar(a), null);
		a.setContentView(panel);
		web.loadUrl("http://127.0.0.1/news");
		ViewGroup toolbar = (ViewGroup) panel.getChildAt(0);

		shadowOf(web).setCanGoBack(true);
		toolbar.getChildAt(0).performClick(); // back
		toolbar.getChildAt(2).performClick(); // reload
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertEquals(1, shadowOf(web).getReloadInvocations());

		toolbar.getChildAt(4).performClick(); // bookmark list
		assertEquals(ATFavoritePageListActivity.class.getName(),
				shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());

		toolbar.getChildAt(toolbar.getChildCount() - 1).performClick(); // menu → add to bookmarks
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(new RoboMenuItem(R.id.menu_item_web_favorite_page_add));
		FavoritePageStore.load(a);
		assertEquals(1, FavoritePageStore.size());
		assertEquals("http://127.0.0.1/news", FavoritePageStore.getUrl(0));
	}
}
