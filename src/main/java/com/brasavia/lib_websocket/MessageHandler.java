/*
 * Lets any number of IMessageHandler listeners share one Android Handler, so one posted Message
 * reaches every listener added through addHandler until removeHandler takes it out.
 */
package com.brasavia.lib_websocket;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Fans each incoming Message out to all registered handlers in registration order, on the
 * given Looper's thread.
 */
public class MessageHandler extends Handler {
	private List<IMessageHandler> mHandler = null;

	public MessageHandler(Looper loop) {
		super(loop);
		mHandler = new LinkedList<IMessageHandler>();
	}

	public void addHandler(IMessageHandler msgHandler) {
		mHandler.add(msgHandler);
	}

	public void removeHandler(IMessageHandler msgHandler) {
		mHandler.remove(msgHandler);
	}


	@Override
	public void handleMessage(Message msg) {
		Iterator<IMessageHandler> i = mHandler.iterator();

		while (i.hasNext()) {
			IMessageHandler msgHandler = i.next();
			if (msgHandler != null) {
				msgHandler.handleMessage(msg);
			} else {
				// Null entries, which addHandler accepts, are removed through the iterator during
				// the first dispatch that reaches them, so the loop keeps going and later
				// dispatches skip them.
				i.remove();
			}
		}
		super.handleMessage(msg);
	}
}
