/*
 * Builds content URIs for the provider's tables, all under the one authority that getAuthority
 * returns; each nested class holds a table's base URI and, for some tables, a helper that puts a
 * parent segment before the table name.
 */
package jp.co.quavirel.db;

import android.net.Uri;

public class ProviderUris {
	// コンテンツプロバイダのオーソリティ
	public static String getAuthority() {
		// Both sides are the same literal, so the test is always true and every URI uses
		// "stationmobile2_lucastation.provider".
		if ("lucastation".equals("lucastation")) {
			return "stationmobile2_lucastation.provider";
		} else {
			return "stationmobile2_xit.wireless.provider";
		}
	}

	// 録画コンテンツ
	public static class RecContentUris {
		public static final Uri uri = Uri.parse("content://" + getAuthority() + "/reccontent");

		public static Uri uriForParent(String parentValue) {
			return Uri.parse("content://" + getAuthority() + "/" + parentValue + "/reccontent");
		}
	}

	// チャンネルリスト
	public static class ChannelUris {
		public static final Uri uri = Uri.parse("content://" + getAuthority() + "/channel");

		public static Uri uriForParent(String parentValue) {
			return Uri.parse("content://" + getAuthority() + "/" + parentValue + "/channel");
		}
	}

	// 予約リスト
	public static class ReservationUris {
		public static final Uri uri = Uri.parse("content://" + getAuthority() + "/reservation");

		public static Uri uriForParent(String parentValue) {
			return Uri.parse("content://" + getAuthority() + "/" + parentValue + "/reservation");
		}
	}

	// 番組表
	public static class EventUris {
		public static final Uri uri = Uri.parse("content://" + getAuthority() + "/event");

		public static Uri uriForParent(String parentValue) {
			return Uri.parse("content://" + getAuthority() + "/" + parentValue + "/event");
		}
	}

	public static class RecdayUris {
		public static final Uri uri = Uri.parse("content://" + getAuthority() + "/recday");
	}

	// コピーコンテンツテーブル
	public static class CopyContentUris {
		public static final Uri uri = Uri.parse("content://" + getAuthority() + "/copycontent");
	}
}
