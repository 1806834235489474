/*
 * Callback that MessageHandler invokes for each Message it dispatches.
 */
package com.brasavia.lib_websocket;

import android.os.Message;

public interface IMessageHandler {
	void handleMessage(Message msg);
}
