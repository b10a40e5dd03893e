/*
 * Checks that CopyLogManager keeps only twenty entries. Twenty-one results are added and
 * loadCopyLogs reads them back; the first-added Start entry must be gone and the final UserCancel
 * must sit last. Entries are compared against the resolved string resources, so getMessage returns
 * display text for each CopyLogMessage.
 */
package jp.quavirel.xit.common;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.List;

import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.xit.common.CopyLogManager.CopyLogEntry;
import jp.quavirel.xit.common.CopyLogManager.CopyLogEntry.CopyLogMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The move log written by the copy screen keeps the last 20 results, oldest first. */
@RunWith(RobolectricTestRunner.class)
public class CopyLogManagerTest {

	@Test
	public void keepsTheLastTwentyEntries() {
		Context ctx = RuntimeEnvironment.getApplication();
		CopyLogManager.addCopyLog(ctx, CopyLogMessage.Start);
		// Start, then 19 successes, then one cancel makes 21 entries, one over the cap, so exactly
		// one must fall off.
		for (int i = 0; i < 19; i++) {
			CopyLogManager.addCopyLog(ctx, CopyLogMessage.SuccessComplete);
		}
		CopyLogManager.addCopyLog(ctx, CopyLogMessage.UserCancel);
		List<CopyLogEntry> logs = CopyLogManager.loadCopyLogs(ctx);
		assertEquals(20, logs.size());
		// With Start dropped, index 0 is the first of the successes.
		assertEquals("the oldest one was dropped", ctx.getString(R.string.message_copylog_success_complete), logs.get(0).getMessage());
		assertEquals(ctx.getString(R.string.message_copylog_user_cancel), logs.get(19).getMessage());
	}
}
