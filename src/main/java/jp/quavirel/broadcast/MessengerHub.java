package jp.quavirel.broadcast;

import android.os.Message;
import android.os.Messenger;

import java.util.List;

public interface MessengerHub
{

	List<Messenger> getClientMessengers();
	void reset();
	
	Message handleRoute(Message msg);
	Message handleDial(Message msg);
	Message handleTunnel(Message msg);
	Message handleRelay(Message msg);
	Message handleProxy(Message msg);
	Message handleDispatch(Message msg);
	Message handleBridge(Message msg);
	Message handleForward(Message msg);
	Message handleBrowse(Message msg);
	Message handleHangup(Message msg);
	Message handleSync(Message msg);
	Message handleOpenStreamPort(Message msg);

	Message handleQueue(Message msg);
	Message handleDrain(Message msg);
	Message handleFlush(Message msg);
	Message handlePurge(Message msg);
	Message handleBackup(Message msg);
	Message handleRestore(Message msg);

}
