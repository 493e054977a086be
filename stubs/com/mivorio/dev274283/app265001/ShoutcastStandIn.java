// Stand-in for a live stream's Shoutcast (v1) server, which is not part of the app: the start command's and the tests'.
package com.mivorio.dev274283.app265001;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Stand-in Shoutcast (v1) server for local runs and tests, not part of the app: on localhost it
 * serves a silent MP3 stream with ICY metadata blocks every icy-metaint bytes carrying the title the
 * run sets, and the status page /7.html "listeners,status,peak,max,unique,bitrate,songtitle" from
 * the online state and title the run sets.
 */
public final class ShoutcastStandIn implements Closeable {
    static final int BITRATE = 128;
    static final int MAX_LISTENERS = 32;
    // One MPEG-1 Layer III frame at 128 kbit/s, 44.1 kHz, all-zero side info and data: silence.
    private static final byte[] FRAME = new byte[417];
    static {
        FRAME[0] = (byte)0xFF;
        FRAME[1] = (byte)0xFB;
        FRAME[2] = (byte)0x90;
        FRAME[3] = (byte)0x64;
    }

    private final ServerSocket server;
    private final String name;
    private final int metaInt;
    private volatile String title = "";
    private volatile boolean online = true;
    private int listeners;
    private int peak;

    public ShoutcastStandIn(String name, int metaInt) throws IOException {
        this(0, name, metaInt);
    }

    /**
     * On the given port, 0 for any free one.
     */
    public ShoutcastStandIn(int port, String name, int metaInt) throws IOException {
        this.name = name;
        this.metaInt = metaInt;
        this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "ShoutcastStandIn");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /**
     * For a local run: serves "name" with "title" on the port until killed.
     * Arguments: port name title.
     */
    public static void main(String[] args) throws Exception {
        ShoutcastStandIn standIn = new ShoutcastStandIn(Integer.parseInt(args[0]), args[1], 8192);
        standIn.setTitle(args[2]);
        System.out.println(standIn.getStreamUrl());
        Thread.sleep(Long.MAX_VALUE);
    }

    public String getStreamUrl() {
        return "http://localhost:" + this.server.getLocalPort() + "/stream";
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    @Override
    public void close() throws IOException {
        this.server.close();
    }

    private void accept() {
        while (!this.server.isClosed()) {
            try {
                Socket client = this.server.accept();
                Thread worker = new Thread(() -> serve(client), "ShoutcastStandIn client");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (Socket socket = client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String[] request = String.valueOf(in.readLine()).split(" ");
            boolean wantsMetadata = false;
            String line;
            while ((line = in.readLine()) != null && !line.isEmpty()) {
                wantsMetadata |= line.toLowerCase(Locale.ROOT).replace(" ", "").equals("icy-metadata:1");
            }
            OutputStream out = socket.getOutputStream();
            if (request.length > 1 && request[1].equals("/7.html")) {
                sendStatus(out);
            } else if (!this.online) {
                out.write("HTTP/1.0 503 Service Unavailable\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            } else {
                sendStream(out, wantsMetadata);
            }
        } catch (IOException e) {
            // The client went away.
        }
    }

    private void sendStatus(OutputStream out) throws IOException {
        int count;
        int peakCount;
        synchronized (this) {
            count = this.listeners;
            peakCount = this.peak;
        }
        String body = "<html><body>" + count + "," + (this.online ? 1 : 0) + "," + peakCount + "," + MAX_LISTENERS
                + "," + count + "," + BITRATE + "," + this.title + "</body></html>";
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\nContent-Length: " + bytes.length + "\r\n\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        out.write(bytes);
        out.flush();
    }

    private void sendStream(OutputStream out, boolean withMetadata) throws IOException {
        synchronized (this) {
            this.listeners++;
            this.peak = Math.max(this.peak, this.listeners);
        }
        try {
            String headers = "HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-name: " + this.name + "\r\nicy-br: " + BITRATE
                    + "\r\n" + (withMetadata ? "icy-metaint: " + this.metaInt + "\r\n" : "") + "\r\n";
            out.write(headers.getBytes(StandardCharsets.UTF_8));
            long framePosition = 0;
            while (this.online && !this.server.isClosed()) {
                // metaInt audio bytes taken from the repeating frame, then the metadata block.
                for (int i = 0; i < this.metaInt; i++) {
                    out.write(FRAME[(int)(framePosition++ % FRAME.length)]);
                }
                if (withMetadata) {
                    out.write(metadataBlock());
                }
                out.flush();
                // Keep to the bitrate, as a real server would.
                Thread.sleep(this.metaInt * 8L / BITRATE);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            synchronized (this) {
                this.listeners--;
            }
        }
    }

    private byte[] metadataBlock() {
        byte[] text = ("StreamTitle='" + this.title + "';").getBytes(StandardCharsets.UTF_8);
        int blocks = (text.length + 15) / 16;
        byte[] block = new byte[1 + blocks * 16];
        block[0] = (byte)blocks;
        System.arraycopy(text, 0, block, 1, text.length);
        return block;
    }
}
