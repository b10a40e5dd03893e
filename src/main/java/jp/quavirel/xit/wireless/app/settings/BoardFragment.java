/*
 * Shows the reception result screen from the settings_board layout; its receive button only shows
 * a short toast with a fixed label, and the fragment keeps no state.
 */
package jp.quavirel.xit.wireless.app.settings;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.xit.common.AppUtils;

/**
 * 受信結果画面
 */
public final class BoardFragment extends Fragment {

    // ---------------------------------------------------------
    // アクティビティー ライフサイクルメソッド
    // ---------------------------------------------------------

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Sets the shared static flag in SettingsPreferences to true whenever the view is built.
        SettingsPreferences.sBackFinishEnabled = true;
        View view = inflater.inflate(R.layout.settings_board, container, false);

        // 「受信」ボタン
        Button buttonReceive = (Button)view.findViewById(R.id.button_receive);
        // The button is wired only if the layout contains it. fragment is captured so the click
        // handler can reach the host activity.
        if (buttonReceive != null) {
            final BoardFragment fragment = this;
            buttonReceive.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        AppUtils.showShortToast(fragment.getActivity(), R.string.label_board_count_0);
                    }
                }
            );
        }

        return view;
    }
}
