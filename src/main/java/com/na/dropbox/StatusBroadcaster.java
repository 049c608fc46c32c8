/*
 * Sends status events to every registered Android Handler. Each notify method builds a Message
 * whose what field holds a code from MessageCodes. Some also attach a Bundle carrying a path under
 * "ParentPath" or "PATH", an "ErrorMessage", or both. dispatchMessage then gives each handler its
 * own copy. Handlers sit in a copy-on-write list without duplicates, so registrations can change
 * during a dispatch without disturbing it.
 */
package com.na.dropbox;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.concurrent.CopyOnWriteArrayList;

public class StatusBroadcaster
{
	private Context context = null;
	protected CopyOnWriteArrayList<Handler> handlers = null;

	public StatusBroadcaster(Context context)
	{
		this.handlers = new CopyOnWriteArrayList<Handler>();
		this.context = context;
	}
	
	public void addHandler(Handler handler)	
	{
		if (handler != null && !this.handlers.contains(handler))
		{
			this.handlers.add(handler);
		}
	}
	
	public void removeHandler(Handler handler)
	{
		if (handler != null)
		{
			this.handlers.remove(handler);
		}
	}
	
	/**
	 * A Message can be queued only once, so each handler gets a fresh copy made with copyFrom,
	 * which also copies the data Bundle; the original msg is never sent itself.
	 */
	private void dispatchMessage(Message msg)
	{
		for (Handler handler : this.handlers)
		{
			final Message newMsg = new Message();
			newMsg.copyFrom(msg);
			handler.sendMessage(newMsg);
		}
	}
	
	public void notifyParentPathChanged(String parent)
	{
		Message msg = new Message();
		msg.what = MessageCodes.getInstance().folderListed;
		Bundle bundle = new Bundle();
		bundle.putString("ParentPath", parent);
		msg.setData(bundle);
		this.dispatchMessage(msg);
	}
	
	/**
	 * listFailed carries both the folder path and the error text.
	 */
	public void notifyParentError(String parent, String msg)
	{
		Message msgUpdate = new Message();
		msgUpdate.what = MessageCodes.getInstance().listFailed;
		Bundle bundle = new Bundle();
		bundle.putString("ParentPath", parent);
		bundle.putString("ErrorMessage", msg);
		msgUpdate.setData(bundle);
		this.dispatchMessage(msgUpdate);
	}
	
	/**
	 * Uses the key "PATH", not the "ParentPath" key of the folder messages, so receivers must read
	 * the matching key.
	 */
	public void notifyFileUpdated(String path)
	{
		Message msg = new Message();
		msg.what = MessageCodes.getInstance().adapterRefresh;
		Bundle bundle = new Bundle();
		bundle.putString("PATH", path);
		msg.setData(bundle);
		this.dispatchMessage(msg);
	}
	
	/**
	 * downloadFailed carries only the error text; FileDownloadTask sends it when a download fails.
	 */
	public void notifyErrorOccurred(String msg)
	{
		Message msgUpdate = new Message();
		msgUpdate.what = MessageCodes.getInstance().downloadFailed;
		Bundle bundle = new Bundle();
		bundle.putString("ErrorMessage", msg);
		msgUpdate.setData(bundle);
		this.dispatchMessage(msgUpdate);
	}

	
	/**
	 * This and the following notifications carry no data, only the code in what.
	 */
	public void notifyRefresh()
	{
		Message msgUpdate = new Message();
		msgUpdate.what = MessageCodes.getInstance().dataReload;
		this.dispatchMessage(msgUpdate);
	}
	public void notifyStart()
	{
		Message msgUpdate = new Message();
		msgUpdate.what = MessageCodes.getInstance().playStateChanged;
		this.dispatchMessage(msgUpdate);
	}
	public void notifyEnd()
	{
		Message msgUpdate = new Message();
		msgUpdate.what = MessageCodes.getInstance().playbackCompleted;
		this.dispatchMessage(msgUpdate);
	}
	
	public void notifyFinish()
	{
		Message msgUpdate = new Message();
		msgUpdate.what = MessageCodes.getInstance().finished;
		this.dispatchMessage(msgUpdate);
	}
	
	public void notifyCancel()
	{
		Message msgUpdate = new Message();
		msgUpdate.what = MessageCodes.getInstance().cancelled;
		this.dispatchMessage(msgUpdate);
	}

}
