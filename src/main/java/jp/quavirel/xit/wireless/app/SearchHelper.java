/*
 * Builds a parameterised SQL WHERE clause for searching programme events, and keeps a keyword
 * search history in SharedPreferences. buildEventQuery joins the date, broadcast, main-genre and
 * keyword conditions with AND, adding each value to params in the same order as its placeholder.
 * The keyword condition also matches genre codes that findGenreIdsByKeyword finds by substring
 * search in the two name tables. The history is a count key plus indexed keys; addKeywordHistory
 * rewrites them with the newest keyword at index 0, and getKeywordHistory reads them back.
 */
package jp.quavirel.xit.wireless.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.quavirel.xit.common.AppLogger;
import jp.quavirel.xit.common.QueryClause;

/**
 * 番組表アプリでの検索ヘルパークラス.
 */
public class SearchHelper
{
    /** ジャンルの大項目に対応する名前 */
    private static final Map<Integer, String> genreNames = new HashMap<Integer, String>() {{
        // Keys are main-genre numbers, which form the upper four bits of a genre code. 0xC and 0xD
        // have no entry, so a keyword search can never reach them through this table.
        put(0x0, "ニュース／報道");
        put(0x1, "スポーツ");
        put(0x2, "情報／ワイドショー");
        put(0x3, "ドラマ");
        put(0x4, "音楽");
        put(0x5, "バラエティ");
        put(0x6, "映画");
        put(0x7, "アニメ／特撮");
        put(0x8, "ドキュメンタリー／教養");
        put(0x9, "劇場／公演");
        put(0xA, "趣味／教育");
        put(0xB, "福祉");
        put(0xE, "拡張");
        put(0xF, "その他");
    }};
    /** ジャンルの小項目に対応する名前 */
    private static final Map<Integer, String> genreSubNames = new HashMap<Integer, String>() {{
        // Keys are full genre codes: main genre in the high nibble, sub genre in the low nibble.
        // For example, 0x12 is main 0x1 with sub 0x2. These keys are compared directly against
        // genre1.
        put(0x00, "定時・総合");
        put(0x01, "天気");
        put(0x02, "特集・ドキュメント");
        put(0x03, "政治・国会");
        put(0x04, "経済・市況");
        put(0x05, "海外・国際");
        put(0x06, "解説");
        put(0x07, "討論・会談");
        put(0x08, "報道特番");
        put(0x09, "ローカル・地域");
        put(0x0A, "交通");
        put(0x0F, "その他");
        put(0x10, "スポーツニュース");
        put(0x11, "野球");
        put(0x12, "サッカー");
        put(0x13, "ゴルフ");
        put(0x14, "その他の球技");
        put(0x15, "相撲・格闘技");
        put(0x16, "オリンピック・国際大会");
        put(0x17, "マラソン・陸上・水泳");
        put(0x18, "モータースポーツ");
        put(0x19, "マリン・ウィンタースポーツ");
        put(0x1A, "競馬・公営競技");
        put(0x1F, "その他");
        put(0x20, "芸能・ワイドショー");
        put(0x21, "ファッション");
        put(0x22, "暮らし・住まい");
        put(0x23, "健康・医療");
        put(0x24, "ショッピング・通販");
        put(0x25, "グルメ・料理");
        put(0x26, "イベント");
        put(0x27, "番組紹介・お知らせ");
        put(0x2F, "その他");
        put(0x30, "国内ドラマ");
        put(0x31, "海外ドラマ");
        put(0x32, "時代劇");
        put(0x3F, "その他");
        put(0x40, "国内ロック・ポップス");
        put(0x41, "海外ロック・ポップス");
        put(0x42, "クラシック・オペラ");
        put(0x43, "ジャズ・フュージョン");
        put(0x44, "歌謡曲・演歌");
        put(0x45, "ライブ・コンサート");
        put(0x46, "ランキング・リクエスト");
        put(0x47, "カラオケ・のど自慢");
        put(0x48, "民謡・邦楽");
        put(0x49, "童謡・キッズ");
        put(0x4A, "民族音楽・ワールドミュージック");
        put(0x4F, "その他");
        put(0x50, "クイズ");
        put(0x51, "ゲーム");
        put(0x52, "トークバラエティ");
        put(0x53, "お笑い・コメディ");
        put(0x54, "音楽バラエティ");
        put(0x55, "旅バラエティ");
        put(0x56, "料理バラエティ");
        put(0x5F, "その他");
        put(0x60, "洋画");
        put(0x61, "邦画");
        put(0x62, "アニメ");
        put(0x6F, "その他");
        put(0x70, "国内アニメ");
        put(0x71, "海外アニメ");
        put(0x72, "特撮");
        put(0x7F, "その他");
        put(0x80, "社会・時事");
        put(0x81, "歴史・紀行");
        put(0x82, "自然・動物・環境");
        put(0x83, "宇宙・科学・医学");
        put(0x84, "カルチャー・伝統文化");
        put(0x85, "文学・文芸");
        put(0x86, "スポーツ");
        put(0x87, "ドキュメンタリー全般");
        put(0x88, "インタビュー・討論");
        put(0x8F, "その他");
        put(0x90, "現代劇・新劇");
        put(0x91, "ミュージカル");
        put(0x92, "ダンス・バレエ");
        put(0x93, "落語・演芸");
        put(0x94, "歌舞伎・古典");
        put(0x9F, "その他");
        put(0xA0, "旅・釣り・アウトドア");
        put(0xA1, "園芸・ペット・手芸");
        put(0xA2, "音楽・美術・工芸");
        put(0xA3, "囲碁・将棋");
        put(0xA4, "麻雀・パチンコ");
        put(0xA5, "車・オートバイ");
        put(0xA6, "コンピュータ・ＴＶゲーム");
        put(0xA7, "会話・語学");
        put(0xA8, "幼児・小学生");
        put(0xA9, "中学生・高校生");
        put(0xAA, "大学生・受験");
        put(0xAB, "生涯教育・資格");
        put(0xAC, "教育問題");
        put(0xAF, "その他");
        put(0xB0, "高齢者");
        put(0xB1, "障害者");
        put(0xB2, "社会福祉");
        put(0xB3, "ボランティア");
        put(0xB4, "手話");
        put(0xB5, "文字（字幕）");
        put(0xB6, "音声解説");
        put(0xBF, "その他");
        put(0xE0, "BS/地上デジタル放送用番組付属情報");
        put(0xE1, "広帯域 CS デジタル放送用拡張");
        put(0xE2, "衛星デジタル音声放送用拡張");
        put(0xE3, "サーバー型番組付属情報");
        put(0xE4, "IP 放送用番組付属情報");
    }};

