/*
 * A screen view for searching broadcast programs: it turns the filter spinners and the keyword box
 * into content-provider queries and shows the matching programs in a list where several can be
 * checked and reserved together. A search resolves the chosen broadcast types to channel IDs,
 * queries events on a worker thread, sorts them by start time and hands the list to a main-thread
 * handler that fills the adapter. Reservation state is attached to each row from stored
 * reservations, and updateSearchResult refreshes it later. Reserving checks free disk space and
 * conflicts for each checked row, then sends the batch to the tuner. Progress and duplicate
 * results arrive later through the public progress and result methods. setup must run before any
 * search, because it creates the adapter, progress dialog and empty view.
 */
package jp.quavirel.xit.wireless.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.quavirel.AirTunerService.Message.DeviceInfo;
import jp.co.quavirel.AirTunerService.Message.ReservationInfo;
import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.stationtv.util.LogHelper;
import jp.quavirel.xit.common.AlertDialogFragment;
import jp.quavirel.xit.common.AppPrefs;
import jp.quavirel.xit.common.AppUtils;
import jp.quavirel.xit.common.ChannelBroadcastListManager;
import jp.quavirel.xit.common.ChannelData;
import jp.quavirel.xit.common.GenreUtils;
import jp.quavirel.xit.common.HardDiskInfoController;
import jp.quavirel.xit.common.JstDateUtils;
import jp.quavirel.xit.common.MultiChoiceListView;
import jp.quavirel.xit.common.ListActionModeController;
import jp.quavirel.xit.common.ProgramInfo2;
import jp.quavirel.xit.common.ScreenUtils;
import jp.quavirel.xit.common.TunerCommands;

public class ProgramSearchResultView extends RelativeLayout implements ListActionModeController.ActionItemCallback, ListActionModeController.ActionModeCallback {

	private Context context;

