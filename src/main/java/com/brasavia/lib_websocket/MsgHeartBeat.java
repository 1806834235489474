/*
 * Sends a heartbeat frame on a fixed schedule through the shared WebsocketHelper of one op code,
 * and a logout frame when stopped. set must come first so the beat carries the class id;
 * keepLoginAlive starts or restarts the schedule on a single Timer thread; dropLogin cancels the
 * Timer and then logs out.
 */
package com.brasavia.lib_websocket;

import android.util.Log;

import com.brasavia.lib_websocket.param.ParamCommand;

import java.util.Timer;
import java.util.TimerTask;

public class MsgHeartBeat {
	private static final String TAG = MsgHeartBeat.class.getSimpleName();
	private Timer mHeartBeatTimer = null;
	private HeartBeatTask mHeartBeatTask = null;
	private String mUid = "";
	private String mCid = "";
	private int mOpCode = 0;

	/**
	 * 维护服务器的心跳，定时发一个消息给服务器，以保持在线状态。
	 */
	private class HeartBeatTask extends TimerTask {
		@Override
		public void run() {
			// A tick that finds the connection down sends nothing but keeps the schedule, so beats
			// resume by themselves after a reconnect.
			if (!WebsocketHelper.getInstance(mOpCode).isConnected()) {
				return;
			}
			byte[] buf = ParamCommand.getHeartBeatBytes(mCid);
			WebsocketHelper.getInstance(mOpCode).sendBinaryMessage(buf);
		}
	}

	public MsgHeartBeat(int opcode) {
		mOpCode = opcode;
		mHeartBeatTimer = new Timer();
	}

	public int getOpCode() {
		return mOpCode;
	}

	public void keepLoginAlive(int seconds) {
		if (mHeartBeatTask != null) {
			mHeartBeatTask.cancel();
		}

		mHeartBeatTask = new HeartBeatTask();
		// Delay 0 sends the first beat at once, and the period is in milliseconds, e.g. 5 seconds
		// gives 5000; the earlier task was cancelled above, so only one task beats at a time.
		mHeartBeatTimer.scheduleAtFixedRate(mHeartBeatTask, 0, seconds * 1000);
	}

	public void dropLogin() {
		if (mHeartBeatTask != null) {
			mHeartBeatTimer.cancel();
			mHeartBeatTask.cancel();
			mHeartBeatTimer = null;
			mHeartBeatTask = null;
		} else if (mHeartBeatTimer != null) {
			mHeartBeatTimer.cancel();
			mHeartBeatTimer = null;
		}
		logout();
	}

	private void logout() {
		byte[] buf = ParamCommand.chatLogout();
		String s = new String(buf);
		Log.v(TAG, "LogoutTask:" + s);
		WebsocketHelper.getInstance(mOpCode).sendBinaryMessage(buf);
	}

	public void set(String cls, String uid) {
		mCid = cls;
		mUid = uid;
	}
}
