/*
 * Lists broadcast mail read from a content provider whose base URI is stored in shared
 * preferences, and opens a chosen mail in StationNotificationBodyFragment. onCreateView reads
 * column names from string resources and calls loadBroadcastMail, which builds the URI; startQuery
 * then runs an asynchronous query, newest first. MailQueryHandler.onQueryComplete turns each row
 * into a MailItem, installs a NotificationAdapter, and switches between the list and an
 * empty-state view. Clicking a row marks it read in memory, sends message 4010 with its object id
 * to the tuner service, and replaces the container with the body fragment on the back stack.
 */
package jp.quavirel.xit.wireless.app.settings;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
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

public final class StationNotificationFragment
	extends Fragment
{
	private static final class MailQueryHandler
		extends AsyncQueryHandler
	{
		private final StationNotificationFragment fragment;
		
		/**
		 * The fragment must be attached when this runs, because the content resolver is taken from
		 * its activity.
		 */
		public MailQueryHandler(final StationNotificationFragment fragment_) {
			super(
				fragment_.getActivity().getContentResolver());
			this.fragment = fragment_;
		}
		
		
		protected final void onQueryComplete(final int p_token, final Object p_cookie, final Cursor cursor) {
			
			super.onQueryComplete(p_token, p_cookie, cursor);
			// A null cursor leaves the list disabled, as startQuery left it.
			if (null == cursor) {
				return;
			}
			// If the fragment has been detached before the query finishes, the cursor is closed
			// and nothing is shown.
			if (null == fragment.getActivity()) {
				cursor.close();
				return;
			}
			
			final int columnIdIndex = cursor.getColumnIndex(fragment.mColumnId);
			final int columnTitleIndex = cursor.getColumnIndex(fragment.mColumnTitle);
			final int columnDescIndex = cursor.getColumnIndex(fragment.mColumnDescription);
			final int columnReadingIndex = cursor.getColumnIndex(fragment.mColmunReading);
			final int columnObIdIndex = cursor.getColumnIndex(fragment.mColmunObjectID);
			final int columnDateIndex = cursor.getColumnIndex(fragment.mColmunDate);

			ArrayList<MailItem> mailItemlist = new ArrayList<MailItem>();

			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {

				MailItem newItem = new MailItem();

				newItem.setId(cursor.getInt(columnIdIndex));
				// The column holds seconds and is widened to long before the multiply; for
				// example, 90 becomes 90000 ms.
				Date writedDate = new Date(cursor.getInt(columnDateIndex) * 1000L); // DBは秒単位なのでミリ秒単位に変換
				// Date and time follow the device's locale and 12/24-hour settings and are joined
				// with a space.
				java.text.DateFormat df = android.text.format.DateFormat.getDateFormat(fragment.getActivity().getApplicationContext());
				java.text.DateFormat tf = android.text.format.DateFormat.getTimeFormat(fragment.getActivity().getApplicationContext());
				String writedDateTime = df.format(writedDate) + " " + tf.format(writedDate);
				newItem.setDateTime(writedDateTime);
				newItem.setBody(cursor.getString(columnDescIndex));
				// Only a stored 1 counts as read; any other value marks the row unread.
				newItem.setRead((cursor.getInt(columnReadingIndex) == 1));

				newItem.setObjectId(cursor.getString(columnObIdIndex));

				mailItemlist.add(newItem);
			}
			cursor.close();
			
			NotificationAdapter adapter = new NotificationAdapter(fragment.getActivity(), mailItemlist);
			fragment.mMessageListView.setAdapter(adapter);
			// This enables the list again after startQuery disabled it.
			fragment.mMessageListView.setEnabled(true);

			// 件数チェック
			int listCount = mailItemlist.size();
			View fragmentView = fragment.getView();
			if (null == fragmentView) {
				return;
			}
			View mailList = fragmentView.findViewById(R.id.notificationListView);
			if (null != mailList) {
				// The list and the empty-state view are always set to opposite visibilities: an
				// empty result hides the list and shows the no-mail view.
				int visibilityBasedOnStateValue = (0 == listCount) ? View.GONE : View.VISIBLE;
				mailList.setVisibility(visibilityBasedOnStateValue);
			}
			View noBroadcastMail = fragmentView.findViewById(R.id.no_broadcast_mail);
			if (null != noBroadcastMail) {
				int visibilityBasedOnStateValue = (0 == listCount) ? View.VISIBLE : View.GONE;
				noBroadcastMail.setVisibility(visibilityBasedOnStateValue);
			}
		}


		protected final void onUpdateComplete(final int token, final Object cookie, final int result) {
			super.onUpdateComplete(token, cookie, result);
			AppLog.verbose("updated. result = " + result);
		}
	}

	private static final class NotificationAdapter
			extends ArrayAdapter<MailItem>
		{
			public NotificationAdapter(final Context context_, final List<MailItem> list_) {
				// The base class puts the item's toString into text_view_title; getView then
				// overwrites that text with the trimmed body.
				super(context_, R.layout.settings_station_notification_row, R.id.text_view_title, list_);
			}

			@Override
			public final View getView(final int position, final View convertView, final ViewGroup parent) {
				View row = super.getView(position, convertView, parent);

				MailItem item = getItem(position);
				// Rows that are not a LinearLayout are returned as the base class built them,
				// without date or unread icon.
				if ((null == item) || (!(row instanceof LinearLayout))) {
					return row;
				}
				ImageView image = (ImageView)row.findViewById(R.id.image_view_unread);
				if (null != image) {
					// INVISIBLE rather than GONE keeps the icon's space, so read and unread titles
					// line up.
					image.setVisibility(item.isRead() ? View.INVISIBLE : View.VISIBLE);
				}
				TextView dateTime = (TextView)row.findViewById(R.id.text_view_date_time);
				if (null != dateTime) {
					dateTime.setText(item.getDateTime());
				}
				TextView title = (TextView)row.findViewById(R.id.text_view_title);
				if (null != title) {
					// Newlines become spaces, and anything longer than 20 characters is cut to 20
					// plus "..."; a 25-character body shows its first 20 characters and "...",
					// while a 20-character body is shown whole.
					String trimedTitle = item.getBody().replaceAll("\n", " ");
					title.setText((trimedTitle.length() > 20) ? (trimedTitle.substring(0, 20) + "...") : trimedTitle);
				}
				return row;
			}
		}

	/**
	 * Holds one mail row for the adapter. It is filled from the cursor in onQueryComplete, and its
	 * read flag is changed by the click handler.
	 */
	private static final class MailItem {
		private int id;
		private boolean read;
		private String dateTime;
		private String body;
		private String objectId;
		
		
		public MailItem() {
			this.id = 0;
			// A new item counts as read until the cursor value says otherwise.
			this.read = true;
			this.dateTime = null;
			this.body = null;
			this.objectId = null;
		}
		
		public final int getId() {
			return this.id;
		}
		public final void setId(final int id_) {
			this.id = id_;
		}
		public final boolean isRead() {
			return this.read;
		}
		public final void setRead(final boolean read_) {
			this.read = read_;
		}
		public final String getDateTime() {
			return this.dateTime;
		}
		public final void setDateTime(final String dateTime_) {
			this.dateTime = dateTime_;
		}
		public final String getBody() {
			return this.body;
		}
		public final void setBody(final String body_) {
			this.body = body_;
		}
		public final String getObjectId() {
			return this.objectId;
		}
		public final void setObjectId(final String objectId_) {
			this.objectId = objectId_;
		}
	}

	/**
	 * Only the id column is fixed here. The other names are read from string resources in
	 * onCreateView and must be set before startQuery builds its projection.
	 */
	private final String mColumnId = "_id";
	private String mColumnTitle = null;
	private String mColumnDescription = null;
	private String mColmunReading = null;
	private String mColmunObjectID = null;
	private String mColmunDate = null;
	private Uri mUri = null;

	private ListView mMessageListView = null;

	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		
		SettingsPreferences.sBackFinishEnabled = true;
		
		View mainView = inflater.inflate(R.layout.settings_station_notification, container, false);
		if (null == mainView) {
			return mainView;
		}
		
		this.mMessageListView = (ListView)mainView.findViewById(R.id.notificationListView);
		if (null != mMessageListView) {

			// The fragment is captured so the listener can reach its FragmentManager.
			final StationNotificationFragment fragment = this;
			this.mMessageListView.setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					@Override
					public final void onItemClick(final AdapterView<?> p_parent, final View p_view, final int p_position, final long p_id_) {

						if (!(p_parent instanceof ListView)) {
							return;
						}
						ListAdapter listAdapter = ((ListView)p_parent).getAdapter();
						if (!(listAdapter instanceof NotificationAdapter)) {
							return;
						}
						NotificationAdapter adapter = (NotificationAdapter)listAdapter;
						MailItem selectedItem = adapter.getItem(p_position);
						if (null == selectedItem) {
							return;
						}

						// --------------------------------
						// 詳細表示Fragment作成
						// --------------------------------
						FragmentManager fragmentManager = fragment.getFragmentManager();
						if (null == fragmentManager) {
							return;
						}
						FragmentTransaction transaction = fragmentManager.beginTransaction();
						if (null == transaction) {
							return;
						}

						// The read flag changes only in memory here, and invalidating the adapter
						// redraws rows so the unread icon disappears. The object id is sent to the
						// tuner service in message 4010 with arg1 1.
						selectedItem.setRead(true);
						adapter.notifyDataSetInvalidated();
						final int readId = selectedItem.getId();
						final String objectId = selectedItem.getObjectId();
						TunerServiceManager.getInstance().sendMessageWithParcel(null, 4010, 1, 0, null, objectId, null);

						// フラグメントを生成
						Fragment newFragment = new StationNotificationBodyFragment();

						// アーギュメントを設定
						Bundle arguments = new Bundle();
						arguments.putString(StationNotificationBodyFragment.ARGUMENT_KEY_BODY, selectedItem.getBody());
						newFragment.setArguments(arguments);
						
						// トランザクションを設定
						transaction.replace(container.getId(), newFragment, newFragment.getClass().getName());
						transaction.addToBackStack(null);
						
						// コミット
						transaction.commit();
					}
				});
		}

		// The column names are loaded before loadBroadcastMail, because the query projection reads
		// them.
		mColumnTitle = getString(R.string.column_mail_title);
		mColumnDescription = getString(R.string.column_mail_description);
		mColmunReading = getString(R.string.column_mail_reading);
		mColmunObjectID = getString(R.string.column_mail_objectid);
		mColmunDate = getString(R.string.column_mail_date);

		loadBroadcastMail();

		return mainView;
	}
	

	@Override
	public final void onResume() {
		super.onResume();
	}

	@Override
	public final void onPause() {
		super.onPause();
	}


	private final void startQuery() {
		// Without a stored provider URI no query runs, and the list stays as inflated.
		if (null == mUri) {
			return;
		}
		// The list stays disabled while the query runs and is enabled again in onQueryComplete.
		mMessageListView.setEnabled(false);

		MailQueryHandler mQueryHandler = new MailQueryHandler(this);
		String[] projection = {
			mColumnId,
			mColumnTitle,
			mColumnDescription,
			mColmunReading,
			mColmunObjectID,
			mColmunDate
		};
		// Uses token 0, no cookie and no selection. The sort uses the literal column name "date",
		// not mColmunDate.
		mQueryHandler.startQuery(0 , null, mUri, projection, null, null, "date DESC");
	}

   /**
	* ブロードキャストメールのロード
	*/
	private void loadBroadcastMail() {
		SharedPreferences prefs = this.getActivity().getSharedPreferences(AppPrefs.packageName, Activity.MODE_PRIVATE);
		String cpAuthority = prefs.getString("ContentProviderUriKey", null);
		// The stored string is used as a prefix with "mail" appended. A missing key gives a null
		// URI, so startQuery returns without querying.
		mUri = (null == cpAuthority) ? null : Uri.parse(cpAuthority + "mail");

		startQuery();
	}

}
