/*
 * Searches a torrent index by scraping its HTML search page with Jsoup, filtering each result row
 * by category, adult content, seed counts, episode and teaser rules, and sorting survivors into
 * the inherited matched and pending collections. Matched items are checked first, and pending
 * items only fill any remaining room. Both go through fetchDetails, which loads the item's own
 * page, checks its file list and votes, resolves the path and clears the page-only fields. At most
 * eight items reach the sorted TreeSet result. In instant mode, the first item whose download
 * starts ends the search instead. Builder supplies a configured or default base URL before
 * construction.
 */
package app.torrent.piratebay;

import android.net.Uri;
import android.text.TextUtils;

import config.AppComponent;

import tormelin.torrdroid.SearchService;
import tormelin.torrdroid.TorrentException;
import tormelin.torrdroid.ListItem;
import tormelin.torrdroid.TorrentItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.select.Elements;

public final class Torrentz2Provider extends DedupSearch {
    public Torrentz2Provider(Builder builder) { super(builder); }

    @Override
    public final SearchOutcome search() {
        TreeSet<TorrentItem> torrents = new TreeSet<>(new TorrentComparator());
        String keyword;
        // episodeQuery is decided once from the raw query, while the per-row episode check
        // compares against the cleaned query.
        boolean adultHit = false, episodeQuery = isEpisode(query);
        try {
            // Strips medium and format words (mp3, audio, ebook, torrent, film, and trailing runs
            // such as " full movie download") so the site search gets the bare title. Runs of two
            // or more whitespace characters collapse to one space.
            String cleaned = query.replaceAll("\\b(mp3|audio|music|e?book(?!s)|torrents?|films?)\\b|(\\s+(full|movie(?!s)|download|in(?=\\s)))+", "").replaceAll("\\s\\s+", " ").trim();
            // Any IOException from fetching or reading this page ends the whole search with error
            // code 1.
            org.jsoup.nodes.Document doc = Jsoup.parse(SearchService.readUrl(String.format("%s/search?f=%s", baseUrl, Uri.encode(cleaned))));
            Elements result = doc.select(".results dl");
            // keyword drops trailing season and episode markers and the word "movies", then turns
            // each run of non-word characters into one space. For example, "show s01e02" matches
            // the s(\d+e)?\d+ branch and becomes "show".
            keyword = cleaned.replaceAll("\\s+((season\\s*\\d+)|(ep(isode)?\\s*\\d+)|(s(\\d+e)?\\d+)|(\\d+\\s*x\\s*\\d+))|movies", "").replaceAll("[\\W_]+", " ").trim();
            // once a movie or TV result has been seen, all following results get the keyword check
            boolean isAudioVideo = false;
            for(org.jsoup.nodes.Element el : result) {
                org.jsoup.nodes.Element link = el.select("a").first();
                if(link == null) continue;
                String title = link.text();
                String norm = normalizeTitle(title);
                if(isBlacklisted(norm)) continue;
                Elements values = el.select("dd span");
                if(values.size() == 0) continue;
                // A row needs at least five spans: index 2 holds the size, 3 the seeds and 4 the
                // leechers, so shorter rows are skipped before any index is read.
                org.jsoup.nodes.Element lastTd = values.size() < 5 ? null : values.get(2);
                if(lastTd == null) continue;
                String dataType = el.select("dt").first().ownText().toLowerCase();
                // The category is the text after '»'. When there is no '»', indexOf gives -1, so
                // the substring starts at 0 and keeps the whole text.
                String cat = dataType.substring(dataType.indexOf('»') + 1);
                // The category match runs first, so only an adult row of the requested category
                // counts toward adultHit.
                if(!matchesCategory(category, cat)) continue;
                if(!allowsAdult(cat)) { adultHit = true; continue; }
                TorrentItem torrent = new TorrentItem(category, norm, keyword, title);
                torrent.source = baseUrl;
                if(category == 2 && !accept(torrent)) continue;
                torrent.seeds = parseCount(values.get(3).text());
                torrent.leechers = parseCount(values.get(4).text());
                if(category == 2 && torrent.seeds < 2) continue;
                // Category 4 keeps only rows with at least two seeds and no more leechers than
                // seeds, so 5 seeds against 6 leechers is dropped.
                if(category == 4 && (torrent.seeds < torrent.leechers || torrent.seeds < 2)) continue;
                if(episodeQuery && !sameEpisode(cleaned, norm)) continue;
                boolean teaser = isTeaser(norm);
                boolean teaserQuery = cleaned.matches(".*(teaser|trailer).*");
                if(category == 2 && teaser && !teaserQuery) continue;
                if(torrent.score == Integer.MAX_VALUE) continue;
                if(category == 2 && isMovieOrTv(cat)) isAudioVideo = true;
                String singleUrl = baseUrl + link.attr("href");
                // infoHash is the last path segment of the result link.
                torrent.infoHash = singleUrl.substring(singleUrl.lastIndexOf('/') + 1);
                torrent.size = parseSize(lastTd.text());
                torrent.pageUrl = singleUrl;
                // An unflagged audio or video item gets a rank bump and goes straight to pending.
                // Flagged items fall through to the size split below.
                if(isAudioVideo) {
                    if(!isCamRip(torrent.keyword)) {
                        for(String term : badWords) {
                            if(norm.contains(term)) {
                                torrent.flagged = true;
                                // An "hdtv" hit sets movieOrTv, which turns off strict mode when
                                // fetchDetails runs for this item.
                                if("hdtv".equals(term)) torrent.movieOrTv = true;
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
                // A minSize of 0 means no limit. Otherwise only items no larger than minSize are
                // in matched, and bigger ones wait in pending.
                if(minSize == 0 || torrent.size <= minSize) { matched.add(torrent); }
                else { torrent.pageUrl = singleUrl; pending.add(torrent); }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return new ResultError(1, baseUrl);
        }
        for(TorrentItem it : matched) {
            if(!fetchDetails(it, it.pageUrl, !it.movieOrTv)) continue;
            if(instant) {
                try {
                    // A false return or a TorrentException moves on to the next matched item. Only
                    // a started download ends the search early.
                    if(((SearchService) resultSink).startTorrentDownload(request, it, category))
                        return new ResultDone(baseUrl);
                } catch (TorrentException te) { te.printStackTrace(); }
                continue;
            }
            torrents.add(it);
            reportCount(request, torrents.size());
            if(torrents.size() >= 8) break;
        }
        // Pending items are consulted only when matched did not yield eight results.
        if(torrents.size() < 8) {
            for(TorrentItem torrent : pending) {
                if(fetchDetails(torrent, torrent.pageUrl, !torrent.movieOrTv)) {
                    torrents.add(torrent);
                    reportCount(request, torrents.size());
                    if(torrents.size() >= 8) break;
                }
            }
        }
        if(torrents.size() > 0) return new ResultList(baseUrl, torrents);
        // Code 3 tells the caller that adult rows of the requested category were filtered out.
        // Code 2 means nothing was found.
        return new ResultError(adultHit ? 3 : 2, baseUrl);
    }

    public static final class Builder extends DedupSearch.Builder {
        public Builder(ListItem request, String[] badWords, Listener sink) { super(request, badWords, sink);
        }

        @Override
        public final BaseSearch build() {
            // A configured URL wins. The built-in default is used only when both the builder and
            // the config value are empty.
            if(TextUtils.isEmpty(url))
                url = AppComponent.instance.config.getString("torrentzUrl");
            if(TextUtils.isEmpty(url))
                url = "https://torrentz2.eu/";
            return new Torrentz2Provider(this);
        }

        @Override
        public final BaseSearch.Builder self() { return this; }

        @Override
        public final TorrentComparator comparator() { return new TorrentComparator(0); }
    }

    /**
     * Returns false when the page carries a fake-vote marker or a file entry fails the pattern
     * checks. Otherwise it adds vote and seed ratio points to it.rank and decides by path and
     * rank.
     */
    public static boolean fetchDetails(TorrentItem it, String url, boolean strict) {
        int rank = 0;
        try {
            org.jsoup.nodes.Document doc = Jsoup.parse(SearchService.readUrl(url));
            Elements files = doc.select("div.files ul li ul li");
            if(!doc.select("#votefake").isEmpty()) return false;
            ArrayList<String> fileList = extractFileEntries(files);
            // Priority 4 lifts the rule that every file name must end in an extension. Names
            // ending in exe, zip or jar are rejected either way.
            boolean requireTypes = it.priority != 4;
            String[] entries = new String[fileList.size()]; fileList.toArray(entries);
            boolean matched = true;
            // entries alternate between file name and file size
            for(int i = 0; i < entries.length; i++) {
                // Even indexes are names and odd indexes are sizes such as "700 MB" or "1400 MB".
                // One bad entry rejects the whole item.
                if(i % 2 == 0
                        ? requireTypes && !entries[i].matches(".*\\.[a-zA-Z0-9]+[\\u00A0\\s]*$") || entries[i].matches(".*\\.((exe)|(zip)|(jar))\\s*$")
                        : !entries[i].matches("^\\d+([.,]\\d+)?[\\u00A0\\s](([mMgGkK]?[bB])|bytes)$")) {
                    matched = false;
                    break;
                }
            }
            if(!matched) return false;
            // The vote rank is the first number in the up-vote link plus the vote span. A check
            // mark in the span counts as 1, and any other text is parsed as a count.
            org.jsoup.nodes.Element upEl = doc.select("#votebox a.up").first(), votes = doc.select("#votebox span").first();
            if(upEl != null && votes != null) {
                Matcher m = Pattern.compile("\\d+").matcher(upEl.text());
                String approval = "" + votes.text();
                if(m.find()) rank += parseCount(m.group());
                rank += approval.equals("\u2713") ? 1 : parseCount(approval);
            }
            org.jsoup.select.Elements trackers = doc.select(".trackers dt a");
            if(!trackers.isEmpty()) {
                ArrayList<String> trs = new ArrayList<>();
                for(org.jsoup.nodes.Element tr : trackers) {
                    trs.add(tr.text());
                }
                it.tags = trs;
            }
            it.rank += rank;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // resolvePath runs even without a page, and the return value requires it to leave path
        // non-null.
        it.resolvePath();
        it.pageUrl = null;
        it.tags = null;
        it.infoHash = null;
        // Integer division: 10 seeds and 3 leechers add 3. Zero leechers add nothing, which avoids
        // a division by zero.
        it.rank += it.leechers == 0 ? 0 : it.seeds/it.leechers;
        // 20971520 is 20 × 1024 × 1024 bytes (20 MiB). With strict on and a larger size, the
        // item fails when rank <= 0 and seeds <= leechers; otherwise it fails only on a negative
        // vote rank.
        return it.path != null && !(strict && it.size > 20971520L ? rank <= 0 && it.seeds <= it.leechers : rank < 0);
    }

    /**
     * Flattens nested file lists into alternating name and size strings. Items with class "t" are
     * skipped, and an item with no own text is searched for nested items recursively.
     */
    public static ArrayList<String> extractFileEntries(Elements files) {
        ArrayList<String> result = new ArrayList<>();
        for(org.jsoup.nodes.Element el : files) {
            if(el.hasClass("t")) continue;
            if(el.ownText().isEmpty()) { result.addAll(extractFileEntries(el.select("ul li"))); continue; }
            String text = el.text().trim();
            Matcher m = Pattern.compile("\\d+([.,]\\d+)*[\\u00A0\\s]*(([mMgGkK]?[bB])|bytes)").matcher(text);
            // Text without a size match adds nothing, so names and sizes stay paired. "movie.mkv
            // 1,400 MB" yields "movie.mkv" and "1400 MB", with the comma removed so the size
            // passes the check in fetchDetails.
            if(m.find()) {
                result.add(text.substring(0, text.indexOf(m.group())).replace('\u00A0', ' ').trim());
                result.add(m.group().replace(",", ""));
            }
        }
        return result;
    }
}
