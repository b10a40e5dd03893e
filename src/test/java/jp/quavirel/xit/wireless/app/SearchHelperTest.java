package jp.quavirel.xit.wireless.app;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.Arrays;

import jp.quavirel.xit.common.QueryClause;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The program search: the SQL built from its conditions, and the keyword history. */
@RunWith(RobolectricTestRunner.class)
public class SearchHelperTest {

	@Test
	public void everyConditionBecomesAParameterAndAGenreNameKeywordAlsoMatchesItsCodes() {
		QueryClause q = SearchHelper.buildEventQuery("100", "200", "ドラマ", 1, 3);
		assertEquals("creationTime >= ? AND creationTime < ? AND channelTableID LIKE ?"
				+ " AND genre1 >= ? AND genre1 < ? AND (title LIKE ?  OR description LIKE ?  OR longDescription LIKE ?"
				+ " OR genre1 = ?".repeat(18) + ")", q.getSelection());
		String[] args = q.getSelectionArgs();
		assertEquals(Arrays.asList("100", "200", "%BS%", "48", "64", "%ドラマ%", "%ドラマ%", "%ドラマ%", "48"),
				Arrays.asList(args).subList(0, 9));
		// main type 0x3 gives its 16 codes, then the sub names 国内ドラマ (0x30) and 海外ドラマ (0x31)
		assertEquals(Arrays.asList("63", "48", "49"), Arrays.asList(args).subList(23, 26));

		// "その他" (12) means genre codes from 0xF0 up; no condition gives an empty clause
		assertEquals("genre1 >= ?", SearchHelper.buildEventQuery(null, null, "", -1, 12).getSelection());
		assertEquals("", SearchHelper.buildEventQuery(null, null, null, -1, -1).getSelection());
	}

	@Test
	public void keywordHistoryPutsTheLatestFirstWithoutRepeatsAndKeepsTwenty() {
		Context ctx = RuntimeEnvironment.getApplication();
		for (int i = 0; i < 22; i++) SearchHelper.addKeywordHistory(ctx, "k" + i);
		SearchHelper.addKeywordHistory(ctx, "k20");
		assertEquals(20, SearchHelper.getKeywordHistory(ctx).size());
		assertEquals(Arrays.asList("k20", "k21", "k19"), SearchHelper.getKeywordHistory(ctx).subList(0, 3));
		assertEquals("k2", SearchHelper.getKeywordHistory(ctx).get(19));
	}
}
