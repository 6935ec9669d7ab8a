// Stand-in for a public BitTorrent tracker: a small HTTP tracker on 127.0.0.1 (BEP 3 announce with
// the compact peer list of BEP 23) that answers each announce with the other peers that announced
// the same info-hash, so that libtorrent sessions on this machine find each other.
package stubs.tracker;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class LocalTracker {

    private final HttpServer server;
    /** info-hash (ISO-8859-1 of its 20 bytes) to peer id to address */
    private final Map<String, Map<String, InetSocketAddress>> swarms = new HashMap<>();

    public LocalTracker() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/announce", this::announce);
        server.start();
    }

    /** The URL to put in a torrent or a magnet link's tr parameter. */
    public String announceUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/announce";
    }

    public void stop() {
        server.stop(0);
    }

    private void announce(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String infoHash = query.get("info_hash");
        String peerId = query.get("peer_id");
        String port = query.get("port");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (infoHash == null || infoHash.length() != 20 || peerId == null || port == null) {
            body.write(("d14:failure reason15:invalid requeste").getBytes(StandardCharsets.ISO_8859_1));
        } else {
            ByteArrayOutputStream peers = new ByteArrayOutputStream();
            synchronized (swarms) {
                Map<String, InetSocketAddress> swarm = swarms.computeIfAbsent(infoHash, k -> new LinkedHashMap<>());
                if ("stopped".equals(query.get("event"))) {
                    swarm.remove(peerId);
                } else {
                    // Entries leave a swarm only on a stopped event, so a peer that goes silent
                    // stays listed, unlike public trackers, which drop peers that stop announcing
                    // within their interval.
                    swarm.put(peerId, new InetSocketAddress(exchange.getRemoteAddress().getAddress(),
                            Integer.parseInt(port)));
                }
                for (Map.Entry<String, InetSocketAddress> peer : swarm.entrySet()) {
                    byte[] ip = peer.getValue().getAddress().getAddress();
                    // IPv6 peers are never returned, whereas trackers that follow BEP 7 list them
                    // under a separate peers6 key.
                    if (peer.getKey().equals(peerId) || ip.length != 4) continue;
                    peers.write(ip);
                    peers.write(peer.getValue().getPort() >> 8);
                    peers.write(peer.getValue().getPort() & 0xff);
                }
            }
            body.write("d8:intervali30e5:peers".getBytes(StandardCharsets.ISO_8859_1));
            body.write((peers.size() + ":").getBytes(StandardCharsets.ISO_8859_1));
            peers.writeTo(body);
            body.write('e');
        }
        exchange.getResponseHeaders().set("Content-Type", "text/plain");
        exchange.sendResponseHeaders(200, body.size());
        try (OutputStream out = exchange.getResponseBody()) {
            body.writeTo(out);
        }
    }

    /** Percent-decodes each value byte for byte, as info_hash and peer_id are binary. */
    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> result = new HashMap<>();
        if (rawQuery == null) return result;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            String value = pair.substring(eq + 1);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (int i = 0; i < value.length(); i++) {
                char c = value.charAt(i);
                if (c == '%' && i + 2 < value.length()) {
                    bytes.write(Integer.parseInt(value.substring(i + 1, i + 3), 16));
                    i += 2;
                } else {
                    bytes.write(c == '+' ? ' ' : c);
                }
            }
            result.put(pair.substring(0, eq), new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1));
        }
        return result;
    }
}
