package jp.co.quavirel.db;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds keys by name between setKey and activate. Calling setKey again with the same name replaces
 * the earlier key.
 */
public class KeyRegistry
{
	private Map<String, String> m_keys = new HashMap<String, String>();
	/**
	 * キーを登録する。
	 * 本メソッドで登録したキーはactivate()で検証に使われる。
	 * キーが書式に合わない場合は登録されない。 
	 * @param name 名前(例:"XXX License Agreement")
	 * @param key 64桁の16進数文字列(空白は除去される)
	* @return true：キーはフォーマットに則っている
	*/
	public boolean setKey(String name, String key)
	{
		if (name == null) return false; 
		if (key == null) return false;
		
		key = key.replaceAll(" ", "");		// 残留空欄削除
		if (key.length() != 64) return false;
		
		key = key.toUpperCase();
		// Only hex digits may remain, so "0a1B..." passes but "0x1B..." is rejected.
		if (key.replaceAll("[0-9A-F]+", "").length() != 0) return false;
		
		m_keys.put(name, key);

		return true;
	}

	/**
	 * 登録したキーを検証する。
	 * @param context Android コンテキスト
	 * @param name setKey()と同じ名前を指定する(例:"XXX License Agreement")
	 * @return 検証結果
	 */
	public boolean activate(Context context, String name)
	{
		// A name never registered passes null as the key.
		return SignatureUtil.validate(context, name, m_keys.get(name));
	}
}
