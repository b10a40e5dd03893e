package jp.quavirel.xit.wireless.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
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

	/** Job 10 on the viewing screen: the split bar's web panel searches the program on air by its title, and a page
	 *  chosen in the bookmark list opens in the panel. */
	@Test
	public void screenWebPanelSearchesTheTitleOnAirAndOpensTheChosenBookmark() throws Exception {
		ATScreenActivity screen = new ListsStand().screen();
		android.net.DhcpInfo wifi = new android.net.DhcpInfo(); // the phone on a Wi-Fi with a gateway
		wifi.gateway = 0x0100007f;
		shadowOf((android.net.wifi.WifiManager) screen.getSystemService(android.content.Context.WIFI_SERVICE)).setDhcpInfo(wifi);
		ATSplitBar bar = (ATSplitBar) screen.findViewById(R.id.slidbar);
		bar.onTapped(screen.findViewById(R.id.buttonweb_tab));
		WebView web = (WebView) screen.findViewById(R.id.webview);
		WebSlidePanel panel = org.robolectric.util.ReflectionHelpers.getField(bar, "webPanel");
		ViewGroup toolbar = (ViewGroup) panel.getChildAt(0);

		toolbar.getChildAt(toolbar.getChildCount() - 1).performClick(); // menu → search the title on the web
		shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener()
				.onMenuItemClick(new RoboMenuItem(R.id.dtv_web_interlock__item));
		String title = java.net.URLEncoder.encode("ニュース７", "UTF-8");
		assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().endsWith(title));

		toolbar.getChildAt(4).performClick(); // the bookmark list, which answers with the chosen page
		android.content.Intent list = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(ATFavoritePageListActivity.class.getName(), list.getComponent().getClassName());
		shadowOf(screen).receiveResult(list, -6, new android.content.Intent().putExtra("url", "http://127.0.0.1/news"));
		assertEquals("http://127.0.0.1/news", shadowOf(web).getLastLoadedUrl());
	}

	/** Job 10, the data-broadcast overlay: on a system Crosswalk runs on, the screen loads it see-through into the
	 *  Crosswalk view; the tuner's web-surfing notice opens the web panel, its end hides the overlay. */
	@Test
	public void dataBroadcastOverlayRunsInTheCrosswalkViewAndTheTunerOpensTheWebPanel() throws Exception {
		ListsStand stand = new ListsStand();
		int sdk = android.os.Build.VERSION.SDK_INT;
		org.robolectric.util.ReflectionHelpers.setStaticField(android.os.Build.VERSION.class, "SDK_INT", 26);
		try {
			ATScreenActivity screen = stand.screen();
			org.xwalk.core.XWalkView overlay = (org.xwalk.core.XWalkView) screen.findViewById(R.id.xwalk_webview);
			assertTrue(shadowOf((WebView) overlay.getChildAt(1)).getLastLoadedUrl()
					.startsWith("file:///android_asset/xit_foa_at/spa/index.html?ohd="));
			assertEquals(false, ((android.view.TextureView) overlay.getChildAt(0)).isOpaque());

			ATSplitBar bar = (ATSplitBar) screen.findViewById(R.id.slidbar);
			for (int operation = 0; operation < 2; operation++) { // the tuner's notice (1038): 0 web surfing on the preview, 1 its end
				android.os.Message notice = android.os.Message.obtain(null, 1038);
				notice.getData().putParcelable("WebSurfingOnPreviewControlParam",
						new jp.co.quavirel.AirTunerService.Message.WebSurfingOnPreviewControlParam(operation, 0));
				screen.handleMessage(notice);
				if (operation == 0) {
					assertEquals(android.view.View.VISIBLE, overlay.getVisibility());
				}
			}
			assertEquals(1, (int) org.robolectric.util.ReflectionHelpers.getField(bar, "currentMode"));
			assertEquals(android.view.View.GONE, overlay.getVisibility());
		} finally {
			org.robolectric.util.ReflectionHelpers.setStaticField(android.os.Build.VERSION.class, "SDK_INT", sdk);
		}
	}
}
