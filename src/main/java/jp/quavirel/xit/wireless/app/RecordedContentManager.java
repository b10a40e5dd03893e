/*
 * Loads recorded programmes from a content provider, groups them into per-month lists, and answers
 * lookups, filters and sorted id lists over that cache. The `reload`, `reloadByDay` and `loadDay`
 * methods fill `recordsByDay` and index each object id to its month and list position in
 * `positionByObjectId`. `getRecordById` and the comparators read those two maps. The filter
 * builders then derive `objectIdsByDay` from the same month keys, and the sort builders turn it
 * into `sortedIds`, which the getters hand out through the shared `resultIds` list. A separate
 * path, `reloadLimited` and `loadLimitedDay`, keeps `allRecordsByDay` and caps a flat
 * `limitedRecords` list at 500 entries.
 */
package jp.quavirel.xit.wireless.app;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import jp.co.quavirel.AirTunerService.RecContentInfo;
import jp.co.quavirel.db.ProviderUris;
import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.xit.common.GenreUtils;
import jp.quavirel.xit.common.JstDateUtils;
import jp.quavirel.xit.common.QueryClause;

public class RecordedContentManager {

	/**
	 * Projection used for full record queries; `readRecords` only sets fields whose column appears
	 * in the cursor, so a column missing here leaves that field unset on every record.
	 */
	private static final String[] CONTENT_COLUMNS = { "_id", "objectId",
			"title", "creationTime", "genre1", "duration", "label",
			"recordedState", "recordingState", "viewingState", "protection",
			"channelTableID", "recordedTotalSize", "caProgramInfo" };

	/**
	 * String form of the `VS_UNPLAYED` viewing-state value.
	 */
	private static final String unplayedState = String
			.valueOf(RecContentInfo.ViewingStateT.VS_UNPLAYED.toValue());

	/**
	 * Single shared instance, created on the first `getInstance` call and kept for the life of the
	 * process.
	 */
	private static RecordedContentManager instance = null;

	/**
	 * Month key to record list, filled by `loadLimitedDay` and read only by `trimToLimit`; it is
	 * independent of `recordsByDay` and the position index.
	 */
	private LinkedHashMap<Integer, LinkedList<RecordedContent2>> allRecordsByDay = new LinkedHashMap<Integer, LinkedList<RecordedContent2>>();
	/**
	 * Flat record list: `trimToLimit` rebuilds it newest month first with at most 500 entries,
	 * while `loadAll` fills it with every record and no cap.
	 */
	private LinkedList<RecordedContent2> limitedRecords = new LinkedList<RecordedContent2>();
	/**
	 * Month key to records in `creationTime DESC` order; the list indexes stored in
	 * `positionByObjectId` point into these lists, so both must be changed together.
	 */
	private LinkedHashMap<Integer, LinkedList<RecordedContent2>> recordsByDay = new LinkedHashMap<Integer, LinkedList<RecordedContent2>>();

	/**
	 * Object id to (month key, index) in `recordsByDay`; `getRecordById` depends on it, so it is
	 * cleared or rebuilt whenever a month list is replaced.
	 */
	private LinkedHashMap<String, ContentPosition> positionByObjectId = new LinkedHashMap<String, ContentPosition>();

	private RecordedContentManager() {
	}

	/**
	 * Lazily creates the instance on first use; later calls return the same object and its cached
	 * maps.
	 */
	public static RecordedContentManager getInstance() {
		if (instance == null) {
			instance = new RecordedContentManager();
		}
		return instance;
	}

	/**
	 * Full rebuild: clears both maps first so no position from an earlier load can point into a
	 * replaced list, then queries every record at once.
	 */
	public void reload(Context context) {
		recordsByDay.clear();
		positionByObjectId.clear();

		List<RecordedContent2> list = new LinkedList<RecordedContent2>();
		queryAll(context, list);

		// `groupByDay` returns a new map, so this replaces the cleared map rather than filling it.
		recordsByDay = groupByDay(list);

		// Positions are indexed after grouping because each index is the record's place within its
		// final month list.
		List<Integer> dayKeys = getDayKeys();
		for (int key : dayKeys) {
			indexPositions(key, recordsByDay.get(key));
		}
	}

	/**
	 * Buckets records by the month key of their creation time, keeping input order inside each
	 * bucket. Because `LinkedHashMap` keeps insertion order, the month keys appear in the order
	 * their first record occurs; with `queryAll` sorting newest first, that gives newest months
	 * first. An empty list yields an empty map.
	 */
	private LinkedHashMap<Integer, LinkedList<RecordedContent2>> groupByDay(
			List<RecordedContent2> list) {
		LinkedHashMap<Integer, LinkedList<RecordedContent2>> map = new LinkedHashMap<Integer, LinkedList<RecordedContent2>>();

		if (list.isEmpty()) {
			return map;
		}

		for (int i = 0; i < list.size(); i++) {
			// creation time is stored in seconds
			int day = JstDateUtils
					.getMonthStartDay(list.get(i).getCreationTime() * 1000L);
			LinkedList<RecordedContent2> dayList = map.get(day);
			if (dayList == null) {
				dayList = new LinkedList<RecordedContent2>();
				dayList.add(list.get(i));
				map.put(day, dayList);
			} else {
				dayList.add(list.get(i));
			}
		}
		return map;
	}

