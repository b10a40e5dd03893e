/*
 * Holds one broadcast channel row read from a content provider, plus list-only state: selected and
 * favorite flags, user data and display positions. Rows arrive three ways: fillFromCursor copies a
 * caller's cursor row, loadByChannelId fetches one row by id, and the two static searches build
 * new objects from matching rows. Every path rejects a null or empty number or name and any
 * broadcast type other than 0, 1 or 2. Static helpers sort lists by type and service id, map a
 * type string to a code and read hex fields from a channel id.
 */
package jp.quavirel.xit.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * チャンネルデータクラス
 *
 */
public class ChannelData {
	/**
	 * Column order is fixed: every reader fetches by index 0 to 8, so adding or reordering names
	 * here shifts every getInt and getString below.
	 */
	private static String projection[] = {
		"channelId",
		"channelNumber",
		"broadcastType",
		"channelName",
		"channelNr",
		"serviceType",
		"serviceID",
		"transportStreamID",
		"remoteProhibit"
	};
	private static String whereChannelId = 
		"channelId = ?";
	private static String whereBroadcastAndNumber = 
		"broadcastType = ? AND channelNr = ?";
	private static String whereBroadcastAndService = 
		"broadcastType = ? AND serviceID = ?";



	// チャネルID
	private String channelId;

	// チャネル番号
	private String channelNumber;

	// 放送種別
	private int broadcastType;

	// チャネル名称
	private String channelName;

	// 3桁チャンネル番号
	private int channelNr;

	// サービス種別
	private int serviceType;

	// サービスＩＤ
	private int serviceId;

	// トランスポートストリームＩＤ
	private int transportStreamId;

	// 選局済みフラグ(チャンネルリスト用)
	private boolean selected = false;

	// お気に入りフラグ(チャンネルリスト用)
	private boolean favorite = false;

	// チャンネルリストに載せるデータ
	private String userData = null;

	// チャンネルリストの表示位置
	private int displayIndex = 0;
	/**
	 * Set together with displayIndex by setDisplayPositions, from its list_index argument.
	 */
	private int displaySubIndex = 0;

	// 予約
	private int reserved = 0;
	private int remoteProhibit = 0;

	/**
	 * カーソルからデータを読み込む
	 * @param c カーソル
	 */
	public boolean fillFromCursor(Cursor c) {
		// Expects the cursor already positioned on a row laid out as projection; these logging
		// reads happen outside the try block below.
		AppLogger.logDebug("StationTV", "ChannelData#setData");
		AppLogger.logDebug("StationTV", ">> channel id : " + c.getString(0));
		AppLogger.logDebug("StationTV", ">> channel number :" + c.getString(1));
		AppLogger.logDebug("StationTV", ">> channel name :" + c.getString(3));
		AppLogger.logDebug("StationTV", ">> broadcast type : " + c.getInt(2));

		try {
			this.channelId = c.getString(0);
			this.channelNumber = c.getString(1);
			this.broadcastType = c.getInt(2);
			this.channelName = c.getString(3);
			this.channelNr = c.getInt(4);
			this.serviceType = c.getInt(5);
			this.serviceId = c.getInt(6);
			this.transportStreamId = c.getInt(7);
			// remoteProhibit is read in its own try, so a cursor without column 8 still loads; the
			// field then keeps its earlier value.
			try {
				this.remoteProhibit = c.getInt(8);
			// 列が取得できない場合は無視する
			} catch (Exception e) {
			}

			// チャンネルＩＤ・チャンネル番号・チャンネル名のいずれかが存在しない場合は false を返す。
			if (this.channelId == null || this.channelNumber == null
					|| this.channelName == null) {
				// Fields assigned above stay in place when false is returned, so a rejected object
				// still carries the partial row.
				return false;
			}
			if (this.channelId.isEmpty() || this.channelNumber.isEmpty()
					|| this.channelName.isEmpty()) {
				return false;
			}

			// 放送種別ごとに選局済みフラグを設定する。
			switch (this.broadcastType) {
				// TD is selected only when the third character of the number is '1', e.g. "011" is
				// selected while "012" or "01" are not.
				case 0: // TD
					if (this.channelNumber.length() >= 3
							&& this.channelNumber.charAt(2) == '1') {
						selected = true;
					}
					break;
				case 1: // BS
					// A non-numeric BS number throws here and the outer catch returns false; 290
					// to 299 stay unselected, e.g. 291 is not selected while 101 is.
					int ps = Integer.parseInt(this.channelNumber);
					if (ps < 290 || ps >= 300) {
						selected = true;
					}
					break;
				case 2: // CS
					// CS rows are always selected. No branch ever clears selected, so a true value
					// set earlier survives this method.
					selected = true;
					break;
				default:
					return false;
			}
		} catch (Exception e) {
			AppLogger.logInfo("StationTV", "ChannelData#setData error : "
					+ e.getMessage());
			return false;
		}

		AppLogger.logError("StationTV", "ChannelData#setData : true");
		return true;
	}
	
