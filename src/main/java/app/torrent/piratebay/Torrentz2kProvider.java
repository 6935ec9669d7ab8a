/*
 * Searches a second torrent site by POSTing the cleaned query to its search form and scraping the
 * table rows of the reply with Jsoup. Rows go through category, adult, episode, seed and teaser
 * filters, and the magnet path is read from the row itself, so no per-item page is loaded. Items
 * land in the inherited matched or pending collections. Matched is drained first, and pending
 * fills the rest up to eight. Each item is kept only with a non-empty path and either some seeds
 * or a size under 20 MiB. openSearchConnection re-posts the form when the site answers with a
 * redirect.
 */
package app.torrent.piratebay;

import android.net.Uri;
import android.text.TextUtils;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import config.AppComponent;

import tormelin.torrdroid.SearchService;
import tormelin.torrdroid.TorrentException;
import tormelin.torrdroid.ListItem;
import tormelin.torrdroid.TorrentItem;
import tormelin.torrdroid.AppUtils;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.TreeSet;

import org.jsoup.Jsoup;

public final class Torrentz2kProvider extends DedupSearch {
    public Torrentz2kProvider(Builder builder) { super(builder); }

    @Override
    public final SearchOutcome search() {
        TreeSet<TorrentItem> torrents = new TreeSet<>(new TorrentComparator());
        String keyword;
        boolean adultHit = false, episodeQuery = isEpisode(query);
        try {
            String cleaned = cleanQuery(query, true);
            URLConnection con = openSearchConnection(
                baseUrl,
                cleaned,
                category == 1 ? "music" : "seed"
            );
            org.jsoup.nodes.Document doc = Jsoup.parse(SearchService.readStream(con.getInputStream()));
            org.jsoup.select.Elements result = doc.select("tbody > tr");
            keyword = stripEpisode(cleaned);
            for(org.jsoup.nodes.Element row : result) {
                org.jsoup.select.Elements tds = row.children();
                // Rows need at least nine cells. Cell 0 holds the title, 2 the seeds, 3 the
                // leechers, 5 the size and 6 the category, and the last cell holds the magnet.
                if(tds.size() < 9) continue;
                String cat = tds.get(6).text().toLowerCase();
                // The category check precedes the adult check, so adultHit counts only adult rows
                // of the requested category.
                if(!matchesCategory(category, cat)) continue;
                if(!allowsAdult(cat)) { adultHit = true; continue; }
                org.jsoup.nodes.Element link = tds.get(0);
                if(link == null) continue;
                String title = link.text();
                String norm = normalizeTitle(title);
                if(isBlacklisted(norm)) continue;
                if(episodeQuery && !sameEpisode(cleaned, norm)) continue;
                TorrentItem torrent = new TorrentItem(category, norm, keyword, title);
                torrent.source = baseUrl;
                if(category == 2 && !accept(torrent)) continue;
                torrent.seeds = parseCount(tds.get(2).text());
                torrent.leechers = parseCount(tds.get(3).text());
                if(category == 2 && torrent.seeds < 2) continue;
                if(category == 4 && (torrent.seeds < torrent.leechers || torrent.seeds < 2)) continue;
                boolean teaser = isTeaser(norm);
                boolean teaserQuery = cleaned.matches(".*(teaser|trailer).*");
                if(category == 2 && teaser && !teaserQuery) continue;
                if(torrent.score == Integer.MAX_VALUE) continue;
                // Unlike a flag that stays set once a movie row is seen, this is decided per row
                // from the category alone.
                boolean isAudioVideo = category == 2;
                // Without a magnet anchor, the magnet is built from the title and the value of the
                // first input in the last cell's first child.
                if(tds.last().select("a[href^=magnet]").first() == null) {
                    torrent.path = AppUtils.buildMagnetUri(title, tds.last().child(0).select("input").first().attr("value"), null);
                } else torrent.path = tds.last().select("a[href^=magnet]").attr("href");
                torrent.size = parseSize(tds.get(5).text());
                if(isAudioVideo) {
                    if(!isCamRip(torrent.keyword)) {
                        for(String term : badWords) {
                            if(norm.contains(term)) {
                                torrent.flagged = true;
                                break;
                            }
                        }
                    }
                    if(!torrent.flagged) {
                        torrent.rank++;
                        pending.add(torrent);
                        continue;
                    }
                }
                // A minSize of 0 means no limit, and items above minSize are deferred to pending.
                if(minSize == 0 || torrent.size <= minSize) { matched.add(torrent); }
                else { pending.add(torrent); }
            }
        } catch (IOException e) { e.printStackTrace();
            return new ResultError(1, baseUrl);
        }
        for(TorrentItem it : matched) {
            // 20971520 bytes is 20 MiB. An item with no seeds passes only below that, so a 30 MiB
            // item with 0 seeds is skipped.
            if(!(!TextUtils.isEmpty(it.path) && (it.seeds > 0 || it.size < 20971520L))) continue;
            if(instant) {
                try {
                    // Only a started download ends the search. A false return or a
                    // TorrentException moves on to the next item.
                    if(((SearchService) resultSink).startTorrentDownload(request, it, category))
                        return new ResultDone(baseUrl);
                } catch (TorrentException te) { te.printStackTrace(); }
                continue;
            }
            torrents.add(it);
            reportCount(request, torrents.size());
            if(torrents.size() >= 8) break;
        }
        // Pending items only fill the space left when matched gave fewer than eight.
        if(torrents.size() < 8) {
            for(TorrentItem torrent : pending) {
                if(!(!TextUtils.isEmpty(torrent.path) && (torrent.seeds > 0 || torrent.size < 20971520L))) continue;
                torrents.add(torrent);
                reportCount(request, torrents.size());
                if(torrents.size() >= 8) break;
            }
        }
        if(torrents.size() > 0) return new ResultList(baseUrl, torrents);
        // Code 3 reports that adult rows were filtered out, and code 2 reports that nothing was
        // found.
        return new ResultError(adultHit ? 3 : 2, baseUrl);
    }

