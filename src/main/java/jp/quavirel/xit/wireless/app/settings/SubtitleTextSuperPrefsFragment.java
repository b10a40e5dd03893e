/*
 * Lets the user pick the subtitle (字幕) and text-super (文字スーパー) modes from two list preferences.
 * onCreate loads the saved integers with laodSettings, uses them to select list entries and
 * summaries, and attaches one shared change listener. A change is saved under its key. If
 * DeviceModeConfig reports support, the listener also sets the static changed flag and has
 * PlaybackController reset both output positions and apply the settings. Other code reads and
 * clears that flag through isChangedFlag and ClearChangedFlag.
 */
package jp.quavirel.xit.wireless.app.settings;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;

import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.xit.wireless.app.AppPreferences;
import jp.quavirel.xit.wireless.app.DeviceModeConfig;
import jp.quavirel.xit.wireless.app.PlaybackController;

/**
 * 字幕の設定と文字スーパーの設定を行う
 */
public final class SubtitleTextSuperPrefsFragment extends ATPreferenceFragment
{
	public static final String BUNDLE_KEY_TRANSCODE_SETTINGS = "TranscodeSettings";

	// 設定が変更された際に true となる
	static boolean changed_flag_ = false;

	private ListPreference mSubtitlePreference = null;
	private ListPreference mTextsuperPreference = null;

	
	private int mSubtile = 0; // 字幕
	private int mTextsuper; // 文字スーパー

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SettingsPreferences.sBackFinishEnabled = true;
		addPreferencesFromResource(R.xml.settings_preferences_subtitle_textsuper);
		// The saved values must be loaded before the lists below use them as the selection and
		// entry index.
		laodSettings();

		final Preference.OnPreferenceChangeListener changeListener = new Preference.OnPreferenceChangeListener() {
			@Override
			public final boolean onPreferenceChange(final Preference preference, final Object newValue) {

				// 字幕を変更
				if (preference == mSubtitlePreference) {
					// 変更値の保存
					AppPreferences.putString(
							SubtitleTextSuperPrefsFragment.this.getActivity(),
							"preference_key_subtiley", (String) newValue);

					// 変更値を設定
					if (DeviceModeConfig.isSupported()) {

							changed_flag_ = true;

							// Both output positions are reset before applySubtitleAndTextSuper
							// runs, whichever list changed.
							PlaybackController.setSubtitleOutputPosition(null,
									SubtitleTextSuperPrefsFragment.this.getActivity(),
									null);
							PlaybackController.setTextSuperOutputPosition(null,
									SubtitleTextSuperPrefsFragment.this.getActivity(),
									null);
							


							PlaybackController.applySubtitleAndTextSuper(
									null,
									SubtitleTextSuperPrefsFragment.this.getActivity(),
									false);

					}
				}

				// 文字スーパーを変更
				if (preference == mTextsuperPreference) {
					// 変更値の保存
					AppPreferences.putString(
							SubtitleTextSuperPrefsFragment.this.getActivity(),
							"preference_key_textsuper", (String) newValue);

					// 変更値を設定
					if (DeviceModeConfig.isSupported()) {
							
							changed_flag_ = true;

							PlaybackController.setSubtitleOutputPosition(null,
									SubtitleTextSuperPrefsFragment.this.getActivity(),
									null);
							PlaybackController.setTextSuperOutputPosition(null,
									SubtitleTextSuperPrefsFragment.this.getActivity(),
									null);
				

							PlaybackController.applySubtitleAndTextSuper(null,
									SubtitleTextSuperPrefsFragment.this.getActivity(),
									false);

					}
				}

				// 変更値を設定
				if (preference instanceof ListPreference) {
					final ListPreference lP = (ListPreference) preference;
					int index = lP.findIndexOfValue((String) newValue);
					preference.setSummary(lP.getEntries()[index]);
				}

				// Returning true accepts the change, so the ListPreference also keeps the new
				// value.
				return true;
			}
		};

		//----------------------------------------
		// 字幕処理について
		//----------------------------------------
	
		// 現在の字幕設定より、リストを選択状態にセットする
		mSubtitlePreference = (ListPreference) this.findPreference(this
				.getString(R.string.preference_key_subtiley));
		if (mSubtitlePreference != null) {
			// The saved integer serves both as the selected value and as the entry position; a
			// saved "2" selects value "2" and shows entries[2] as the summary.
			mSubtitlePreference.setValue(String.valueOf(mSubtile));
			mSubtitlePreference.setOnPreferenceChangeListener(changeListener);

			CharSequence description = mSubtitlePreference.getEntries()[mSubtile];
			mSubtitlePreference.setSummary(description);
		}

		//----------------------------------------
		// 文字スーパーについて
		//----------------------------------------
		
		// 現在の文字スーパー設定より、リストを選択状態にセットする
		mTextsuperPreference = (ListPreference) this.findPreference(this
				.getString(R.string.preference_key_textsuper));
		if (mTextsuperPreference != null) {
			mTextsuperPreference.setValue(String.valueOf(mTextsuper));
			mTextsuperPreference
					.setOnPreferenceChangeListener(changeListener);

			CharSequence description = mTextsuperPreference.getEntries()[mTextsuper];
			mTextsuperPreference.setSummary(description);
		}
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
	 * 字幕と文字スーパーの設定値を読み込む
	 */
	private void laodSettings() {

		// Load preference value
		SharedPreferences sharedPrefs = getActivity().getSharedPreferences(
				AppPreferences.prefsName, Activity.MODE_PRIVATE);

		// 字幕の値を読み込む
		String key = "preference_key_subtiley";
		// A missing key leaves the value at 0.
		String value = sharedPrefs.getString(key, null);
		mSubtile = 0;
		if (value != null) {

			try {
				// A value that is not a number also falls back to 0; for example, "abc" gives 0.
				mSubtile = Integer.parseInt(value);
			} catch (Exception e) {
				mSubtile = 0;
			}
		}

		// 文字スーパーの値を読み込む
		key = "preference_key_textsuper";
		value = sharedPrefs.getString(key, null);
		mTextsuper = 0;
		if (value != null) {

			try {
				mTextsuper = Integer.parseInt(value);
			} catch (Exception e) {
				mTextsuper = 0;
			}
		}
	}

	/**
	 * 変更フラグをクリアする
	 */
	public static void ClearChangedFlag() {
		// Only this method resets the flag that the change listener sets.
		changed_flag_ = false;
	}

	/**
	 * 変更値が存在するか確認する
	 */
	public static boolean isChangedFlag() {
		return changed_flag_;
	}
}
