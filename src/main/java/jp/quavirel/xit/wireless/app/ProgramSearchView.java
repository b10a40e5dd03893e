/*
 * Builds a program-search panel with a keyword field backed by saved history, plus broadcast and
 * genre rows that open single-choice dialogs. initViews must run after construction: it inflates
 * the layout, wires the listeners and sets each label to the first entry of its string array. The
 * selection dialogs report a choice by posting a Message to the outer messageHandler (what 0 for
 * genre, 2 for broadcast, arg1 the list position), which stores the position and relabels the row.
 * Static flags, set in each dialog's onResume and cleared in its onDestroy, stop a second dialog
 * of the same kind from opening while one is up. Callers read the results through the index
 * getters and getKeyword.
 */
package jp.quavirel.xit.wireless.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.stationtv.util.LogHelper;

public class ProgramSearchView extends LinearLayout {

	/**
	 * Shared by every instance; the inflated layout is added with it so it fills this view's full
	 * width and height.
	 */
	private final static LinearLayout.LayoutParams fullSizeParams = new  LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

	/**
	 * Single-choice genre picker; the outer click listener sets its selection and handler before
	 * show, and a pick is reported back by message rather than returned.
	 */
	public static final class GenreSelectDialog extends DialogFragment implements DialogInterface.OnClickListener, AdapterView.OnItemClickListener{
		private ListView 		mListView = null;
		private int				mSelectedGenre = 0;
		private Handler messageHandler;

		public int GetSelectedGenre(){
			return mSelectedGenre;
		}
		/**
		 * Before onCreateDialog runs mListView is null, so the index is only stored;
		 * onCreateDialog then applies it as the checked row.
		 */
		public void SetSelectedGenre(int aIndex){
			mSelectedGenre = aIndex;
			if(mListView != null){
				mListView.setItemChecked(mSelectedGenre,true);
			}
		}

		/**
		 * Clearing the shared flag here, not on dismiss, keeps the genre row blocked until the
		 * fragment is fully torn down.
		 */
		@Override
		public void onDestroy() {
			LogHelper.logWarn("StationTV", "GenreSelectDialog.onDestroy");
			super.onDestroy();
			genreDialogShowing = false;
		}

		/**
		 * Runs each time the dialog comes to the front, so the flag is true while it is visible.
		 */
		@Override
		public void onResume() {
			LogHelper.logWarn("StationTV", "GenreSelectDialog.onResume");
			super.onResume();
			genreDialogShowing = true;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			LogHelper.logWarn("StationTV", "GenreSelectDialog.onCreateDialog");
			AlertDialog dialog;
			mListView = new ListView(getActivity());
			mListView.setAdapter(new ArrayAdapter<String>(getActivity(),
					android.R.layout.simple_list_item_single_choice,
					getResources().getStringArray(R.array.array_select_genre)));

			mListView.setOnItemClickListener(this);

			// リストアイテムの選択処理
			mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

			// 選択済み状態にする
			mListView.setItemChecked(mSelectedGenre,true);

			// Only a cancel button is added; cancel just dismisses through onClick, so no message
			// is sent and the outer selection stays as it was.
			dialog =  new AlertDialog.Builder(getActivity())
					.setTitle(R.string.genre_dialog_title)
					.setView(mListView)
    				.setNegativeButton(R.string.label_general_cancel, this)
    				.create();
			// Touches outside the dialog do not dismiss it.
			dialog.setCanceledOnTouchOutside(false);
			return (dialog);
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dismiss();
		}

		/**
		 * Tapping a row closes the dialog and posts what 0 with arg1 set to the position; tapping
		 * the fourth genre, for example, sends arg1 3, which the outer handler uses as an index
		 * into array_select_genre.
		 */
		@Override
		public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
			dismiss();

			mSelectedGenre = position;

