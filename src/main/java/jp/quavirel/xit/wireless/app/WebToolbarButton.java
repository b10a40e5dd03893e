/*
 * Toolbar button for a web view that maps numeric button IDs to drawables and switches the back
 * and forward icons between their enabled and disabled forms.
 */
package jp.quavirel.xit.wireless.app;

import android.content.Context;
import android.webkit.WebView;

import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.xit.common.ActionKeyView;

public class WebToolbarButton extends ActionKeyView {

	public WebToolbarButton(Context context, WebView webView, int iconId) {
		super(context, webView, iconId);
	}

    /**
     * enable selects ID 5, the normal back icon; otherwise ID 0, the disabled one.
     */
    public void setBackButtonIcon(WebView webView, boolean enable) {
        if (enable) {
            setImageResource(getIconResource(5));
        } else {
            setImageResource(getIconResource(0));
        }
    }

    /**
     * Forward counterpart of the back icon: ID 6 when enabled, ID 1 when not.
     */
    public void setForwardButtonIcon(WebView webView, boolean enable) {
        if (enable) {
            setImageResource(getIconResource(6));
        } else {
            setImageResource(getIconResource(1));
        }
    }

	// ボタンIDに対応するアイコンを返す。未定義のIDは-1
	@Override
    public int getIconResource(int buttonId){
        // IDs 0 to 8 and 10 to 13 each map to an icon; 9 has no case, so it and any other unlisted
        // ID return -1.
        switch( buttonId ) {
			case 0:
                return( R.drawable.btn_web_back_dis );

			case 1:
                return(R.drawable.btn_web_forword_dis );

			case 2:
                return(R.drawable.btn_web_reflash_nml);

			case 3:
                return(R.drawable.btn_web_titleseek_nml);

			case 4:
                return(R.drawable.btn_web_seek_nml);

			case 5:
                return( R.drawable.btn_web_back_nml );

			case 6:
                return(R.drawable.btn_web_forword_nml );

			case 7:
                return(R.drawable.btn_web_full_nml );

			case 8:
                return(R.drawable.btn_web_half_nml );

			case 13:
				return (R.drawable.btn_web_stop_nml);

			case 10:
				return (R.drawable.btn_web_showbookmark_at);

			case 11:
				return (R.drawable.btn_web_addbookmark_at);

			case 12:
				return (R.drawable.btn_web_actionoverflow_at);

			default:
                break;
        }

        return -1;
    }
}
