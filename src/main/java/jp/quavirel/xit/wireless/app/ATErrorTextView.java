/*
 * A text view that places its top at the anchor Y minus its own height minus an offset, so it sits
 * above the anchor; the position is recomputed when the anchor or the view's size changes.
 */
package jp.quavirel.xit.wireless.app;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class ATErrorTextView extends TextView {

    /* フィールド */
    private int anchorY;
    private int offsetY;
    private int viewHeight;
    
    /**
     * @user
     * @par Purpose
     * コンストラクタ
     */
    public ATErrorTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        anchorY = 0;
        // The offset is 40 pixels until updatePosition supplies another value.
        offsetY = 40;
        viewHeight = 0;
    }

    /**
     * @user
     * @par Purpose
     * アンカー位置を設定してViewのオフセットの更新を行う
     */
    public void updatePosition(int anchorX, int anchorY, int offsetY) {
        // 引数で指定された座標を元に更新する
        this.anchorY = anchorY;
        this.offsetY = offsetY;
        
        // 既に高さがセット済みの場合はオプションの適用
        if (viewHeight != 0) {
            // Before the first size change the height is 0, so the values are only stored and
            // onSizeChanged applies them. For example, anchor 500, height 60 and offset 40 give y
            // 400.
            setY(this.anchorY - this.viewHeight - this.offsetY);
        }
    }
    
    /* (非 Javadoc)
     * レイアウト変更時に呼ばれる
     * @param w
     * @param h
     * @param oldw
     * @param oldh
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        
        viewHeight = h;
        
        // 座標の変更
        setY(anchorY - viewHeight - offsetY);
    }
}