    public static HttpURLConnection openSearchConnection(String url, String keyword, String type) throws IOException {
        // The same 10-second limit applies to both connecting and reading.
        final int REQ_DELAY = 10000;
        HttpURLConnection conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(url).openConnection());
        conn.setRequestMethod("POST");
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.addRequestProperty("Accept-Language", "en-US,en;q=0.8");
        conn.addRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) Firefox/70.0");
        conn.addRequestProperty("Upgrade-Insecure-Requests", "1");
        conn.addRequestProperty("Connection", "keep-alive");
        conn.setConnectTimeout(REQ_DELAY);
        conn.setReadTimeout(REQ_DELAY);
        OutputStream os = conn.getOutputStream();
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
        // The form body carries q and category, each URI-encoded and written as UTF-8.
        writer.write(String.format("q=%s&category=%s", Uri.encode(keyword), Uri.encode(type)));
        writer.flush();
        writer.close();
        os.close();
        // Reading the status sends the request, so the body must be written and closed before this
        // line.
        int status = conn.getResponseCode();

        // For 301, 302 and 303, the Location header is resolved against the current URL and the
        // same form is posted again there. A redirect without Location returns this connection as
        // it is.
        if (status == HttpURLConnection.HTTP_MOVED_TEMP
                || status == HttpURLConnection.HTTP_MOVED_PERM
                || status == HttpURLConnection.HTTP_SEE_OTHER) {
            String newUrl = conn.getHeaderField("location");
            if (newUrl == null) {
                newUrl = conn.getHeaderField("Location");
            }
            if (newUrl != null) {
                url = AppUtils.resolveUrl(url, newUrl);
                return openSearchConnection(url, keyword, type);
            }
        }
        return conn;
    }

    public static final class Builder extends DedupSearch.Builder {
        public Builder(ListItem request, String[] badWords, Listener sink) { super(request, badWords, sink); }

        @Override
        public final BaseSearch build() {
            // The configured URL is used when the builder has none, and the built-in default is
            // used only when the config value is empty too.
            if(TextUtils.isEmpty(url))
                url = AppComponent.instance.config.getString("torrentz2kUrl");
            if(TextUtils.isEmpty(url))
                url = "https://torrentz2k.xyz/search/";
            return new Torrentz2kProvider(this);
        }

        @Override
        public final BaseSearch.Builder self() { return this; }

        @Override
        public final TorrentComparator comparator() { return new TorrentComparator(0); }
    }
}