	/**
	 * Rebuilds `recordsByDay` month by month from the recorded-day list rather than with one query
	 * for all rows. Both maps are cleared before loading, so months absent from the day list
	 * disappear.
	 */
	public void reloadByDay(Context context) {
		RecordedContentManager manager = RecordedContentManager.getInstance();
		LinkedList<Long> dayList = manager.queryRecordedDays(context);

		recordsByDay.clear();
		positionByObjectId.clear();

		// When neighbouring entries fall in the same month, only the last entry of that run calls
		// `loadDay`, and the final entry always does. For example, days 3, 10 and 20 of one month
		// followed by a day in another month cause one load for the first month, triggered at day
		// 20. This relies on same-month days being adjacent in the returned list.
		for (int i = 0; i < dayList.size(); i++) {
			if (i != dayList.size() - 1) {
				if (!JstDateUtils.isSameMonth(dayList.get(i),
						dayList.get(i + 1))) {
					loadDay(context, dayList.get(i));
				}
			} else {
				loadDay(context, dayList.get(i));
			}
		}
	}

	/**
	 * Re-queries one whole month and swaps it into `recordsByDay`. The month key comes from
	 * `getMonthStartDay`, and its start time is turned back into millis for the range query.
	 */
	public void loadDay(Context context, long time) {
		int day = JstDateUtils.getMonthStartDay(time);
		LinkedList<RecordedContent2> list = new LinkedList<RecordedContent2>();
		queryMonth(context, list, JstDateUtils.dayIndexToMillis(day));

		// Drops the old list and every position that referred to that month, so no index is left
		// pointing past the end of a shorter replacement list.
		if (recordsByDay.containsKey(day)) {
			recordsByDay.remove(day);
			for (Iterator<ContentPosition> it = positionByObjectId.values().iterator(); it.hasNext();) {
				if (it.next().getDay() == day) {
					it.remove();
				}
			}
		}
		// A month with no rows is left out entirely rather than stored as an empty list.
		if (!list.isEmpty()) {
			recordsByDay.put(day, list);
			indexPositions(day, list);
		}
	}

	/**
	 * Records each object id's month key and list index. The explicit remove before put matters
	 * for a `LinkedHashMap`: a plain put on an existing key keeps its old place in iteration
	 * order, while remove then put moves the entry to the end. A duplicate id keeps only its last
	 * position.
	 */
	private void indexPositions(int day, LinkedList<RecordedContent2> list) {
		for (int i = 0; i < list.size(); i++) {
			String id = list.get(i).getObjectId();
			if (positionByObjectId.containsKey(id)) {
				positionByObjectId.remove(id);
			}
			ContentPosition position = new ContentPosition(day, i);
			positionByObjectId.put(list.get(i).getObjectId(), position);
		}
	}

	/**
	 * Returns the live map, not a copy, so callers see later reloads and any change they make
	 * affects the position index.
	 */
	public LinkedHashMap<Integer, LinkedList<RecordedContent2>> getRecordsByDay() {
		return recordsByDay;
	}

	public LinkedHashMap<String, ContentPosition> getPositions() {
		return positionByObjectId;
	}

	/**
	 * Replaces `limitedRecords` with every record, newest first, with no 500-entry cap; a later
	 * `trimToLimit` overwrites it.
	 */
	public void loadAll(Context context) {
		limitedRecords.clear();
		queryAll(context, limitedRecords);
	}

	/**
	 * Same month-run walk as `reloadByDay`, but it fills `allRecordsByDay` and leaves
	 * `recordsByDay` and the position index untouched.
	 */
	public void reloadLimited(Context context) {
		RecordedContentManager manager = RecordedContentManager.getInstance();
		LinkedList<Long> dayList = manager.queryRecordedDays(context);

		allRecordsByDay.clear();
		for (int i = 0; i < dayList.size(); i++) {
			if (i != dayList.size() - 1) {
				if (!JstDateUtils.isSameMonth(dayList.get(i), dayList.get(i + 1))) {
					loadLimitedDay(context, dayList.get(i));
				}
			} else {
				loadLimitedDay(context, dayList.get(i));
			}
		}
	}

	/**
	 * Replaces one month in `allRecordsByDay`; empty months are removed rather than stored.
	 */
	public void loadLimitedDay(Context context, long time) {
		int day = JstDateUtils.getMonthStartDay(time);
		LinkedList<RecordedContent2> list = new LinkedList<RecordedContent2>();
		queryMonth(context, list, JstDateUtils.dayIndexToMillis(day));

		if (allRecordsByDay.containsKey(day)) {
			allRecordsByDay.remove(day);
		}
		if (!list.isEmpty()) {
			allRecordsByDay.put(day, list);
		}
		// Trimming after each month means `limitedRecords` is rebuilt once per loaded month, so it
		// is current after every call.
		trimToLimit();
	}

	/**
	 * Walks month keys newest first, keeping the pre-2000 key last, and appends whole months until
	 * the 500 cap. Only the month that crosses the cap is cut, and the records kept from it are
	 * its leading ones, which are its newest because month lists come back in `creationTime DESC`
	 * order.
	 */
	public void trimToLimit() {
		List<Integer> keys = new LinkedList<Integer>(allRecordsByDay.keySet());
		Collections.sort(keys, new DayKeyComparator());

		// keep at most 500 records, newest months first
		limitedRecords.clear();
		for (int key : keys) {
			if (limitedRecords.size() >= 500) {
				break;
			}
			List<RecordedContent2> dayList = allRecordsByDay.get(key);
			if (dayList == null) {
				continue;
			}
			int dayCount = dayList.size();
			// Example: with 480 records kept and a month of 30, the overshoot is 480 + 30 - 500 =
			// 10, so the first 30 - 10 = 20 records are added and the list reaches exactly 500.
			int remaining = limitedRecords.size() + dayCount - 500;
			if (remaining <= 0) {
				limitedRecords.addAll(dayList);
			} else {
				for (int i = 0; i < dayCount - remaining; i++) {
					limitedRecords.add(dayList.get(i));
				}
			}
		}
	}

	public LinkedList<RecordedContent2> getLimitedRecords() {
		return limitedRecords;
	}

