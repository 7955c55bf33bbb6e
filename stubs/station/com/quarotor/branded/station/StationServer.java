/*
 * Stand-in for the station's servers (the homepage feed, images, the album-art search, the live HLS
 * stream and the podcast episodes), which are out of reach here: a JDK HttpServer on the loopback
 * that is also the JVM's http proxy, so the app's own URLs stay as written and no request leaves the
 * machine. Data: stubs/station-data. The stream and the episodes are built by code: MPEG-TS segments
 * of silent AAC with an ID3 tag naming the catalog's entries in turn, and silent MP3 frames.
 */
package com.quarotor.branded.station;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StationServer {

    private static final String SEARCH_PATH = "/WebObjects/MZStoreServices.woa/wa/wsSearch";

    /** A segment is 47 AAC frames of 1024 samples at 48 kHz; a frame is 1920 ticks of the 90 kHz clock. */
    private static final int FRAMES_PER_SEGMENT = 47;
    private static final long SEGMENT_TICKS = FRAMES_PER_SEGMENT * 1920L;
    private static final int SEGMENTS_IN_PLAYLIST = 6;
    private static final int PAT_PID = 0, PMT_PID = 0x1000, AUDIO_PID = 0x100, ID3_PID = 0x101;
    /** A minute of MP3: 2500 frames of 1152 samples at 48 kHz. */
    private static final int PODCAST_FRAMES = 2500;

    private final HttpServer server;
    private final long started = System.currentTimeMillis();

    private StationServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        // a player holding a long answer open must not hold up the other requests
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task);
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    /** Starts the server and points the JVM's http (and https, which it refuses) traffic at it. */
    public static StationServer start() throws IOException {
        StationServer station = new StationServer();
        String port = String.valueOf(station.server.getAddress().getPort());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        System.setProperty("http.nonProxyHosts", "");
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", port);
        return station;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/app-homepage/")) {
                send(exchange, 200, "application/json", resource("homepage.json"));
            } else if (path.equals(SEARCH_PATH)) {
                send(exchange, 200, "application/json", search(exchange.getRequestURI().getRawQuery()));
            } else if (path.startsWith("/images/") && resource(path.substring(1)) != null) {
                send(exchange, 200, "image/png", resource(path.substring(1)));
            } else if (path.startsWith("/manifest/") && path.endsWith(".m3u8")) {
                send(exchange, 200, "application/vnd.apple.mpegurl", playlist());
            } else if (path.matches("/manifest/\\d+\\.ts")) {
                send(exchange, 200, "video/mp2t", segment(Long.parseLong(path.replaceAll("\\D", ""))));
            } else if (path.startsWith("/podcasts/") && path.endsWith(".mp3")) {
                send(exchange, 200, "audio/mpeg", podcast());
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The catalog's songs whose artist and title hold every search term, up to the limit. */
    private byte[] search(String query) throws JSONException {
        String[] terms = new String[0];
        int limit = 50;
        for (String parameter : query == null ? new String[0] : query.split("&")) {
            String[] pair = parameter.split("=", 2);
            String value = pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "";
            if (pair[0].equals("term")) {
                terms = value.toLowerCase(Locale.ROOT).trim().split("\\s+");
            } else if (pair[0].equals("limit")) {
                limit = Integer.parseInt(value);
            }
        }
        JSONArray catalog = new JSONArray(new String(resource("catalog.json"), StandardCharsets.UTF_8));
        JSONArray results = new JSONArray();
        for (int i = 0; i < catalog.length() && results.length() < limit; i++) {
            JSONObject song = catalog.getJSONObject(i);
            if (song.has("in_break")) {
                continue;
            }
            String text = (song.getString("artistName") + " " + song.getString("trackName")).toLowerCase(Locale.ROOT);
            boolean match = terms.length > 0;
            for (String term : terms) {
                match &= text.contains(term);
            }
            if (match) {
                results.put(song);
            }
        }
        return new JSONObject().put("resultCount", results.length()).put("results", results)
                .toString().getBytes(StandardCharsets.UTF_8);
    }

    /** A live media playlist whose window moves on by a segment as each segment's time passes. */
    private byte[] playlist() {
        long first = (System.currentTimeMillis() - started) * 90 / SEGMENT_TICKS;
        StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:1\n")
                .append("#EXT-X-MEDIA-SEQUENCE:").append(first).append('\n');
        for (long sequence = first; sequence < first + SEGMENTS_IN_PLAYLIST; sequence++) {
            playlist.append(String.format(Locale.ROOT, "#EXTINF:%.3f,\n%d.ts\n", SEGMENT_TICKS / 90000.0, sequence));
        }
        return playlist.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * One MPEG-TS segment: PAT, PMT (AAC ADTS as stream type 0x0F, ID3 as 0x15), a PES with the ID3
     * tag of the catalog entry whose turn it is, and a PES of silent mono AAC frames.
     */
    private static byte[] segment(long sequence) throws JSONException {
        JSONArray catalog = new JSONArray(new String(resource("catalog.json"), StandardCharsets.UTF_8));
        long pts = sequence * SEGMENT_TICKS;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        packets(out, PAT_PID, section(0x00, new byte[]{0, 1, (byte) (0xE0 | PMT_PID >> 8), (byte) PMT_PID}));
        packets(out, PMT_PID, section(0x02, new byte[]{(byte) (0xE0 | AUDIO_PID >> 8), (byte) AUDIO_PID, (byte) 0xF0, 0,
                0x0F, (byte) (0xE0 | AUDIO_PID >> 8), (byte) AUDIO_PID, (byte) 0xF0, 0,
                0x15, (byte) (0xE0 | ID3_PID >> 8), (byte) ID3_PID, (byte) 0xF0, 0}));
        packets(out, ID3_PID, pes(0xBD, pts, id3(catalog.getJSONObject((int) (sequence % catalog.length())))));
        // ADTS header: AAC LC, 48 kHz, mono, 11 bytes a frame; then a frame with no spectrum (silence)
        byte[] frame = {(byte) 0xFF, (byte) 0xF1, 0x4C, 0x40, 0x01, 0x7F, (byte) 0xFC, 0x01, 0x40, 0x20, 0x07};
        ByteArrayOutputStream audio = new ByteArrayOutputStream();
        for (int i = 0; i < FRAMES_PER_SEGMENT; i++) {
            audio.write(frame, 0, frame.length);
        }
        packets(out, AUDIO_PID, pes(0xC0, pts, audio.toByteArray()));
        return out.toByteArray();
    }

    /** An ID3v2.4 tag: the song's TPE1 and TIT2, or a PRIV frame holding the break entry's JSON. */
    private static byte[] id3(JSONObject entry) throws JSONException {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        if (entry.has("in_break")) {
            id3Frame(frames, "PRIV", ("station\0" + entry).getBytes(StandardCharsets.UTF_8));
        } else {
            id3Frame(frames, "TPE1", ("\3" + entry.getString("artistName")).getBytes(StandardCharsets.UTF_8));
            id3Frame(frames, "TIT2", ("\3" + entry.getString("trackName")).getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream tag = new ByteArrayOutputStream();
        tag.write(new byte[]{'I', 'D', '3', 4, 0, 0}, 0, 6);
        syncsafe(tag, frames.size());
        tag.write(frames.toByteArray(), 0, frames.size());
        return tag.toByteArray();
    }

    private static void id3Frame(ByteArrayOutputStream out, String id, byte[] content) {
        out.write(id.getBytes(StandardCharsets.US_ASCII), 0, 4);
        syncsafe(out, content.length);
        out.write(0);
        out.write(0);
        out.write(content, 0, content.length);
    }

    private static void syncsafe(ByteArrayOutputStream out, int size) {
        for (int shift = 21; shift >= 0; shift -= 7) {
            out.write(size >> shift & 0x7F);
        }
    }

    /** A PES packet with a PTS; the data alignment flag is set, as an ID3 PES needs. */
    private static byte[] pes(int streamId, long pts, byte[] data) {
        ByteArrayOutputStream pes = new ByteArrayOutputStream();
        int length = 8 + data.length;
        byte[] header = {0, 0, 1, (byte) streamId, (byte) (length >> 8), (byte) length, (byte) 0x84, (byte) 0x80, 5,
                (byte) (0x21 | pts >> 29 & 0x0E), (byte) (pts >> 22), (byte) (pts >> 14 | 1), (byte) (pts >> 7), (byte) (pts << 1 | 1)};
        pes.write(header, 0, header.length);
        pes.write(data, 0, data.length);
        return pes.toByteArray();
    }

    /** A PSI section of one program (PAT table 0x00 or PMT table 0x02), with a pointer field and CRC. */
    private static byte[] section(int tableId, byte[] body) {
        int length = 5 + body.length + 4;
        byte[] section = new byte[1 + 3 + length];
        byte[] head = {0, (byte) tableId, (byte) (0xB0 | length >> 8), (byte) length, 0, 1, (byte) 0xC1, 0, 0};
        System.arraycopy(head, 0, section, 0, head.length);
        System.arraycopy(body, 0, section, head.length, body.length);
        int crc = 0xFFFFFFFF;
        for (int i = 1; i < section.length - 4; i++) {
            crc ^= (section[i] & 0xFF) << 24;
            for (int bit = 0; bit < 8; bit++) {
                crc = crc < 0 ? crc << 1 ^ 0x04C11DB7 : crc << 1;
            }
        }
        for (int i = 0; i < 4; i++) {
            section[section.length - 4 + i] = (byte) (crc >> 24 - 8 * i);
        }
        return section;
    }

    /** Splits a payload into 188-byte packets of the PID, the last filled out by adaptation field stuffing. */
    private static void packets(ByteArrayOutputStream out, int pid, byte[] payload) {
        int counter = 0;
        for (int offset = 0; offset < payload.length; offset += 184, counter++) {
            int size = Math.min(184, payload.length - offset);
            byte[] packet = new byte[188];
            Arrays.fill(packet, (byte) 0xFF);
            packet[0] = 0x47;
            packet[1] = (byte) ((offset == 0 ? 0x40 : 0) | pid >> 8);
            packet[2] = (byte) pid;
            packet[3] = (byte) ((size < 184 ? 0x30 : 0x10) | counter & 0x0F);
            if (size < 184) {
                packet[4] = (byte) (183 - size);
                if (size < 183) {
                    packet[5] = 0;
                }
            }
            System.arraycopy(payload, offset, packet, 188 - size, size);
            out.write(packet, 0, 188);
        }
    }

    /** A podcast episode: silent MPEG-1 Layer III frames, 128 kbit/s, 48 kHz, mono, 384 bytes each. */
    private static byte[] podcast() {
        byte[] episode = new byte[PODCAST_FRAMES * 384];
        for (int offset = 0; offset < episode.length; offset += 384) {
            episode[offset] = (byte) 0xFF;
            episode[offset + 1] = (byte) 0xFB;
            episode[offset + 2] = (byte) 0x94;
            episode[offset + 3] = (byte) 0xC0;
        }
        return episode;
    }

    private static byte[] resource(String name) {
        try (InputStream in = StationServer.class.getResourceAsStream("/station/" + name)) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
