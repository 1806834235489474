/*
 * Stand-in for the teacher's classroom device, which can't be had here (it is not rebuilt).
 * It announces itself every second by UDP multicast kept on this host (the JSON that
 * lib_common/multicast/DeviceFindWithIpListModel reads, group and port as MultiCastThread has
 * them), serves ws://host:port/chat speaking the ParamCoder frames over a small RFC 6455 server
 * (chat.subscribe, chat.heartbeat, chat.sub_send, chat.upload_req, chat.upload, chat.logout),
 * prints what the students send, holds their uploaded files, and sends the command JSON typed on
 * its console to the connected students in chat.onsub_send frames. Its web server (WebPathConfig's
 * port) serves /upload/<senderid>/<name>: the question images it makes at start (under the
 * teacher's id) and the students' uploads (under their user ids).
 * Its stream server (-Ddevice.streamport, the port in the screenbroad command) speaks the wire of
 * stubs/native/rtsp_client.c: to a PLAY it sends record_media_info and then the H.264 NAL units of
 * screen.h264 (eight 320x240 IDR pictures of a slide, made by that file's encoder) over and over,
 * five pictures a second, with a heartbeat parameter after each pass; a RECORD (a student's cast)
 * is answered, its parameters printed and its video kept in <device.dir>/cast/<streamid>.h264.
 *
 * Run: mvn -q test-compile exec:java@device [-Ddevice.host=127.0.0.1] [-Ddevice.wsport=9020]
 *      [-Ddevice.webport=9022] [-Ddevice.dir=target/device] [-Ddevice.name=NAME] [-Ddevice.id=ID]
 *      [-Ddevice.multicast=host|lo] (host, the default: out of the default interface with TTL 0, kept on
 *      this host, where the app's MultiCastThread joins the group; lo: out of lo only, which that join misses)
 */
package com.brasavia.device;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

public class ClassroomDevice {

    /** MultiCastThread's group and port. */
    static final String GROUP = "233.0.0.1";
    static final int MULTICAST_PORT = 5156;
    /** The teacher's id: the sender of every command, and the folder of the question images. */
    static final String TEACHER_ID = "teacher1";
    private static final String WS_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

    private final PrintStream console;
    private final String host;
    private final String deviceId;
    private final String className;
    private final File dir;
    private final ServerSocket wsServer;
    private final HttpServer web;
    private final ServerSocket streamServer;
    private final File streamFile = new File(System.getProperty("device.stream", "stubs/device/screen.h264"));
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    private final ExecutorService webThreads = Executors.newCachedThreadPool();
    private MulticastSocket multicast;
    private volatile boolean running;

    private final List<Student> students = new CopyOnWriteArrayList<>();
    private final List<String> received = new CopyOnWriteArrayList<>();
    private final List<File> uploads = new CopyOnWriteArrayList<>();
    /** "<uid>/<file name>" -> size announced by chat.upload_req */
    private final Map<String, Long> uploadSizes = new ConcurrentHashMap<>();
    private final AtomicInteger sessions = new AtomicInteger();
    private final AtomicInteger messages = new AtomicInteger();
    /** Prefix of the message ids this device sends ("<svc>_<index>", see NsReceiver.processSubSend). */
    private final String service = "dev" + Long.toString(System.currentTimeMillis() % 100000, 36);

    /** One connected student (one websocket). */
    static class Student {
        final Socket socket;
        final OutputStream out;
        volatile String uid = "";
        volatile String name = "";
        volatile String session;

        Student(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }
    }

    /** Ports 0 pick free ports; the host, folder, class name and device id come from -Ddevice.*. */
    public ClassroomDevice(int wsPort, int webPort, PrintStream console) throws IOException {
        this.console = console;
        host = System.getProperty("device.host", "127.0.0.1");
        deviceId = System.getProperty("device.id", "device-standin");
        className = System.getProperty("device.name", "Classroom 101");
        dir = new File(System.getProperty("device.dir", "target/device"));
        wsServer = new ServerSocket();
        wsServer.bind(new InetSocketAddress(host, wsPort));
        web = HttpServer.create(new InetSocketAddress(host, webPort), 0);
        web.createContext("/upload/", this::serveFile);
        web.setExecutor(webThreads);
        streamServer = new ServerSocket();
        streamServer.bind(new InetSocketAddress(host, Integer.getInteger("device.streamport", 0)));
    }

