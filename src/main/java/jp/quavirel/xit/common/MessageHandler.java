package jp.quavirel.xit.common;

import android.os.Message;

/**
 * メッセージハンドラー
 */
public interface MessageHandler {
    
    /**
     * メッセージ受信時にコールされる
     * @param message 受信メッセージ
     */
    void handleMessage(final Message message);
    
}
