/*
 * Tests the websocket frame codec. ParamCoder.encode and Param.encode must write the same bytes.
 * Decode must read ParamCommand frames in both byte and String form, inflate gzip'd parameters and
 * method lines, and return null for malformed frames. Smaller checks cover WebsocketControl, which
 * names files and drops sends before a connection exists, and MessageHandler, which can be built
 * on a thread without a looper.
 */
package com.brasavia.lib_websocket.param;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.os.Message;

import com.brasavia.lib_websocket.MessageHandler;
import com.brasavia.lib_websocket.WebsocketControl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * ParamCoder frames: "<method>\r\n" then per parameter "<'0'+i>: <len>\r\n<bytes>\r\n"; and the
 * websocket control and message handler around them.
 */
@RunWith(RobolectricTestRunner.class)
public class ParamCoderTest {

    private static byte[] ascii(String s) {
        // Frames are compared as US-ASCII text; every expected string here is ASCII.
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the gzip stream in try-with-resources writes its trailer before the bytes are
        // read out.
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(data);
        }
        return out.toByteArray();
    }

    @Test
    public void encodeWritesMethodThenNumberedLengthPrefixedParams() {
        Param p = new Param();
        p.setMethod("chat.heartbeat");
        p.addParam(0, "abc");
        p.addParam(1, "");
        // "abc" has length 3 and becomes "0: 3\r\nabc\r\n". The empty string still gets its header
        // "1: 0" and a bare "\r\n".
        assertEquals("chat.heartbeat\r\n0: 3\r\nabc\r\n1: 0\r\n\r\n",
                new String(ParamCoder.encode(p), StandardCharsets.US_ASCII));
        // The split head/body form goes out as one parameter.
        Param split = new Param();
        split.setMethod("chat.upload");
        // Head "he" (2 bytes) and body "body" (4 bytes) are sent as one parameter of 2 + 4 = 6
        // bytes.
        split.addParam(0, ascii("he"), 2, ascii("body"), 4);
        assertEquals("chat.upload\r\n0: 6\r\nhebody\r\n",
                new String(ParamCoder.encode(split), StandardCharsets.US_ASCII));
    }

    @Test
    public void decodeGivesBackWhatEncodeWrote() {
        // The payload holds NUL, CR LF, 0xff and "1:", so decode has to go by the declared length
        // rather than scan for separators.
        byte[] binary = {0, '\r', '\n', (byte) 0xff, '1', ':'};
        byte[] frame = ParamCommand.getUploadBytes("chat.onupload", "m_tea", "u1", "a.jpg",
                "all", "32768", binary);

        Param p = ParamCoder.decode(frame);
        // getUploadBytes sends the method chat.upload; "chat.onupload" comes back as parameter 0.
        // Its six strings and the byte array make seven parameters.
        assertEquals("chat.upload", p.getMethod());
        assertEquals(7, p.getSize());
        assertEquals("chat.onupload", p.getString(0));
        assertEquals("a.jpg", p.getString(3));
        // "32768" parses as a long; -1 is only the fallback.
        assertEquals(32768L, p.getLong(5, -1));
        assertArrayEquals(binary, p.getBytes(6));

        // The text form reads the same frame; a frame without parameters keeps only the method.
        Param t = ParamCoder.decode(new String(ParamCommand.getHeartBeatBytes("m_tea"),
                StandardCharsets.US_ASCII));
        assertEquals("chat.heartbeat", t.getMethod());
        assertEquals("m_tea", t.getString(0));
        assertEquals("chat.logout", ParamCoder.decode(ParamCommand.chatLogout()).getMethod());
        assertEquals(0, ParamCoder.decode(ParamCommand.chatLogout()).getSize());
    }

    @Test
    public void decodeInflatesGzippedParamsAndMethod() throws IOException {
        byte[] json = ascii("{\"sortid\":\"start\",\"type\":\"ps\"}");
        Param p = new Param();
        p.setMethod("chat.onsub_send");
        p.addParam(0, "s1_0");
        // Parameter 1 is gzip data. Decode gives back the plain JSON while leaving the text
        // parameters 0 and 2 as they were.
        p.addParam(1, gzip(json));
        p.addParam(2, "t|u1");

        Param d = ParamCoder.decode(ParamCoder.encode(p));
        assertEquals(3, d.getSize());
        assertArrayEquals(json, d.getBytes(1));
        assertEquals("t|u1", d.getString(2));

        // A gzip'd method is inflated too (the method line is looked for in the first 32 bytes).
        byte[] method = gzip(ascii("chat.logout"));
        // Built by hand: the gzip'd method name followed by CR LF, with no parameters.
        byte[] frame = new byte[method.length + 2];
        System.arraycopy(method, 0, frame, 0, method.length);
        frame[method.length] = '\r';
        frame[method.length + 1] = '\n';
        assertEquals("chat.logout", ParamCoder.decode(frame).getMethod());
    }

    @Test
    public void decodeRejectsMalformedFrames() {
        String[] bad = {
                "chat.upload\r\n1: 3\r\nabc\r\n",          // parameters must count from '0'
                "chat.upload\r\n0: 9\r\nabc\r\n",          // length past the end
                "chat.upload\r\n0: x\r\nabc\r\n",          // length is no number
                "chat.upload\r\n0: 2\r\nabc\r\n",          // data does not end with \r\n
                "chat.upload\r\n0: 3\r\nabc\r\n0: 1\r\nd\r\n", // index repeats
                "chat.upload\r\n0",                        // cut short
        };
        // Each bad frame goes through both decode overloads, with the frame as the message so a
        // failure names it.
        for (String frame : bad) {
            assertNull(frame, ParamCoder.decode(ascii(frame)));
            assertNull(frame, ParamCoder.decode(frame));
        }
    }

    @Test
    public void paramEncodeWritesTheSameFrameAsParamCoder() {
        Param p = new Param();
        p.setMethod("chat.upload");
        p.addParam(0, "");
        p.addParam(1, "abcdef");
        p.addParam(2, ascii("he"), 2, ascii("body"), 4);
        // The empty parameter 0 is "0: 0\r\n\r\n"; parameter 2 joins "he" and "body" into 6 bytes.
        String frame = "chat.upload\r\n0: 0\r\n\r\n1: 6\r\nabcdef\r\n2: 6\r\nhebody\r\n";
        assertEquals(frame, new String(ParamCoder.encode(p), StandardCharsets.US_ASCII));
        assertEquals(frame, new String(p.encode(), StandardCharsets.US_ASCII));
    }

    @Test
    public void getJsonReadsTheDataItIsGiven() {
        Param p = new Param();
        // Each call must parse the string it is given: the second call and the call after clear()
        // show that an earlier result is not returned.
        assertEquals("start", p.getJson("{\"sortid\":\"start\"}").optString("sortid"));
        assertEquals("close", p.getJson("{\"sortid\":\"close\"}").optString("sortid"));
        p.clear();
        assertEquals("lock", p.getJson("{\"sortid\":\"lock\"}").optString("sortid"));
    }

    @Test
    public void fileNameKeepsOneSuffix() {
        WebsocketControl control = new WebsocketControl(RuntimeEnvironment.getApplication());
        // "a" has no suffix and takes ".pdf" from the second name; "a.jpg" keeps its own and
        // ignores ".png".
        assertEquals("a.pdf", control.getFileName("a", "b.pdf"));
        assertEquals("a.jpg", control.getFileName("a.jpg", "b.png"));
    }

    @Test
    public void subsendBeforeConnectIsDropped() {
        WebsocketControl control = new WebsocketControl(RuntimeEnvironment.getApplication());
        // A new control has no connection, so canSend is false and the send that follows must
        // return without throwing.
        assertFalse(control.canSend());
        control.sendSubsendCommand("{\"sortid\":\"stuonscreen\"}", false, "teacher");
    }

    @Test
    public void messageHandlerRunsOnTheLooperItIsGiven() throws Exception {
        AtomicReference<Object> made = new AtomicReference<>();
        // a thread without a looper builds the handler for the main looper
        Thread builder = new Thread(() -> {
            try {
                made.set(new MessageHandler(Looper.getMainLooper()));
            } catch (RuntimeException e) {
                made.set(e);
            }
        });
        builder.start();
        builder.join();
        // String.valueOf prints a caught exception if construction failed.
        assertTrue(String.valueOf(made.get()), made.get() instanceof MessageHandler);
        MessageHandler handler = (MessageHandler) made.get();
        assertSame(Looper.getMainLooper(), handler.getLooper());
        AtomicReference<Message> got = new AtomicReference<>();
        // Message.obtain(msg) copies the message, because the original is recycled once dispatch
        // finishes.
        handler.addHandler(msg -> got.set(Message.obtain(msg)));
        handler.sendEmptyMessage(7);
        // The message is handled only when the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7, got.get().what);
    }
}
