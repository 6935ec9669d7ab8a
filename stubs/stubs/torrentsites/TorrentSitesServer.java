// Stand-in for the torrent sites that the search providers read (app.torrent.piratebay) and for the
// keyword-suggestions service. One small HTTP server on 127.0.0.1 answers each provider's search,
// detail and JSON requests in the format that provider parses, built from a catalogue of torrents
// filtered by the query. It also answers the suggestions URL (plain http, written in the code) when
// the JVM names it as its HTTP proxy (http.proxyHost / http.proxyPort), and a plain privacy-policy
// page (/privacy).
// Start: java -cp <classes> stubs.torrentsites.TorrentSitesServer [port] [remote-config file]
package stubs.torrentsites;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

public final class TorrentSitesServer {

    /** One torrent of the catalogue; category is music, video, book, software or adult. */
    public static final class Entry {
        public final String name, category, infoHash;
        public final long size;
        public final int seeds, leechers;

        public Entry(String name, long size, int seeds, int leechers, String category) {
            // The info hash is the SHA-1 of the name, not of a torrent's bencoded info dictionary
            // as BitTorrent defines it, so these magnets match no real torrent.
            this(name, size, seeds, leechers, sha1(name), category);
        }

        public Entry(String name, long size, int seeds, int leechers, String infoHash, String category) {
            this.name = name;
            this.size = size;
            this.seeds = seeds;
            this.leechers = leechers;
            this.infoHash = infoHash;
            this.category = category;
        }

        public String magnet() {
            return "magnet:?xt=urn:btih:" + infoHash + "&dn=" + enc(name);
        }
    }

    static final long MB = 1024L * 1024L;

    public final List<Entry> catalogue = new ArrayList<>();
    public final HttpServer server;
    /** Set to make every site answer 503, as a site that is down. */
    public volatile boolean down;