    /**
     * 30dpのサイズをpixelへ変換する
     *
     * @param context コンテキスト
     * @return ピクセル数
     */
    public static int getSizeInPixels(Context context) {
        // Multiplying by the display density and adding 0.5 before truncating rounds to the
        // nearest pixel. For example, density 1.5 gives 30 * 1.5 + 0.5 = 45.5, which becomes 45.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (30 * scale + 0.5f);
    }

    /**
     * キーワード履歴を取得する
     *
     * @param context コンテキスト
     * @return キーワード
     */
    public static List<String> getKeywordHistory(Context context) {
        SharedPreferences pref = context.getSharedPreferences(AppPreferences.prefsName, Context.MODE_PRIVATE);
        // If the count key is absent this is 0, so the loop does not run and an empty list is
        // returned.
        int count = pref.getInt("preference_key_keyword_history_count", 0);
        List<String> rslt = new ArrayList<String>();
        for(int i=0; i<count; i++) {
            String key = "preference_key_keyword_history" + i;
            // Entries missing under an index are skipped, so the list can be shorter than count.
            String val = pref.getString(key, null);
            if(val != null) rslt.add(val);
        }
        return rslt;
    }

    /**
     * キーワード履歴を追加する
     *
     * @param context コンテキスト
     * @param keyword キーワード
     */
    public static void addKeywordHistory(Context context, String keyword) {
        SharedPreferences pref = context.getSharedPreferences(AppPreferences.prefsName, Context.MODE_PRIVATE);
        // Reads the current history the same way getKeywordHistory does, before removing and
        // reinserting the keyword.
        int lastCount = pref.getInt("preference_key_keyword_history_count", 0);
        List<String> keywords = new ArrayList<String>();
        for(int i=0; i<lastCount; i++) {
            String key = "preference_key_keyword_history" + i;
            String val = pref.getString(key, null);
            if(val != null) keywords.add(val);
        }
        //登録済みなら一旦移動
        while(keywords.remove(keyword));
        // 新しいキーワードを先頭に置き、最大20件まで保持する
        int count = keywords.size() + 1;
        // When 20 keywords are already stored, the last old one is not rewritten. Its key stays in
        // the preferences but is never read, because readers stop at count.
        if(count > 20) count = 20;
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("preference_key_keyword_history_count", count);
        //キーワード登録
        editor.putString("preference_key_keyword_history0", keyword);
        // Each remaining keyword shifts down one index, behind the new one at index 0.
        for(int i=1; i<count; i++) {
            editor.putString("preference_key_keyword_history" + i, keywords.get(i - 1));
        }
        // The count and all entries go through one editor, so they are written together, and
        // commit waits for the write.
        editor.commit();
    }

