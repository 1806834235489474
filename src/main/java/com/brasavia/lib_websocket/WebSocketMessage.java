/*
 * Each nested Message subclass stands for one event or frame kind and carries its data in public
 * fields set by its constructors. BinaryMessage carries a raw byte array, an encoded Param or a
 * reusable MessageBuffer. MessageBuffer also keeps a one-slot static pool: obtain takes the pooled
 * buffer or makes a new one, and recycle puts a buffer back.
 */
package com.brasavia.lib_websocket;

import android.content.ContentValues;

import com.brasavia.lib_websocket.param.Param;

import java.util.List;

/**
 * Exchange messages between background thread
 * and foreground handler with this.
 */
public class WebSocketMessage {
	
	/**
	 * Common supertype only; it has no fields, so every kind of event can travel as one type.
	 */
	public static class Message {
	}

	
	public static class Quit extends Message {
	}
	
	
	public static class ClientHandshake extends Message {
		
		public String mQuery;
		public String mHost;
		public String mPath;
		public String mOrigin;
		public String[] mSubprotocols;
		public List<ContentValues> mHeaderList;
		
		ClientHandshake(String host) {
			mHost = host;
			mPath = "/";
			mOrigin = null;
			mSubprotocols = null;
			mHeaderList = null;
		}
		
		/**
		 * Unlike the one-argument constructor, this one and the next do not assign mHeaderList, so
		 * it stays at its default null, as does mQuery in every constructor.
		 */
		ClientHandshake(String host, String path, String origin) {
			mHost = host;
			mPath = path;
			mOrigin = origin;
			mSubprotocols = null;
		}
		
		ClientHandshake(String host, String path, String origin, String[] subprotocols) {
			mHost = host;
			mPath = path;
			mOrigin = origin;
			mSubprotocols = subprotocols;
		}
		
		/**
		 * Runs only when the object is garbage collected; it drops the subprotocols and empties
		 * the header list when one was set.
		 */
		public void finalize() {
			mSubprotocols = null;
			if(null != mHeaderList) {
				mHeaderList.clear();
			}
		} 
	}

	
	public static class ServerHandshake extends Message {
		
		public boolean mSuccess;
		
		public ServerHandshake(boolean success) {
			mSuccess = success;
		}
	}
	
	public static class ConnectionLost extends Message {
	}

    
    public static class ServerError extends Message {
    	
    	public int mStatusCode;
    	public String mStatusMessage;
    	
    	public ServerError(int statusCode, String statusMessage) {
			mStatusCode = statusCode;
			mStatusMessage = statusMessage;
		}
    	
    	public void finalize() {
    		mStatusMessage = null;
    	} 
	}
    
    
    public static class ProtocolViolation extends Message {
    	
    	public WebSocketException mException;
    	
    	public ProtocolViolation(WebSocketException e) {
    		mException = e;
    	}
    }
    
    
    public static class Error extends Message {
    	
    	public Exception mException;
    	
    	public Error(Exception e) {
			mException = e;
    	}
    	
    	public void finalize() {
    		mException = null;
    	} 
	}
    
    
    public static class TextMessage extends Message {
    	
    	public String mPayload;
    	
    	TextMessage(String payload) {
			mPayload = payload;
		}

    	public void finalize() {
    		mPayload = null;
    	} 
    }
    
    
    public static class RawTextMessage extends Message {
    	
    	public byte[] mPayload;
    	
    	RawTextMessage(byte[] payload) {
			mPayload = payload;
		}
    	
    	public void finalize() {
    		mPayload = null;
    	} 
    }
    
    
    public static class BinaryMessage extends Message {
    	
    	/**
    	 * Only the field matching the constructor used is set; the other two stay null.
    	 */
    	public byte[] mPayload = null;
    	public Param mParam = null;
    	public MessageBuffer mBuffer = null;

    	public BinaryMessage(byte[] payload) {
			mPayload = payload;
		}
    	
    	public BinaryMessage(MessageBuffer buffer) {
    		mBuffer = buffer;
    	}
    	
    	public BinaryMessage(Param param) {
    		mParam = param;
    	}
    	
    	public void finalize() {
    		mPayload = null;
    		mParam = null;
    		mBuffer = null;
    	} 
	}
    
    
    public static class Close extends Message {
    	
    	public int mCode;
    	public String mReason;
    	
    	Close() {
			// The no-argument form marks a close with no status code by using -1.
			mCode = -1;
			mReason = null;
		}
    	
    	Close(int code) {
			mCode = code;
			mReason = null;
		}
    	
    	Close(int code, String reason) {
			mCode = code;
			mReason = reason;
		}
    	
    	public void finalize() {
    		mReason = null;
    	} 
	}
    
    
    public static class Ping extends Message {
    	
    	public byte[] mPayload;
    	
    	Ping() {
    		mPayload = null;
    	}
    	
    	Ping(byte[] payload) {
    		mPayload = payload;
    	}
    	
    	public void finalize() {
    		mPayload = null;
    	} 
    }
    
    
    public static class Pong extends Message {

    	public byte[] mPayload;
    	
    	Pong() {
    		mPayload = null;
    	}
    	
    	Pong(byte[] payload) {
    		mPayload = payload;
    	}
    	
    	public void finalize() {
    		mPayload = null;
    	} 
    }
    
    /**
     * Reusable byte array plus an offset; the array only grows, so after allocate its length can
     * exceed the requested size, and the offset set by the caller, not the length, tells how much
     * is in use.
     */
    public static class MessageBuffer{
    	private byte[] buffer;
    	private int offsetSize;
    	
    	public void allocate(int len)
    	{
    		offsetSize = 0;
    		// allocate(100) on a 256-byte buffer keeps that array; allocate(300) replaces it with
    		// a new zeroed 300-byte array, and the old contents are gone.
    		if (buffer == null || buffer.length < len)
    			buffer = new byte[len];
    	}
    	
    	public MessageBuffer()
    	{
    		buffer = null;
    		offsetSize = 0;
    	}
    	
    	/**
    	 * sSync guards the single pool slot held in sBuffer.
    	 */
    	private static Object sSync = new Object();
    	
    	private static MessageBuffer sBuffer = null;

		/**
		 * Taking the pooled buffer empties the slot, so two callers never get the same one; with
		 * the slot empty a new buffer is returned that has no array until allocate is called.
		 */
		public static MessageBuffer obtain() {
			synchronized (sSync) {
				if (sBuffer != null) {
					MessageBuffer temp = sBuffer;
					sBuffer = null;
					return temp;
				} else {
					return new MessageBuffer();
				}
			}
		}

		/**
		 * Overwrites the slot, so at most one buffer is pooled and one already there is left to
		 * the garbage collector; the array and offset are kept for the next obtain.
		 */
		public void recycle() {
			synchronized (sSync) {
				sBuffer = this;
			}
		}
    	
    	public void setOffset(int off)
    	{
    		offsetSize = off;
    	}
    	
    	public int getOffset()
    	{
    		return offsetSize;
    	}
    	
    	public byte[] getBuffer()
    	{
    		return buffer;
    	}
    }
}
