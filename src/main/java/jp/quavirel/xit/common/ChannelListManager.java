/*
 * Keeps the app's channel lists in one shared instance and persists them to the private file
 * channellistdata.xml. Each list is stored as an element whose text is the comma-separated channel
 * ids. init must run first: it reads the file once and leaves an empty list when nothing could be
 * read. saveList replaces a list by name and rewrites the whole file. readXmlData turns each
 * stored id back into a ChannelData through loadByChannelId.
 */
package jp.quavirel.xit.common;

import android.content.Context;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xmlpull.v1.XmlPullParser;

/**
 * チャンネルリスト管理
 *
 */
public class ChannelListManager
{
	/* シングルトンインスタンス */
	private static ChannelListManager instance = null;
	/**
	 * The next getInstance then builds a new manager whose lists are null, so its init reads the
	 * file again.
	 */
	public static void resetInstance() {
		ChannelListManager.instance = null;
	}

	/* チャンネルリスト一覧 */
	private List<ChannelList> channelLists = null;
	private Context context = null;

	/** インスタンス取得 */
	public static ChannelListManager getInstance() {
		if (ChannelListManager.instance == null) {
			ChannelListManager.instance = new ChannelListManager();
		}
		return ChannelListManager.instance;
	}
	/** イニシャライザ */
	public void init(Context iContext) {
		// The context is replaced on every call, but the lists are read only while they are still
		// null.
		this.context = iContext;
		if (this.channelLists == null) {
			// 未読み込みのときだけ読み出し
			this.channelLists = readXmlData();
		}
		// readXmlData returns null for a missing, unreadable or malformed file, and this keeps
		// channelLists non-null once init has run.
		if(this.channelLists == null) {
			this.channelLists = new LinkedList<ChannelList>();
		}
	}

	/** 先頭のチャンネルリスト取得 */
	public ChannelList getFirstList() {
		// Needs init first; before it, channelLists is null and this call throws.
		if (this.channelLists.isEmpty()) {
			return null;
		}
		return this.channelLists.get(0);
	}

	/** チャンネルリスト保存 */
	public void saveList(ChannelList iList) {
		String listName = iList.getName();
		for (int i = 0; i < this.channelLists.size(); i++) {
			if (listName.equals(this.channelLists.get(i).getName()) ) {
				this.channelLists.remove(i);
			}
		}

		// The saved list goes to the end, after the loop has removed entries with the same name,
		// and then every list is written out.
		this.channelLists.add(iList);

		this.writeXmlData(this.channelLists);
		this.logLists();
	}