	/**
	 * チャンネルデータ読み込み
	 * @param context
	 * @return true:正常 false:異常
	 */
	public boolean loadByChannelId(Context context, String iChannelId) {
		// A null id fails at once without touching any field.
		if (iChannelId == null) {
			return false;
		}
		this.channelId = iChannelId;
		// 本メソッド通過で選局済み判定を行うので予め下駄をはかせる。
		this.selected  = true;

		// fillFromProvider never sets selected, so the true set above is what callers see, and it
		// stays true even when this returns false.
		if (!fillFromProvider(context, this.channelId)) {
			return false;
		}

		return true;
	}

	/* チャンネルIDでContentProviderからチャンネルデータを読み込む */
	private boolean fillFromProvider(Context context, String iChannelId) {
		// The base URI comes from the preference key ContentProviderUriKey with "channel"
		// appended; the three query methods all build it this way.
		SharedPreferences sp = context.getSharedPreferences(AppPrefs.packageName, Context.MODE_PRIVATE);
		String contentProviderUri = sp.getString("ContentProviderUriKey", null);
		
		Uri uri = Uri.parse(contentProviderUri + "channel");
		
		String selectionArgs[] = { iChannelId };
		
		AppLogger.logDebug("StationTV", "ChannelData#getChannelList content provider uri : " + uri);
	
		Cursor cursor;
		try {
			cursor = context.getContentResolver().query(uri, projection,
					whereChannelId, selectionArgs, null);
		} catch (Exception e) {
			AppLogger.logInfo("StationTV", "ChannelData#getChannelList error : "
					+ e.getMessage());
			return false;
		}
	
		if (cursor == null) {
			AppLogger.logDebug("StationTV",
					"ChannelData#getChannelList : cursor is null");
			return false;
		}
	
		cursor.moveToFirst();
	
		// Each matching row overwrites the fields, so with several rows the last one wins; with
		// none, the fields keep what they held, and a new object then fails on its null number.
		while (!cursor.isAfterLast()) {
			this.channelNumber = cursor.getString(1);
			this.broadcastType = cursor.getInt(2);
			this.channelName = cursor.getString(3);
			this.channelNr = cursor.getInt(4);
			this.serviceType = cursor.getInt(5);
			this.serviceId = cursor.getInt(6);
			this.transportStreamId = cursor.getInt(7);
			this.remoteProhibit = cursor.getInt(8);
			cursor.moveToNext();
		}
	
		cursor.close();
	
		if (this.channelNumber != null) {
			if (this.channelNumber.isEmpty() == true) {
				return false;
			}
		} else {
			return false;
		}
		if (this.channelName != null) {
			if (this.channelName.isEmpty() == true) {
				return false;
			}
		} else {
			return false;
		}
	
		// channelId is not re-checked, since the caller supplied it; only types 0, 1 and 2 pass.
		if (this.broadcastType == 0
				|| this.broadcastType == 1
				|| this.broadcastType == 2) {
			return true;
		}
		return false;
	}
	
