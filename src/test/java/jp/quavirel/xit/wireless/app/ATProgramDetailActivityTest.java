package jp.quavirel.xit.wireless.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import jp.co.quavirel.standin.TunerBox;

import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.xit.common.ProgramInfo2;
import jp.quavirel.xit.common.TunerServiceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The program detail screen opened from the program guide: details, reserve, watch. */
@RunWith(RobolectricTestRunner.class)
public class ATProgramDetailActivityTest {

	/** The detail screen's intent as the program guide sends it. */
	private static Intent detail(String channelId) {
		int now = (int) (System.currentTimeMillis() / 1000);
		// ProgramInfo2 slots as ProgramListView fills them: title = channel table id, subtitle = title,
		// priority = event id, seriesId = genre, count = CA flag
		ProgramInfo2 p = new ProgramInfo2();
		p.setTitle(channelId);
		p.setSubtitle("ニュース7");
		p.setStartTime(now - 600);
		p.setEndTime(now + 1800);
		p.setPriority(1234);
		p.setDescription("今日のニュース");
		p.setSeriesId(0x00);
		p.setCount(0);
		return new Intent(RuntimeEnvironment.getApplication(), ATProgramDetailActivity.class)
				.putExtra("PROGRAM_DATA", p)
				.putExtra("RESERVATION_ID", ReservationUtil.noValue)
				.putExtra("TRANSITION_SOURCE", ReservationUtil.TransitionSource.PROGRAM_LIST_VIEW.name());
	}

	@Test
	public void showsTheProgramAndReservesItThroughTheReservationEditor() {
		TunerServiceManager.getInstance().attach(RuntimeEnvironment.getApplication()); // as the viewing screen has done
		ATProgramDetailActivity a = Robolectric.buildActivity(ATProgramDetailActivity.class, detail("TR_7fe00400")).setup().get();
		assertEquals("ニュース7", ((TextView) a.findViewById(R.id.title_text)).getText().toString());
		assertEquals("今日のニュース", ((TextView) a.findViewById(R.id.program_detail_text)).getText().toString());

		a.getActionBar().getCustomView().findViewById(R.id.reserve_button).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(ATReservationEditActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(0, next.getIntExtra("RESERVATION_MODE", -1));
		Reservation r = (Reservation) next.getSerializableExtra("RESERVATION_ENTITY");
		assertEquals("ニュース7", r.getTitle());
		assertEquals(1234, r.getEventId());
		assertEquals(2400, r.getDuration());
		assertEquals("TR_7fe00400", r.getChannelId());
	}

	/** Watch, on the viewing screen and the tuner: the detail opened as the guide opens it hands the channel back and the screen tunes it. */
	@Test
	public void watchTunesTheScreenToTheProgramsChannel() throws Exception {
		ListsStand stand = new ListsStand();
		ATScreenActivity screen = stand.screen();
		screen.startActivityForResult(detail("TR_1032"), 0); // as the guide's tap does
		Intent opened = shadowOf(screen).getNextStartedActivityForResult().intent;
		ATProgramDetailActivity a = Robolectric.buildActivity(ATProgramDetailActivity.class, opened).setup().get();
		View watch = a.getActionBar().getCustomView().findViewById(R.id.select_ch_button);
		assertEquals(View.VISIBLE, watch.getVisibility()); // on air
		watch.performClick();
		assertEquals(-7, shadowOf(a).getResultCode());
		shadowOf(screen).receiveResult(opened, -7, shadowOf(a).getResultIntent());
		ListsStand.until(() -> TunerBox.get().changes().contains("selectChannel TR_1032"));
	}
}