			// messageHandler is null unless the outer click listener assigned it, so a fragment
			// built any other way keeps the choice locally only.
			if (messageHandler != null) {
				Message msg = Message.obtain( null, 0 );
				msg.arg1 = mSelectedGenre;
				messageHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * Same pattern as the genre picker, over array_broadcasttype2, posting what 2 instead of what
	 * 0.
	 */
	public static final class BroadcastSelectDialog extends DialogFragment implements DialogInterface.OnClickListener, AdapterView.OnItemClickListener{
		private ListView 		mListView = null;
		private int				mSelectedBroadcast = 0;
		private Handler messageHandler;

		public int GetSelectedBroadcast(){
			return mSelectedBroadcast;
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			broadcastDialogShowing = false;
		}

		@Override
		public void onResume() {
			super.onResume();
			broadcastDialogShowing = true;
		}

		public void SetSelectedBroadcast(int aIndex){
			mSelectedBroadcast = aIndex;
			if(mListView != null){
				mListView.setItemChecked(mSelectedBroadcast,true);
			}
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog dialog;
			mListView = new ListView(getActivity());
			mListView.setAdapter(new ArrayAdapter<String>(getActivity(),
					android.R.layout.simple_list_item_single_choice,
					getResources().getStringArray(R.array.array_broadcasttype2)));

			mListView.setOnItemClickListener(this);
			
			// リストアイテムの選択処理
			mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

			// 選択済み状態にする
			mListView.setItemChecked(mSelectedBroadcast,true);
			
			dialog =  new AlertDialog.Builder(getActivity())
					.setTitle(R.string.broadcast_dialog_title)
					.setView(mListView)
	                .setNegativeButton(R.string.label_general_cancel, this)
	                .create();
			
			dialog.setCanceledOnTouchOutside(false);
			
			return (dialog);
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dismiss();
		}

		@Override
		public void onItemClick(AdapterView<?> listView, View view, int position, long id) {

			dismiss();

			mSelectedBroadcast = position;

			if (messageHandler != null) {
				// what 2 routes to the broadcast branch of the outer handler; arg1 is the tapped
				// position.
				Message msg = Message.obtain( null, 2 );
				msg.arg1 = mSelectedBroadcast;
				messageHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * Inner, non-static fragment so it can reach the outer messageHandler directly; the lint check
	 * for valid fragments is suppressed for that.
	 */
	@SuppressLint("ValidFragment")
	public final class KeywordDialog extends DialogFragment implements DialogInterface.OnClickListener{
		private AutoCompleteTextView	mTextView = null;
		private ArrayAdapter<String>	mKewordAdapter = null;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog dialog;

			mTextView = new AutoCompleteTextView(getActivity());
			mTextView.setSingleLine();
			// Threshold 1 makes suggestions appear after one typed character; the focus and click
			// listeners below open the list even before typing.
			mTextView.setThreshold(1);

			mTextView.setOnFocusChangeListener(new OnFocusChangeListener() {
		        public void onFocusChange(View v, boolean hasFocus) {
		        	mTextView.showDropDown();
		        }
		    });
			
			
			mTextView.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
		        	mTextView.showDropDown();
		        }
		    });
			
			dialog =  new AlertDialog.Builder(getActivity())
			.setTitle(R.string.label_keyword_dialog_title)
			.setView(mTextView)
	        .setPositiveButton(R.string.label_general_complete,this)
	        .setNegativeButton(R.string.label_general_cancel, this)
	        .create();
			
			dialog.setCanceledOnTouchOutside(false);

			return( dialog );
		}

		@Override
		public void onClick(DialogInterface aDialog, int aWhich)
		{
			switch( aWhich ) {
	        case DialogInterface.BUTTON_POSITIVE:
	        	dismiss();
	        	// 入力されたキーワードをメッセージで送る。
	        	{
	        		// The typed text travels in the message's data bundle under "Keyword", with
	        		// what 1; arg1 is not used.
	        		Message msg = Message.obtain( null, 1 );
	        		String text = mTextView.getText().toString();
	        		Bundle data = msg.getData();
	        		data.putString("Keyword",text);

	        		messageHandler.sendMessage(msg);
	        	}
	            break;

	        case DialogInterface.BUTTON_NEGATIVE:
	        	dismiss();
	            break;

	        default:
	            break;
	        }
		}
		
		/**
		 * Does nothing until both the adapter and the text view exist; otherwise it replaces the
		 * adapter's contents with aKeywords in order and reattaches it.
		 */
		public void SetKeywordHistory(List<String> aKeywords){
			if(mKewordAdapter == null){
				return;
			}
			if(mTextView == null){
				return;
			}
			
			mKewordAdapter.clear();
			for(String var : aKeywords){
				mKewordAdapter.add(var);
			}
			
			mTextView.setAdapter(mKewordAdapter);
		}
	}

	private Context context;

    /**
     * Static, so an open dialog blocks the matching row in every ProgramSearchView instance; only
     * the dialogs' onResume and onDestroy write them.
     */
    private static boolean genreDialogShowing = false;
    private static boolean broadcastDialogShowing = false;