	/**
	 * Reads the recorded-day table and converts each `rec_day` string to millis. The returned
	 * order is whatever order the provider returns.
	 */
	public LinkedList<Long> queryRecordedDays(Context context) {
		LinkedList<Long> list = new LinkedList<Long>();
		Cursor cursor = null;
		try {
			Uri uri = ProviderUris.RecdayUris.uri;
			ContentResolver resolver = context.getContentResolver();
			cursor = resolver.query(uri, null, null, null, null);
			if (cursor != null) {
				try {
					// Any exception while reading is swallowed, so the caller gets the days parsed
					// so far, possibly none.
					cursor.moveToFirst();
					int col = cursor.getColumnIndex("rec_day");
					while (!cursor.isAfterLast()) {
						String value = cursor.getString(col);
						long millis = JstDateUtils.parseDateToMillis(value);
						// A parse result of -1 marks an unreadable date and is skipped.
						if (millis != -1) {
							list.add(millis);
						}
						cursor.moveToNext();
					}
				} catch (Exception e) {
				}
			}
		} finally {
			// The cursor is closed on every path, including when reading throws.
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}

	/**
	 * Returns a copy of the keys, so callers can change `recordsByDay` while looping over this
	 * list.
	 */
	private List<Integer> getDayKeys() {
		return new LinkedList<Integer>(recordsByDay.keySet());
	}

	/**
	 * Finds a record through the position index without scanning lists. It returns null when the
	 * id is unknown, the month list is gone, or the stored index is past the end of the list.
	 */
	public RecordedContent2 getRecordById(String objectId) {
		try {
			ContentPosition position = positionByObjectId.get(objectId);
			if (position != null) {
				int index = position.getIndex();
				LinkedList<RecordedContent2> dayList = recordsByDay
						.get(position.getDay());
				if (dayList != null && dayList.size() > index) {
					return dayList.get(index);
				}
			}
			return null;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Filter result: month key to matching object ids. It is rebuilt by each `buildIdsBy*` method,
	 * and the sort builders read from it.
	 */
	private LinkedHashMap<Integer, LinkedList<String>> objectIdsByDay = new LinkedHashMap<Integer, LinkedList<String>>();

	/**
	 * Shared output list that `getResultIds` and `getIdsForDay` overwrite and return, so a later
	 * call replaces what an earlier caller holds.
	 */
	private List<String> resultIds = new LinkedList<String>();
	/**
	 * Output of `buildSortedIds` or `buildTopIds`, copied into `resultIds` on request.
	 */
	private List<String> sortedIds = new LinkedList<String>();

	/**
	 * Copy of `labelMap` handed to callers; only the map is new, since `putAll` shares the same id
	 * lists.
	 */
	private LinkedHashMap<String, LinkedList<String>> genreMap = new LinkedHashMap<String, LinkedList<String>>();
	/**
	 * Group name to object ids, filled from genre names by `loadGenreLabels` or from stored labels
	 * by `loadGenreLabelsFromDb`.
	 */
	private LinkedHashMap<String, LinkedList<String>> labelMap = new LinkedHashMap<String, LinkedList<String>>();

	/**
	 * Filters the cached records in `recordsByDay` without querying, keeping month order. Months
	 * with no match are left out. It always returns 0.
	 */
	public int buildIdsByGenre(Context context, int filterMode) {
		objectIdsByDay.clear();

		List<Integer> dayKeys = getDayKeys();

		for (int day : dayKeys) {
			LinkedList<String> ids = new LinkedList<String>();
			List<RecordedContent2> dayList = recordsByDay.get(day);

			if (dayList != null) {
				for (RecordedContent2 rc : dayList) {
					// mode 1 keeps only unplayed content
					if (filterMode == 1) {
						if (rc.isUnplayed()) {
							ids.add(rc.getObjectId());
						}
					} else {
						ids.add(rc.getObjectId());
					}
				}
			}

			if (!ids.isEmpty()) {
				objectIdsByDay.put(day, ids);
			}
		}
		return 0;
	}

	/**
	 * Flattens every month's ids into one list and sorts it by normalised title across all months.
	 */
	public void buildSortedIds() {
		sortedIds.clear();

		LinkedList<LinkedList<String>> dayGroups = new LinkedList<LinkedList<String>>(
				objectIdsByDay.values());
		for (int i = 0; i < dayGroups.size(); i++) {
			List<String> dayGroup = dayGroups.get(i);
			sortedIds.addAll(dayGroup);
		}

		ContentComparator comparator = new ContentComparator();
		comparator.setSortMode(ContentComparator.SORT_NAME);
		// The comparator looks up each id through `getRecordById`, so ids missing from the
		// position index sort as an empty title.
		Collections.sort(sortedIds, comparator);
	}

	/**
	 * Builds a short list with at most five ids per month. Month keys are first put newest first
	 * with the pre-2000 key last. With `reverse`, the walk runs from the end of that order, so the
	 * pre-2000 key comes first; otherwise it runs from the newest month.
	 */
	public void buildTopIds(boolean reverse) {
		sortedIds.clear();

		List<Integer> dayKeys = new LinkedList<Integer>(
				objectIdsByDay.keySet());
		Collections.sort(dayKeys, new DayKeyComparator());

		if (reverse) {
			ContentComparator comparator = new ContentComparator();
			comparator.setSortMode(ContentComparator.SORT_NEWEST);

			// `objectIdsByDay.size()` equals `dayKeys.size()`, since the keys were copied from
			// that same map.
			for (int i = objectIdsByDay.size() - 1; i > -1; i--) {
				List<String> ids = objectIdsByDay.get(dayKeys.get(i));
				if (ids == null || ids.isEmpty()) {
					continue;
				}

				// Sorts the stored month list in place, so `objectIdsByDay` keeps this new order
				// after the call.
				Collections.sort(ids, comparator);
				// Takes up to the first five ids after sorting; for example, a month of 8 ids
				// contributes its first 5, and a month of 3 contributes all 3.
				sortedIds.addAll(ids.size() > 5 ? ids.subList(0, 5) : ids
						.subList(0, ids.size()));
			}
		} else {
			ContentComparator comparator = new ContentComparator();
			comparator.setSortMode(ContentComparator.SORT_OLDEST);

			for (int i = 0; i < objectIdsByDay.size(); i++) {
				List<String> ids = objectIdsByDay.get(dayKeys.get(i));
				if (ids == null || ids.isEmpty()) {
					continue;
				}

				Collections.sort(ids, comparator);
				sortedIds.addAll(ids.size() > 5 ? ids.subList(0, 5) : ids
						.subList(0, ids.size()));
			}
		}
	}

	/**
	 * Copies the last built sorted list into the shared `resultIds` and returns that shared list.
	 */
	public List<String> getResultIds() {
		copyList(sortedIds, resultIds);
		return resultIds;
	}

	/**
	 * Sorts a copy of one month's ids, so the stored order in `objectIdsByDay` is kept. An unknown
	 * month yields an empty result. `sortMode` takes the `ContentComparator` constants, and an
	 * unrecognised value leaves the order unchanged.
	 */
	public List<String> getIdsForDay(int day, int sortMode) {
		LinkedList<String> list = new LinkedList<String>();
		LinkedList<String> dayList = objectIdsByDay.get(day);
		if (dayList != null) {
			copyList(objectIdsByDay.get(day), list);
		}

		ContentComparator comparator = new ContentComparator();
		comparator.setSortMode(sortMode);
		Collections.sort(list, comparator);
		copyList(list, resultIds);

		return resultIds;
	}

	/**
	 * Groups every record's object id under its genre display name, using the provider. It always
	 * returns 0.
	 */
	public int loadGenreLabels(Context context) {
		labelMap.clear();
		queryGenres(context, labelMap);
		return 0;
	}

	/**
	 * Groups object ids by their stored label, read directly from the local database file. It
	 * always returns 0.
	 */
	public int loadGenreLabelsFromDb(Context context) {
		labelMap.clear();
		queryLabels(context, labelMap);
		return 0;
	}

	/**
	 * Maps the display name to a major-genre index, then runs one provider query per cached month.
	 * The month keys therefore come from `recordsByDay`, and months with no match are left out.
	 */
	public int buildIdsByGenreName(Context context, String genreName) {
		objectIdsByDay.clear();
		int genreIndex = genreIndexOf(context, genreName);

		List<Integer> dayKeys = getDayKeys();
		for (int day : dayKeys) {
			LinkedList<String> ids = new LinkedList<String>();
			long dayStart = JstDateUtils.dayIndexToMillis(day);
			queryIdsByGenre(context, ids, dayStart, genreIndex);

			if (!ids.isEmpty()) {
				objectIdsByDay.put(day, ids);
			}
		}
		return 0;
	}

	/**
	 * One label-equality query per cached month; months without a match are left out of
	 * `objectIdsByDay`.
	 */
	public int buildIdsByLabel(Context context, String label) {
		objectIdsByDay.clear();
		List<Integer> dayKeys = getDayKeys();

		for (int day : dayKeys) {
			LinkedList<String> ids = new LinkedList<String>();
			long dayStart = JstDateUtils.dayIndexToMillis(day);
			queryIdsByLabel(context, ids, dayStart, label);

			if (!ids.isEmpty()) {
				objectIdsByDay.put(day, ids);
			}
		}
		return 0;
	}

	/**
	 * One query per cached month, built by `SearchHelper` from the text and genre bounds; months
	 * without a match are left out.
	 */
	public int buildIdsByGenreRange(Context context, String query,
			int genreStart, int genreEnd) {
		objectIdsByDay.clear();
		List<Integer> dayKeys = getDayKeys();

		for (int day : dayKeys) {
			LinkedList<String> ids = new LinkedList<String>();
			long dayStart = JstDateUtils.dayIndexToMillis(day);
			queryIdsByGenreRange(context, ids, dayStart, query, genreStart,
					genreEnd);

			if (!ids.isEmpty()) {
				objectIdsByDay.put(day, ids);
			}
		}
		return 0;
	}

	/**
	 * Refreshes `genreMap` from `labelMap` and returns it; the map is a new copy but its lists are
	 * the same objects as in `labelMap`.
	 */
	public LinkedHashMap<String, LinkedList<String>> getGenreMap() {
		copyMap(labelMap, genreMap);
		return genreMap;
	}

	/**
	 * Returns the id list for one group name, or null when that name is not present.
	 */
	public LinkedList<String> getGenreItems(String genreName) {
		copyMap(labelMap, genreMap);
		return genreMap.get(genreName);
	}

	/**
	 * Returns the group name at the given position in `labelMap`'s insertion order; an index
	 * outside the range throws `IndexOutOfBoundsException`.
	 */
	public String getGenreLabel(int index) {
		LinkedList<String> labels = new LinkedList<String>(labelMap.keySet());
		return labels.get(index);
	}

	/**
	 * Counts the filtered ids for the month containing `time`, or 0 when that month has no entry.
	 */
	public int countForDay(long time) {
		int day = JstDateUtils.getMonthStartDay(time);
		if (objectIdsByDay.get(day) != null) {
			return objectIdsByDay.get(day).size();
		}
		return 0;
	}

	/**
	 * Clears the target before adding, so the result is exactly the source's elements in the
	 * source's order.
	 */
	private void copyList(List<String> source, List<String> target) {
		target.clear();
		target.addAll(source);
	}

	/**
	 * Shallow copy: the values are the same `LinkedList` objects as in the source.
	 */
	private void copyMap(LinkedHashMap<String, LinkedList<String>> source,
			LinkedHashMap<String, LinkedList<String>> target) {
		target.clear();
		target.putAll(source);
	}

	/**
	 * Queries every record newest first and appends the rows to `list`.
	 */
	private static void queryAll(Context context,
			List<RecordedContent2> list) {
		Cursor cursor = null;
		try {
			Uri uri = ProviderUris.RecContentUris.uri;
			ContentResolver resolver = context.getContentResolver();
			cursor = resolver.query(uri, CONTENT_COLUMNS, null, null,
					"creationTime DESC");
			if (cursor != null) {
				readRecords(list, cursor);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Loads the records whose `creationTime`, in seconds, falls in the calendar month containing
	 * `month`, with an inclusive start and exclusive end. A `month` value of 20000001 instead
	 * selects everything from 0 up to 1 January 2000.
	 */
	private static void queryMonth(Context context,
			List<RecordedContent2> list, long month) {
		Uri uri = ProviderUris.RecContentUris.uri;
		ContentResolver resolver = context.getContentResolver();
		long startMillis;
		long endMillis;

		// key 20000001 stands for everything created before 2000
		if (month == 20000001) {
			Calendar calendar = JstDateUtils.getClearedJstCalendar();
			calendar.set(2000, 0, 1);
			startMillis = 0;
			endMillis = calendar.getTimeInMillis() / 1000;
		} else {
			// Reads only the year and month of `month`, then builds the first of that month on a
			// cleared calendar so the time of day becomes zero. For example, any instant in March
			// gives a range from 1 March to 1 April, and the end rolls into the next year after
			// December.
			Calendar calendar = JstDateUtils.getJstCalendar();
			calendar.setTimeInMillis(month);
			int mon = calendar.get(Calendar.MONTH);
			int year = calendar.get(Calendar.YEAR);
			calendar = JstDateUtils.getClearedJstCalendar();
			calendar.set(year, mon, 1);
			// The end is built on a clone so that adding a month does not move the start.
			Calendar endCalendar = (Calendar) calendar.clone();
			endCalendar.add(Calendar.MONTH, 1);
			startMillis = calendar.getTimeInMillis() / 1000;
			endMillis = endCalendar.getTimeInMillis() / 1000;
		}

		// The bounds are passed as selection arguments for the two `?` placeholders.
		String start = String.valueOf(startMillis);
		String end = String.valueOf(endMillis);
		String selection = "creationTime >= ? AND creationTime < ?";

		Cursor cursor = null;
		try {
			cursor = resolver.query(uri, CONTENT_COLUMNS, selection, new String[] {
					start, end }, "creationTime DESC");
			if (cursor != null) {
				readRecords(list, cursor);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Queries only `objectId` and `genre1`, sorted by genre code, so the group names in `map`
	 * appear in order of their lowest genre code.
	 */
	private static void queryGenres(Context context,
			LinkedHashMap<String, LinkedList<String>> map) {
		String[] columns = { "objectId", "genre1" };
		Uri uri = ProviderUris.RecContentUris.uri;
		ContentResolver resolver = context.getContentResolver();

		Cursor cursor = null;
		try {
			cursor = resolver.query(uri, columns, null, null, "genre1 ASC");
			if (cursor != null) {
				readGenreMap(context, map, cursor);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Two passes over the `reccontent` table. The first lists the distinct non-empty labels
	 * through a `GROUP BY label`; the second queries the object ids for each label. The database
	 * is closed on every return path after it opens.
	 */
	private static void queryLabels(Context context,
			LinkedHashMap<String, LinkedList<String>> map) {
		SQLiteDatabase db = openDatabase(context);
		if (db == null) {
			return;
		}

		String[] columns = { "count(_id) as cnt", "label" };
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables("reccontent");

		Cursor cursor = null;
		try {
			// A failing query leaves `cursor` null, and the method then closes the database and
			// returns.
			cursor = builder.query(db, columns, null, null, "label", null,
					"label ASC", null);
		} catch (Exception e) {
		}

		if (cursor == null) {
			db.close();
			return;
		}

		ArrayList<String> labelList = new ArrayList<String>();
		String label = "";
		boolean hasLabels = false;

		try {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				label = cursor.getString(1);
				if (label != null && label.length() > 0) {
					labelList.add(label);
				}
				cursor.moveToNext();
			}
			// This is reached only if the whole first pass completes; an exception mid-way
			// abandons the second pass entirely.
			hasLabels = true;
		} catch (Exception e) {
		}

		cursor.close();

		if (!hasLabels) {
			db.close();
			return;
		}

		columns = new String[] { "objectId" };
		cursor = null;

		// Labels are processed in ascending label order, so `map` keys follow that order.
		for (int i = 0; i < labelList.size(); i++) {
			try {
				label = labelList.get(i);
				// `cursor` is reset to null after each label, so a query that throws skips that
				// label instead of reusing the previous cursor.
				cursor = builder.query(db, columns, "label = ?",
						new String[] { label }, null, null, "label ASC", null);
			} catch (Exception e) {
			}

			if (cursor == null) {
				continue;
			}

			LinkedList<String> ids = new LinkedList<String>();
			try {
				cursor.moveToFirst();
				int objectIdCol = cursor.getColumnIndex("objectId");
				while (!cursor.isAfterLast()) {
					if (objectIdCol != -1) {
						ids.add(cursor.getString(objectIdCol));
					}
					cursor.moveToNext();
				}
			} catch (Exception e) {
				// An exception while reading discards the partial ids, so the label is not added.
				ids.clear();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				cursor = null;
			}

			if (ids.size() > 0) {
				map.put(label, ids);
			}
		}
		db.close();
	}

	/**
	 * Opens the `test.db` file in the app's database directory read-only, returning null if it
	 * cannot be opened.
	 */
	private static SQLiteDatabase openDatabase(Context context) {
		File dbFile = context.getDatabasePath("test.db");
		String path = dbFile.getPath();

		try {
			return SQLiteDatabase.openDatabase(path, null,
					SQLiteDatabase.OPEN_READONLY);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Projection for the id-only queries.
	 */
	private static final String[] OBJECT_ID_COLUMN = { "objectId" };

	/**
	 * Appends the object ids in one month whose `genre1` lies in a major genre's code band, newest
	 * first. The month bounds are computed as in `queryMonth`.
	 */
	private static void queryIdsByGenre(Context context, List<String> list,
			long month, int genreIndex) {
		Uri uri = ProviderUris.RecContentUris.uri;
		ContentResolver resolver = context.getContentResolver();

		long startMillis;
		long endMillis;
		if (month == 20000001) {
			Calendar calendar = JstDateUtils.getClearedJstCalendar();
			calendar.set(2000, 0, 1);
			startMillis = 0;
			endMillis = calendar.getTimeInMillis() / 1000;
		} else {
			Calendar calendar = JstDateUtils.getJstCalendar();
			calendar.setTimeInMillis(month);
			int mon = calendar.get(Calendar.MONTH);
			int year = calendar.get(Calendar.YEAR);
			calendar = JstDateUtils.getClearedJstCalendar();
			calendar.set(year, mon, 1);
			Calendar endCalendar = (Calendar) calendar.clone();
			endCalendar.add(Calendar.MONTH, 1);
			startMillis = calendar.getTimeInMillis() / 1000;
			endMillis = endCalendar.getTimeInMillis() / 1000;
		}

		Cursor cursor = null;
		try {
			// Each major genre index covers 16 codes, from `index << 4` inclusive to `(index + 1)
			// << 4` exclusive. For example, index 3 selects 48 to 63. Index 12 instead takes every
			// code from 240 upward with no upper bound.
			if (genreIndex != 12) {
				String start = String.valueOf(startMillis);
				String end = String.valueOf(endMillis);
				int rangeStart = genreIndex << 4;
				String filter = "" + rangeStart;
				String rangeEnd = "" + ((genreIndex + 1) << 4);
				String selection = "creationTime >= ? AND creationTime < ? AND genre1 >= ? AND genre1 < ?";
				String[] args = new String[] { start, end, filter, rangeEnd };
				cursor = resolver.query(uri, OBJECT_ID_COLUMN, selection,
						args, "creationTime DESC");
			} else {
				// the last major genre takes every genre code from 240 up
				String start = String.valueOf(startMillis);
				String end = String.valueOf(endMillis);
				String filter = "240";
				String selection = "creationTime >= ? AND creationTime < ? AND genre1 >= ?";
				String[] args = new String[] { start, end, filter };
				cursor = resolver.query(uri, OBJECT_ID_COLUMN, selection,
						args, "creationTime DESC");
			}

			if (cursor != null) {
				readIds(list, cursor, 0);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Appends the object ids in one month whose label equals `label` exactly, newest first.
	 */
	private static void queryIdsByLabel(Context context, List<String> list,
			long month, String label) {
		Uri uri = ProviderUris.RecContentUris.uri;
		ContentResolver resolver = context.getContentResolver();

		long startMillis;
		long endMillis;
		if (month == 20000001) {
			Calendar calendar = JstDateUtils.getClearedJstCalendar();
			calendar.set(2000, 0, 1);
			startMillis = 0;
			endMillis = calendar.getTimeInMillis() / 1000;
		} else {
			Calendar calendar = JstDateUtils.getJstCalendar();
			calendar.setTimeInMillis(month);
			int mon = calendar.get(Calendar.MONTH);
			int year = calendar.get(Calendar.YEAR);
			calendar = JstDateUtils.getClearedJstCalendar();
			calendar.set(year, mon, 1);
			Calendar endCalendar = (Calendar) calendar.clone();
			endCalendar.add(Calendar.MONTH, 1);
			startMillis = calendar.getTimeInMillis() / 1000;
			endMillis = endCalendar.getTimeInMillis() / 1000;
		}

		Cursor cursor = null;
		try {
			String start = String.valueOf(startMillis);
			String end = String.valueOf(endMillis);
			String selection = "creationTime >= ? AND creationTime < ? AND label = ?";
			String[] args = new String[] { start, end, label };
			cursor = resolver.query(uri, OBJECT_ID_COLUMN, selection, args,
					"creationTime DESC");

			if (cursor != null) {
				readIds(list, cursor, 0);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Same month bounds as `queryMonth`; the rest of the filter comes from
	 * `SearchHelper.buildEventQuery`, and its selection and arguments are passed through
	 * unchanged.
	 */
	private static void queryIdsByGenreRange(Context context,
			List<String> list, long month, String query, int genreStart,
			int genreEnd) {
		Uri uri = ProviderUris.RecContentUris.uri;
		ContentResolver resolver = context.getContentResolver();

		long startMillis;
		long endMillis;
		if (month == 20000001) {
			Calendar calendar = JstDateUtils.getClearedJstCalendar();
			calendar.set(2000, 0, 1);
			endMillis = calendar.getTimeInMillis() / 1000;
			startMillis = 0;
		} else {
			Calendar calendar = JstDateUtils.getJstCalendar();
			calendar.setTimeInMillis(month);
			int mon = calendar.get(Calendar.MONTH);
			int year = calendar.get(Calendar.YEAR);
			calendar = JstDateUtils.getClearedJstCalendar();
			calendar.set(year, mon, 1);
			Calendar endCalendar = (Calendar) calendar.clone();
			endCalendar.add(Calendar.MONTH, 1);
			startMillis = calendar.getTimeInMillis() / 1000;
			endMillis = endCalendar.getTimeInMillis() / 1000;
		}
		String start = String.valueOf(startMillis);
		String end = String.valueOf(endMillis);
		QueryClause queryObject = SearchHelper.buildEventQuery(start,
				end, query, genreStart, genreEnd);
		String selection = queryObject.getSelection();
		String[] args = queryObject.getSelectionArgs();
		Cursor cursor = null;
		try {
			cursor = resolver.query(uri, OBJECT_ID_COLUMN, selection,
					args, "creationTime DESC");
			if (cursor != null) {
				readIds(list, cursor, 0);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Appends each row's `objectId` to `list`. With `mode` 1, ids that `ContentRepository` already
	 * contains are skipped. Every caller here passes 0. Exceptions end the read and leave the ids
	 * gathered so far.
	 */
	private static void readIds(List<String> list, Cursor cursor, int mode) {
		try {
			cursor.moveToFirst();
			int objectIdCol = cursor.getColumnIndex("objectId");
			while (!cursor.isAfterLast()) {
				if (objectIdCol != -1) {
					String objectId = cursor.getString(objectIdCol);
					if (mode == 1
							&& ContentRepository.getInstance().containsId(
									objectId)) {
						cursor.moveToNext();
					} else {
						list.add(objectId);
						cursor.moveToNext();
					}
				} else {
					cursor.moveToNext();
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Groups object ids by the display name `GenreUtils` gives their `genre1` code. Rows whose
	 * name is empty are dropped, and exceptions stop the read with the partial map kept.
	 */
	private static void readGenreMap(Context context,
			LinkedHashMap<String, LinkedList<String>> map, Cursor cursor) {
		try {
			cursor.moveToFirst();
			int objectIdCol = cursor.getColumnIndex("objectId");
			int genreCol = cursor.getColumnIndex("genre1");
			while (!cursor.isAfterLast()) {
				if (objectIdCol != -1 && genreCol != -1) {
					String objectId = cursor.getString(objectIdCol);
					int genre = cursor.getInt(genreCol);
					String genreName = GenreUtils.getGenreName(context, genre);
					if (genreName.length() > 0) {
						LinkedList<String> ids = map.get(genreName);
						if (ids == null) {
							ids = new LinkedList<String>();
							ids.add(objectId);
							map.put(genreName, ids);
						} else {
							ids.add(objectId);
						}
					}
				}
				cursor.moveToNext();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Turns each cursor row into a `RecordedContent2`. A column missing from the cursor gives
	 * index -1, and that field is simply not set. An exception stops the loop, leaving the records
	 * read so far in `list`.
	 */
	private static void readRecords(List<RecordedContent2> list,
			Cursor cursor) {
		try {
			cursor.moveToFirst();
			int idCol = cursor.getColumnIndex("_id");
			int objectIdCol = cursor.getColumnIndex("objectId");
			int titleCol = cursor.getColumnIndex("title");
			int creationTimeCol = cursor.getColumnIndex("creationTime");
			int genreCol = cursor.getColumnIndex("genre1");
			int durationCol = cursor.getColumnIndex("duration");
			int labelCol = cursor.getColumnIndex("label");
			int recordedStateCol = cursor.getColumnIndex("recordedState");
			int recordingStateCol = cursor.getColumnIndex("recordingState");
			int viewingStateCol = cursor.getColumnIndex("viewingState");
			int protectionCol = cursor.getColumnIndex("protection");
			int channelTableCol = cursor.getColumnIndex("channelTableID");
			int totalSizeCol = cursor.getColumnIndex("recordedTotalSize");
			int ratingCol = cursor.getColumnIndex("rating");
			int programInfoCol = cursor.getColumnIndex("caProgramInfo");

			while (!cursor.isAfterLast()) {
				RecordedContent2 record = new RecordedContent2();

				if (idCol != -1) {
					record.setId(cursor.getInt(idCol));
				}
				if (objectIdCol != -1) {
					record.setObjectId(cursor.getString(objectIdCol));
				}
				if (titleCol != -1) {
					record.setTitle(cursor.getString(titleCol));
				}
				if (creationTimeCol != -1) {
					record.setCreationTime(cursor.getInt(creationTimeCol));
				}
				if (genreCol != -1) {
					record.setGenre(cursor.getInt(genreCol));
				}
				if (durationCol != -1) {
					record.setDuration(cursor.getInt(durationCol));
				}
				if (labelCol != -1) {
					record.setLabel(cursor.getString(labelCol));
				}
				if (recordedStateCol != -1) {
					record.setRecordedState(cursor.getInt(recordedStateCol));
				}
				if (recordingStateCol != -1) {
					// Any nonzero `recordingState` or `protection` value is read as true.
					record.setRecording(cursor.getInt(recordingStateCol) != 0);
				}
				if (viewingStateCol != -1) {
					record.setViewingState(cursor.getInt(viewingStateCol));
				}
				if (protectionCol != -1) {
					record.setProtection(cursor.getInt(protectionCol) != 0);
				}
				if (channelTableCol != -1) {
					record.setChannelTableId(cursor.getString(channelTableCol));
				}
				if (totalSizeCol != -1) {
					record.setRecordedTotalSize(cursor.getLong(totalSizeCol));
				}
				if (ratingCol != -1) {
					record.setRating(cursor.getInt(ratingCol));
				}
				if (programInfoCol != -1) {
					record.setCaProgramInfo(cursor.getInt(programInfoCol));
				}

				list.add(record);
				cursor.moveToNext();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Matches the display name against the 13 major-genre string resources and returns the index
	 * of the first match, from 0 to 12. Any other name, including null, gives -1.
	 */
	private static int genreIndexOf(Context context, String genreName) {
		if (context.getResources().getString(R.string.label_genre_major_0)
				.equals(genreName)) {
			return 0;
		} else if (context.getResources()
				.getString(R.string.label_genre_major_1).equals(genreName)) {
			return 1;
		} else if (context.getResources()
				.getString(R.string.label_genre_major_2).equals(genreName)) {
			return 2;
		} else if (context.getResources()
				.getString(R.string.label_genre_major_3).equals(genreName)) {
			return 3;
		} else if (context.getResources()
				.getString(R.string.label_genre_major_4).equals(genreName)) {
			return 4;
		} else if (context.getResources()
				.getString(R.string.label_genre_major_5).equals(genreName)) {
			return 5;
		} else if (context.getResources()
				.getString(R.string.label_genre_major_6).equals(genreName)) {
			return 6;
		} else if (context.getResources()
				.getString(R.string.label_genre_major_7).equals(genreName)) {
			return 7;
		} else if (context.getResources()
				.getString(R.string.label_genre_major_8).equals(genreName)) {
			return 8;
		} else if (context.getResources()
				.getString(R.string.label_genre_major_9).equals(genreName)) {
			return 9;
		} else if (context.getResources()
				.getString(R.string.label_genre_major_10).equals(genreName)) {
			return 10;
		} else if (context.getResources()
				.getString(R.string.label_genre_major_11).equals(genreName)) {
			return 11;
		} else if (context.getResources()
				.getString(R.string.label_genre_major_12).equals(genreName)) {
			return 12;
		} else {
			return -1;
		}
	}

	// sorts month keys newest first; the pre-2000 key goes last
	public class DayKeyComparator implements Comparator {
		@Override
		public int compare(Object o1, Object o2) {
			return compareDayKeys((Integer) o1, (Integer) o2);
		}

		/**
		 * Orders keys in descending numeric order by returning `next - prev`, after mapping the
		 * key 20000001 to -1 so it sorts after every real key. For example, comparing 5 with 7
		 * gives 2, so 7 comes first; comparing 20000001 with 5 gives 6, so 5 comes first.
		 */
		public int compareDayKeys(Integer key1, Integer key2) {
			int prev;
			if (key1 == 20000001) {
				prev = -1;
			} else {
				prev = key1;
			}
			int next;
			if (key2 == 20000001) {
				next = -1;
			} else {
				next = key2;
			}
			return next - prev;
		}
	}

	/**
	 * Location of one record: a month key in `recordsByDay` and an index within that month's list.
	 */
	public class ContentPosition {
		private int day = -1;
		private int index = -1;

		public ContentPosition(int day, int index) {
			this.day = day;
			this.index = index;
		}

		public int getDay() {
			return day;
		}

		public int getIndex() {
			return index;
		}
	}

	/**
	 * Compares object ids through the records found by `getRecordById`, so it only gives useful
	 * orders while `recordsByDay` and the position index are loaded. An id with no record compares
	 * as time 0 and an empty title.
	 */
	public class ContentComparator implements Comparator {
		private int sortMode = SORT_NEWEST;

		public static final int SORT_NEWEST = 0x1;
		public static final int SORT_OLDEST = 0x0;
		public static final int SORT_NAME = 0x2;

		@Override
		public int compare(Object o1, Object o2) {
			return compareIds((String) o1, (String) o2);
		}

		public void setSortMode(int mode) {
			sortMode = mode;
		}

		/**
		 * An unknown mode returns 0 for every pair, and since `Collections.sort` is stable, the
		 * input order is kept.
		 */
		public int compareIds(String id1, String id2) {
			if (sortMode == SORT_NEWEST) {
				return compareByRank(id1, id2, true);
			} else if (sortMode == SORT_OLDEST) {
				return compareByRank(id1, id2, false);
			} else if (sortMode == SORT_NAME) {
				return compareByName(id1, id2);
			}
			return 0;
		}

		/**
		 * Orders by creation time and breaks ties with the normalised title. With `reverse` true,
		 * a smaller time and then a smaller title come first; with `reverse` false, both orders
		 * are inverted.
		 */
		private int compareByRank(String id1, String id2, boolean reverse) {
			RecordedContent2 record1 = getRecordById(id1);
			RecordedContent2 record2 = getRecordById(id2);

			int time1 = record1 != null ? record1.getCreationTime() : 0;
			int time2 = record2 != null ? record2.getCreationTime() : 0;

			if (time1 == time2) {
				String title1 = record1 != null ? record1.getTitle() : "";
				String title2 = record2 != null ? record2.getTitle() : "";
				title1 = TextNormalizer.normalize(title1);
				title2 = TextNormalizer.normalize(title2);

				if (reverse) {
					return title1.compareTo(title2);
				} else {
					return title2.compareTo(title1);
				}
			} else {
				if (reverse) {
					// The subtraction is done on second-resolution `int` times, and its sign gives
					// the order.
					return time1 - time2;
				} else {
					return time2 - time1;
				}
			}
		}

		/**
		 * Plain `String.compareTo` on normalised titles, so the order is by UTF-16 code units, not
		 * by locale collation.
		 */
		private int compareByName(String id1, String id2) {
			RecordedContent2 record1 = getRecordById(id1);
			RecordedContent2 record2 = getRecordById(id2);

			String title1 = record1 != null ? record1.getTitle() : "";
			String title2 = record2 != null ? record2.getTitle() : "";
			title1 = TextNormalizer.normalize(title1);
			title2 = TextNormalizer.normalize(title2);

			return title1.compareTo(title2);
		}
	}
}
