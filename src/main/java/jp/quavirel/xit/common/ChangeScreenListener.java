/*
 * Callback VolumeOsdView uses to ask its host to change screen; it passes 1.
 */
package jp.quavirel.xit.common;

public interface ChangeScreenListener {
	//画面のコントロールをするリスナ
	public void onChangeScreen(int mode);
}