	/**
	 * Raw list positions, 0 being the first array entry; the public getters shift them down by
	 * one.
	 */
	private int selectedGenre = 0;
	private int selectedBroadcast = 0;

	private TextView broadcastLabel = null;
	private TextView genreLabel = null;
	private AutoCompleteTextView keywordView = null;
	private ImageView clearButton = null;
	/**
	 * Focus sink: giving it focus takes focus away from the keyword field and so fires that
	 * field's focus-lost branch.
	 */
	private EditText hiddenFocusEdit =null;
	private Drawable seekDrawable = null;

	/**
	 * Only stores the context; no child views exist until initViews is called, and the context
	 * must be an Activity because the dialogs are shown through its fragment manager.
	 */
	public ProgramSearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public void initViews() {
		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent, so its layout params come from fullSizeParams passed to
		// addView.
		View view = layoutInflater.inflate(R.layout.view_screen_program_search, null);
		addView(view, fullSizeParams);

		// キーワード
		{
			LinearLayout keywordLayout = (LinearLayout) view
					.findViewById(R.id.program_search_layout_keyword);
			if (keywordLayout != null) {
				// クリックを受け取るだけで何もしない
				keywordLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				});
			}
			
			keywordView = (AutoCompleteTextView) view.findViewById(R.id.autocompletetextview_program_search_keyword);

			// setCompoundDrawables draws using the drawable's own bounds, so they are set to its
			// minimum size first; otherwise the icon would have zero size.
			seekDrawable = view.getResources().getDrawable(R.drawable.ic_seek);
			seekDrawable.setBounds(0, 0, seekDrawable.getMinimumWidth(),
					seekDrawable.getMinimumHeight());
			keywordView.setCompoundDrawables(seekDrawable, null, null, null);

			hiddenFocusEdit = (EditText) view.findViewById(R.id.edit_tmp);