    public static void main(String[] args) throws IOException {
        ClassroomDevice device = new ClassroomDevice(Integer.getInteger("device.wsport", 9020),
                Integer.getInteger("device.webport", 9022), System.out);
        device.start();
        System.out.println("device: '" + device.className + "' announced on " + GROUP + ":" + MULTICAST_PORT
                + " (" + System.getProperty("device.multicast", "host") + "), " + device.wsUrl() + ", http://" + device.host + ":" + device.webPort()
                + "/upload/...; type 'help'");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
            line = line.trim();
            if (line.equals("help")) {
                device.help();
            } else if (line.equals("list")) {
                for (Student s : device.students) {
                    System.out.println("device: " + s.uid + " " + s.name + " (session " + s.session + ")");
                }
                System.out.println("device: " + device.students.size() + " connected");
            } else if (line.startsWith("{")) {
                try {
                    System.out.println("device: sent to " + device.send(line) + " student(s)");
                } catch (RuntimeException e) {
                    System.out.println("device: not a JSON object: " + e.getMessage());
                }
            } else if (!line.isEmpty()) {
                System.out.println("device: commands: help, list, quit, or a command JSON line");
            }
        }
        device.stop();
    }

    public void start() throws IOException {
        running = true;
        makeQuestionImages();
        web.start();
        Thread accept = new Thread(this::acceptLoop, "device-ws");
        accept.setDaemon(true);
        accept.start();
        Thread streams = new Thread(this::streamLoop, "device-stream");
        streams.setDaemon(true);
        streams.start();
        multicast = new MulticastSocket();
        if ("host".equals(System.getProperty("device.multicast", "host"))) {
            // Out of the default interface with TTL 0: looped back to this host's listeners that
            // joined there (as MultiCastThread's joinGroup does), never transmitted by the kernel.
            multicast.setTimeToLive(0);
        } else {
            // Loopback only: sent out of lo, and the group joined on lo so this host takes it in.
            NetworkInterface lo = NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress());
            multicast.setNetworkInterface(lo);
            multicast.setTimeToLive(1);
            multicast.joinGroup(new InetSocketAddress(GROUP, MULTICAST_PORT), lo);
        }
        timer.scheduleAtFixedRate(this::announce, 0, 1, TimeUnit.SECONDS);
    }

    public void stop() {
        running = false;
        timer.shutdownNow();
        if (multicast != null) {
            multicast.close();
        }
        web.stop(0);
        webThreads.shutdownNow();
        close(wsServer);
        close(streamServer);
        for (Socket s : streamClients) {
            close(s);
        }
        for (Student s : students) {
            try {
                writeFrame(s, 0x8, new byte[]{0x03, (byte) 0xE9}); // close, 1001 going away
            } catch (IOException ignored) {
                // gone already
            }
            close(s.socket);
        }
    }

    public int wsPort() {
        return wsServer.getLocalPort();
    }

    public int webPort() {
        return web.getAddress().getPort();
    }

    /** The stream server's port: the "port" of the screenbroad command. */
    public int streamPort() {
        return streamServer.getLocalPort();
    }

    /** The screenbroad command that opens (tcp or multicast) or closes the broadcast of this device's stream. */
    public String screenBroad(int open, String type) {
        return "{\"type\":\"cls\",\"sortid\":\"control\",\"questype\":\"screenbroad\",\"data\":{\"open\":" + open
                + ",\"iplist\":[\"" + host + "\"],\"port\":\"" + streamPort() + "\",\"streamid\":\"screen\",\"type\":\""
                + type + "\",\"udpip\":\"239.0.0.2\",\"udpport\":\"5158\"}}";
    }

    /** The stu_on_screen command that asks the student uid to cast their screen to this device's stream server. */
    public String stuOnScreen(String uid) {
        return "{\"type\":\"cls\",\"sortid\":\"control\",\"questype\":\"stu_on_screen\",\"group\":\"" + deviceId
                + "\",\"data\":{\"userid\":\"" + uid + "\",\"port\":\"" + streamPort() + "\",\"streamid\":\"stu_" + uid
                + "\",\"imgurl\":\"\"}}";
    }

    public String wsUrl() {
        return "ws://" + host + ":" + wsPort() + "/chat";
    }

    /** What sub_send carried from the students (decoded text), in arrival order. */
    public List<String> received() {
        return received;
    }

    /** The files the students uploaded completely (or that were held already when they asked). */
    public List<File> uploads() {
        return uploads;
    }

    /** The multicast JSON (DeviceFindWithIpListModel); c and address are this host, g the ws port. */
    public String announcement() {
        JsonObject json = new JsonObject();
        json.addProperty("a", encode(className));
        json.addProperty("b", deviceId);
        json.add("c", list(host));
        json.add("d", list());
        json.addProperty("e", "");
        json.addProperty("f", String.valueOf(webPort()));
        json.addProperty("g", String.valueOf(wsPort()));
        json.addProperty("h", "");
        json.addProperty("i", "");
        json.addProperty("j", "1.0.0");
        json.addProperty("k", "");
        json.addProperty("key", host);
        json.add("l", list());
        json.addProperty("m", "");
        json.addProperty("type", "classroom");
        json.addProperty("address", host);
        return json.toString();
    }

    /** Sends a command JSON object to every subscribed student; returns how many it reached. */
    public int send(String commandJson) {
        String content = JsonParser.parseString(commandJson).getAsJsonObject().toString();
        int sent = 0;
        for (Student s : students) {
            if (s.session == null) {
                continue;
            }
            // NsReceiver reads [1] "<svc>_<index>", [3] the content, [size-4] the sender, [size-1] the time.
            if (reply(s, "chat.onsub_send", "m_tea", service + "_" + messages.incrementAndGet(), "teacher",
                    content, TEACHER_ID, "f", "", String.valueOf(System.currentTimeMillis()))) {
                sent++;
            }
        }
        return sent;
    }

    private void help() {
        String uid = students.isEmpty() ? "UID" : students.get(0).uid;
        String[] examples = {
                "{\"type\":\"cls\",\"sortid\":\"control\",\"questype\":\"startclass\",\"teaname\":\"Teacher Wang\",\"teaid\":\""
                        + TEACHER_ID + "\",\"classid\":\"" + System.currentTimeMillis() + "\",\"classname\":\""
                        + encode(className) + "\",\"subid\":\"1\",\"subname\":\"Maths\"}",
                "{\"type\":\"cls\",\"sortid\":\"control\",\"questype\":\"lockscreen\"}",
                "{\"type\":\"cls\",\"sortid\":\"control\",\"questype\":\"unlockscreen\"}",
                "{\"type\":\"cls\",\"sortid\":\"control\",\"questype\":\"showgoodview\"}",
                "{\"type\":\"cls\",\"sortid\":\"control\",\"questype\":\"classcomment\",\"data\":{\"stuname\":\"\",\"score\":\"+1\","
                        + "\"typeid\":\"1\",\"typename\":\"Good answer\",\"stuids\":[\"" + uid + "\"]}}",
                "{\"type\":\"cls\",\"sortid\":\"ra.savework\",\"questype\":\"choice\",\"workid\":\"w1\",\"workname\":\"Circles\","
                        + "\"createdtime\":" + System.currentTimeMillis() + ",\"imgpaths\":[\"q1.png\"],\"questions\":[{\"quesid\":\"w1q1\","
                        + "\"order\":1,\"questype\":\"choice\",\"optionscount\":4,\"quesgroup\":1,\"answer\":\"C\","
                        + "\"questionName\":\"How%20many%20circles%3F%20A%3D1%20B%3D2%20C%3D3%20D%3D4\"}]}",
                // judge ("1"/"0"; showtype "", "en", "icon" or "if" labels them) and fill-blank (two blanks of group 1, one of group 2)
                "{\"type\":\"cls\",\"sortid\":\"ra.savework\",\"questype\":\"judge\",\"showtype\":\"\",\"workid\":\"w4\",\"workname\":\"Sky\","
                        + "\"createdtime\":" + System.currentTimeMillis() + ",\"imgpaths\":[\"q1.png\"],\"questions\":[{\"quesid\":\"w4q1\","
                        + "\"order\":1,\"questype\":\"judge\",\"quesgroup\":1,\"answer\":\"1\"},{\"quesid\":\"w4q2\",\"order\":2,\"questype\":\"judge\",\"quesgroup\":2,\"answer\":\"0\"}]}",
                "{\"type\":\"cls\",\"sortid\":\"ra.savework\",\"questype\":\"blankfilling\",\"workid\":\"w5\",\"workname\":\"Fill\","
                        + "\"createdtime\":" + System.currentTimeMillis() + ",\"imgpaths\":[\"q2.png\"],\"questions\":[{\"quesid\":\"w5q1\","
                        + "\"order\":1,\"questype\":\"blankfilling\",\"quesgroup\":1,\"answer\":\"3,three\"},{\"quesid\":\"w5q2\",\"order\":2,"
                        + "\"questype\":\"blankfilling\",\"quesgroup\":1,\"answer\":\"blue\"},{\"quesid\":\"w5q3\",\"order\":3,"
                        + "\"questype\":\"blankfilling\",\"quesgroup\":2,\"answer\":\"" + encode("三角") + "\"}]}",
                // marks the correct answers of w4 (answering goes on); endquestion ends w5 and marks them; close: back to the player, or the class screen when none plays
                "{\"type\":\"cls\",\"sortid\":\"ra.setwork\",\"questype\":\"judge\",\"workid\":\"w4\",\"questions\":[{\"quesid\":\"w4q1\","
                        + "\"order\":1,\"questype\":\"judge\",\"answer\":\"1\"},{\"quesid\":\"w4q2\",\"order\":2,\"questype\":\"judge\",\"answer\":\"0\"}]}",
                "{\"type\":\"cls\",\"sortid\":\"control\",\"questype\":\"endquestion\",\"workid\":\"w5\"}",
                "{\"type\":\"cls\",\"sortid\":\"control\",\"questype\":\"close\",\"workid\":\"w4\"}",
                // a subject question (photo or hand-write on its images) and a shared picture (pen bar, screenshot)
                "{\"type\":\"cls\",\"sortid\":\"ra.savework\",\"questype\":\"subject\",\"workid\":\"w2\",\"workname\":\"Draw\","
                        + "\"createdtime\":" + System.currentTimeMillis() + ",\"imgpaths\":[\"q1.png\",\"q2.png\"],\"questions\":[{\"quesid\":\"w2q1\","
                        + "\"order\":1,\"questype\":\"subject\",\"quesgroup\":1}]}",
                "{\"type\":\"cls\",\"sortid\":\"ra.savework\",\"questype\":\"share\",\"workid\":\"w3\",\"workname\":\"Look\","
                        + "\"createdtime\":" + System.currentTimeMillis() + ",\"imgpaths\":[\"q1.png\"],\"questions\":[]}",
                // a question for groups (4) whose classmates' answers are shown after submitting, and those answers
                "{\"type\":\"cls\",\"sortid\":\"ra.savework\",\"questype\":\"choice\",\"workid\":\"g1\",\"workname\":\"Groups\",\"stugroup\":4,"
                        + "\"lookEachOther\":1,\"createdtime\":" + System.currentTimeMillis() + ",\"imgpaths\":[\"q1.png\"],\"questions\":[{\"quesid\":\"g1q1\","
                        + "\"order\":1,\"questype\":\"choice\",\"optionscount\":4,\"quesgroup\":1,\"answer\":\"C\"}]}",
                "{\"type\":\"cls\",\"sortid\":\"control\",\"questype\":\"sendAnswerInfo\",\"workid\":\"g1\",\"args\":{\"workid\":\"g1\",\"answers\":["
                        + "{\"userid\":\"2\",\"username\":\"" + encode("李四") + "\",\"answers\":[{\"imgpaths\":[\"a1.png\"]}]}]}}",
                // quick answer, random pick and its result (a new workid, with the picked name)
                "{\"type\":\"cls\",\"sortid\":\"ra.savework\",\"questype\":\"quick\",\"workid\":\"k1\",\"workname\":\"Quick\",\"createdtime\":"
                        + System.currentTimeMillis() + ",\"imgpaths\":[\"q1.png\"],\"questions\":[]}",
                "{\"type\":\"cls\",\"sortid\":\"ra.savework\",\"questype\":\"rand\",\"workid\":\"r1\",\"createdtime\":" + System.currentTimeMillis()
                        + ",\"questions\":[]}",
                "{\"type\":\"cls\",\"sortid\":\"ra.savework\",\"questype\":\"randend\",\"workid\":\"r1end\",\"createdtime\":" + System.currentTimeMillis()
                        + ",\"questions\":{\"username\":\"" + encode("李四") + "\"}}",
                "{\"type\":\"cls\",\"sortid\":\"control\",\"questype\":\"endsubmit\",\"workid\":\"w1\"}",
                "{\"type\":\"cls\",\"sortid\":\"control\",\"questype\":\"classover\"}",
                screenBroad(1, "tcp"),
                screenBroad(1, "multicast"),
                screenBroad(0, "tcp"),
                stuOnScreen(uid),
        };
        console.println("device: type a command JSON line to send it to the students, e.g.");
        for (String example : examples) {
            console.println(example);
        }
        console.println("device: also 'list' (connected students), 'help', 'quit'; question images: q1.png, q2.png");
    }

    // ---- multicast ----

    private void announce() {
        try {
            byte[] data = announcement().getBytes(StandardCharsets.UTF_8);
            multicast.send(new DatagramPacket(data, data.length, InetAddress.getByName(GROUP), MULTICAST_PORT));
        } catch (IOException e) {
            if (running) {
                console.println("device: multicast failed: " + e);
            }
        }
    }

    // ---- websocket (RFC 6455, server side) ----

    private void acceptLoop() {
        while (running) {
            try {
                Socket socket = wsServer.accept();
                Thread t = new Thread(() -> serve(socket), "device-student");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (running) {
                    console.println("device: accept failed: " + e);
                }
            }
        }
    }

    private void serve(Socket socket) {
        Student s = null;
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            s = new Student(socket);
            if (!handshake(in, s.out)) {
                return;
            }
            students.add(s);
            byte[] message;
            while ((message = readMessage(in, s)) != null) {
                Frame f = Frame.decode(message);
                if (f == null) {
                    console.println("device: not a ParamCoder frame (" + message.length + " bytes)");
                } else {
                    handle(s, f);
                }
            }
        } catch (IOException e) {
            // the student went away
        } finally {
            if (s != null && students.remove(s) && s.session != null) {
                console.println("device: " + s.uid + " disconnected");
            }
            close(socket);
        }
    }

    private boolean handshake(InputStream in, OutputStream out) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0) {
            head.write(b);
            byte[] h = head.toByteArray();
            int n = h.length;
            if (n >= 4 && h[n - 4] == '\r' && h[n - 3] == '\n' && h[n - 2] == '\r' && h[n - 1] == '\n') {
                break;
            }
        }
        String[] lines = new String(head.toByteArray(), StandardCharsets.ISO_8859_1).split("\r\n");
        String key = null;
        for (String line : lines) {
            if (line.toLowerCase().startsWith("sec-websocket-key:")) {
                key = line.substring(line.indexOf(':') + 1).trim();
            }
        }
        if (key == null || !lines[0].startsWith("GET /chat")) {
            out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                    .getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            return false;
        }
        String accept;
        try {
            accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                    .digest((key + WS_GUID).getBytes(StandardCharsets.ISO_8859_1)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        return true;
    }

    /** The next data message (continuation frames joined); answers ping and close; null at the end. */
    private byte[] readMessage(DataInputStream in, Student s) throws IOException {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        while (true) {
            int b0 = in.read();
            if (b0 < 0) {
                return null;
            }
            int b1 = in.readUnsignedByte();
            long length = b1 & 0x7f;
            if (length == 126) {
                length = in.readUnsignedShort();
            } else if (length == 127) {
                length = in.readLong();
            }
            byte[] mask = new byte[4];
            if ((b1 & 0x80) != 0) {
                in.readFully(mask);
            }
            byte[] payload = new byte[(int) length];
            in.readFully(payload);
            for (int i = 0; i < payload.length; i++) {
                payload[i] ^= mask[i % 4];
            }
            int opcode = b0 & 0x0f;
            if (opcode == 0x8) {
                writeFrame(s, 0x8, payload);
                return null;
            } else if (opcode == 0x9) {
                writeFrame(s, 0xA, payload);
            } else if (opcode <= 0x2) {
                message.write(payload);
                if ((b0 & 0x80) != 0) {
                    return message.toByteArray();
                }
            }
        }
    }

    private static void writeFrame(Student s, int opcode, byte[] payload) throws IOException {
        synchronized (s.out) {
            s.out.write(0x80 | opcode);
            if (payload.length < 126) {
                s.out.write(payload.length);
            } else if (payload.length < 65536) {
                s.out.write(126);
                s.out.write(payload.length >> 8);
                s.out.write(payload.length & 0xff);
            } else {
                s.out.write(127);
                for (int shift = 56; shift >= 0; shift -= 8) {
                    s.out.write((int) ((long) payload.length >> shift) & 0xff);
                }
            }
            s.out.write(payload);
            s.out.flush();
        }
    }

    /** Sends a ParamCoder frame in a binary websocket frame; false when the student is gone. */
    private boolean reply(Student s, String method, String... params) {
        try {
            writeFrame(s, 0x2, Frame.encode(method, params));
            return true;
        } catch (IOException e) {
            close(s.socket);
            return false;
        }
    }

    // ---- the chat methods ----

    private void handle(Student s, Frame f) throws IOException {
        switch (f.method) {
            case "chat.subscribe": {
                // [0] callback, [1] subs, [2] role, [3] account (user id), [4] user JSON, [5] offline, [6] time
                s.uid = f.string(3);
                s.name = userName(f.string(4));
                s.session = "s" + sessions.incrementAndGet();
                String now = String.valueOf(System.currentTimeMillis());
                // the app reads [2] the session id and [9] the device's time
                reply(s, "chat.onsubscribe", "0", f.string(1), s.session, f.string(2), s.uid, f.string(5),
                        f.string(6), "", "", now);
                console.println("device: " + s.uid + " " + s.name + " subscribed (session " + s.session + ")");
                break;
            }
            case "chat.heartbeat":
                // any message keeps the app's connection alive (NsReceiver.isLive)
                reply(s, "chat.heartbeat", f.string(0), String.valueOf(System.currentTimeMillis()));
                break;
            case "chat.sub_send":
                // [0] callback, [1] subs, [2] message id, [3] user id, [4] content, [5] "f|<role>"
                subSend(s, f.string(4));
                break;
            case "chat.upload_req": {
                // [0] callback, [1] subs, [2] user id, [3] file name, [4] size, [5] "file"
                String name = f.string(3);
                File file = uploadFile(f.string(2), name);
                uploadSizes.put(f.string(2) + "/" + name, parseLong(f.string(4)));
                String held = file.isFile() && file.length() == parseLong(f.string(4)) ? md5(file) : "";
                if (!held.isEmpty() && !uploads.contains(file)) {
                    uploads.add(file);
                }
                reply(s, "chat.onupload_req", f.string(2), f.string(1), name, held);
                console.println("device: " + f.string(2) + " asks to upload " + name + " (" + f.string(4) + " bytes"
                        + (held.isEmpty() ? ")" : ", held already)"));
                break;
            }
            case "chat.upload": {
                // [0] callback, [1] subs, [2] user id, [3] file name, [4] "file", [5] offset, [6] bytes
                String name = f.string(3);
                File file = uploadFile(f.string(2), name);
                long offset = parseLong(f.string(5));
                file.getParentFile().mkdirs();
                try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
                    if (offset == 0) {
                        raf.setLength(0);
                    }
                    raf.seek(offset);
                    raf.write(f.bytes(6));
                }
                Long size = uploadSizes.get(f.string(2) + "/" + name);
                if (size != null && file.length() >= size && !uploads.contains(file)) {
                    uploads.add(file);
                    console.println("device: received " + file + " (" + file.length() + " bytes)");
                }
                // the app goes on from [3], the offset received so far
                reply(s, "chat.onupload", f.string(2), f.string(1), name, String.valueOf(file.length()));
                break;
            }
            case "chat.logout":
                console.println("device: " + s.uid + " logged out");
                break;
            default:
                console.println("device: " + s.uid + " sent " + f.method + " (not handled)");
        }
    }

    private void subSend(Student s, String content) throws IOException {
        received.add(content);
        console.println("device: from " + s.uid + ": " + content);
        JsonObject json;
        try {
            json = JsonParser.parseString(content).getAsJsonObject();
        } catch (RuntimeException e) {
            return;
        }
        if (json.has("sortid") && "uploadFinish".equals(json.get("sortid").getAsString())) {
            String name = URLDecoder.decode(json.get("filename").getAsString(), "UTF-8");
            File file = uploadFile(s.uid, name);
            String md5 = json.has("md5") ? json.get("md5").getAsString() : "";
            console.println("device: " + s.uid + " finished uploading " + name + ": "
                    + (!file.isFile() ? "not held" : md5.equals(md5(file)) ? "held, md5 matches" : "held, md5 differs"));
        }
    }

    private File uploadFile(String uid, String name) {
        return new File(new File(new File(dir, "upload"), new File(uid).getName()), new File(name).getName());
    }

    // ---- stream server (screenbroad: PLAY; a student's cast: RECORD) ----

    private final List<Socket> streamClients = new CopyOnWriteArrayList<>();

    private void streamLoop() {
        while (running) {
            try {
                Socket socket = streamServer.accept();
                streamClients.add(socket);
                Thread t = new Thread(() -> serveStream(socket), "device-stream-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (running) {
                    console.println("device: stream accept failed: " + e);
                }
            }
        }
    }

    private void serveStream(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            String request = readHead(in, in.read());
            String[] line = request.split("\r\n")[0].split(" ");
            String user = headerValue(request, "X-User");
            out.write("RTSP/1.0 200 OK\r\nCSeq: 1\r\n\r\n".getBytes(StandardCharsets.UTF_8));
            if (line[0].equals("PLAY")) {
                console.println("device: " + user + " plays " + line[1] + " (" + headerValue(request, "X-Transport")
                        + (request.contains("X-Multicast") ? " " + headerValue(request, "X-Multicast") : "") + ")");
                play(out, line[1]);
            } else if (line[0].equals("RECORD")) {
                receiveCast(in, user, line[1]);
            }
        } catch (IOException | RuntimeException e) {
            // the client went away
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            streamClients.remove(socket);
            close(socket);
        }
    }

    /** record_media_info, then the stream file's NAL units in '$' frames, over and over. */
    private void play(OutputStream out, String url) throws IOException, InterruptedException {
        byte[] stream = Files.readAllBytes(streamFile.toPath());
        List<Integer> starts = new ArrayList<>();
        for (int i = 0; i + 4 <= stream.length; i++) {
            if (stream[i] == 0 && stream[i + 1] == 0 && stream[i + 2] == 0 && stream[i + 3] == 1) {
                starts.add(i);
            }
        }
        starts.add(stream.length);
        parameter(out, url, "record_media_info", "{\"w\":320,\"h\":240}");
        while (running) {
            for (int u = 0; u + 1 < starts.size(); u++) {
                int at = starts.get(u);
                int length = starts.get(u + 1) - at;
                out.write(new byte[]{'$', 0, (byte) (length >> 24), (byte) (length >> 16), (byte) (length >> 8), (byte) length});
                out.write(stream, at, length);
                out.flush();
                int type = length > 4 ? stream[at + 4] & 0x1f : 0;
                if (type == 1 || type == 5) {
                    Thread.sleep(200);
                }
            }
            // any message keeps the player from reconnecting (MediaPlayer.checkPlayer)
            parameter(out, url, "heartbeat", "{}");
        }
    }

    private static void parameter(OutputStream out, String url, String name, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        out.write(("SET_PARAMETER " + url + " RTSP/1.0\r\nCSeq: 1\r\nX-Name: " + name + "\r\nContent-Length: "
                + body.length + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(body);
        out.flush();
    }

    /** A student's cast: its parameters are printed, its video kept in <dir>/cast/<streamid>.h264. */
    private void receiveCast(DataInputStream in, String user, String url) throws IOException {
        String name = url.substring(url.lastIndexOf('/') + 1).replace(".sdp", "");
        File file = new File(new File(dir, "cast"), new File(name.isEmpty() ? "cast" : name).getName() + ".h264");
        file.getParentFile().mkdirs();
        console.println("device: " + user + " casts to " + url);
        int frames = 0;
        try (OutputStream video = new FileOutputStream(file)) {
            int c;
            while ((c = in.read()) >= 0) {
                if (c == '$') {
                    in.readUnsignedByte();
                    byte[] data = new byte[in.readInt()];
                    in.readFully(data);
                    video.write(data);
                    if (frames++ == 0) {
                        console.println("device: receiving the cast of " + user + " into " + file);
                    }
                    continue;
                }
                String head = readHead(in, c);
                byte[] body = new byte[(int) parseLong(headerValue(head, "Content-Length"))];
                in.readFully(body);
                if (head.startsWith("SET_PARAMETER")) {
                    console.println("device: cast parameter " + headerValue(head, "X-Name") + " to "
                            + headerValue(head, "X-To") + ": " + new String(body, StandardCharsets.UTF_8));
                } else if (head.startsWith("TEARDOWN")) {
                    break;
                }
            }
        }
        console.println("device: the cast of " + user + " ended (" + frames + " frames)");
    }

    /** A message head up to its blank line, starting with the byte already read. */
    private static String readHead(DataInputStream in, int first) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int b = first;
        while (b >= 0 && head.size() < 8192) {
            head.write(b);
            byte[] h = head.toByteArray();
            int n = h.length;
            if (n >= 4 && h[n - 4] == '\r' && h[n - 3] == '\n' && h[n - 2] == '\r' && h[n - 1] == '\n') {
                return new String(h, StandardCharsets.UTF_8);
            }
            b = in.read();
        }
        throw new IOException("no message head");
    }

    private static String headerValue(String head, String name) {
        for (String line : head.split("\r\n")) {
            if (line.startsWith(name + ":")) {
                return line.substring(name.length() + 1).trim();
            }
        }
        return "";
    }

    // ---- web server ----

    private void serveFile(HttpExchange exchange) throws IOException {
        File root = new File(dir, "upload").getCanonicalFile();
        String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), "UTF-8").substring("/upload/".length());
        File file = new File(root, path).getCanonicalFile();
        byte[] body;
        int status = 200;
        if (file.isFile() && file.getPath().startsWith(root.getPath() + File.separator)) {
            body = Files.readAllBytes(file.toPath());
            String type = file.getName().endsWith(".png") ? "image/png"
                    : file.getName().matches(".*\\.jpe?g") ? "image/jpeg" : "application/octet-stream";
            exchange.getResponseHeaders().add("Content-Type", type);
        } else {
            status = 404;
            body = "no such file".getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** q1.png: three red circles; q2.png: a blue triangle (shapes only, no fonts needed), also kept as classmate 2's a1.png. */
    private void makeQuestionImages() throws IOException {
        File folder = new File(new File(dir, "upload"), TEACHER_ID);
        folder.mkdirs();
        for (int n = 1; n <= 2; n++) {
            BufferedImage image = new BufferedImage(320, 160, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, 320, 160);
            if (n == 1) {
                g.setColor(new Color(0xD32F2F));
                for (int i = 0; i < 3; i++) {
                    g.fillOval(30 + i * 95, 40, 70, 70);
                }
            } else {
                g.setColor(new Color(0x1976D2));
                g.fillPolygon(new int[]{160, 80, 240}, new int[]{25, 135, 135}, 3);
            }
            g.dispose();
            ImageIO.write(image, "png", new File(folder, "q" + n + ".png"));
        }
        // a classmate's (uid 2) answer image, named by the sendAnswerInfo example
        File classmate = new File(new File(dir, "upload"), "2");
        classmate.mkdirs();
        Files.copy(new File(folder, "q2.png").toPath(), new File(classmate, "a1.png").toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    // ---- small helpers ----

    /** The name in the subscribe's user JSON (its quotes arrive escaped, its name URL-encoded). */
    private static String userName(String userJson) {
        try {
            JsonObject json = JsonParser.parseString(userJson.replace("\\\"", "\"")).getAsJsonObject();
            return URLDecoder.decode(json.get("name").getAsString(), "UTF-8");
        } catch (RuntimeException | IOException e) {
            return "";
        }
    }

    private static String md5(File file) throws IOException {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonArray list(String... items) {
        JsonArray array = new JsonArray();
        for (String item : items) {
            array.add(item);
        }
        return array;
    }

    private static long parseLong(String text) {
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static void close(java.io.Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ignored) {
            // closing anyway
        }
    }

    /**
     * A ParamCoder frame: "<method>\r\n" then per parameter "<'0'+i>: <len>\r\n<bytes>\r\n";
     * a gzip'd parameter read as text is unpacked, as the app's ParamCoder does (file bytes are not).
     */
    static class Frame {
        String method;
        final List<byte[]> params = new ArrayList<>();

        String string(int i) {
            return i < params.size() ? new String(gunzip(params.get(i)), StandardCharsets.UTF_8) : "";
        }

        byte[] bytes(int i) {
            return i < params.size() ? params.get(i) : new byte[0];
        }

        static byte[] encode(String method, String... params) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] crlf = "\r\n".getBytes(StandardCharsets.ISO_8859_1);
            out.write(method.getBytes(StandardCharsets.UTF_8), 0, method.getBytes(StandardCharsets.UTF_8).length);
            out.write(crlf, 0, 2);
            for (int i = 0; i < params.length; i++) {
                byte[] value = params[i].getBytes(StandardCharsets.UTF_8);
                byte[] line = ((char) ('0' + i) + ": " + value.length + "\r\n").getBytes(StandardCharsets.ISO_8859_1);
                out.write(line, 0, line.length);
                out.write(value, 0, value.length);
                out.write(crlf, 0, 2);
            }
            return out.toByteArray();
        }

        /** null when the bytes are no ParamCoder frame. */
        static Frame decode(byte[] data) {
            int i = indexOfCrlf(data, 0);
            if (i < 0) {
                return null;
            }
            Frame f = new Frame();
            f.method = new String(data, 0, i, StandardCharsets.UTF_8);
            i += 2;
            while (i < data.length) {
                int end = indexOfCrlf(data, i);
                if (end < 0 || end < i + 2 || data[i + 1] != ':') {
                    return null;
                }
                int length = (int) parseLong(new String(data, i + 2, end - i - 2, StandardCharsets.ISO_8859_1));
                int start = end + 2;
                if (length < 0 || start + length + 2 > data.length) {
                    return null;
                }
                byte[] value = new byte[length];
                System.arraycopy(data, start, value, 0, length);
                f.params.add(value);
                i = start + length + 2;
            }
            return f;
        }

        private static int indexOfCrlf(byte[] data, int from) {
            for (int i = from; i + 1 < data.length; i++) {
                if (data[i] == '\r' && data[i + 1] == '\n') {
                    return i;
                }
            }
            return -1;
        }

        private static byte[] gunzip(byte[] value) {
            if (value.length < 2 || (value[0] & 0xff) != 0x1f || (value[1] & 0xff) != 0x8b) {
                return value;
            }
            try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(value))) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                return out.toByteArray();
            } catch (IOException e) {
                return value;
            }
        }
    }
}