	/**
	 * チャンネル情報から三桁チャンネル検索を実行する
	 * @param context Context
	 */
	public static List<ChannelData> getChannelsByThreeDigitNumber(Context context, final int iBroadcastType, final int iNr){
		AppLogger.logError("StationTV","Enter getChannelDataByThreeDigitalNumber broadcastType = " + iBroadcastType + ", threeDigitalNumber = " + iNr);
		
		List<ChannelData> channelList = new ArrayList<ChannelData>();
		
		SharedPreferences sp = context.getSharedPreferences(AppPrefs.packageName, Context.MODE_PRIVATE);
		String contentProviderUri = sp.getString("ContentProviderUriKey", null);

		Uri uri = Uri.parse(contentProviderUri + "channel");

		// Both ints go in as decimal strings, in the placeholder order of whereBroadcastAndNumber.
		String selectionArgs[] = { iBroadcastType + "", iNr + "" };
		
		AppLogger.logDebug("StationTV", "ChannelData#getChannelDataByThreeDigitalNumber content provider uri : " + uri);
	
		Cursor cursor;
		try {
			cursor = context.getContentResolver().query(uri, projection,
					whereBroadcastAndNumber, selectionArgs, null);
		} catch (Exception e) {
			AppLogger.logInfo("StationTV", "ChannelData#getChannelDataByThreeDigitalNumber error : "
					+ e.getMessage());
			// Every failure returns the list built so far, so callers always get a list, never
			// null.
			return channelList;
		}
	
		if (cursor == null) {
			AppLogger.logDebug("StationTV",
					"ChannelData#getChannelDataByThreeDigitalNumber : cursor is null");
			return channelList;
		}
	
		cursor.moveToFirst();
	
		boolean isChannelDataValid;
		// Each row becomes a new object, and rows with a null or empty number or name, or a type
		// outside 0 to 2, are skipped. selected stays false, because these rows never pass through
		// the selection rules.
		while (!cursor.isAfterLast()) {
			ChannelData channelData = new ChannelData();
			channelData.channelId = cursor.getString(0);
			channelData.channelNumber = cursor.getString(1);
			channelData.broadcastType = cursor.getInt(2);
			channelData.channelName = cursor.getString(3);
			channelData.channelNr = cursor.getInt(4);
			channelData.serviceType = cursor.getInt(5);
			channelData.serviceId = cursor.getInt(6);
			channelData.transportStreamId = cursor.getInt(7);
			channelData.remoteProhibit = cursor.getInt(8);
	
			isChannelDataValid = true;
	
			if (channelData.channelNumber != null) {
				if (channelData.channelNumber.isEmpty() == true) {
					isChannelDataValid = false;
				}
			} else {
				isChannelDataValid = false;
			}
			if (channelData.channelName != null) {
				if (channelData.channelName.isEmpty() == true) {
					isChannelDataValid = false;
				}
			} else {
				isChannelDataValid = false;
			}
	
			if (channelData.broadcastType != 0
					&& channelData.broadcastType != 1
					&& channelData.broadcastType != 2) {
				isChannelDataValid = false;
			}
			
			if (isChannelDataValid) {
				channelList.add(channelData);
			}
			
			cursor.moveToNext();
		}
	
		cursor.close();
		AppLogger.logError("StationTV","Exit getChannelDataByThreeDigitalNumber channelList.size = " + channelList.size());
		return channelList;
	}