	/** チャンネルリスト保存 */
	private boolean writeXmlData(List<ChannelList> iChannelLists) {
		AppLogger.logError("StationTV", "ChannelIdListManager#saveXmlData");

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			DocumentBuilder builder = factory.newDocumentBuilder();	
			Document doc = builder.newDocument();

			// ルートエレメント
			Element root = doc.createElement("channellistdata");

			// channelLists単位のエレメント書き込み
			for (int i = 0; i < iChannelLists.size(); i++) {
				Element listItem = doc.createElement("list");

				listItem.setAttribute("name", iChannelLists.get(i).getName());

				// エレメントの値(","区切りのチャンネルID)
				String listItemTxt = "";
				// Ids are joined with commas and no trailing one, e.g. ids a and b give "a,b"; a
				// list with no channels gives empty text.
				for (int j = 0; j < iChannelLists.get(i).getChannelCount(); j++) {
					listItemTxt += iChannelLists.get(i).getChannels().get(j).getChannelId();
					if (j != iChannelLists.get(i).getChannelCount()-1) {
						listItemTxt += ",";
					}
				}

				// エレメントの子に値を設定 
				listItem.appendChild(doc.createTextNode(listItemTxt));

				// ルートにつける
				root.appendChild(listItem);
			}
			doc.appendChild(root);

			// ドキュメントをファイルに保存
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			// MODE_PRIVATE replaces any earlier file, so the full set of lists is rewritten each
			// time.
			FileOutputStream fos = this.context.openFileOutput("channellistdata.xml", Context.MODE_PRIVATE);
			transformer.transform(new DOMSource(doc), new StreamResult(fos));
			fos.close();
		} catch (Exception e) {
			AppLogger.logInfo("StationTV", "ChannelIdListManager#saveXmlData error : "
					+ e.getMessage());
			return false;
		}
		return true;
	}

	/** チャンネルリストID読み込み */
	private List<ChannelList> readXmlData() {
		AppLogger.logError("StationTV", "ChannelIdListManager#loadXmlData");

		List<ChannelList> channelLists = new LinkedList<ChannelList>();
		String data = "";
		
		File datafile = this.context.getFileStreamPath("channellistdata.xml");

		// A missing file yields null rather than an empty list; init turns that into an empty
		// list.
		if (datafile.exists() == false) {
			AppLogger.logError("StationTV", "ChannelIdListManager#loadXmlData : no file");
			return null;
		}

		// ファイル読み込み
		FileInputStream fis;
		try {
			fis = this.context.openFileInput("channellistdata.xml");
			// The whole file is read in one call sized by available() and decoded with the
			// platform default charset.
			byte[] buf = new byte[fis.available()];
			fis.read(buf);
			data = new String(buf);
			fis.close(); // 終わったら閉じる
		} catch (Exception e) {
			AppLogger.logInfo("StationTV", "ChannelIdListManager#loadXmlData file error : "
					+ e.getMessage());
			return null;
		}

		// XML読み込み
		XmlPullParser parser;
		StringReader xmlReader;
		try {
			parser = Xml.newPullParser();
			xmlReader = new StringReader(data);
			parser.setInput(xmlReader);
		} catch (Exception e) {
			AppLogger.logInfo("StationTV", "ChannelIdListManager#loadXmlData xml error : "
					+ e.getMessage());
			return null;
		}

		try {
			int eventType = parser.getEventType();
			String tagName;
			String text;
			String elementName;

			// channellistdata の階層
			int count = 0;

			// データ読み込み。
			while (eventType != XmlPullParser.END_DOCUMENT) {
				// count tracks how deep the parser is inside channellistdata elements; list
				// elements are taken only at depth 1.
				switch (eventType) {
					case XmlPullParser.END_TAG:
						tagName = parser.getName();
						if (tagName.equals("channellistdata")) {
							count--;
						}
						break;
					case XmlPullParser.START_TAG:
						tagName = parser.getName();
						if (tagName.equals("channellistdata")) {
							count++;
						} else if (tagName.equals("list") && count == 1) {
							elementName = parser.getAttributeValue(null, "name");

							// list タグ内のテキスト(","区切りのID)を取得
							parser.next();
							// The preceding next() steps to the content of the list element; an
							// empty element gives no text, which becomes an empty id array and a
							// list with no channels.
							text = parser.getText();

							String[] ids = (text == null || text.length() == 0) ? new String[0] : text.split(",");

							// id個数分の要素作成
							List<ChannelData> listData = new LinkedList<ChannelData>();
							for (int i = 0; i < ids.length; i++) {
								ChannelData channelData = new ChannelData();
								// Ids whose channel cannot be loaded are dropped without notice,
								// so a reloaded list may be shorter than the one saved.
								if (channelData.loadByChannelId(this.context, ids[i]) == true) {
									listData.add(channelData);
								}
							}

							// リストに加える
							ChannelList list = new ChannelList(elementName);
							list.addChannels(listData);
							channelLists.add(list);
						}
						break;
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			AppLogger.logInfo("StationTV", "ChannelIdListManager#loadXmlData parse error : "
					+ e.getMessage());
			// A parse failure deletes the file, so later reads start with no lists.
			datafile.delete();
			return null;
		}
		return channelLists;
	}

	/** リストをLog出力 */
	public void logLists() {
		if (this.channelLists == null) {
			AppLogger.logError("StationTV", "ChannelIdListManager#logList : channel list list is null");
			return;
		}
		if (this.channelLists.size() == 0) {
			AppLogger.logError("StationTV",
					"ChannelIdListManager#logList : channel list list'size is 0");
			return;
		}
		// Builds one message holding every list's name, size and channel names, logged in a single
		// call.
		String listLog = "ChannelIdListManager#logList : channel list list" + "\n"
				+ ">> list size : " + this.channelLists.size() + "\n";
		for (int i = 0; i < this.channelLists.size(); i++) {
			ChannelList cdl = this.channelLists.get(i);
			listLog += ">> channellist[" + i + "] name : " + cdl.getName() + "\n";
			listLog += ">> channellist[" + i + "] size : " + cdl.getChannelCount() + "\n";
			for (int j = 0; j < cdl.getChannelCount(); j++) {
				listLog += ">> channellist[" + i + "] : id[" + j + "] : "
						+ cdl.getChannels().get(j).getChannelName() + "\n";
			}
		}

		AppLogger.logError("StationTV", listLog);
	}

	/** リスト中にあるか */
	public boolean containsChannel(ChannelData iData) {
		// Only the first list is searched; any other lists are ignored.
		if (this.channelLists == null) { return false; }

		if (this.channelLists.size() > 0) {
			return this.channelLists.get(0).containsChannel(iData);
		} else {
			return false;
		}
	}
	/** ファイル削除 */
	public void deleteXmlData(Context iContext) {
		// ファイル削除
		try {
			AppLogger.logError("StationTV",
					"ChannelIdListManager#deleteXmlData");
			// Only the file is removed; lists already in memory stay until resetInstance and a new
			// init.
			File datafile = iContext.getFileStreamPath("channellistdata.xml");
	
			if (datafile.exists()) {
				datafile.delete();
			}
		} catch (Exception e) {
			AppLogger.logError("StationTV",
					"ChannelIdListManager#deleteXmlData error");
		}
	}

}
