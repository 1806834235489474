/*
 * Holds one command as a method string plus an ordered list of byte parameters, and converts it to
 * and from a text framing. The framing is the method and CRLF, then for each parameter a line of
 * index character, ': ' and byte length, followed by the bytes and CRLF. Parameters are appended
 * strictly in order. A parameter may instead be kept as separate head and body arrays in mMap,
 * behind an empty placeholder in mParams, and encode writes those pieces back to back.
 * calcBufferSize must agree byte for byte with what encode writes.
 */
package com.brasavia.lib_websocket.param;

import android.text.TextUtils;

import com.brasavia.lib_websocket.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class Param {
	private static final String TAG = Param.class.getSimpleName();

	private static final String SHA_POSTFIX = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
	/**
	 * Parameter payloads in index order; an empty array at an index that also has an mMap entry
	 * marks a head/body parameter.
	 */
	private List<byte[]> mParams = new ArrayList<>();

	private String mMethod = "";

	private int mPriority = -1;
	public int GetPriority() {
		return mPriority;
	}
	
	public void SetPriority(int priority) {
		mPriority = priority;
	}

	public void setMethod(String method) {
		this.mMethod = method;
	}
	
	public String getMethod() {
		return mMethod;
	}

	public int getSize() {
		return mParams.size();
	}
	
	public int getBufferSize() {
		return 0;
	}

	public byte[] getBytes(int index) {
		if (!isExist(index))
			return null;
		return mParams.get(index);
	}

	/**
	 * Decodes with the platform default charset; a missing index gives an empty string rather than
	 * null.
	 */
	public String getString(int index) {
		if (!isExist(index))
			return "";
		byte[] buffer = mParams.get(index);
		return new String(buffer);
	}

	/**
	 * An absent or empty parameter returns defaultValue without calling the parser.
	 */
	public long getLong(int index, long defaultValue) {
		String str = getString(index);
		if (TextUtils.isEmpty(str))
			return defaultValue;
		return StringUtils.parseLong(str, defaultValue);
	}

	public boolean isExist(int index) {
		return index >= 0 && index <= mParams.size() - 1;
	}

	public int addParam(int index, String param) {
		byte[] buffer = param.getBytes();
		return addParam(index, buffer);
	}

	/**
	 * Append-only: index must equal the current count, so parameters go in as 0, 1, 2 and so on;
	 * any other index returns -1 and changes nothing.
	 */
	public int addParam(int index, byte[] param) {
		if (index != mParams.size())
			return -1;
		mParams.add(param);
		return 0;
	}

	/**
	 * Head/body pieces keyed by parameter index, filled only by the five-argument addParam.
	 */
	private Map<Integer, ParamItem> mMap = new HashMap<>();

	public ParamItem getParamItem(int index) {
		if (mMap.containsKey(index)) {
			return mMap.get(index);
		}
		return null;
	}

	/**
	 * Appends an empty placeholder so the index count advances, and keeps the pieces aside; encode
	 * writes only the first headSize bytes of head and bodySize bytes of body.
	 */
	public int addParam(int index, byte[] head, int headSize, byte[] data, int dataSize) {
		if (index != mParams.size())
			return -1;
		mParams.add(new byte[0]);
		ParamItem item = new ParamItem();
		item.head = head;
		item.headSize = headSize;
		item.body = data;
		item.bodySize = dataSize;
		mMap.put(index, item);
		return 0;
	}

	public int resetParam(int index, String param) {
		byte[] buffer = param.getBytes();
		return resetParam(index, buffer);
	}
	
	/**
	 * Replaces an existing entry without touching mMap, so giving a head/body parameter non-empty
	 * bytes makes encode write those bytes instead of the pieces.
	 */
	public int resetParam(int index, byte[] param) {
		if (isExist(index)) {
			mParams.set(index, param);
		} else {
			return -1;
		}
		return 0;
	}
	
	/**
	 * Returns the parameter bytes followed by the bytes of SHA_POSTFIX, with no hashing; an index
	 * outside the list throws from List.get.
	 */
	public byte[] getSHA(int index) {
		byte[] buffer = new byte[mParams.get(index).length + SHA_POSTFIX.getBytes().length];
		System.arraycopy(mParams.get(index), 0, buffer, 0, mParams.get(index).length);
		System.arraycopy(SHA_POSTFIX.getBytes(), 0, buffer, mParams.get(index).length, SHA_POSTFIX.getBytes().length);
		return buffer;
	}

	private byte[] mBT = "\r\n".getBytes();

	/**
	 * Example: method "GET" with one parameter "abc" encodes to GET\r\n0: 3\r\nabc\r\n, 16 bytes,
	 * the same total calcBufferSize gives.
	 */
	public byte[] encode() {
		int offset = 0;
		byte[] methodbyte = mMethod.getBytes();
		byte[] buffer = new byte[calcBufferSize(methodbyte)];
		System.arraycopy(methodbyte, 0, buffer, offset, methodbyte.length);
		offset = methodbyte.length;
		System.arraycopy(mBT, 0, buffer, offset, mBT.length);
		offset += mBT.length;

		StringBuffer line = new StringBuffer(256);
		char c;
		for (int i = 0; i < mParams.size(); i++) {
			byte[] param = mParams.get(i);
			// The map is consulted only for empty entries, so an ordinary empty parameter with no
			// map entry encodes as length 0.
			ParamItem item = param.length == 0 ? mMap.get(i) : null;
			c = (char) (i + 48);
			line.setLength(0);
			line.append(c).append(": ").append(item != null ? item.headSize + item.bodySize : param.length).append("\r\n");
			byte[] tmpBuf = line.toString().getBytes();

			System.arraycopy(tmpBuf, 0, buffer, offset, tmpBuf.length);
			offset += tmpBuf.length;
			if (item != null) {
				if (item.headSize > 0) {
					System.arraycopy(item.head, 0, buffer, offset, item.headSize);
					offset += item.headSize;
				}
				if (item.bodySize > 0) {
					System.arraycopy(item.body, 0, buffer, offset, item.bodySize);
					offset += item.bodySize;
				}
			}
			// For a head/body parameter param is empty, so this copy adds nothing.
			System.arraycopy(param, 0, buffer, offset, param.length);
			offset += param.length;
			System.arraycopy(mBT, 0, buffer, offset, mBT.length);
			offset += mBT.length;
		}
		return buffer;
	}

	/**
	 * Per parameter this counts the length digits plus 5 for the index character, ': ' and CRLF of
	 * the header line, then the payload and its trailing CRLF; for "abc" that is 1+5+3+2 = 11.
	 */
	private int calcBufferSize(byte[] methodbyte) {
		int len = methodbyte.length + 2;
		for (int i = 0; i < mParams.size(); i++) {
			int tmpLen = String.valueOf(mParams.get(i).length).length() + 3 + 2;
			if (mParams.get(i).length == 0 && mMap.containsKey(i)) {
				ParamItem item = mMap.get(i);
				tmpLen = String.valueOf(item.bodySize + item.headSize).length() + 3 + 2;
				len += (item.bodySize + item.headSize + 2) + tmpLen;
			} else {
				len += mParams.get(i).length + 2 + tmpLen;
			}
		}
		return len;
	}

	/**
	 * Builds a new Param from the bytes and leaves this instance untouched. The method line must
	 * end with CRLF within the first 32 bytes, so the method is at most 31 bytes. If it does not,
	 * or the buffer ends first, null is returned.
	 */
	public Param decode(byte[] command) {
		Param p = new Param();
		int i = 0;
		for (; i < 32; i++) {
			if (i + 1 >= command.length) {
				return null;
			}
			if (command[i] == '\r' && command[i + 1] == '\n') {
				break;
			}
			if (i == 31) {
				return null;
			}
		}
		String method = new String(command, 0, i);
		p.setMethod(new String(method));
		if (!parseCommand(command, i + 2, p)) {
			return null;
		}
		return p;
	}

	/**
	 * Reads parameters 0, 1, 2 and so on back to back until the buffer ends, and any malformed
	 * block fails the whole parse. Because the loop runs at least once, a command holding only a
	 * method line also fails.
	 */
	private boolean parseCommand(byte[] buffer, int position, Param p) {
		int i = 0;
		int[] lens;
		byte[] paramData;
		do {
			lens = getParamSize(i, buffer, position);
			if (lens[0] == 0) {
				return false;
			}
			// lens[2] is the index of the trailing '\n', so lens[2]-lens[1]-1 equals the declared
			// length.
			paramData = new byte[lens[2] - lens[1] - 1];
			System.arraycopy(buffer, lens[1], paramData, 0, lens[2] - lens[1] - 1);
			p.addParam(i, paramData);
			position += lens[0];
			i++;
		} while (position < buffer.length);
		return true;
	}

	/**
	 * Returns {block length, data start, index of trailing '\n'}, with block length 0 on any
	 * failure. Example: at position 5 of GET\r\n0: 3\r\nabc\r\n the length field " 3" ends at i=4,
	 * giving {11, 11, 15}.
	 */
	private int[] getParamSize(int index, byte[] buffer, int position) {
		int[] l = new int[3];
		l[0] = 0;
		if (position < 0 || position + 1 >= buffer.length) {
			return l;
		}
		if (index + 48 != buffer[position + 0] || buffer[position + 1] != ':') {
			return l;
		}
		int i = 2;
		// The length line must end within 16 bytes of the marker, so the length field is at most
		// 13 characters.
		for (; i < 16; i++) {
			if (position + i + 1 >= buffer.length) {
				return l;
			}
			if (buffer[position + i] == '\r' && buffer[position + i + 1] == '\n') {
				break;
			}
			if (i == 15) {
				return l;
			}
		}
		String block = new String(buffer, position + 2, i - 2);
		int paramLength = StringUtils.parseInt(block.trim());
		// Rejects a length whose data plus trailing CRLF would run past the buffer.
		if (paramLength < 0 || paramLength > buffer.length - (position + i + 2) - 2) {
			return l;
		}
		int size = position + paramLength + 2 + i + 2;
		l[0] = size - position;
		l[1] = position + i + 2;// data
		l[2] = size - 1;
		if (buffer[size - 2] != '\r' || buffer[size - 1] != '\n') {
			l[0] = 0;
		}
		return l;
	}
	
	@Override
	public String toString() {
		String result = "";
		result += mMethod + "\n";
		if (mParams == null || mParams.size() == 0) {
			return result;
		}
		for (int i = 0; i < mParams.size(); i++) {
			result += getString(i) + "\n";
		}
		return result;
	}

	class ParamItem {
		public byte[] head = null;
		public int headSize = 0;
		public byte[] body = null;
		public int bodySize = 0;
	}

	/**
	 * The method becomes null, so setMethod must be called again before encode.
	 */
	public void clear() {
		mMethod = null;
		mParams.clear();
		mMap.clear();
		mTimeout = 0l;
	}

	private long mTimeout = 0l;

	/**
	 * Only the first call records the time; later calls keep the earlier start.
	 */
	public void setTimeout() {
		if (mTimeout == 0l) {
			mTimeout = System.currentTimeMillis();
		}
	}

	/**
	 * Never times out before setTimeout. With timeout 0 it counts as timed out as soon as the
	 * start is set; otherwise it times out once the elapsed milliseconds reach timeout.
	 */
	public boolean isTimeout(long timeout) {
		if (mTimeout <= 0l) {
			return false;
		}
		if (timeout == 0) {
			return true;
		}
		if (System.currentTimeMillis() - mTimeout < timeout) {
			return false;
		}
		return true;
	}

	private JSONObject mJson = null;
	private String mJsonData = null;

	/**
	 * Re-parses only when data differs from the last call. A parse failure returns null, and
	 * because mJson stays null, the same data is parsed again on the next call.
	 */
	public JSONObject getJson(String data) {
		if (mJson == null || !TextUtils.equals(data, mJsonData)) {
			mJson = null;
			mJsonData = data;
			try {
				mJson = new JSONObject(data);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return mJson;
	}
}