	/**
	 * チャンネル情報からService ID検索を実行する
	 * @param context Context
	 */
	public static List<ChannelData> getChannelsByServiceId(Context context, final int iBroadcastType, final int iServiceId){
		AppLogger.logError("StationTV","Enter getChannelDataByThreeDigitalNumber broadcastType = " + iBroadcastType + ", serviceID = " + iServiceId);
	
		List<ChannelData> channelList = new ArrayList<ChannelData>();
		
		SharedPreferences sp = context.getSharedPreferences(AppPrefs.packageName, Context.MODE_PRIVATE);
		String contentProviderUri = sp.getString("ContentProviderUriKey", null);

		Uri uri = Uri.parse(contentProviderUri + "channel");

		// Same flow as the three-digit search, but matched on broadcastType and serviceID.
		String selectionArgs[] = { iBroadcastType + "", iServiceId + "" };
		
		AppLogger.logDebug("StationTV", "ChannelData#getChannelDataByThreeDigitalNumber content provider uri : " + uri);
	
		Cursor cursor;
		try {
			cursor = context.getContentResolver().query(uri, projection,
					whereBroadcastAndService, selectionArgs, null);
		} catch (Exception e) {
			AppLogger.logInfo("StationTV", "ChannelData#getChannelDataByServiceID error : "
					+ e.getMessage());
			return channelList;
		}
	
		if (cursor == null) {
			AppLogger.logDebug("StationTV",
					"ChannelData#getChannelDataByServiceID : cursor is null");
			return channelList;
		}
	
		cursor.moveToFirst();
	
		boolean isChannelDataValid;
		while (!cursor.isAfterLast()) {
			ChannelData channelData = new ChannelData();
			channelData.channelId = cursor.getString(0);
			channelData.channelNumber = cursor.getString(1);
			channelData.broadcastType = cursor.getInt(2);
			channelData.channelName = cursor.getString(3);
			channelData.channelNr = cursor.getInt(4);
			channelData.serviceType = cursor.getInt(5);
			channelData.serviceId = cursor.getInt(6);
			channelData.transportStreamId = cursor.getInt(7);
			channelData.remoteProhibit = cursor.getInt(8);
	
			isChannelDataValid = true;
	
			if (channelData.channelNumber != null) {
				if (channelData.channelNumber.isEmpty() == true) {
					isChannelDataValid = false;
				}
			} else {
				isChannelDataValid = false;
			}
			if (channelData.channelName != null) {
				if (channelData.channelName.isEmpty() == true) {
					isChannelDataValid = false;
				}
			} else {
				isChannelDataValid = false;
			}
	
			if (channelData.broadcastType != 0
					&& channelData.broadcastType != 1
					&& channelData.broadcastType != 2) {
				isChannelDataValid = false;
			}
	
			if (isChannelDataValid) {
				channelList.add(channelData);
			}
	
			cursor.moveToNext();
		}
	
		cursor.close();
	
		AppLogger.logError("StationTV","Exit getChannelDataByServiceID channelList.size = " + channelList.size());
		return channelList;
	}

	// 選局済みかどうかを取得
	public boolean isSelected() {
		return selected;
	}

	// 選局済みか否かを設定
	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	// お気に入りかどうかを取得
	public boolean isFavorite() {
		return favorite;
	}

