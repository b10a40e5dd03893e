/*
 * Base view for a slide bar that subclasses fill in through hook methods: create stores the action
 * bar and anchor view, centers the content and calls onCreated then onUpdated. setScreenHeight
 * must be called before updateLayout or isAtScreenHeight, which both read it and assume the parent
 * is a LinearLayout.
 */
package jp.quavirel.xit.common;

import android.app.ActionBar;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.Timer;

import jp.quavirel.lucastation.wireless.app.R;

public class SlideBarView extends LinearLayout implements View.OnTouchListener {
    public static final LinearLayout.LayoutParams fullWidthParams =
            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                          ViewGroup.LayoutParams.WRAP_CONTENT);
    /**
     * Shared by every instance; each constructor sets its weight to 1, so any change here affects
     * all users.
     */
    public static final LinearLayout.LayoutParams weightedParams =
            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
    public Context context;
    private int screenHeight;
    private Timer timer = null;
    private Handler handler = null;
    protected ActionBar actionBar = null;
    protected View anchorView = null;

    public SlideBarView(Context context, AttributeSet attr) {
        super(context, attr);
        this.context = context;
        weightedParams.weight = 1.0f;
    }

    /**
     * SlidBar を作成する。
     */
    public void create(ActionBar actionBar, View anchorView) {
        this.actionBar = actionBar;
        this.anchorView = anchorView;

        AppLogger.logDebug("StationTV", "SlidBar#create");

        setGravity(Gravity.CENTER);

        onCreated();
        onUpdated();
    }

    /**
     * @return SlideBarがフルサイズの場合はtrue、そうでない場合にはfalseを返す。
     */
    public boolean isAtScreenHeight() {
        LinearLayout layout = (LinearLayout)getParent();
        int height = layout.getHeight();
        int screenHeight = getScreenHeight();
        // True only on an exact match, e.g. parent 1920 and screen height 1920; an unset screen
        // height is 0.
        boolean result = height == screenHeight;

        return result;
    }

    /**
     * レイアウトを更新する。
     */
    public void updateLayout() {
        AppLogger.logDebug("StationTV", "SplitBar#update");

        LinearLayout rootLayout = (LinearLayout)getParent();
        RelativeLayout blankLayout = (RelativeLayout)rootLayout.findViewById(R.id.blank);

        // Puts the parent's top edge one screen height down.
        rootLayout.setY(getScreenHeight());

        // blank Viewの最小の高さを設定する
        blankLayout.setMinimumHeight(getScreenHeight());
        // Reapplies full-width params so the new minimum height takes effect; the parent must
        // contain a RelativeLayout with id blank.
        rootLayout.updateViewLayout(blankLayout, fullWidthParams);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Only ACTION_UP reaches onTapped; returning true consumes every event, so this view
        // receives the whole gesture.
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP: {
                onTapped(view);
                break;
            }
        }

        return true;
    }

    /**
     * スクリーンの高さを設定する。
     */
    public void setScreenHeight(int height) {
        screenHeight = height;
    }
    
    protected int getScreenHeight() {
        // 0 until setScreenHeight is called.
        return screenHeight;
    }

	/**
	 * 表示される。
	 */
	public void onShow() {
	}

    /**
     * タップされる。
     */
    public void onTapped(View view) {
    }

	/**
	 * 非表示される。
	 */
	public void onHide() {
	}

    /**
     * SlideBar を作成した時に呼び出されるコールバック。
     */
    public void onCreated() {
    }

    /**
     * SlidBar を更新した時に呼び出されるコールバック。
     */
    public void onUpdated() {
    }
}
