/*
 * Holds the MessageHandler given through setHandler; it stays null until set.
 */
package jp.quavirel.xit.common;

/**
 * 番組検索の制御(検索結果の通知先を保持する)
 */
public class ProgramSearchController {

	private MessageHandler handler = null;

	public void setHandler(MessageHandler handler) {
		this.handler = handler;
	}
}