    /**
     * 検索条件に対応するＳＱＬ句をビルドする
     *
     * @param fromDate        開始検索日時
     * @param toDate          終了検索日時
     * @param keyword         キーワード
     * @param broadcastType   放送波
     * @param genreMainType   ジャンル大項目
     */
    public static QueryClause buildEventQuery(String fromDate, String toDate, String keyword, int broadcastType, int genreMainType) {
        // If every condition is disabled, the result has an empty clause and no parameters.
        String clause = "";
        List<String> params = new ArrayList<String>();
        //日付
        if(fromDate != null && toDate != null) {
            // This is a half-open range: fromDate is included and toDate is excluded. Both bounds
            // must be non-null for the filter to apply.
            clause += "creationTime >= ? AND creationTime < ?";
            params.add(fromDate);
            params.add(toDate);
        }
        //放送波
        if(broadcastType != -1) {
            String bs  = "";
            // -1 turns the broadcast filter off. Values 0, 1 and 2 match channelTableID values
            // containing TR, BS or CS.
            switch (broadcastType) {
                case 0: bs = "%TR%"; break;
                case 1: bs = "%BS%"; break;
                case 2: bs = "%CS%"; break;
            }
            // A non-empty params list stands in for a non-empty clause. This works because every
            // condition adds at least one parameter.
            if(!params.isEmpty()) clause += " AND ";
            clause += "channelTableID LIKE ?";
            params.add(bs);
        }
        //ジャンル大項目(ニュース/報道・スポーツ・情報/ワイドショー・・・などの項目)
        if(genreMainType == 0xC) {
            if(!params.isEmpty()) clause += " AND ";
            clause += "genre1 >= ?";
            params.add(String.valueOf((0xF << 4)));
        } else if(genreMainType >= 0) {
            if(!params.isEmpty()) clause += " AND ";
            clause += "genre1 >= ? AND genre1 < ?";
            // Example: genreMainType 3 gives the bounds 48 and 64, so codes 0x30 to 0x3F match.
            // Any negative value adds no genre condition.
            params.add(String.valueOf((genreMainType << 4)));
            params.add(String.valueOf(((genreMainType + 1) << 4)));
        }
        //キーワード
        if((keyword != null) && !keyword.isEmpty()) {
            if (!params.isEmpty()) clause += " AND ";
            // The parenthesis keeps the text and genre ORs grouped, so they do not escape the AND
            // chain before them.
            clause += "(title LIKE ? ";
            clause += " OR description LIKE ? ";
            clause += " OR longDescription LIKE ?";
            // The keyword is placed raw between the % signs, so any % or _ typed in it also acts
            // as a wildcard.
            params.add("%" + keyword + "%");
            params.add("%" + keyword + "%");
            params.add("%" + keyword + "%");

            // The matched genre codes become extra OR terms inside the same parenthesised group,
            // before it is closed.
            List<Integer> genreIds = findGenreIdsByKeyword(keyword);
            AppLogger.logError("StationTV", "getEventList: キーワードによるジャンル検索 " + genreIds.toString());
            for (int genreId : genreIds) {
                clause += " OR genre1 = ?";
                params.add(String.valueOf(genreId));
            }
            clause += ")";
        }
        return new QueryClause(clause, params);
    }

    /**
     * Substring-matches the keyword against both name tables and returns the genre codes found.
     * The order follows HashMap iteration, and the list can hold duplicates. For example, スポーツ
     * expands main genre 0x1 and also matches sub entries such as 0x10 and 0x86. The caller only
     * passes a non-null, non-empty keyword.
     */
    private static List<Integer> findGenreIdsByKeyword(String keyword) {
        List<Integer> matchedIds = new ArrayList<Integer>();
        // 大項目のジャンル名に対するチェック。
        for (Map.Entry<Integer, String> entry : genreNames.entrySet()) {
            if (entry.getValue().contains(keyword)) {
                // ひとつの大項目に対して、対応する小項目は 0x00～0x0F があるので、それぞれをマッチさせる。
                for (int i = 0; i < 16; i++) {
                    // Example: main key 0x7 adds 0x70 through 0x7F, whether or not each sub code
                    // has a name.
                    matchedIds.add((entry.getKey() << 4) + i);
                }
            }
        }
        // 小項目のジャンル名に対するチェック。
        for (Map.Entry<Integer, String> entry : genreSubNames.entrySet()) {
            if (entry.getValue().contains(keyword)) {
                // Sub-table keys are already full codes, so they are added as they are.
                matchedIds.add(entry.getKey());
            }
        }
        // An empty list adds no genre terms, and the keyword then matches only title and
        // descriptions.
        return matchedIds;
    }
}
