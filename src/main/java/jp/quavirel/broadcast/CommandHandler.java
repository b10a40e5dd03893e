package jp.quavirel.broadcast;

import android.os.Message;

public interface CommandHandler
{

	Message handleInit(Message msg);
	Message handleOpen(Message msg);
	Message handleClose(Message msg);
	Message handleSearch(Message msg);
	Message handleStatus(Message msg);
	Message handleConfig(Message msg);
	Message handleUpdate(Message msg);
	Message handleReset(Message msg);
	Message handleQuery(Message msg);
	Message handlePoll(Message msg);
	Message handleNotify(Message msg);
	Message handleAbort(Message msg);

}
