/*
 * Shows the label view-point setting as a Switch in a custom layout, which replaces the default
 * preference list view. onCreate loads the preference XML. onCreateView inflates the layout, tints
 * the switch thumb, sets its state from LabelPreferences and writes each later toggle back through
 * LabelPreferences.setLabelViewPoint.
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

import jp.quavirel.xit.a.LabelPreferences;
import jp.quavirel.xit.common.AppLogger;
import jp.quavirel.lucastation.wireless.app.R;

// 設定＞表示＞ラベルの視点
public final class ViewPointPrefsFragment extends PreferenceFragment {

    private View fragment_base_view_ = null;

    @Override
    public final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        SettingsPreferences.sBackFinishEnabled = true;

        // 設定項目ファイルを読み込む
        addPreferencesFromResource(R.xml.settings_preferences_viewpoint);

    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLogger.logError("ViewPointPrefsFragment", "onCreateView ");

        fragment_base_view_ = inflater.inflate(R.layout.settings_viewpoint_preference, container, false);
        try{
            Switch viewpointswitch = (Switch)fragment_base_view_.findViewById(R.id.viewpoint_switch);
            if(viewpointswitch != null){
                Drawable d = viewpointswitch.getThumbDrawable();
                // ここで色付けをする
                if (d != null) {
                // SRC_ATOP paints the control color only over the thumb's opaque pixels, keeping
                // its shape; the tinted drawable is then set back on the switch.
                d.setColorFilter(getActivity().getResources().getColor(R.color.at_control_color),
                        PorterDuff.Mode.SRC_ATOP);
                viewpointswitch.setThumbDrawable(d);
                }
                viewpointswitch.setSwitchTextAppearance(getActivity(), R.style.SwitchTextAppearance);

                boolean sw = LabelPreferences.isLabelViewPoint(getActivity());
                AppLogger.logError("ViewPointPrefsFragment", "onCreateView : " + sw);
                // The state is set before the listener is attached, so loading the stored value
                // does not immediately write it back.
                viewpointswitch.setChecked(sw);
                viewpointswitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        AppLogger.logError("ViewPointPrefsFragment", "onCheckedChanged : " + isChecked);
                        // Every toggle is saved at once; there is no separate save step when the
                        // screen closes.
                        LabelPreferences.setLabelViewPoint(getActivity(), isChecked);
                    }
                });
            }

        }
        catch(Exception e){
        }

        // If any setup step throws, the exception is dropped and the inflated view is still
        // returned, possibly with the switch unstyled or not tied to the stored value.
        return fragment_base_view_;
    }
}
