/*
 * Static encoder and decoder for the same framing Param uses: a method line ending in CRLF, then
 * per parameter a line of index character, ': ' and byte length, the bytes, and CRLF. encode and
 * encodeBuffer both size their output with calcBufferSize and then write identical bytes, one into
 * a fresh array and one into a MessageBuffer. The two decode overloads parse that framing back
 * into a new Param. The byte[] overload also expands gzip-compressed method or parameter data.
 */
package com.brasavia.lib_websocket.param;

import com.brasavia.lib_websocket.WebSocketMessage;
import com.brasavia.lib_websocket.util.GZIPUtils;
import com.brasavia.lib_websocket.util.StringUtils;

public class ParamCoder {
	private static final String TAG = ParamCoder.class.getSimpleName();

	/**
	 * Measures each header line by building and encoding it, so the count matches what the
	 * encoders write. A head/body entry counts headSize+bodySize; any other entry counts its own
	 * bytes.
	 */
	private static int calcBufferSize(Param p, byte[] methodbyte) {
		int len = methodbyte.length + 2;
		for (int i = 0; i < p.getSize(); i++) {
			Param.ParamItem item = null;
			// A map entry is used only when the stored bytes are empty, the same rule as
			// Param.encode.
			if (p.getBytes(i).length == 0) {
				item = p.getParamItem(i);
			}
			if (item != null) {
				String line = (char) (i + 48) + ": " + (item.bodySize + item.headSize) + "\r\n";
				byte[] tmpBuf = line.getBytes();
				len += (item.bodySize + item.headSize + 2) + tmpBuf.length;
			} else {
				String line = (char) (i + 48) + ": " + p.getBytes(i).length + "\r\n";
				byte[] tmpBuf = line.getBytes();
				len += p.getBytes(i).length + 2 + tmpBuf.length;
			}
		}
		return len;
	}

	/**
	 * Writes into an array sized exactly by calcBufferSize, so writing more than was counted would
	 * throw ArrayIndexOutOfBoundsException. Example: method "PING" with parameters "a" and ""
	 * gives PING\r\n0: 1\r\na\r\n1: 0\r\n\r\n, which is 6+9+8 = 23 bytes.
	 */
	public static byte[] encode(Param p) {
		Param.ParamItem item;
		int offset = 0;
		byte[] methodbyte = p.getMethod().getBytes();
		byte[] bt = "\r\n".getBytes();
		byte[] buffer = new byte[calcBufferSize(p, methodbyte)];
		System.arraycopy(methodbyte, 0, buffer, offset, methodbyte.length);
		offset = methodbyte.length;
		System.arraycopy(bt, 0, buffer, offset, bt.length);
		offset += bt.length;
		for (int i = 0; i < p.getSize(); i++) {
			char c = (char) (i + 48);
			item = null;
			if (p.getBytes(i).length == 0) {
				item = p.getParamItem(i);
			}
			if (item != null) {
				String line = c + ": " + (item.headSize + item.bodySize) + "\r\n";
				byte[] tmpBuf = line.getBytes();
				System.arraycopy(tmpBuf, 0, buffer, offset, tmpBuf.length);
				offset += tmpBuf.length;
				if (item.headSize > 0) {
					System.arraycopy(item.head, 0, buffer, offset, item.headSize);
					offset += item.headSize;
				}
				if (item.bodySize > 0) {
					System.arraycopy(item.body, 0, buffer, offset, item.bodySize);
					offset += item.bodySize;
				}
			} else {
				String line = c + ": " + p.getBytes(i).length + "\r\n";
				byte[] tmpBuf = line.getBytes();
				System.arraycopy(tmpBuf, 0, buffer, offset, tmpBuf.length);
				offset += tmpBuf.length;
				System.arraycopy(p.getBytes(i), 0, buffer, offset, p.getBytes(i).length);
				offset += p.getBytes(i).length;
			}
			System.arraycopy(bt, 0, buffer, offset, bt.length);
			offset += bt.length;
		}
		return buffer;
	}

	/**
	 * Writes the same bytes as encode into the MessageBuffer's array after allocate; setOffset
	 * records the number of bytes written, which equals the computed size.
	 */
	public static WebSocketMessage.MessageBuffer encodeBuffer(Param p) {
		Param.ParamItem item;
		int offset = 0;
		byte[] methodbyte = p.getMethod().getBytes();
		byte[] bt = "\r\n".getBytes();
		WebSocketMessage.MessageBuffer buffer = WebSocketMessage.MessageBuffer.obtain();
		buffer.allocate(calcBufferSize(p, methodbyte));
		System.arraycopy(methodbyte, 0, buffer.getBuffer(), offset, methodbyte.length);
		offset = methodbyte.length;
		System.arraycopy(bt, 0, buffer.getBuffer(), offset, bt.length);
		offset += bt.length;
		for (int i = 0; i < p.getSize(); i++) {
			char c = (char) (i + 48);
			item = null;
			if (p.getBytes(i).length == 0) {
				item = p.getParamItem(i);
			}
			if (item != null) {
				String line = c + ": " + (item.headSize + item.bodySize) + "\r\n";
				byte[] tmpBuf = line.getBytes();
				System.arraycopy(tmpBuf, 0, buffer.getBuffer(), offset, tmpBuf.length);
				offset += tmpBuf.length;
				if (item.headSize > 0) {
					System.arraycopy(item.head, 0, buffer.getBuffer(), offset, item.headSize);
					offset += item.headSize;
				}
				if (item.bodySize > 0) {
					System.arraycopy(item.body, 0, buffer.getBuffer(), offset, item.bodySize);
					offset += item.bodySize;
				}
			} else {
				String line = c + ": " + p.getBytes(i).length + "\r\n";
				byte[] tmpBuf = line.getBytes();

				System.arraycopy(tmpBuf, 0, buffer.getBuffer(), offset, tmpBuf.length);
				offset += tmpBuf.length;
				System.arraycopy(p.getBytes(i), 0, buffer.getBuffer(), offset, p.getBytes(i).length);
				offset += p.getBytes(i).length;
			}
			System.arraycopy(bt, 0, buffer.getBuffer(), offset, bt.length);
			offset += bt.length;
		}
		buffer.setOffset(offset);
		return buffer;
	}

