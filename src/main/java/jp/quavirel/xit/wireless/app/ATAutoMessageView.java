package jp.quavirel.xit.wireless.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import jp.co.quavirel.AirTunerService.Message.AutoMessageInfo;

/**
 * Automatic message (ARIB auto display message) over the video area of the viewing screen
 * (R.id.automessage_view). ATScreenActivity sizes and places it over the video and hands it each
 * message of the 4006 reply; null or an erase message hides it.
 */
public class ATAutoMessageView extends TextView {

    public ATAutoMessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAutoMessage(AutoMessageInfo info) {
        if (info == null || info.GetDisplayType() == AutoMessageInfo.DisplayType.ERASE_DIRECTION
                || info.GetText() == null || info.GetText().isEmpty()) {
            setText("");
            setVisibility(View.GONE);
            return;
        }
        int horizontal = Gravity.CENTER_HORIZONTAL;
        if (info.GetHorizontalPosition() == AutoMessageInfo.HorizontalPosition.LEFT) {
            horizontal = Gravity.LEFT;
        } else if (info.GetHorizontalPosition() == AutoMessageInfo.HorizontalPosition.RIGHT) {
            horizontal = Gravity.RIGHT;
        }
        int vertical = Gravity.BOTTOM;
        if (info.GetVerticalPosition() == AutoMessageInfo.VerticalPosition.TOP) {
            vertical = Gravity.TOP;
        } else if (info.GetVerticalPosition() == AutoMessageInfo.VerticalPosition.CENTER) {
            vertical = Gravity.CENTER_VERTICAL;
        }
        setGravity(horizontal | vertical);
        setText(info.GetText());
        setVisibility(View.VISIBLE);
    }
}