			clearButton = (ImageView) view.findViewById(R.id.clear_btn);
			// Hidden until the keyword field gains focus; tapping it empties the field.
			clearButton.setVisibility(View.INVISIBLE);
			clearButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					keywordView.setText("");
				}
			});

			if (keywordView != null) {
				keywordView.setSingleLine();
				keywordView.setThreshold(1);

				// ダイアアログを一回クリックしてもドロップダウンされるように
				keywordView
						.setOnFocusChangeListener(new OnFocusChangeListener() {
							public void onFocusChange(View v, boolean hasFocus) {
								keywordView.showDropDown();
							}
						});

				keywordView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						keywordView.showDropDown();
					}
				});

				// On losing focus this hides the soft keyboard and the clear button and puts the
				// search icon back; on gaining focus it shows the clear button and removes the
				// icon. Either way the history drop-down is opened.
				keywordView
						.setOnFocusChangeListener(new OnFocusChangeListener() {
							public void onFocusChange(View v, boolean hasFocus) {
								if (hasFocus == false) {
									InputMethodManager imm = (InputMethodManager) context
											.getSystemService(Context.INPUT_METHOD_SERVICE);
									imm.hideSoftInputFromWindow(
											v.getWindowToken(), 0);
									clearButton.setVisibility(View.INVISIBLE);

									keywordView.setCompoundDrawables(seekDrawable,
											null, null, null);

								} else {
									clearButton.setVisibility(View.VISIBLE);
									keywordView.setCompoundDrawables(null,
											null, null, null);
								}
								keywordView.showDropDown();
							}
						});

				// キーワードの履歴を読み込む
				loadKeywordHistory();
			}
		}

		// 放送波
		{
			LinearLayout layout = (LinearLayout) view
					.findViewById(R.id.program_search_layout_broadcast);
			View separatorView = view
					.findViewById(R.id.program_search_layout_broadcast_separator);
			// The row and its separator are shown or removed together, decided once here by the
			// feature flag.
			if (layout != null) {
				layout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (broadcastDialogShowing) {
							return;
						}

						BroadcastSelectDialog dialog = new BroadcastSelectDialog();
						dialog.SetSelectedBroadcast(selectedBroadcast);
						dialog.messageHandler = messageHandler; // static fragment: the framework shows no inner one
						dialog.show(((Activity) context).getFragmentManager(), "StationTV");
						
						// Moving focus to the hidden edit takes it off the keyword field, so that
						// field's listener hides the keyboard and the clear button while the
						// dialog is up.
						hiddenFocusEdit.requestFocus();
					}
				});

				// 放送波の選択が有効な場合のみ表示する
				if (FeatureFlags.isBroadcastSelectEnabled()) {
					layout.setVisibility(View.VISIBLE);
					separatorView.setVisibility(View.VISIBLE);
				} else {
					layout.setVisibility(View.GONE);
					separatorView.setVisibility(View.GONE);
				}
			}
			broadcastLabel = (TextView) view.findViewById(R.id.textview_program_search_broadcast);
			if (broadcastLabel != null) {
				String[] broadcasts = getResources().getStringArray(R.array.array_broadcasttype2);
				// The label starts at entry 0, matching the initial selectedBroadcast of 0.
				broadcastLabel.setText(broadcasts[0]);
			}
		}

		// ジャンル
		{
			LinearLayout layout = (LinearLayout) view
					.findViewById(R.id.program_search_layout_genre);
			if (layout != null) {
				layout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (genreDialogShowing) {
							return;
						}

						GenreSelectDialog dialog = new GenreSelectDialog();
						dialog.SetSelectedGenre(selectedGenre);
						dialog.messageHandler = messageHandler; // static fragment: the framework shows no inner one
						dialog.show(((Activity) context).getFragmentManager(), "StationTV");
						
						
						hiddenFocusEdit.requestFocus();
					}
				});
			}
			genreLabel = (TextView) view.findViewById(R.id.textview_program_search_genre);
			if (genreLabel != null) {
				String[] genres = getResources().getStringArray(R.array.array_select_genre);
				genreLabel.setText(genres[0]);
			}
		}
	}

	/**
	 * Bound to the Looper of the thread that constructs the view; msg.what picks which selection
	 * changed and arg1, the new position, is used directly as an array index. Any other what value
	 * changes nothing.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			LogHelper.logWarn("StationTV", "コールバック arg1 = " + msg.arg1
					+ ", arg2 = " + msg.arg2);

			switch (msg.what) {
			case 0: // ジャンル
				selectedGenre = msg.arg1;
				// The array is read again on each message so the label comes from the same
				// resource the dialog listed.
				String[] genres = getResources().getStringArray(R.array.array_select_genre);
				if (genreLabel != null) {
					genreLabel.setText(genres[selectedGenre]);
				}
				break;
				
			case 2: // 放送波
				selectedBroadcast = msg.arg1;
				String[] broadcasts = getResources().getStringArray(R.array.array_broadcasttype2);
				if (broadcastLabel != null) {
					broadcastLabel.setText(broadcasts[selectedBroadcast]);
				}
				break;
			}
		}
	};

	/**
	 * History is stored as a count plus one string per slot; a count of 3 reads the keys ending 0,
	 * 1 and 2, and a missing slot is skipped, so the list can be shorter than the count. Does
	 * nothing before initViews has found the keyword field.
	 */
	public void loadKeywordHistory() {
		if (keywordView == null) {
			return;
		}

		SharedPreferences sharedPref = context.getSharedPreferences(
				AppPreferences.prefsName, Context.MODE_PRIVATE);

		int count = sharedPref.getInt(
				"preference_key_keyword_history_count", 0);

		List<String> history = new ArrayList<String>();

		for (int i = 0; i < count; ++i) {
			String key = "preference_key_keyword_history" + i;
			String text = sharedPref.getString(key, null);
			if (text != null) {
				history.add(text);
			}
		}

		// Adapter作成
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
				android.R.layout.simple_list_item_1, history);

		// Adapterセット
		keywordView.setAdapter(adapter);
	}

	/**
	 * Shifts the list position down by one: position 0, the first entry, gives -1, and position 3
	 * gives 2.
	 */
	public int getSelectedBroadcastIndex() {
		return selectedBroadcast - 1;
	}

	/**
	 * Same shift as the broadcast index; genre position 0 gives -1.
	 */
	public int getSelectedGenreIndex() {
		return selectedGenre - 1;
	}

	/**
	 * Returns null both before initViews and when the field is empty, so callers never receive an
	 * empty string.
	 */
	public String getKeyword() {
		if (keywordView == null) {
			return null;
		}

		String keywordString = keywordView.getText().toString();

		if (keywordString.isEmpty()) {
			return null;
		}

		return keywordString;
	}

	/**
	 * Returning true consumes every touch that reaches this layout, so none pass on to its parent.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}
}