	// お気に入りか否かを設定
	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}

	// チャンネルIDを取得
	public String getChannelId() {
		return this.channelId;
	}

	// 放送種別を取得
	public int getBroadcastType() {
		return this.broadcastType;
	}

	// チャンネル番号を取得
	public String getChannelNumber() {
		return this.channelNumber;
	}

	// チャンネル名を取得
	public String getChannelName() {
		return this.channelName;
	}

	// チャンネルリストに載せるデータ
	public void setUserData(String data) {
		this.userData = data;
	}
	public String getUserData() {
		return this.userData;
	}

	/**
	 * チャンネルリストの表示位置を設定
	 */
	public void setDisplayPositions(int array_index, int list_index) {
		this.displayIndex = array_index;
		this.displaySubIndex = list_index;
	}
	/**
	 * チャンネルリストの表示位置を取得
	 */
	public int getDisplayIndex() {
		return this.displayIndex;
	}
	public int getDisplaySubIndex() {
		return this.displaySubIndex;
	}

	public int getChannelNr() {
		return this.channelNr;
	}
	public int getRemoteProhibit() {
		return this.remoteProhibit;
	}

	public int getServiceType() {
		return this.serviceType;
	}
	public int getServiceId() {
		return this.serviceId;
	}
	public int getTransportStreamId() {
		return this.transportStreamId;
	}

	/**
	 * チャンネル番号の4文字目の"-"以降の値を取得
	 */
	public int getTrailingNumber() {
		int tailnum = 0;
		// Needs at least five characters with '-' exactly at index 3, e.g. "011-2" gives 2 and
		// "011-12" gives 12, while "0112" or "01-23" give 0. A non-numeric tail makes parseInt
		// throw.
		if (this.channelNumber.length() >= 5) {
			StringBuilder ssb = new StringBuilder(this.channelNumber);
			int indexPrio = ssb.indexOf("-", 3);

			if (indexPrio == 3) {
				tailnum = Integer.parseInt(ssb.substring(indexPrio + 1, this.channelNumber.length()));
			}
		}
		return tailnum;
	}


	/**
	 * チャンネルデータソートメソッド
	 */
	public static void sortChannels(List<ChannelData> iDataList)
	{
		// Orders by broadcast type first, then by service id. For TD the ids are first rearranged
		// by packFlags, so the order follows the packed value rather than the raw id.
		Collections.sort(iDataList, new Comparator<ChannelData>() {
			public int compare(ChannelData lho, ChannelData rho) {
				int bdType1 = lho.getBroadcastType();
				int bdType2 = rho.getBroadcastType();
				if (bdType1 != bdType2) {
					return bdType1 - bdType2;
				}

				int sid1 = lho.getServiceId();
				int sid2 = rho.getServiceId();
				if (bdType1 == 0) { // TD
					sid1 = packFlags(sid1, lho.getTrailingNumber());
					sid2 = packFlags(sid2, rho.getTrailingNumber());
				}
				return sid1 - sid2;
			}
		});
	}
	/**
	 * Rebuilds the id bit by bit: bits 7-8 move up to 14-15, bits 0-6 stay, bit 9 moves down to
	 * bit 7, and bits 10-15 move to 8-13 only when iOneSeg is non-zero. Example: 0x0280 has bits 7
	 * and 9, giving 0x4000 plus 0x0080, that is 0x4080. Bits above 15 are dropped.
	 */
	private static int packFlags(int iSid, int iOneSeg) {
		// サービスIDのビットを並べ替えてソート用の値を作る
		int flags = 0;

		// ビット7-8を上位へ移動
		flags |= ( iSid&(0x03<<7) ) << 7;
		// 下位7ビット
		flags |= iSid&0x7F;
		// ビット9
		flags |= ( iSid&(0x01<<9) ) >> 2;

		// "-"以降の値がある場合はビット10-15も加える
		if (iOneSeg != 0) {
			// When the trailing number is 0, ids that differ only in bits 10-15 pack to the same
			// value and compare equal.
			flags |= ( iSid&(0x3F<<10) ) >> 2;
		}
		return flags;
	}

	/**
	 * 放送種別から放送種別コードを取得する
	 * @return 放送種別コード（1:BS 2:CS 0:TD・その他 -1:不正）
	 */
	public static int getBroadcastTypeCode(String iBroadcastType) {
		int broadcastTypeCode = -1;
		// Only the first two characters matter: "BS" gives 1, "CS" gives 2, and any other pair,
		// "TR" included, gives 0; null or a string shorter than two gives -1. E.g. "BS4" gives 1
		// and "B" gives -1.
		if (iBroadcastType != null && 2 <= iBroadcastType.length())
		{
			String bc = iBroadcastType.substring( 0, 2 );
			if ( 0 == bc.compareTo( "BS" ) )
			{
				broadcastTypeCode = 1;
			}
			else if ( 0 == bc.compareTo( "CS" ) )
			{
				broadcastTypeCode = 2;
			}
			else if ( 0 == bc.compareTo( "TR" ) )
			{
				broadcastTypeCode = 0;
			}
			else
			{
				broadcastTypeCode = 0;
			}
		}
		return broadcastTypeCode;
	}

	/**
	 * 後ろ4文字を16進数として解析する
	 * @param iChannelId　チャンネルID
	 * @return 解析結果（失敗時は0）
	 */
	public static int parseLastHex4(String iChannelId) {
		int result = 0;
		// Strings shorter than four and non-hex text both give 0, so a failure looks like a real
		// zero; e.g. "xab12" reads "ab12", giving 43794.
		if (iChannelId != null && 4 <= iChannelId.length()) {
			int len = iChannelId.length();
			try {
				result = Integer.parseInt(iChannelId.substring(len-4, len), 16);
			} catch (Exception e) {
			}
		}
		return result;
	}

	/**
	 * 後ろから9文字目から4文字を16進数として解析する
	 * @param iChannelId　チャンネルID
	 * @return 解析結果（失敗時は0）
	 */
	public static int parseHexAtEnd9(String iChannelId) {
		int result = 0;
		if (iChannelId != null && 9 <= iChannelId.length()) {
			int len = iChannelId.length();
			try {
				// Reads the four characters ending five before the end, skipping the last five;
				// e.g. "abcd1234x" reads "abcd", giving 43981.
				result = Integer.parseInt(iChannelId.substring(len-9, len-5), 16);
			} catch (Exception e) {
			}
		}
		return result;
	}

}