	/**
	 * Shared by every instance so that the inflated screen fills this layout in both directions.
	 */
	private static final LinearLayout.LayoutParams mMatchParentParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.MATCH_PARENT);

	private ListView mListResult;
	private ProgramResultAdapter mAdapter;

	/**
	 * -1 means no genre filter. Otherwise it is the genre index used by queryEvents, set from the
	 * genre spinner as position minus one.
	 */
	private int mGenreType = -1;
	/**
	 * -1 means all broadcast types. 0, 1 and 2 select one channel list and one channelTableID
	 * pattern, set from the spinner as position minus one.
	 */
	private int mBroadcastType = -1;
	private String mKeyword = null;
	/**
	 * Always one of mDateOffsetValues. The date spinner's position indexes that array.
	 */
	private int mDateOffset = 0;
	/**
	 * Spinner position to date offset: -1 searches from now with no end, 0 the rest of today, and
	 * 1 to 7 a whole day that many days ahead.
	 */
	private final static int[] mDateOffsetValues = { -1, 0, 1, 2, 3, 4, 5, 6, 7 };
	private Spinner mSpinnerDate= null;
	private Spinner mSpinnerGenre = null;
	private Spinner mSpinnerBroadcast = null;
	private View mActionBarView = null;
	private AutoCompleteTextView mEditKeyword = null;
	private Drawable mIconSeek;
	
	private MultiChoiceListView mMultiChoiceListView = null;
	private Button mButtonReserve = null;
	private HardDiskInfoController mDiskInfoListener = null;
	private ImageView mClearButton = null;
	/**
	 * Hidden field that takes focus away from the keyword box, so its focus listener hides the
	 * keyboard and the drop-down.
	 */
	private EditText mEditTmp = null;
	/**
	 * Non-null only while a reservation batch is in progress. Item taps are ignored while it is
	 * set.
	 */
	private ProgressDialog mReservationProgress = null;
    /**
     * Becomes true only once commands have been sent, so the cancel button does nothing before
     * that.
     */
    private boolean mIsReservationStarted = false;
    /**
     * True only while select-all runs, so the per-item callback skips one refresh for each row.
     */
    private boolean mIsSelectAll = false;
    /**
     * Set by canReserve when no further checked rows should be tried in the current batch.
     */
    private boolean mIsRequestStop = false;
    /**
     * Created in setup only when the list's parent layout is found. startSearch and the result
     * handler use it without a null check.
     */
    private View	mEmptyView = null;
    
    /**
     * Keys are the high nibble of the genre1 byte. findGenreCodes expands a matching key into its
     * sixteen full codes.
     */
    private final static Map<Integer, String> mGenreMap = new HashMap<Integer, String>() {
		{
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
			put(0xa, "趣味／教育");
			put(0xb, "福祉");
			put(0xe, "拡張");
			put(0xf, "その他");
		}
	};
	
	/**
	 * Keys are full genre1 bytes, with the major genre in the high nibble and the sub-genre in the
	 * low one. For example, 0x31 is major 0x3, sub 1.
	 */
	private final static Map<Integer, String> mSubGenreMap = new HashMap<Integer, String>() {
		{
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
			put(0x0a, "交通");
			put(0x0f, "その他");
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
	        put(0x1a, "競馬・公営競技");
	        put(0x1f, "その他");
	        put(0x20, "芸能・ワイドショー");
	        put(0x21, "ファッション");
	        put(0x22, "暮らし・住まい");
	        put(0x23, "健康・医療");
	        put(0x24, "ショッピング・通販");
	        put(0x25, "グルメ・料理");
	        put(0x26, "イベント");
	        put(0x27, "番組紹介・お知らせ");
	        put(0x2f, "その他");
	        put(0x30, "国内ドラマ");
	        put(0x31, "海外ドラマ");
	        put(0x32, "時代劇");
	        put(0x3f, "その他");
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
	        put(0x4a, "民族音楽・ワールドミュージック");
	        put(0x4f, "その他");
	        put(0x50, "クイズ");
	        put(0x51, "ゲーム");
	        put(0x52, "トークバラエティ");
	        put(0x53, "お笑い・コメディ");
	        put(0x54, "音楽バラエティ");
	        put(0x55, "旅バラエティ");
	        put(0x56, "料理バラエティ");
	        put(0x5f, "その他");
	        put(0x60, "洋画");
	        put(0x61, "邦画");
	        put(0x62, "アニメ");
	        put(0x6f, "その他");
	        put(0x70, "国内アニメ");
	        put(0x71, "海外アニメ");
	        put(0x72, "特撮");
	        put(0x7f, "その他");
	        put(0x80, "社会・時事");
	        put(0x81, "歴史・紀行");
	        put(0x82, "自然・動物・環境");
	        put(0x83, "宇宙・科学・医学");
	        put(0x84, "カルチャー・伝統文化");
	        put(0x85, "文学・文芸");
	        put(0x86, "スポーツ");
	        put(0x87, "ドキュメンタリー全般");
	        put(0x88, "インタビュー・討論");
	        put(0x8f, "その他");
	        put(0x90, "現代劇・新劇");
	        put(0x91, "ミュージカル");
	        put(0x92, "ダンス・バレエ");
	        put(0x93, "落語・演芸");
	        put(0x94, "歌舞伎・古典");
	        put(0x9f, "その他");
	        put(0xa0, "旅・釣り・アウトドア");
	        put(0xa1, "園芸・ペット・手芸");
	        put(0xa2, "音楽・美術・工芸");
	        put(0xa3, "囲碁・将棋");
	        put(0xa4, "麻雀・パチンコ");
	        put(0xa5, "車・オートバイ");
	        put(0xa6, "コンピュータ・ＴＶゲーム");
	        put(0xa7, "会話・語学");
	        put(0xa8, "幼児・小学生");
	        put(0xa9, "中学生・高校生");
	        put(0xaa, "大学生・受験");
	        put(0xab, "生涯教育・資格");
	        put(0xac, "教育問題");
	        put(0xaf, "その他");
	        put(0xb0, "高齢者");
	        put(0xb1, "障害者");
	        put(0xb2, "社会福祉");
	        put(0xb3, "ボランティア");
	        put(0xb4, "手話");
	        put(0xb5, "文字（字幕）");
	        put(0xb6, "音声解説");
	        put(0xbf, "その他");
	        put(0xe0, "BS/地上デジタル放送用番組付属情報");
	        put(0xe1, "広帯域 CS デジタル放送用拡張");
	        put(0xe2, "衛星デジタル音声放送用拡張");
	        put(0xe3, "サーバー型番組付属情報");
	        put(0xe4, "IP 放送用番組付属情報");
		}
	};
	
	private ProgressDialog mSearchProgress = null;
	private Thread mSearchThread = null;
	/**
	 * Built with no Looper argument, so it binds to the thread that constructs the view. A view is
	 * constructed on the UI thread, which lets the worker's result touch the list safely.
	 */
	private Handler mResultHandler = new Handler(new Handler.Callback() {
		
		@SuppressWarnings("unchecked")
		@Override
		public boolean handleMessage(Message msg) {
			// The list comes from searchProgram and is already sorted by start time.
			List<ProgramItem> list = (List<ProgramItem>)msg.obj;

			mAdapter.clear();
			// Caps the list at 500 rows. With 620 results, rows 0 to 499 are shown and a toast
			// reports the limit.
			if (list.size() > 500) {
				mAdapter.addAll(list.subList(0, 500));
				AppUtils.showShortToast(context, R.string.label_toast_error_search_limit_over);
			} else {
				mAdapter.addAll(list);
			}
			// Scrolls to the top so a new result does not keep the old scroll offset.
			mListResult.setSelectionFromTop(0, 0);
			mSearchProgress.dismiss();
			
			// Puts back the "no program" text that startSearch cleared, so an empty result shows
			// the message only after the search ends.
			mListResult.setEmptyView(mEmptyView);
			
			TextView text = (TextView)mEmptyView.findViewById(R.id.status_text);
			if (text != null) {
				text.setText(R.string.label_no_program);
			}
			return true;
		}
	});
	
	private DeviceInfo mDeviceInfo;
	private boolean mIsFailReservation = false;
	private boolean mIsDuplicatedReservation = false;
	
	public ProgramSearchResultView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	/**
	 * Must run once before any other public method. It inflates the screen, wires the list, the
	 * action-bar search box and the spinners, and creates the adapter and the search progress
	 * dialog. actionBar must contain the date spinner, keyword box, hidden edit field and clear
	 * button, because these are looked up there without a fallback.
	 */
	public void setup(View actionBar, HardDiskInfoController diskInfoListener) {
		mDiskInfoListener = diskInfoListener;
		
		LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View parentLayout = layoutInflater.inflate(R.layout.view_screen_program_search_result, null);
		addView(parentLayout, mMatchParentParams);

		mListResult = (ListView)parentLayout.findViewById(R.id.program_search_result_list);
		RelativeLayout include = (RelativeLayout)parentLayout.findViewById(R.id.program_search_result_list_layout);
		if (((include != null) && (include instanceof ViewGroup))) {
			this.mEmptyView = layoutInflater.inflate(R.layout.view_empty_list, include, false);
			
			// Consumes every touch on the empty view so taps do not fall through to views behind
			// it.
			this.mEmptyView.setOnTouchListener(new View.OnTouchListener()
			{
				
				public boolean onTouch(View v, MotionEvent event)
				{
					return true;
				}
			});
			
			TextView text = (TextView)this.mEmptyView.findViewById(R.id.status_text);
			if (text != null) {
				text.setText(R.string.label_no_program);
			}
			include.addView(this.mEmptyView);
			mListResult.setEmptyView(this.mEmptyView);
		}
		mSearchProgress = new ProgressDialog(context);
		mSearchProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Not cancelable, so the dialog closes only when the result handler dismisses it.
		mSearchProgress.setCancelable(false);
		mSearchProgress.setCanceledOnTouchOutside(false);
		mSearchProgress.setMessage(context.getString(R.string.label_setting_programsearch_progress));
		
		LinearLayout layer = (LinearLayout)parentLayout.findViewById(R.id.program_search_result_genre_base);
		
		if (layer != null) {
			// Consumes touches on the genre bar so they do not reach the list underneath.
			layer.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
		}
		
		mAdapter = new ProgramResultAdapter(context, R.layout.adapter_program_search_result);
		mListResult.setAdapter(mAdapter);

		mListResult.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 予約登録中
				if (mReservationProgress != null) {
					return;
				}

				// 項目タップ時
				LogHelper.logWarn("StationTV", "SearchProgram: 項目タップ " + position);

				// Copies the row into ProgramInfo2 using setters whose names differ from their
				// content: title holds the channel ID, priority the event ID, subtitle the program
				// title, seriesId the genre and count the pay state. Any reader of PROGRAM_DATA
				// has to use the same mapping.
				ProgramItem item = mAdapter.getItem(position);
				ProgramInfo2 program = new ProgramInfo2();
				//チャンネル
				program.setTitle(item.getChannelId());
				//開始時間
				program.setStartTime((int)(item.getStartTime()));
				//終了時間
				program.setEndTime((int)(item.getEndTime()));
				//イベントID
				program.setPriority(item.getEventId());
				//タイトル
				program.setSubtitle(item.getTitle());
				//概要
				program.setDescription(item.getDescription());
				program.setSeriesId(item.getGenre());
				program.setCount(item.getPayState());
				
				Intent intent = new Intent(context.getApplicationContext(), ATProgramDetailActivity.class);
				intent.putExtra("PROGRAM_DATA",  program);
				// Unreserved rows send ReservationUtil.noValue instead of null, so the extra is
				// always present.
				if (item.getReservationId() != null) {
					intent.putExtra("RESERVATION_ID", item.getReservationId());
				} else {
					intent.putExtra("RESERVATION_ID", ReservationUtil.noValue);
				}
				
				intent.putExtra("TRANSITION_SOURCE", ReservationUtil.TransitionSource.PROGRAM_LIST_VIEW.name());
				((Activity)context).startActivityForResult(intent, 0);
			}
		});
		
		// Multi-choice and the reserve action view are enabled only when the layout's list is a
		// MultiChoiceListView. The action-mode callbacks below assume this.
		if (mListResult instanceof MultiChoiceListView) {
			mMultiChoiceListView = (MultiChoiceListView)mListResult;
			mMultiChoiceListView.setMultiChoiceListViewListener(this);
			mMultiChoiceListView.setMultiChoiceCustomViewListener(this);
			mMultiChoiceListView.setCustomViewLayoutId(R.layout.view_program_search_result_action_mode);
			mMultiChoiceListView.setCustomViewPopupMenuId(R.menu.menu_action_mode_spinner_popup);
			mMultiChoiceListView.enableMultiChoice((Activity)context);
		}

		mActionBarView = actionBar;
		mSpinnerDate = (Spinner)mActionBarView.findViewById(R.id.program_search_action_bar_date_spinner);
		// Moves focus to the hidden field on touch-down so the keyboard closes. It returns false
		// so the spinner still opens.
		mSpinnerDate.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if(event.getAction() == MotionEvent.ACTION_DOWN){
						mEditTmp.requestFocus();
					}
				} 
				return false;
			} 
		}); 
		if (mSpinnerDate != null) {
			mSpinnerDate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					LogHelper.logWarn("StationTV", "ProgramSearchResultView#onItemSelected : arg2 = " + position);
					// Same offset as before means no search, which also covers the selection
					// echoed back by setDateOffset.
					int dateOffset = mDateOffsetValues[position];
					if (mDateOffset == dateOffset) {
						return;
					}
					
					mDateOffset = dateOffset;

					startSearch(mBroadcastType, mGenreType, mKeyword, mDateOffset);
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}

			});
		}
		mEditKeyword = (AutoCompleteTextView)mActionBarView.findViewById(R.id.program_search_action_bar_keyword);
		if (mEditKeyword != null) {
			Drawable drawable = parentLayout.getResources().getDrawable(R.drawable.ic_seek);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			mEditKeyword.setCompoundDrawables(drawable, null, null, null);
			
			mEditKeyword.setSingleLine();
			mEditKeyword.setText(mKeyword);
			// Suggestions from the keyword history appear after one typed character.
			mEditKeyword.setThreshold(1);
			mEditKeyword.setHint(R.string.keyword_hint);
			
			mIconSeek = parentLayout.getResources().getDrawable(R.drawable.ic_seek);        
			mIconSeek.setBounds(0, 0, mIconSeek.getMinimumWidth(), mIconSeek.getMinimumHeight());
			mEditKeyword.setCompoundDrawables(mIconSeek, null, null, null);

			mEditKeyword.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						mEditKeyword.showDropDown();
					} else {
						mEditKeyword.dismissDropDown();
					}
					
				}
			});
			
			mEditKeyword.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mEditKeyword.showDropDown();
				}
			});
			
			mEditKeyword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		            // Only the keyboard's search action runs a search. The keyword is stored,
		            // searched and also passed to the tuner with TunerCommands.searchKeyword.
		            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
		                mKeyword = mEditKeyword.getText().toString();

						startSearch(mBroadcastType, mGenreType, mKeyword, mDateOffset);
		            	mEditKeyword.dismissDropDown();
						
		            	TunerCommands.searchKeyword(null, mKeyword);

		                return true;
		            }
					return false;
				}
			});
			
			// A view keeps only one focus listener, so this one replaces the listener set above.
			// Besides the drop-down, it hides the keyboard and swaps the search icon for the clear
			// button while the box has focus.
			mEditKeyword.setOnFocusChangeListener(new OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (!hasFocus) {
						InputMethodManager immManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
						immManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
						mEditKeyword.setCompoundDrawables(mIconSeek, null, null, null);
						// mClearButton is assigned further down in setup. This works because focus
						// changes arrive only after setup has returned.
						mClearButton.setVisibility(View.INVISIBLE);
						mEditKeyword.dismissDropDown();
					} else {
						mEditKeyword.setCompoundDrawables(null, null, null, null);
						mClearButton.setVisibility(View.VISIBLE);
						mEditKeyword.showDropDown();
					}
				}
			});

			loadKeywordHistory();
		}
		mEditTmp = (EditText)mActionBarView.findViewById(R.id.edit_tmp);
		mClearButton = (ImageView)mActionBarView.findViewById(R.id.clear_btn);
		mClearButton.setVisibility(View.INVISIBLE);
		mClearButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mEditKeyword.setText("");
			} 
		});
		
		// Large screens take the genre and broadcast spinners from the action bar. Other screens
		// take them from the inflated layout.
		if (ScreenUtils.isLargeScreen(context)) {
			mSpinnerGenre = (Spinner)mActionBarView.findViewById(R.id.program_search_action_bar_genre_spinner);
		} else {
			mSpinnerGenre = (Spinner)parentLayout.findViewById(R.id.program_search_genre_spinner);
		}
		if (mSpinnerGenre != null) {
			mSpinnerGenre.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						if(event.getAction() == MotionEvent.ACTION_DOWN){
							mEditTmp.requestFocus();
						}
					}	
					return false;
				}
				
			});
			
			ArrayAdapter<CharSequence> adap = ArrayAdapter.createFromResource(context, R.array.array_select_genre, android.R.layout.simple_spinner_dropdown_item);
			mSpinnerGenre.setAdapter(adap);
			mSpinnerGenre.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// Position 0 becomes -1, meaning no genre filter. Position n becomes genre
					// index n-1, the inverse of setGenreType.
					int type = position - 1;
					if (mGenreType == type) {
						return;
					}
					
					mGenreType = type;
					
					try {
						// Uses the box's current text even if it was never submitted. If reading
						// it throws, the new genre is kept but no search runs.
						mKeyword = mEditKeyword.getText().toString();
					}
					catch(Exception e)
					{
						return;
					}
					
					startSearch(mBroadcastType, mGenreType, mKeyword, mDateOffset);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}

			});
			
			// When DeviceModeConfig.isNotMode13 is false on a large screen, the broadcast spinner
			// is hidden, so the genre spinner is pinned to the right edge.
			if((!DeviceModeConfig.isNotMode13()) && ScreenUtils.isLargeScreen(context)) {
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)mSpinnerGenre.getLayoutParams();
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
				mSpinnerGenre.setLayoutParams(layoutParams);				
			}
		}
		if (ScreenUtils.isLargeScreen(context)) {
			mSpinnerBroadcast = (Spinner)mActionBarView.findViewById(R.id.program_search_action_bar_broadcast_spinner);
		} else {
			mSpinnerBroadcast = (Spinner)parentLayout.findViewById(R.id.program_search_broadcast_spinner);
		}
		if (mSpinnerBroadcast != null) {
			if(!DeviceModeConfig.isNotMode13()){
				mSpinnerBroadcast.setVisibility(View.INVISIBLE);
			}
			mSpinnerBroadcast.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						if(event.getAction() == MotionEvent.ACTION_DOWN){
							mEditTmp.requestFocus();
						}
					}	
					return false;
				}
				
			});
			
			ArrayAdapter<CharSequence> adap = ArrayAdapter.createFromResource(context, R.array.array_broadcasttype2, android.R.layout.simple_spinner_dropdown_item);
			mSpinnerBroadcast.setAdapter(adap);
			mSpinnerBroadcast.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// Position 0 becomes -1, meaning all broadcast types, matching
					// setBroadcastType's plus one.
					int type = position - 1; 
					if (mBroadcastType == type) {
						return;
					}
					
					mBroadcastType = type;
					
					try {
						mKeyword = mEditKeyword.getText().toString();
					}
					catch(Exception e)
					{
						return;
					}
					
					startSearch(mBroadcastType, mGenreType, mKeyword, mDateOffset);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}

			});
			
			ImageView imgSpinnerBroadcast = (ImageView)parentLayout.findViewById(R.id.program_search_broadcast_spinner_image);
			// Shows or hides the broadcast spinner and its image together, based on
			// DeviceModeConfig.isNotMode13.
			if(DeviceModeConfig.isNotMode13())
			{
				mSpinnerBroadcast.setVisibility(View.VISIBLE);
				if(imgSpinnerBroadcast != null)
				{
					imgSpinnerBroadcast.setVisibility(View.VISIBLE);
				}
			}
			else{
				mSpinnerBroadcast.setVisibility(View.INVISIBLE);
				if(imgSpinnerBroadcast != null)
				{
					imgSpinnerBroadcast.setVisibility(View.INVISIBLE);
				}
			}				
		}
	}
	
	/**
	 * Fills the keyword box's suggestions from stored history. It can be called again to refresh
	 * them.
	 */
	public void loadKeywordHistory() {
		if (mEditKeyword == null) {
			return;
		}
		
	    SharedPreferences prefs = context.getSharedPreferences(
	    		AppPreferences.prefsName,
				Context.MODE_PRIVATE);
		
	    // History is kept as a count plus one key per entry, suffixed 0 to count-1. Missing
	    // entries are skipped rather than shown as empty.
	    int count = prefs.getInt("preference_key_keyword_history_count", 0);
	    
	    List<String> list = new ArrayList<String>();
	    for (int i = 0; i < count; i++) {
		    String keyword = prefs.getString("preference_key_keyword_history" + i, null);
		    if (keyword != null) {
		    	list.add(keyword);
		    }
	    }
	    
	    //ListAdapterをセット
	    ArrayAdapter<String> adapter = new ArrayAdapter<String>(
	        context,
	        android.R.layout.simple_list_item_1,
	        list); 
	    mEditKeyword.setAdapter(adapter);
	}
	
	/**
	 * Selecting index genreType+1 makes the spinner's listener see an unchanged type, so no search
	 * starts. For example, genre 3 selects position 4.
	 */
	public void setGenreType(int genreType) {
		mGenreType = genreType;
		if (mSpinnerGenre != null) {
			mSpinnerGenre.setSelection(mGenreType + 1);
		}
	}
	
	public void setBroadcastType(int broadcastType) {
		mBroadcastType = broadcastType;
		if (mSpinnerBroadcast != null) {
			mSpinnerBroadcast.setSelection(mBroadcastType + 1);
		}
	}
	
	/**
	 * Finds the spinner index holding dateOffset. An offset that is not in mDateOffsetValues falls
	 * back to index 0, which is the -1 entry.
	 */
	public void setDateOffset(int dateOffset) {
		mDateOffset = dateOffset;
		
		if (mSpinnerDate != null) {
			int index = 0;
			for (int i = 0; i < mDateOffsetValues.length; i++) {
				if (mDateOffset == mDateOffsetValues[i]) {
					index = i;
					break;
				}
			}
			mSpinnerDate.setSelection(index);
		}
	}

	/**
	 * A null keyword clears the box but leaves mKeyword null. queryEvents treats null and an empty
	 * keyword alike.
	 */
	public void setKeyword(String keyword) {
		mKeyword = keyword;
		
		if (mEditKeyword != null) {
			if (keyword == null) {
				mEditKeyword.setText("");
			}
			else {
				mEditKeyword.setText(keyword);
			}
		}
	}
	
	/**
	 * Takes focus from the keyword box first, then ends multi-choice if it is active.
	 */
	public void resetSelection() {
		mEditTmp.requestFocus();
		
		if (mMultiChoiceListView == null) {
			return;
		}
		mMultiChoiceListView.finishMultiChoice();
	}
	
	public boolean hasSelection() {
		if (mMultiChoiceListView == null) {
			return false;
		}
		return mMultiChoiceListView.isActionModeActive();
	}
	
	/**
	 * Re-attaches reservation state to the rows already shown, without a new query. Each row is
	 * cleared first, so reservations deleted elsewhere disappear. Matching needs equal event IDs
	 * and a stored channel ID that contains the row's ID, and the last match wins.
	 */
	public void updateSearchResult() {
		LogHelper.logWarn("StationTV", "Enter UpdateSearchResult");
		
		List<Reservation> reservationList = new ArrayList<Reservation>();
		ReservationQuery.loadReservations(context, reservationList, 1);
		LogHelper.logWarn("StationTV", "UpdateSearchResult: count = " + reservationList.size());
		
		int n = mAdapter.getCount();
		for (int i = 0; i < n; i++) {
			ProgramItem item = mAdapter.getItem(i);
			item.setReservationId(null);
			for (Reservation schedule : reservationList) {
				if ((schedule.getEventId() == item.getEventId())
						&& (schedule.getChannelId().contains(item.getChannelId()))) {
					LogHelper.logWarn("StationTV", "UpdateSearchResult: eventId = " + schedule.getEventId() + ", reservationId = " + schedule.getReservationId());
					item.setReservationId(schedule.getReservationId());
					item.setRecordMode(schedule.getRecordCount());
				}
			}
		}
		
		// Both notifications are sent so the list redraws every row's reservation icon.
		mAdapter.notifyDataSetChanged();
		mAdapter.notifyDataSetInvalidated();
		LogHelper.logWarn("StationTV", "Exit UpdateSearchResult");
		
	}
	
	/** Runs the search again with the view's current broadcast type, genre, keyword and date. */
	public void startSearch() {
		startSearch(mBroadcastType, mGenreType, mKeyword, mDateOffset);
	}

	/**
	 * Ignores the call while an earlier search thread is alive, so the newest request is dropped
	 * and not queued. The adapter is cleared and the empty text blanked on the calling thread
	 * before the worker starts.
	 */
	public void startSearch(final int targetBroadcastType, final int targetGenre, final String keyword, final int targetDate) {
		if ((mSearchThread != null) && (mSearchThread.isAlive())) {
			LogHelper.logWarn("StationTV", "mSearchThread.isAlive");
			return;
		}
		
		mSearchProgress.show();
		TextView text = (TextView)mEmptyView.findViewById(R.id.status_text);
		text.setText("");
		
		mAdapter.clear();
		
		mSearchThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				searchProgram(targetBroadcastType, targetGenre, keyword, targetDate);
			}
		});
		mSearchThread.start();
	}
	
	/**
	 * Runs on the worker thread and must not touch views. It posts the sorted list to
	 * mResultHandler, which updates the UI.
	 */
	public void searchProgram(int targetBroadcastType, int targetGenre, String keyword, int targetDate) {
		LogHelper.logWarn("StationTV", "Enter SearchProgram targetBroadcastType = " + targetBroadcastType + ", targetGenre = " + targetGenre + ", keyword = " + keyword + ", targetDate" + targetDate);
		
		long totalTime1 = System.currentTimeMillis();
		List<ChannelData> channelDataList = new ArrayList<ChannelData>();
		List<ProgramItem> programList = new ArrayList<ProgramItem>();
		
		// Only types 1 and 2 load a single channel list. Type 0 and -1 both take the else branch,
		// which loads lists 0, 1 and 2.
		if (targetBroadcastType > 0) {
			channelDataList.addAll(ChannelBroadcastListManager.getInstance().getChannelList(targetBroadcastType));
		}
		else {
			channelDataList.addAll(ChannelBroadcastListManager.getInstance().getChannelList(0));
			channelDataList.addAll(ChannelBroadcastListManager.getInstance().getChannelList(1));
			channelDataList.addAll(ChannelBroadcastListManager.getInstance().getChannelList(2));
		}
		
		// Removes duplicate transport stream IDs while keeping first-seen order, so each one
		// appears once in the channel query.
		List<Integer> tsidList = new ArrayList<Integer>();
		for (ChannelData data : channelDataList) {
			int tsid = data.getTransportStreamId();
			if (tsidList.contains(tsid)) {
				continue;
			}
			tsidList.add(tsid);
		}
		LogHelper.logWarn("StationTV", "SearchProgram: TSID一覧 " + tsidList.toString());
		List<String> channelIdList = queryChannelIds(tsidList);
		LogHelper.logWarn("StationTV", "SearchProgram: チャンネルID一覧 " + channelIdList.toString());
		// Always asks for non-shared events. The broadcast type is passed again so queryEvents can
		// add its channelTableID pattern.
		programList.addAll(queryEvents(false, targetBroadcastType, targetGenre, keyword, targetDate, channelIdList));
		LogHelper.logWarn("StationTV", "SearchProgram: 番組情報取得 " + (System.currentTimeMillis() - totalTime1) + "[ms]");
		
		long totalTime2 = System.currentTimeMillis();
		// Sorts by start time in ascending order, so the 500-row cap keeps the earliest programs.
		Collections.sort(programList, new StartTimeComparator());
		LogHelper.logWarn("StationTV", "SearchProgram: ソート " + (System.currentTimeMillis() - totalTime2) + "[ms]");

		Message msg = Message.obtain();
		msg.obj = programList;
		mResultHandler.sendMessage(msg);

		LogHelper.logWarn("StationTV", "Exit SearchProgram targetBroadcastType = " + targetBroadcastType + ", targetGenre = " + targetGenre + ", keyword = " + keyword + ", targetDate" + targetDate);
	}

	
	/**
	 * Returns the channel IDs of the given transport streams.
	 */
	private List<String> queryChannelIds(List<Integer> tsidList) {
		// The provider base URI comes from preferences and has "channel" appended. With no stored
		// value, the parsed URI starts with the text "null".
		SharedPreferences prefs = context.getSharedPreferences(AppPrefs.packageName, Context.MODE_PRIVATE);
        String constentProviderUri = prefs.getString("ContentProviderUriKey", null);
        Uri contentProvider  = Uri.parse(constentProviderUri + "channel");
        
        List<String> list = new ArrayList<String>();
		// An empty TSID list returns an empty list without a query. queryEvents then adds no
		// channel restriction.
		if (tsidList.size() == 0) {
			return list;
		}
		String selectStr = "";
		List<String> argList = new ArrayList<String>();
		// Builds one OR group of TSIDs with a placeholder for each. For TSIDs 10 and 20, the
		// selection starts "(transportStreamID = ? OR transportStreamID = ?)" with arguments "10"
		// and "20".
		for (int tsid : tsidList) {
			if (selectStr.length() > 0) {
				selectStr += " OR ";
			}
			else {
				selectStr += "(";
			}
				
			selectStr += "transportStreamID = ?";
			argList.add(String.valueOf(tsid));
		}
		selectStr += ")";
		
		// The service-type group is ANDed after the TSID group, and its six arguments follow the
		// TSID arguments in the same order as the placeholders.
		selectStr += " AND (";
		selectStr += "serviceType = ?";
		argList.add("1");
		selectStr += " OR serviceType = ?";
		argList.add("2");
		selectStr += " OR serviceType = ?";
		argList.add("161");
		selectStr += " OR serviceType = ?";
		argList.add("162");
		selectStr += " OR serviceType = ?";
		argList.add("165");
		selectStr += " OR serviceType = ?";
		argList.add("166");
		selectStr += ")";
        String[] projections = {"channelId"};
        String[] selectionArgs = argList.toArray(new String[0]);
        Cursor cursor = context.getContentResolver().query(contentProvider, projections, selectStr, selectionArgs, null);

        if (cursor != null) {
        	try {
        		// A cursor without a channelId column gives an empty list. Read errors are
        		// printed, and the IDs gathered so far are kept.
        		int channelIdIndex = cursor.getColumnIndex("channelId");        		
        		if (channelIdIndex >= 0) {
        			cursor.moveToFirst();
        			while (!cursor.isAfterLast()) {
        				String channelId = cursor.getString(channelIdIndex);
        				list.add(channelId);
        				cursor.moveToNext();
        			}
        		}
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
        	finally
        	{
        		cursor.close();
        	}
        }
        
        return list;
	}
	
	/**
	 * Finds genre1 codes whose names contain the keyword. A matching major genre adds all sixteen
	 * of its codes; for example, key 0x3 adds 48 to 63. A matching sub-genre adds only its own
	 * code. A code can be added twice, which is harmless in the OR clause it feeds.
	 */
	private List<Integer> findGenreCodes(String keyword) {
		List<Integer> codeList = new ArrayList<Integer>();
		
		for (Map.Entry<Integer, String> e : mGenreMap.entrySet()) {
			if (e.getValue().contains(keyword)) {
				for (int i = 0 ; i < 0x10; i++) {
					codeList.add((e.getKey() << 4) + i); 
				}
			}
		}
		
		for (Map.Entry<Integer, String> e : mSubGenreMap.entrySet()) {
			if (e.getValue().contains(keyword)) {
				codeList.add(e.getKey());
			}
		}
		
		return codeList;
	}

	
	/**
	 * Builds one parameterised selection step by step, so every clause appended must add its
	 * arguments in the same order as its placeholders. It queries the event provider, then
	 * attaches any stored reservation whose event ID and channel ID both match exactly. A query
	 * failure or a null cursor gives an empty list.
	 */
	private List<ProgramItem> queryEvents(boolean isShared, int targetBroadcastType, int targetGenre, String keyword, int targetDate, List<String> channelIdList) {
		List<Reservation> reservationList = new ArrayList<Reservation>();
		ReservationQuery.loadReservations(context, reservationList, 1);
		
		SharedPreferences prefs = context.getSharedPreferences(AppPrefs.packageName, Context.MODE_PRIVATE);
        String constentProviderUri = prefs.getString("ContentProviderUriKey", null);
        Uri contentProvider  = Uri.parse(constentProviderUri + "event");
        
        List<ProgramItem> list = new ArrayList<ProgramItem>();
        
        String selection = "eventShare = ?";
        List<String> argList = new ArrayList<String>();
        if (isShared) {
        	argList.add("1");
        }
        else {
        	argList.add("0");
        }
        // Types 0, 1 and 2 filter channelTableID by a substring pattern.
        if (targetBroadcastType != -1) {
        	String likeText = "";
        	switch(targetBroadcastType) {
        	case 0:
        		likeText = "%TR%";
        		break;
        	case 1:
        		likeText = "%BS%";
        		break;
        	case 2:
        		likeText = "%CS%";
        		break;
        	}
        	selection += " AND channelTableID LIKE ?";
        	argList.add(likeText);
        }
    	// ジャンル指定処理
        if (targetGenre == 12) {
        	selection += " AND genre1 >= ?";
    		argList.add("240");
        }
    	else if (targetGenre >= 0) {
        	selection += " AND genre1 >= ?"
    				+ " AND genre1 < ?";
    		argList.add("" + (targetGenre << 4));
    		argList.add("" + ((targetGenre + 1) << 4));
    	}
        
        // 日付指定処理
        if (targetDate == 0) {
        	// Today keeps programs that start from now or are still running, and that start before
        	// the next midnight in UTC+9.
        	selection += " AND (scheduledStartTime >= ? OR scheduledEndTime > ?) AND scheduledStartTime < ? " ;
    		long currentTime = System.currentTimeMillis() / 1000;
    		argList.add(String.valueOf(currentTime));
    		argList.add(String.valueOf(currentTime));
    		// Shifting by nine hours makes the modulo cut at midnight in UTC+9. For now=100000 s:
    		// 132400 s, floored to 86400, plus one day is 172800, and back to UTC gives 140400 s,
    		// the end-of-today bound.
    		currentTime += 9 * 60 * 60;
    		currentTime -= currentTime % (24 * 60 * 60);
    		currentTime += 86400;
    		currentTime -= 9 * 60 * 60;
    		argList.add(String.valueOf(currentTime));
        }
        else if (targetDate > 0) {
        	// Day offset n selects a full 24-hour window that starts at UTC+9 midnight n days
        	// ahead. With now=100000 s and n=1, the window is 140400 to 226800 s.
        	selection += " AND scheduledStartTime >= ? AND scheduledStartTime < ?";
    		long currentTime = System.currentTimeMillis() / 1000;
    		currentTime += 9 * 60 * 60;
    		long startTime = currentTime;
    		startTime -= currentTime % (24 * 60 * 60);
    		startTime += 24 * 60 * 60 * targetDate;
    		startTime -= 9 * 60 * 60;
    		argList.add(String.valueOf(startTime));
    		argList.add(String.valueOf(startTime + 86400));
        }
        else {
        	// Offset -1 has no upper bound, so it finds everything that starts from now or is
        	// still running.
        	selection += " AND (scheduledStartTime >= ? OR scheduledEndTime > ? )";
    		long currentTime = System.currentTimeMillis() / 1000;
    		argList.add(String.valueOf(currentTime));
    		argList.add(String.valueOf(currentTime));
        }
        
        // チャンネル指定処理
        if (channelIdList.size() > 0) {
        	selection += " AND (";
        	for (int i = 0; i < channelIdList.size(); i++) {
        		if (i > 0) {
        			selection += " OR ";
        		}
            	selection += "channelTableID = ?";
        		argList.add(String.valueOf(channelIdList.get(i)));
        	}
        	selection += ")";
        }
        
        // The keyword is matched as a substring of title, description or long description, or as
        // any genre whose name contains it, all within one parenthesised OR group.
        if ((keyword != null) && (!keyword.isEmpty())) {
        	selection += " AND (title LIKE ? ";
        	selection += " OR description LIKE ? ";
        	selection += " OR longDescription LIKE ?";
			argList.add("%" + keyword + "%");
			argList.add("%" + keyword + "%");
			argList.add("%" + keyword + "%");
			List<Integer> codeList = findGenreCodes(keyword);
			LogHelper.logWarn("StationTV", "GetEventList: キーワードによるジャンル検索 " + codeList.toString() );
			for (int genre : codeList) {
				selection += " OR genre1 = ?";
				argList.add(String.valueOf(genre));
			}
        	selection += ")";
        }
        
        String[] projections = {
        		"channelTableID",
        		"title",
        		"scheduledStartTime",
        		"scheduledEndTime",
        		"description",
        		"longDescription",
        		"genre1",
        		"eventID",
        		"eventShare",
        		"eventShareEventID",
        		"serviceID",
        		"eventShareServiceID",
        		"caProgramInfo"
        		};
        String[] selectionArgs = null;
        String sortOrder = null;
        Cursor cursor = null;

        try {
	        // The selection always starts with the eventShare clause, so the second branch is the
	        // one that runs.
	        if (selection.isEmpty()) {
	        	cursor = context.getContentResolver().query(contentProvider, projections,
	        			null,
	        			null,
	        			null);
	        }
	        else {
	        	LogHelper.logWarn("StationTV", "ProgramSearchResultView#GetEventList before query : " + selection);
	        	for (String str : argList) {
	        		LogHelper.logWarn("StationTV", str);
	        	}
	        	selectionArgs = argList.toArray(new String[0]);
	        	cursor = context.getContentResolver().query(contentProvider, projections,
	        			selection,
	        			selectionArgs,
	        			sortOrder);
	        }
		}
		catch (Exception e) {
			LogHelper.logDebug("StationTV", "ProgramSearchResultView#GetEventList error : " + e.getMessage());
	        return list;
		}

        
        if (cursor == null) {
            LogHelper.logInfo("StationTV", "ProgramSearchResultView#GetEventList : cursor is null");
            return list;
        }

        LogHelper.logInfo("StationTV", "ProgramSearchResultView#GetEventList size : " + cursor.getCount());
        // Cursor indexes follow the projections array: 0 channelTableID, 2 and 3 start and end
        // seconds, 7 eventID, 12 caProgramInfo stored as the pay state.
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
        	ProgramItem data = new ProgramItem();
        	data.setChannelId(cursor.getString(0));
        	data.setTitle(cursor.getString(1));
        	data.setStartTime(cursor.getInt(2));
        	data.setEndTime(cursor.getInt(3));
        	data.setEventId(cursor.getInt(7));
        	data.setShared((cursor.getInt(8) != 0));
        	data.setShareEventId(cursor.getInt(9));
        	data.setDescription(cursor.getString(4));
        	data.setGenre(cursor.getInt(6));
        	data.setServiceId(cursor.getInt(10));
        	data.setShareServiceId(cursor.getInt(11));
        	data.setPayState(cursor.getInt(12));
        	
        	// If several reservations match, the last one wins. Rows with no match keep a null
        	// reservation ID and the default record mode.
        	for (Reservation schedule : reservationList) {
				if ( (schedule.getEventId() == data.getEventId())
						&& schedule.getChannelId().equals(data.getChannelId())) {
        			data.setReservationId(schedule.getReservationId());
        			data.setRecordMode(schedule.getRecordCount());
        		}
        	}
        	list.add(data);
        }
        
        cursor.close();
        
        return list;
	}
	
	/**
	 * One search-result row. Times are epoch seconds, and a null reservationId means the program
	 * is not reserved. Only this view creates and changes these objects.
	 */
	private class ProgramItem
	{
		private String title;
		private long startTime;
		private long endTime;
		private int eventId;
		private int serviceId;
		private boolean shared;
		private int shareEventId;
		private int shareServiceId;
		private String channelId;
		private String description;
		private int genre;
		private String reservationId = null;
		private int payState = 0;
		/**
		 * 1 shows the single reservation icon. Any other value shows the repeat reservation icon.
		 */
		private int recordMode = 1;

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public long getStartTime() {
			return startTime;
		}

		public void setStartTime(long startTime) {
			this.startTime = startTime;
		}

		public long getEndTime() {
			return endTime;
		}

		public void setEndTime(long endTime) {
			this.endTime = endTime;
		}

		public int getEventId() {
			return eventId;
		}

		public void setEventId(int eventId) {
			this.eventId = eventId;
		}
		
		public void setServiceId(int serviceId) {
			this.serviceId = serviceId;
		}
		
		public void setShared(boolean shared) {
			this.shared = shared;
		}
		
		public void setShareEventId(int shareEventId) {
			this.shareEventId = shareEventId;
		}
		
		public void setShareServiceId(int shareServiceId) {
			this.shareServiceId = shareServiceId;
		}

		public String getChannelId() {
			return channelId;
		}

		public void setChannelId(String channelId) {
			this.channelId = channelId;
		}

		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}
		
		public int getGenre() {
			return genre;
		}
		
		public void setGenre(int genre) {
			this.genre = genre;
		}
		
		public String getReservationId() {
			return reservationId;
		}
		
		public void setReservationId(String reservationId) {
			this.reservationId = reservationId;
		}
		
		public int getPayState() {
			return payState;
		}
		
		public void setPayState(int payState) {
			this.payState = payState;
		}
		
		public int getRecordMode() {
			return this.recordMode;
		}
		
		public void setRecordMode(int recordMode) {
			this.recordMode = recordMode;
		}
	}
	
	private class ProgramResultAdapter extends ArrayAdapter<ProgramItem> {

		private LayoutInflater mLayoutInflater;
		private int mLayoutId;
		
		public ProgramResultAdapter(Context context, int layoutId) {
			super(context, layoutId);
			mLayoutId = layoutId;
			
			mLayoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ProgramItem item = getItem(position);
			
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(mLayoutId, null);
			}
			
			TextView title = (TextView)convertView.findViewById(R.id.text_view_program_search_result_title);
			title.setText(item.getTitle());
			
			TextView schedule = (TextView)convertView.findViewById(R.id.text_view_program_search_result_schedule);

			int startDate = (int)item.getStartTime();
			int endDate = (int)item.getEndTime();

			// Stored times are seconds, and the date utilities take milliseconds. The duration is
			// passed in seconds.
			String startDateString = JstDateUtils.formatTime("yyyy/MM/dd (E)", startDate * 1000L);
			String scheduleStr = startDateString
		                + " "
		                + JstDateUtils.formatTimeRange(startDate * 1000L, endDate * 1000L)
		                + " "
		                + GenreUtils.formatDuration(context, (endDate - startDate));

			schedule.setText(scheduleStr);
			
			ImageView reserve = (ImageView)convertView.findViewById(R.id.image_program_search_result_reserv);
			if (reserve != null) {
				if (item.getReservationId() != null) {
					if (item.getRecordMode() == 1) {
						reserve.setImageResource(R.drawable.status_reserved);
					} else {
						reserve.setImageResource(R.drawable.status_loop_reserved);
					}
					reserve.setVisibility(View.VISIBLE);
				}
				else {
					reserve.setVisibility(View.INVISIBLE);
				}
			}
			
			ImageView payState = (ImageView)convertView.findViewById(R.id.pay_state_image);
			if (payState != null) {
				payState.setVisibility(item.getPayState() != 0 ? View.VISIBLE : View.GONE);
			}
			
			// Checked rows get a highlight background. The other rows are reset to transparent
			// because views are reused.
			if (mMultiChoiceListView != null) {
				boolean isChecked = mMultiChoiceListView.isItemChecked(position);
				convertView.setBackgroundResource(isChecked ? R.color.highlightblueoverlay : R.color.transparent);
				convertView.setSelected(isChecked);
			}
			return convertView;
		}
	}
	

    /**
     * Orders rows by start time in ascending order using the difference in seconds.
     */
    private class StartTimeComparator implements Comparator<Object> 
    {
        @Override
        public int compare(Object obj1, Object obj2) 
        {
        	return compareStartTime((ProgramItem)obj1, (ProgramItem)obj2);
        }

        public int compareStartTime(ProgramItem program1, ProgramItem program2) 
        {        	
            return (int)(program1.startTime - program2.startTime);
        }
    }

    @Override
    public boolean onCreateMenu(Menu menu) {
		return false;
	}

	@Override
	public boolean onPrepareMenu(Menu menu) {
		// Hides the reserve button whenever no row is checked. It returns false, so the menu is
		// left as it is.
		if (mMultiChoiceListView.getCheckedItemCount() == 0) {
			
			//ボタン非表示
			Button button = (Button) mMultiChoiceListView.getCustomView().findViewById(R.id.button_reserve);
			if(button != null)
			{
				button.setVisibility(View.INVISIBLE);
			}			
		}
		
		return false;
	}

	@Override
	public boolean onMenuItemSelected(MenuItem item) {
		return false;
	}

	/**
	 * After multi-choice ends, redraws the rows to drop the highlights and resets the disk gauge
	 * to zero.
	 */
	@Override
	public void onActionModeDestroyed() {
		
		mAdapter.notifyDataSetChanged();
		
		if (mDiskInfoListener != null) {
			mDiskInfoListener.updateProgress(0.0f);
		}
		
		return;
	}

	/**
	 * Callback method for item selection.
	 *
	 * @param mode - indicate an action mode
	 * @param view - an item view
	 * @param position - item position
	 * @param id - an item id
	 * @param checked - A check status changed
	 * @return always true
	 */
	@Override
	public boolean onItemCheckedChanged(ActionMode mode, View view, int position, long id, boolean checked) {

		// Skipped while select-all runs, which calls refreshReserveState once at the end.
		if (mIsSelectAll == false) {
			LogHelper.logWarn("StationTV", "onItemCheckedStateChanged " + mode + ", position = " + position + ", id = " + id + ", checked = " + checked);

			refreshReserveState();
		}

		return true;
	}

	/**
	 * Shows the reserve button only when at least one checked row is not yet reserved. It passes
	 * those rows' total length to the disk gauge in hours; two 30-minute programs give 3600 s, or
	 * 1.0.
	 */
	private void refreshReserveState() {

		mAdapter.notifyDataSetChanged();
		
		long totalDuration = 0L;

		//ボタン表示
		int count = 0;
		Button button = (Button) mMultiChoiceListView.getCustomView().findViewById(R.id.button_reserve);
		for (int i = 0; i < mAdapter.getCount(); i++) {
			if ((mMultiChoiceListView.isItemChecked(i))
					&& (mAdapter.getItem(i).getReservationId() == null)) {
				count++;
				totalDuration += (mAdapter.getItem(i).getEndTime() - mAdapter
						.getItem(i).getStartTime());
			}
		}
		
		if (count == 0) {
			button.setVisibility(View.INVISIBLE);
		} else {
			button.setVisibility(View.VISIBLE);
			if (mDiskInfoListener != null) {
				mDiskInfoListener.updateProgress((float)totalDuration / (60 * 60));
			}
		}
	}

	/**
	 * Popup menu selection callback method. Called when a menu item of on a mapped CAB popup menu is clicked.
	 *
	 * @param item Clicked menu item
	 */
	@Override
	public boolean onPopupItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case R.id.menu_item_select_all:
			// The flag silences the per-item callback while every row is checked, then a single
			// refresh updates the button and the gauge.
			mIsSelectAll = true;
			mMultiChoiceListView.checkAllItems();
			mIsSelectAll = false;
			
			refreshReserveState();
			break;
		
		case R.id.menu_item_select_release:
			mMultiChoiceListView.finishMultiChoice();
			break;
		}
		return false;
	}

	/**
	 * Sets up the reservation button of the action mode view.
	 *
	 * @return always false
	 */
	@Override
	public boolean isPopupEnabled() {
		// Get the reservation button        
		mButtonReserve = (Button) mMultiChoiceListView.getCustomView().findViewById(R.id.button_reserve);
		if (mButtonReserve == null) {
			LogHelper.logWarn("StationTV", "mButtonReserve == null");
			return false;
		}

		// Set a button press event handler for the reservation button
		mButtonReserve.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
                // Resets the flags of the previous batch. The progress dialog opens before the
                // loop, so item taps are ignored while the batch is built.
                mIsReservationStarted = false;
				showReserveProgress(0);
                mIsFailReservation = false;
                mIsDuplicatedReservation = false;
                mIsRequestStop = false;

				ArrayList<ReservationInfo> reservationList = new ArrayList<ReservationInfo>();
				List<Reservation> reservedSchedule = new ArrayList<Reservation>();
				
                // 既に予約登録されている予約の総容量。
				long reservedSum = 0;
				if (mDeviceInfo != null) {
					// Existing reservations are sized from the device's assumed bitrate. With no
					// device info the sum stays 0, and the loop fails on its first row.
					reservedSum = ScheduleManager.sumField(context, mDeviceInfo.GetStorageAssumedBitrate());
				}
                LogHelper.logWarn("StationTV", "複数予約登録: 登録済み予約の総容量 " + reservedSum);
				
				
				//マークされている数分、予約を設定する
				for (int i = 0; i < mAdapter.getCount(); i++) {
					if (!mMultiChoiceListView.isItemChecked(i)) {
						continue;
					}
					ProgramItem item = mAdapter.getItem(i);
					if (item.getReservationId() != null) {
						continue;
					}

					if (mDeviceInfo == null) {
						LogHelper.logWarn("StationTV", "複数予約登録: mDeviceInfo == null");
						mIsFailReservation = true;
						break;
					}

					// Recomputes the size of the schedules accepted so far in this batch, so each
					// row is checked against existing plus earlier new reservations.
					long newSum = 0;
					for (Reservation schedule : reservedSchedule) {
						newSum += schedule.estimateSize(mDeviceInfo.GetStorageAssumedBitrate());
					}

					long reserveSum = reservedSum + newSum;
                    long storageFreeByte = mDeviceInfo.GetStorageFreeByte();
                    // Free space is converted from bytes to MiB before the reserved sizes are
                    // subtracted.
                    long freeBytes = storageFreeByte / 1024 / 1024;
					long freeBytes2 = freeBytes - reserveSum;
					float diskVelocity = DeviceModeConfig.getStreamBitRate(mDeviceInfo.GetStorageAssumedBitrate());
					// The minimum free space grows with the stream bitrate. A rate of 12 gives
					// 12*1024/60 = 204.8.
					float minimumFreeSpace = diskVelocity * 1024 / 60;

					if (freeBytes2 < minimumFreeSpace) {
						LogHelper.logWarn("StationTV", "複数予約登録: HDD空き容量1分以下 " + freeBytes2);
						mIsFailReservation = true;
						break;
					}

					Reservation schedule = new Reservation();
					schedule.setEventId(item.getEventId());
					schedule.setTitle(item.getTitle());
					// Start and length are kept in seconds, and the repeat day is taken from the
					// start time in UTC+9.
					schedule.setStartTime((int)item.getStartTime());
					schedule.setDuration((int)(item.getEndTime() - item.getStartTime()));
					schedule.setProtection(false);
					schedule.setTimeMigration(true);
					Calendar calendar = JstDateUtils.getJstCalendar();
					calendar.setTimeInMillis(item.getStartTime() * 1000);
					schedule.setRepeatDayOfWeek(ProgramListView.dayOfWeekFlag(calendar));
					schedule.setChannelId(item.getChannelId());
					schedule.setReservationId(null);
					ReservationInfo info = schedule.toEventInfo();
					// The schedules accepted earlier are passed in, so canReserve can check the
					// new one against them as well as existing ones.
					if (canReserve(context, mDeviceInfo, schedule, reservedSchedule)) {
						reservationList.add(info);
						reservedSchedule.add(schedule);
					}
					else {
						mIsFailReservation = true;
					}
					
					// Checked after the row is handled, so a row that sets the stop flag is the
					// last one tried.
					if (mIsRequestStop) {
						break;
					}
				}
				
				if (reservationList.size() > 0) {
					// The progress maximum equals the number of reservations sent, and
					// incrementReserveProgress moves it forward one step at a time.
					if (mReservationProgress != null) {
						mReservationProgress.setMax(reservationList.size());
						mReservationProgress.setProgress(0);
					}
                    // The trial (8012) goes before the add (8010), with the same list: after the
                    // add, each program would overlap itself. Progress then moves forward
                    // through incrementReserveProgress, which is called from outside this view.
                    TunerCommands.addReservations(null, reservationList);
                    TunerCommands.updateReservations(null, reservationList);
					mIsReservationStarted = true;
				}
				else {
					// Nothing to send: closes the progress dialog and shows a failure message.
					showReserveResult(true);
				}

				// Ends multi-choice in both cases, so the checked rows are cleared once the batch
				// is sent.
				resetSelection();

			}
		});
		
		return false;
	}
	
	/**
	 * Returns false and sets mIsRequestStop for a null device or for state codes 3, 4, 5 and 6.
	 * Codes 1, 2 and 7 reject only this schedule. Any other code goes on to the active and pending
	 * schedule checks.
	 */
	private boolean canReserve(Context context, DeviceInfo deviceInfo,
            Reservation schedule,
            List<Reservation> excludeSchedules) {
		if (deviceInfo == null) {
			mIsRequestStop = true;
			
			return false;
		}
		
		int stateCode = schedule.canRecordWith(context, deviceInfo, excludeSchedules);

		if (stateCode == 3) {
			mIsRequestStop = true;
			
			return false;
		}
		else if (stateCode == 4) {
			mIsRequestStop = true;
			
			return false;
		}
		else if (stateCode == 6) {
			mIsRequestStop = true;
			
			return false;
		}
		else if (stateCode == 5) {
			mIsRequestStop = true;
			
			return false;
		}
		else if ((stateCode == 7)
				|| (stateCode == 2)) {
			return false;
		}
		else if (stateCode == 1) {
			return false;
		}
		
		String scheduleId = schedule.getReservationId();
		
		// Rejects a schedule whose reservation ID matches the active one. When both have
		// reservation type 2, it also rejects one that starts no later than the active schedule.
		Reservation activeSchedule = ScheduleManager.getActiveSchedule();
		if (activeSchedule != null) {
			if ((scheduleId != ReservationUtil.noValue) 
					&& (scheduleId.equals(activeSchedule.getReservationId()))) {
				return false;
			}
			else {
				if ((schedule.getReservationType() == 2) 
						&& (activeSchedule.getReservationType() == 2)) {
					if (activeSchedule.getStartTime() >= schedule.getStartTime()) {
						return false;
					}
				}
			}
		}
		
		// Same two tests against the pending schedule.
		Reservation pendingSchedule = ScheduleManager.getPendingSchedule();
		if (pendingSchedule != null) {
			if ((scheduleId != ReservationUtil.noValue) 
					&& (scheduleId.equals(pendingSchedule.getReservationId()))) {
				return false;
			}
			else {
				if ((schedule.getReservationType() == 2) 
						&& (pendingSchedule.getReservationType() == 2)) {
					if (pendingSchedule.getStartTime() >= schedule.getStartTime()) {
						return false;
					}
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Needed before reserving. Without it, every batch fails on its first row.
	 */
	public void setDeviceInfo(DeviceInfo deviceInfo) {
		mDeviceInfo = deviceInfo;
	}

	/**
	 * Closes the progress dialog and picks one message. Failure with a duplicate shows the
	 * duplicate-failure text, failure alone shows the general failure text, and success with a
	 * duplicate shows the duplicate text. A clean success shows nothing.
	 */
	public void showReserveResult(boolean isReservationEmpty) {
		dismissReserveProgress();

		if ((isReservationEmpty || mIsFailReservation) 
				&& mIsDuplicatedReservation) {
			AlertDialogFragment.AlertDialogBuilder builder = new AlertDialogFragment.AlertDialogBuilder(context);
			builder.setMessage(context.getString(R.string.label_add_reservation_list_failed_duplicate));
			builder.setPositiveButton(R.string.label_general_ok, new DialogInterface.OnClickListener() {

				@Override
				public final void onClick(DialogInterface dialog, int which) {
					// Do nothing.
				}
			});
			AlertDialogFragment.show((Activity)context, builder);
		} else if (isReservationEmpty || mIsFailReservation) {
			AlertDialogFragment.AlertDialogBuilder builder = new AlertDialogFragment.AlertDialogBuilder(context);
			builder.setMessage(context.getString(R.string.label_add_reservation_list_failed));
			builder.setPositiveButton(R.string.label_general_ok, new DialogInterface.OnClickListener() {

				@Override
				public final void onClick(DialogInterface dialog, int which) {
					// Do nothing.
				}
			});
			AlertDialogFragment.show((Activity)context, builder);
		} else if (mIsDuplicatedReservation) {
			AlertDialogFragment.AlertDialogBuilder builder = new AlertDialogFragment.AlertDialogBuilder(context);
			builder.setMessage(context.getString(R.string.label_error_duplicate_reservation));
			builder.setPositiveButton(R.string.label_general_ok, null);
			AlertDialogFragment.show((Activity)context, builder);
		}
    }

	/**
	 * Nulling the field lets item taps work again and lets showReserveProgress open a new dialog.
	 */
	public void dismissReserveProgress() {
		if (mReservationProgress != null) {
			mReservationProgress.dismiss();
			mReservationProgress = null;
		}
	}
	
	/**
	 * Replaces any open reservation dialog with a fresh horizontal one set to max. Back and
	 * outside taps are disabled, so the cancel button is the only way out.
	 */
	public void showReserveProgress(int max) {
		dismissReserveProgress();
		
    	mReservationProgress = new ProgressDialog(context);
    	mReservationProgress.setMessage(context.getString(R.string.label_add_reservation_progress));
    	mReservationProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    	mReservationProgress.setCancelable(false);
    	mReservationProgress.setCanceledOnTouchOutside(false);
    	mReservationProgress.setMax(max);
    	mReservationProgress.setProgress(0);
    	mReservationProgress.incrementProgressBy(0);
    	mReservationProgress.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.label_general_cancel), new DialogInterface.OnClickListener() {
    		@Override
            public void onClick(DialogInterface dialog, int whichButton) {
    			// Before the commands are sent, the cancel button does nothing. Afterwards it asks
    			// the tuner for its reservations and closes the dialog.
    			if (mIsReservationStarted) {
					TunerCommands.requestReservations(null);
					dismissReserveProgress();
    			}
    		}
    	});
    	mReservationProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
    			if (mIsReservationStarted) {
					TunerCommands.requestReservations(null);
					dismissReserveProgress();
    			}
			}
    	});
    	mReservationProgress.show();
	}
	
	/**
	 * Moves the dialog forward by one reservation. It does nothing once the dialog has been
	 * dismissed.
	 */
	public void incrementReserveProgress() {
		if (mReservationProgress != null) {
			mReservationProgress.incrementProgressBy(1);
		}
	}
	
	/**
	 * Stays set until the next batch resets it, and showReserveResult uses it to choose the
	 * message.
	 */
	public void markReserveDuplicate() {
		mIsDuplicatedReservation = true;
	}
}