	/**
	 * Converts the payload with the platform default charset before parsing. The method must end
	 * in CRLF within the first 32 bytes, and parameter markers must read 0, 1, 2 and so on,
	 * checked against the count parsed so far. A payload holding only the method line yields a
	 * Param with no parameters; any malformed part returns null.
	 */
	public static Param decode(String payload) {
		byte[] command = payload.getBytes();
		Param p = new Param();
		int i = 0;
		int j = 0;
		int start = 0;
		int end = 0;
		for (; i + 1 < command.length && j < 32; i++) {
			if (command[i] == '\r' && command[i + 1] == '\n') {
				end = i;
				byte[] method = new byte[end - start];
				System.arraycopy(command, start, method, 0, end - start);
				p.setMethod(new String(method));
				break;
			}
			j++;
		}
		// This also fails when the scan ran out of bytes or hit the 32-byte limit without finding
		// CRLF.
		if (!(i + 1 < command.length && command[i] == '\r' && command[i + 1] == '\n'))
			return null;

		i += 2;
		int paramLength = 0;//XxxParam除去换行符的长度

		while (i < command.length) {
			if (i + 1 >= command.length || command[i] != p.getSize() + 48 || command[i + 1] != ':') {
				return null;
			}
			i += 2;

			start = i;
			// Scans to the CRLF that ends the length field; its text is trimmed and parsed.
			while (i < command.length) {
				if (command[i] == '\r' && i + 1 < command.length && command[i + 1] == '\n') {
					end = i;
					byte[] block = new byte[end - start];
					System.arraycopy(command, start, block, 0, end - start);

					String len = new String(block);
					paramLength = StringUtils.parseInt(len.trim());
					break;
				}
				i++;
			}
			i += 2;

			start = i;
			// Requires the data and its trailing CRLF to fit, which also keeps the index reads
			// below in range.
			if (paramLength < 0 || paramLength > command.length - start - 2) {
				return null;
			}
			end = start + paramLength;
			byte[] paramData = new byte[end - start];
			System.arraycopy(command, start, paramData, 0, end - start);
			p.addParam(p.getSize(), paramData);
			i = end;
			// Each parameter must be followed directly by CRLF.
			if (!(command[i] == '\r' && command[i + 1] == '\n')) {
				return null;
			}
			i += 2;
		}
		return p;
	}

	/**
	 * Parses the same way as the String overload, but on raw bytes. A method block that GZIPUtils
	 * reports as gzip is decompressed, and a failure there returns null.
	 */
	public static Param decode(byte[] command) {
		Param p = new Param();
		int i = 0;
		int j = 0;
		int start = 0;
		int end = 0;
		for (; i + 1 < command.length && j < 32; i++) {
			if (command[i] == '\r' && command[i + 1] == '\n') {
				end = i;
				byte[] method = new byte[end - start];
				System.arraycopy(command, start, method, 0, end - start);
				if (GZIPUtils.isGzip(method)) {
					try {
						p.setMethod(new String(GZIPUtils.byteDecompress(method)));
					} catch (Exception e) {
						e.printStackTrace();
						return null;
					}
				} else {
					p.setMethod(new String(method));
				}
				break;
			}
			j++;
		}
		if (!(i + 1 < command.length && command[i] == '\r' && command[i + 1] == '\n'))
			return null;
		i += 2;
		int paramLength = 0;//XxxParam除去换行符的长度
		while (i < command.length) {
			if (!(i + 1 < command.length && command[i] == p.getSize() + 48 && command[i + 1] == ':')) {
				return null;
			}
			i += 2;

			start = i;
			while (i < command.length) {
				if (command[i] == '\r' && i + 1 < command.length && command[i + 1] == '\n') {
					end = i;
					byte[] block = new byte[end - start];
					System.arraycopy(command, start, block, 0, end - start);

					String len = new String(block);
					paramLength = StringUtils.parseInt(len.trim());
					break;
				}
				i++;
			}
			i += 2;

			start = i;
			if (paramLength < 0 || paramLength > command.length - start - 2) {
				return null;
			}
			end = start + paramLength;
			byte[] paramData = new byte[end - start];
			System.arraycopy(command, start, paramData, 0, end - start);
			// Compressed parameters are stored decompressed. If decompression fails nothing is
			// added, so the next marker is compared with a count one lower, and parsing returns
			// null unless this was the last parameter.
			if (GZIPUtils.isGzip(paramData)) {
				try {
					p.addParam(p.getSize(), GZIPUtils.byteDecompress(paramData));
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				p.addParam(p.getSize(), paramData);
			}
			i = end;
			if (!(command[i] == '\r' && command[i + 1] == '\n')) {
				return null;
			}
			i += 2;
		}
		return p;
	}
}
