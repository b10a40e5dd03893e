/*
 * Lists received messages from a content provider and opens one in
 * ReceiverNotificationBodyFragment when it is tapped. onCreateView reads the column names from
 * string resources and calls loadReceiverMessage. That method builds the provider URI from a
 * stored prefix and starts an asynchronous query through MessageQueryHandler. The list is disabled
 * while the query runs; onQueryComplete turns each row into a NotificationItem, installs a
 * NotificationAdapter, re-enables the list and shows either the list or the empty-state view. A
 * tap marks the item read, sends code 4011 with its object id, and pushes the body fragment onto
 * the back stack.
 */
package jp.quavirel.xit.wireless.app.settings;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Messenger;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.log.AppLog;
import jp.quavirel.xit.common.AppPrefs;
import jp.quavirel.xit.common.TunerServiceManager;

public final class ReceiverNotificationFragment extends Fragment {

	/**
	 * Only the id column name is fixed; the other five come from string resources in onCreateView
	 * and are read back by MessageQueryHandler.
	 */
	private final String mColumnId = "_id";
	private String mColumnTitle = null;
	private String mColumnDescription = null;
	private String mColmunReading = null;
	private String mColmunObjectID = null;
	private String mColmunDate = null;

	private ListView mMessageListView = null;

	private Uri mUri = null;

	@Override
	public final View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		SettingsPreferences.sBackFinishEnabled = true;

		View view = inflater.inflate(R.layout.settings_receiver_notification, container, false);
		this.mMessageListView = (ListView) view.findViewById(R.id.notificationListView);

