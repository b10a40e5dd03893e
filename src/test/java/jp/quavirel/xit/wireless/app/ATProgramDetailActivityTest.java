package jp.quavirel.xit.wireless.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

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

	private static ATProgramDetailActivity open() {
		TunerServiceManager.getInstance().attach(RuntimeEnvironment.getApplication()); // as the viewing screen has done
		int now = (int) (System.currentTimeMillis() / 1000);
		// ProgramInfo2 slots as ProgramListView fills them: title = channel table id, subtitle = title,
		// priority = event id, seriesId = genre, count = CA flag
		ProgramInfo2 p = new ProgramInfo2();
		p.setTitle("TR_7fe00400");
		p.setSubtitle("ニュース7");
		p.setStartTime(now - 600);
		p.setEndTime(now + 1800);
		p.setPriority(1234);
		p.setDescription("今日のニュース");
		p.setSeriesId(0x00);
		p.setCount(0);
		Intent intent = new Intent()
				.putExtra("PROGRAM_DATA", p)
				.putExtra("RESERVATION_ID", ReservationUtil.noValue)
				.putExtra("TRANSITION_SOURCE", ReservationUtil.TransitionSource.PROGRAM_LIST_VIEW.name());
		return Robolectric.buildActivity(ATProgramDetailActivity.class, intent).setup().get();
	}

	@Test
	public void showsTheProgramAndReservesItThroughTheReservationEditor() {
		ATProgramDetailActivity a = open();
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

	@Test
	public void watchReturnsTheChannelToTheScreen() {
		ATProgramDetailActivity a = open();
		a.getActionBar().getCustomView().findViewById(R.id.select_ch_button).performClick();
		assertEquals(-7, shadowOf(a).getResultCode());
		assertEquals("TR_7fe00400", shadowOf(a).getResultIntent().getStringExtra("channelTableId"));
	}
}