    public TorrentSitesServer(int port) throws IOException {
        catalogue.addAll(Arrays.asList(
                new Entry("Adele Hello 2015 Single", 9 * MB, 120, 10, "music"),
                new Entry("Adele Hello Live at the BBC 2016", 7 * MB, 45, 8, "music"),
                new Entry("Adele 25 Deluxe Edition 2015", 140 * MB, 300, 20, "music"),
                new Entry("Big Buck Bunny 2008 1080p BluRay x264", 1400 * MB, 250, 30, "video"),
                new Entry("Big Buck Bunny 2008 720p WEBRip", 700 * MB, 90, 12, "video"),
                new Entry("Big Buck Bunny 2008 2160p 4K BluRay x265", 20000 * MB, 60, 9, "video"),
                new Entry("Big Buck Bunny XXX Parody 1080p", 1200 * MB, 80, 5, "adult"),
                new Entry("Big Buck Bunny 2008 CAM", 900 * MB, 500, 40, "video"),
                new Entry("Les Miserables The Musical 2012 720p BluRay", 1100 * MB, 75, 9, "video"),
                new Entry("Sintel Show S01E02 720p HDTV x264", 350 * MB, 70, 6, "video"),
                new Entry("Sintel Show S01E03 720p HDTV x264", 360 * MB, 66, 7, "video"),
                new Entry("The Art of Computer Programming Volume 1 epub", 8 * MB, 40, 2, "book"),
                new Entry("LibreOffice 7 5 Windows x64", 330 * MB, 150, 10, "software")));
        for (int i = 1; i <= 12; i++) {
            catalogue.add(new Entry("Nature Sounds Collection Vol " + i, (20 + i) * MB, 50 + i, 3, "music"));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public TorrentSitesServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String base() {
        return "http://127.0.0.1:" + port();
    }

    /** The remote settings that point each provider's base-URL key, and privacyUrl, at this server. */
    public Map<String, String> configValues() {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("PirateProxyUrl", base() + "/tpb/search/");
        m.put("ThePirateBayUrl", base() + "/tpb/s/?q=");
        m.put("torrentzUrl", base() + "/tz2");
        m.put("zooqleUrl", base() + "/zooqle/search?q=");
        m.put("TorrentDownloadUrl", base() + "/tdl/search?q=");
        m.put("TorlockUrl", base() + "/torlock");
        m.put("1337xUrl", base() + "/1337x");
        m.put("TPBNewUrl", base() + "/tpbnew/search.php?q=");
        m.put("torrentz2kUrl", base() + "/tz2k/search/");
        m.put("TPBJsonUrl", base() + "/tpbjson/q.php?q=");
        m.put("limetorrentsUrl", base() + "/lime/");
        m.put("privacyUrl", base() + "/privacy");
        return m;
    }

    public void writeConfig(File file, Map<String, String> extra) throws IOException {
        Properties p = new Properties();
        p.putAll(configValues());
        if (extra != null) p.putAll(extra);
        try (FileWriter w = new FileWriter(file)) {
            p.store(w, "remote settings for the replacement torrent sites");
        }
    }

    /**
     * Catalogue entries whose name holds every word of the query, optionally of one category. Like
     * the sites, it ignores episode markers (s01e02, 1x2), so other episodes of a show come too.
     */
    public List<Entry> find(String query, String category) {
        List<Entry> found = new ArrayList<>();
        String[] words = norm(query).split(" ");
        for (Entry e : catalogue) {
            String name = " " + norm(e.name) + " ";
            boolean all = !norm(query).isEmpty();
            for (String w : words) all &= w.matches("s\\d+e\\d+|\\d+x\\d+") || name.contains(" " + w + " ");
            if (all && (category == null || category.equals(e.category))) found.add(e);
        }
        return found;
    }

    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        String query = ex.getRequestURI().getRawQuery();
        String host = ex.getRequestHeaders().getFirst("Host");
        try {
            if (path.equals("/complete/search") && host != null && host.startsWith("suggestqueries.google.com")) {
                reply(ex, 200, "application/json", suggestions(param(query, "q")));
                return;
            }
            if (down) {
                reply(ex, 503, "text/plain", "down");
                return;
            }
            String[] seg = path.split("/");
            String site = seg.length > 1 ? seg[1] : "";
            String body;
            switch (site) {
                case "tpb": body = seg.length > 2 && seg[2].equals("torrent") ? tpbDetail(byHash(seg[3]))
                        : tpbList(seg[2].equals("search") ? dec(seg[3]) : param(query, "q")); break;
                case "tpbnew": body = path.endsWith("description.php") ? tpbNewDetail(byHash(param(query, "id")))
                        : tpbNewList(param(query, "q")); break;
                case "tpbjson": body = tpbJson(param(query, "q")); break;
                case "1337x": body = seg[2].equals("torrent") ? magnetPage(byHash(seg[3]), "")
                        : x1337List(dec(seg[3])); break;
                case "lime": body = seg[2].endsWith(".html") ? limeDetail(byHash(seg[2].substring(0, seg[2].indexOf('.'))))
                        : limeList(dec(seg[3]).replace('-', ' '), seg[2].equals("music") ? "music" : null); break;
                case "torlock": body = seg[2].equals("torrent") ? magnetPage(byHash(seg[3]), "h4")
                        : torlockList(dec(seg[4].substring(0, seg[4].length() - 5))); break;
                case "tdl": body = seg[2].equals("search") ? tdlList(param(query, "q")) : magnetPage(byHash(seg[2]), ""); break;
                case "zooqle": body = zooqleList(param(query, "q").replaceAll("category:\\w+", "")); break;
                case "tz2": body = seg[2].equals("search") ? tz2List(param(query, "f")) : tz2Detail(byHash(seg[2])); break;
                case "tz2k": body = tz2kList(param(readBody(ex), "q")); break;
                case "privacy": body = "<html><body><h1>Privacy policy</h1><p>A stand-in page of the replacement servers.</p></body></html>"; break;
                default: body = null;
            }
            if (body == null) reply(ex, 404, "text/plain", "not found");
            else reply(ex, 200, site.equals("tpbjson") ? "application/json" : "text/html; charset=utf-8", body);
        } catch (RuntimeException e) {
            reply(ex, 404, "text/plain", "not found");
        }
    }

    // The Pirate Bay: a #searchResult table; rows of category, name cell, seeds, leechers.
    String tpbList(String q) {
        StringBuilder sb = new StringBuilder("<html><body><table id=\"searchResult\"><tbody>\n");
        for (Entry e : find(q, null)) {
            // Every row carries the same fixed upload date and uploader, where a real listing
            // shows each torrent's own.
            sb.append("<tr><td>").append(label(e, "Audio > Music", "Video > Movies", "Other > E-books", "Applications > Windows", "Porn > Movies"))
              .append("</td><td><div class=\"detName\"><a class=\"detLink\" href=\"/tpb/torrent/").append(e.infoHash).append("\">")
              .append(esc(e.name)).append("</a></div><a href=\"").append(esc(e.magnet())).append("\">magnet</a>")
              .append("<font class=\"detDesc\">Uploaded 01-15 2020, Size ").append(size(e, "iB")).append(", ULed by anon</font>")
              .append("</td><td>").append(e.seeds).append("</td><td>").append(e.leechers).append("</td></tr>\n");
        }
        return sb.append("</tbody></table></body></html>").toString();
    }

    String tpbDetail(Entry e) {
        return "<html><body><div class=\"download\"><a href=\"" + esc(e.magnet()) + "\">Get this torrent</a></div>"
                + "<div id=\"details\"><dl class=\"col2\">" + e.infoHash + "</dl></div></body></html>";
    }

    // The newer Pirate Bay layout: #torrents > li.list-entry with eight fields.
    String tpbNewList(String q) {
        StringBuilder sb = new StringBuilder("<html><body><ol id=\"torrents\">\n");
        for (Entry e : find(q, null)) {
            sb.append("<li class=\"list-entry\"><span>").append(label(e, "Audio > Music", "Video > Movies", "Other > E-books", "Applications > Windows", "Porn > Movies"))
              .append("</span><span><a href=\"/tpbnew/description.php?id=").append(e.infoHash).append("\">").append(esc(e.name))
              .append("</a></span><span>2020-01-15</span><span><a href=\"").append(esc(e.magnet())).append("\">magnet</a></span><span>")
              .append(size(e, "iB")).append("</span><span>").append(e.seeds).append("</span><span>").append(e.leechers)
              .append("</span><span>anon</span></li>\n");
        }
        return sb.append("</ol></body></html>").toString();
    }

    String tpbNewDetail(Entry e) {
        return "<html><body><label id=\"ih\">" + e.infoHash + "</label></body></html>";
    }

    // The Pirate Bay API: a JSON array with numeric category codes and sizes in bytes.
    String tpbJson(String q) {
        StringBuilder sb = new StringBuilder("[");
        for (Entry e : find(q, null)) {
            if (sb.length() > 1) sb.append(",");
            sb.append("{\"name\":\"").append(e.name.replace("\"", "\\\"")).append("\",\"info_hash\":\"").append(e.infoHash)
              .append("\",\"seeders\":\"").append(e.seeds).append("\",\"leechers\":\"").append(e.leechers)
              .append("\",\"size\":\"").append(e.size).append("\",\"added\":\"1579046400\",\"status\":\"member\",\"category\":\"")
              .append(label(e, "101", "201", "601", "301", "501")).append("\"}");
        }
        return sb.append("]").toString();
    }

    // 1337x: rows of six cells; the first holds the category link (/sub/<id>/0/) and the name link.
    String x1337List(String q) {
        StringBuilder sb = new StringBuilder("<html><body><table><tbody>\n");
        for (Entry e : find(q, null)) {
            sb.append("<tr><td><a href=\"/sub/").append(label(e, "22", "42", "36", "18", "48")).append("/0/\">c</a><a href=\"/1337x/torrent/")
              .append(e.infoHash).append("/x/\">").append(esc(e.name)).append("</a></td><td>").append(e.seeds).append("</td><td>")
              .append(e.leechers).append("</td><td>Jan. 15th '20</td><td>").append(size(e, "B")).append("<span>").append(e.seeds)
              .append("</span></td><td>anon</td></tr>\n");
        }
        return sb.append("</tbody></table></body></html>").toString();
    }

    // LimeTorrents: table.table2 with a header row; the hash sits in the link before the name link.
    String limeList(String q, String category) {
        StringBuilder sb = new StringBuilder("<html><body><table class=\"table2\"><tbody><tr><th>Torrent Name</th><th>Added</th><th>Size</th><th>Seed</th><th>Leech</th></tr>\n");
        for (Entry e : find(q, category)) {
            // The .example domain is reserved and never resolves, so this .torrent link leads
            // nowhere, unlike a real listing's file link.
            sb.append("<tr><td><div><a href=\"http://itorrents.example/torrent/").append(e.infoHash).append(".torrent\"></a><a href=\"/lime/")
              .append(e.infoHash).append(".html\">").append(esc(e.name)).append("</a></div></td><td>1 Year+ - in ")
              .append(label(e, "Music", "Movies", "Other", "Applications", "Adult XXX")).append("</td><td>").append(size(e, "B"))
              .append("</td><td>").append(e.seeds).append("</td><td>").append(e.leechers).append("</td></tr>\n");
        }
        return sb.append("</tbody></table></body></html>").toString();
    }

    String limeDetail(Entry e) {
        String ext = label(e, "mp3", "mkv", "epub", "iso", "mkv");
        return "<html><body><div class=\"fileline\">" + esc(e.name) + "." + ext + " - <div class=\"filelinesize\">"
                + size(e, "B") + "</div></div></body></html>";
    }

    // Torlock: the class of a span (tv<n>) gives the category; cells 2, 3 and 4 are size, seeds, peers.
    String torlockList(String q) {
        StringBuilder sb = new StringBuilder("<html><body><table><tbody>\n");
        for (Entry e : find(q, null)) {
            sb.append("<tr><td><div><a href=\"/torlock/torrent/").append(e.infoHash).append("/x.html\"><b>").append(esc(e.name))
              .append("</b></a></div><div><span class=\"").append(label(e, "tv2", "tv1", "tv8", "tv4", "tv7")).append("\"></span></div></td><td>1/15/2020</td><td>")
              .append(size(e, "B")).append("</td><td>").append(e.seeds).append("</td><td>").append(e.leechers).append("</td></tr>\n");
        }
        return sb.append("</tbody></table></body></html>").toString();
    }

    // A detail page whose only content is the magnet link (1337x, Torlock inside div > h4, TorrentDownload).
    String magnetPage(Entry e, String wrap) {
        // Holds only the magnet link, where a real detail page also carries a description, a file
        // list and comments.
        String a = "<a href=\"" + esc(e.magnet()) + "\">Magnet</a>";
        return "<html><body><div>" + (wrap.isEmpty() ? a : "<" + wrap + ">" + a + "</" + wrap + ">") + "</div></body></html>";
    }

    // TorrentDownload: five cells; the first holds a div with the name link and the category label.
    String tdlList(String q) {
        StringBuilder sb = new StringBuilder("<html><body><table><tbody>\n");
        for (Entry e : find(q, null)) {
            sb.append("<tr><td><div><a href=\"/tdl/").append(e.infoHash).append("/x\">").append(esc(e.name)).append("</a><span>")
              .append(label(e, "Music", "Movies", "Books", "Applications", "Adult Porn")).append("</span></div></td><td>2020-01-15</td><td>")
              .append(size(e, "B")).append("</td><td>").append(e.seeds).append("</td><td>").append(e.leechers).append("</td></tr>\n");
        }
        return sb.append("</tbody></table></body></html>").toString();
    }

    // Zooqle: the class of an <i> gives the category; seeds and leechers sit in nested divs. A
    // sponsored row named after the query, whose link is no magnet, comes first.
    String zooqleList(String q) {
        StringBuilder sb = new StringBuilder("<html><body><table><tbody>\n");
        List<Entry> found = find(q, null);
        if (!found.isEmpty()) {
            Entry ad = found.get(0);
            sb.append("<tr><td>Ad</td><td><a href=\"/zooqle/direct\">").append(esc(q)).append(" direct download</a></td><td><i class=\"zqf-")
              .append(label(ad, "music", "movies", "book", "app", "porn")).append("\"></i></td><td>1.0 MB</td><td>-</td><td><div><div>9</div></div></td>")
              .append("<td><a title=\"magnet link\" href=\"/zooqle/direct\">m</a></td></tr>\n");
        }
        for (Entry e : found) {
            sb.append("<tr><td>1</td><td><a href=\"/zooqle/").append(e.infoHash).append(".html\">").append(esc(e.name))
              .append("</a></td><td><i class=\"zqf-").append(label(e, "music", "movies", "book", "app", "porn")).append("\"></i></td><td>")
              .append(size(e, "B")).append("</td><td>2020</td><td><div><div>").append(e.seeds).append("</div><div>").append(e.leechers)
              .append("</div></div></td><td><a title=\"magnet link\" href=\"").append(esc(e.magnet())).append("\">m</a></td></tr>\n");
        }
        return sb.append("</tbody></table></body></html>").toString();
    }

    // Torrentz2: .results dl; the dt holds the link (/hash) and the category words after a guillemet.
    String tz2List(String q) {
        StringBuilder sb = new StringBuilder("<html><body><div class=\"results\">\n");
        for (Entry e : find(q, null)) {
            sb.append("<dl><dt><a href=\"/").append(e.infoHash).append("\">").append(esc(e.name)).append("</a> \u00bb ")
              .append(label(e, "audio music", "video movie", "ebook books", "software applications", "video porn xxx"))
              .append("</dt><dd><span>\u2713</span><span>1 year</span><span>").append(size(e, "B")).append("</span><span>")
              .append(e.seeds).append("</span><span>").append(e.leechers).append("</span></dd></dl>\n");
        }
        return sb.append("</div></body></html>").toString();
    }

    String tz2Detail(Entry e) {
        return "<html><body><div class=\"files\"><ul><li>" + esc(e.name) + "<ul><li>" + esc(e.name) + "."
                + label(e, "mp3", "mkv", "epub", "iso", "mkv") + " " + size(e, "B") + "</li></ul></li></ul></div></body></html>";
    }

    // Torrentz2k: a POSTed form; rows of nine cells, the last with the magnet link.
    String tz2kList(String q) {
        StringBuilder sb = new StringBuilder("<html><body><table><tbody>\n");
        for (Entry e : find(q, null)) {
            sb.append("<tr><td>").append(esc(e.name)).append("</td><td>1 year</td><td>").append(e.seeds).append("</td><td>")
              .append(e.leechers).append("</td><td>-</td><td>").append(size(e, "B")).append("</td><td>")
              .append(label(e, "Music", "Movies", "Ebooks", "Applications", "Porn")).append("</td><td>-</td><td><a href=\"")
              .append(esc(e.magnet())).append("\">m</a></td></tr>\n");
        }
        return sb.append("</tbody></table></body></html>").toString();
    }

    // Suggestions: ["typed text", ["suggestion", ...]] from the catalogue names that hold the text.
    String suggestions(String q) {
        StringBuilder sb = new StringBuilder("[\"").append(q.replace("\"", "")).append("\",[");
        int n = 0;
        for (Entry e : catalogue) {
            String name = norm(e.name);
            if (!norm(q).isEmpty() && name.contains(norm(q)) && n < 10) {
                sb.append(n++ > 0 ? "," : "").append("\"").append(name).append("\"");
            }
        }
        return sb.append("]]").toString();
    }

    Entry byHash(String hash) {
        for (Entry e : catalogue) if (e.infoHash.equalsIgnoreCase(hash)) return e;
        throw new IllegalArgumentException("no torrent " + hash);
    }

    static String label(Entry e, String music, String video, String book, String software, String adult) {
        switch (e.category) {
            case "music": return music;
            case "video": return video;
            case "book": return book;
            case "software": return software;
            default: return adult;
        }
    }

    static String size(Entry e, String suffix) {
        return e.size >= 1024 * MB ? String.format(Locale.US, "%.1f G%s", e.size / (1024.0 * MB), suffix)
                : String.format(Locale.US, "%.1f M%s", e.size / (double) MB, suffix);
    }

    static String norm(String s) {
        return s.toLowerCase(Locale.US).replaceAll("[\\W_]+", " ").trim();
    }

    static String param(String query, String name) {
        if (query == null) return "";
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) return dec(pair.substring(eq + 1));
        }
        return "";
    }

    static String dec(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String sha1(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String readBody(HttpExchange ex) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }

    static void reply(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        TorrentSitesServer s = new TorrentSitesServer(args.length > 0 ? Integer.parseInt(args[0]) : 0).start();
        File config = new File(args.length > 1 ? args[1] : "remote-config.properties");
        s.writeConfig(config, null);
        System.out.println("Torrent sites on " + s.base() + "; start the app with -Dremote.config.file="
                + config.getAbsolutePath() + " -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + s.port());
    }
}