		if (mMessageListView != null) {
			mMessageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if (!(parent instanceof ListView)) {
						return;
					}
					ListView listview = (ListView)parent;
					ListAdapter listAdapter = listview.getAdapter();
					if (!(listAdapter instanceof NotificationAdapter)) {
						return;
					}
					NotificationAdapter adapter = (NotificationAdapter)listAdapter;
					NotificationItem item = adapter.getItem(position);
					if (item == null) {
						return;
					}

					FragmentManager manager = getFragmentManager();
					if (manager == null) {
						return;
					}
					FragmentTransaction transaction = manager.beginTransaction();
					if (transaction == null) {
						return;
					}

					// The read flag changes only in the in-memory item; notifyDataSetInvalidated
					// redraws the rows so the unread icon hides at once.
					item.setRead(true);

					adapter.notifyDataSetInvalidated();

					int id2 = item.getId();
					String objectid = item.getObjectId();

					// Code 4011 carries arg1 = 1 and the item's object id as its string, and is
					// sent before the screen changes.
					TunerServiceManager.getInstance().sendMessageWithParcel(
						(Messenger) null, 4011,
						1, 0, (Object) null, objectid,(Parcelable) null);

					ReceiverNotificationBodyFragment fragment = new ReceiverNotificationBodyFragment();
					Bundle arguments = new Bundle();
					// The body shown is the subject field, which onQueryComplete fills from the
					// description column.
					arguments.putString(ReceiverNotificationBodyFragment.ARGUMENT_KEY_BODY, item.getSubject());
					fragment.setArguments(arguments);
					// Replaces whatever fragment sits in the list's parent container;
					// addToBackStack lets Back return to the list, whose view onCreateView
					// rebuilds and queries again.
					transaction.replace(container.getId(), fragment, fragment.getClass().getName());
					transaction.addToBackStack(null);
					transaction.commit();
				}
			});
		}

		mColumnTitle = getString(R.string.column_mail_title);
		mColumnDescription = getString(R.string.column_mail_description);
		mColmunReading = getString(R.string.column_mail_reading);
		mColmunObjectID = getString(R.string.column_mail_objectid);
		mColmunDate = getString(R.string.column_mail_date);

		// Runs after the column names are set, because the query projection and the cursor reads
		// depend on them.
		loadReceiverMessage();

		return view;
	}

	@Override
	public final void onResume() {
		super.onResume();
	}

	@Override
	public final void onPause() {
		super.onPause();
	}

	/**
	 * 非同期のクエリを開始します
	 */
	private void startQuery() {
		String where = null;

		if (mUri == null) {
			return;
		}

		// The list stays disabled until onQueryComplete finishes; a null cursor leaves it
		// disabled.
		mMessageListView.setEnabled(false);

		String[] projection = new String[] {
			mColumnId, mColumnTitle, mColumnDescription, mColmunReading, mColmunObjectID, mColmunDate};
		MessageQueryHandler msgQuery = new MessageQueryHandler(this);
		// Token 0, no cookie and no selection, so every row is returned, sorted by the date column
		// with the newest first.
		msgQuery.startQuery(0, null, mUri, projection, where, null, "date DESC");
	}

	/**
	 * 受信メッセージデータを取得します<br>
	 */
	private void loadReceiverMessage() {
		// The URI is the stored "ContentProviderUriKey" string with "message" appended directly,
		// so a prefix ending in "/" yields ".../message".
		String path = getActivity().getSharedPreferences(AppPrefs.packageName, Context.MODE_PRIVATE)
			.getString("ContentProviderUriKey", null) +
				"message";
		mUri = Uri.parse(path);
		startQuery();
	}

	private static final class NotificationItem {
		private int id = 0;
		public final int getId() {
			return id;
		}
		public final void setId(int id) {
			this.id = id;
		}

		private boolean read = true;
		public final boolean isRead() {
			return read;
		}
		public final void setRead(boolean read) {
			this.read = read;
		}

		private String dateTime = null;
		public final String getDateTime() {
			return dateTime;
		}
		public final void setDateTime(String dateTime) {
			this.dateTime = dateTime;
		}

		private String subject = null;
		public final String getSubject() {
			return subject;
		}
		public final void setSubject(String subject) {
			this.subject = subject;
		}

		private String objectId = null;
		public final String getObjectId() {
			return objectId;
		}
		public final void setObjectId(String objectId) {
			this.objectId = objectId;
		}
	};

	private static final class NotificationAdapter extends ArrayAdapter<NotificationItem> {
		public NotificationAdapter(Context context, List<NotificationItem> objects) {
			// The row's title TextView serves as the ArrayAdapter's text field; getView then
			// overwrites its text with the subject.
			super(context, R.layout.settings_receiver_notification_row, R.id.text_view_title, objects);
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			NotificationItem item = getItem(position);
			if (item == null || !(view instanceof LinearLayout)) {
				return view;
			}
			LinearLayout layout = (LinearLayout)view;

			ImageView unreadImage = (ImageView)layout.findViewById(R.id.image_view_unread);
			if (unreadImage != null) {
				// INVISIBLE rather than GONE keeps the icon's space, so read and unread rows stay
				// aligned.
				unreadImage.setVisibility(item.isRead() ? View.INVISIBLE : View.VISIBLE);
			}

			TextView dateTimeView = (TextView)layout.findViewById(R.id.text_view_date_time);
			if (dateTimeView != null) {
				dateTimeView.setText(item.getDateTime());
			}

			TextView titleView = (TextView)layout.findViewById(R.id.text_view_title);
			if (titleView != null) {
				titleView.setText(item.getSubject());
			}

			return view;
		}
	};

	/**
	 * メッセージを取得するクエリ発行クラス
	 */
	private static final class MessageQueryHandler extends AsyncQueryHandler {

		private final ReceiverNotificationFragment fragment;

		public MessageQueryHandler(ReceiverNotificationFragment fragment) {
			// The fragment must be attached when this is constructed, since the content resolver
			// comes from its activity.
			super(fragment.getActivity().getContentResolver());
			this.fragment = fragment;
		}

		@Override
		protected final void onQueryComplete(int token, Object cookie, Cursor cursor) {
			super.onQueryComplete(token, cookie, cursor);
			if (cursor == null) {
				return;
			}
			if (fragment.getActivity() == null) {
				// The fragment was detached while the query ran, so the cursor is closed and
				// nothing is shown.
				cursor.close();
				return;
			}

			int id_index = cursor.getColumnIndex(fragment.mColumnId);
			int title_index = cursor.getColumnIndex(fragment.mColumnTitle);
			int description_index = cursor.getColumnIndex(fragment.mColumnDescription);
			int read_index = cursor.getColumnIndex(fragment.mColmunReading);
			int objectid_index = cursor.getColumnIndex(fragment.mColmunObjectID);
			int date_index = cursor.getColumnIndex(fragment.mColmunDate);

			final List<NotificationItem> notificationItems = new ArrayList<NotificationItem>();
			// On an empty cursor, moveToFirst fails and isAfterLast is true, so the loop is
			// skipped and the empty-state view is shown.
			cursor.moveToFirst();
			while(!cursor.isAfterLast()) {
				NotificationItem item = new NotificationItem();

				item.setId(cursor.getInt(id_index));

				int timeStamp = cursor.getInt(date_index);
				// The date column holds seconds and is widened to long before multiplying. For
				// example, 2,000,000 seconds gives 2,000,000,000 ms, which still fits an int, but
				// anything above 2,147,483 seconds would overflow int arithmetic.
				Date now = new Date((long) timeStamp * 1000);
				java.text.DateFormat mFormatDate;
				java.text.DateFormat mFormatTime;
				mFormatDate = android.text.format.DateFormat.getDateFormat(fragment.getActivity().getApplicationContext());
				mFormatTime = android.text.format.DateFormat.getTimeFormat(fragment.getActivity().getApplicationContext());
				// Date and time follow the device's locale and 12/24-hour settings and are joined
				// by one space.
				String str = mFormatDate.format(now) + " " + mFormatTime.format(now);
				item.setDateTime(str);

				item.setSubject(cursor.getString(description_index));

				int read = cursor.getInt(read_index);
				// Only the value 1 counts as read; 0 or any other value shows the unread icon.
				item.setRead(read == 1);

				String objectid = cursor.getString(objectid_index);
				item.setObjectId(objectid);

				notificationItems.add(item);

				cursor.moveToNext();
			}
			cursor.close();

			NotificationAdapter adapter = new NotificationAdapter(fragment.getActivity(), notificationItems);
			fragment.mMessageListView.setAdapter(adapter);
			fragment.mMessageListView.setEnabled(true);

			int count = notificationItems.size();

			View rootView = fragment.getView();
			if (rootView != null) {
				View listView = rootView.findViewById(R.id.notificationListView);
				if (listView != null) {
					// With no rows, the list is hidden and the no_device_message view is shown in
					// its place.
					listView.setVisibility(count == 0 ? View.GONE : View.VISIBLE);
				}

				View messageView = rootView.findViewById(R.id.no_device_message);
				if (messageView != null) {
					messageView.setVisibility(count == 0 ? View.VISIBLE : View.GONE);
				}
			}
		}

		@Override
		protected final void onUpdateComplete(int token, Object cookie, int result) {
			super.onUpdateComplete(token, cookie, result);

			AppLog.verbose("updated. result = " + result);
		}
	}
}
