/*
 * Shows one switch for the thumbnail-communication setting stored through LabelPreferences.
 * onCreateView inflates a custom layout, tints the switch thumb, and sets the switch from the
 * stored value. Toggling writes the new value at once and marks the setting as changed. onPause
 * sends message 2015 to the tuner service when the switch was toggled since the view was created.
 */
package jp.quavirel.xit.wireless.app.settings;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.xit.a.LabelPreferences;
import jp.quavirel.xit.common.AppLogger;
import jp.quavirel.xit.common.TunerServiceManager;

public final class ThumbnailCommunicationPrefsFragment extends PreferenceFragment
{

	private View fragment_base_view_ = null;	

	private boolean changed_setting_ = false;
	
	
	@Override
	public final void onCreate(final Bundle savedInstanceState){
		super.onCreate(savedInstanceState);		
		SettingsPreferences.sBackFinishEnabled = true;
		addPreferencesFromResource(R.xml.settings_preferences_thumbnail_communication);
	}


	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

		// The flag is reset each time the view is built, so only toggles made in this view count.
		changed_setting_ = false;
		fragment_base_view_ = inflater.inflate(R.layout.settings_thumbnail_communication_preference, container, false);

		// Any exception while setting up the switch is swallowed, and the inflated view is still
		// returned.
		try{
			Switch s = (Switch)fragment_base_view_.findViewById(R.id.thumbnail_communication_switch);
			if(s != null){
				Drawable d = s.getThumbDrawable();
				if( d!=null ){
					// The thumb is tinted with the app's control color using SRC_ATOP, which keeps
					// the thumb's shape.
					d.setColorFilter(
							this.getActivity().getResources().getColor(
									R.color.at_control_color ),
									PorterDuff.Mode.SRC_ATOP );
					s.setThumbDrawable(d);
				}

				s.setSwitchTextAppearance(this.getActivity(), R.style.SwitchTextAppearance);
				
				boolean on = LabelPreferences.isLabelThumbnailCommunication(getActivity());
				AppLogger.logError("ThumbnailCommunicationPrefsFragment", "onCreateView : " + on);				
				s.setChecked(on);					
				s.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						AppLogger.logError("ThumbnailCommunicationPrefsFragment", "onCheckedChanged : " + isChecked);
						changed_setting_ = true;
						LabelPreferences.setLabelThumbnailCommunication(getActivity(), isChecked);
					}
				});
			}
		}catch(Exception exp){
		}
		
		return fragment_base_view_;
	}

	@Override
	public final void onPause(){
		super.onPause();
		AppLogger.logError("ThumbnailCommunicationPrefsFragment", "onPause : " + changed_setting_);
		// The flag is not cleared after sending, so each later pause sends 2015 again until the
		// view is recreated.
		if( changed_setting_ == true ){
			TunerServiceManager.getInstance().sendMessageWithParcel(null, 2015, 0, 0, null, null, null);
		}
	}	
}
