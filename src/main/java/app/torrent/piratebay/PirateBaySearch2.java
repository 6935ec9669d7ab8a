/*
 * Searches a torrent index site for a request, filters and ranks the result rows, and returns up
 * to eight accepted torrents or an error code. search() builds the URL with buildSearchUrl(),
 * turns each table row into a TorrentItem and passes candidates to accept(), which may fetch the
 * item's detail page to find a magnet link and score user comments. Rows above minSize, and
 * unflagged rows once the HDTV check is on, wait in two ordered sets and are judged only after the
 * whole page is read, so first-pass items fill the list first. The Builder supplies the comment
 * word lists and picks the base URL from config when none is set.
 */
package app.torrent.piratebay;

import android.net.Uri;
import android.text.TextUtils;

import config.AppComponent;

import tormelin.torrdroid.AppUtils;
import tormelin.torrdroid.ListItem;
import tormelin.torrdroid.TorrentItem;
import tormelin.torrdroid.SearchService;
import tormelin.torrdroid.TorrentException;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.select.Elements;

import analytics.Analytics;
import crash.CrashLogger;

public class PirateBaySearch2 extends BaseSearch {
    /**
     * In accept(), each of these words found in a detail-page comment adds one to the score.
     */
    public String[] goodWords;
    /**
     * In accept(), each of these words found in a comment takes one from the score.
     */
    public String[] commentBadWords;

    public PirateBaySearch2(Builder builder) {
        super(builder);
        this.goodWords = builder.goodWords;
        this.commentBadWords = builder.commentBadWords;
    }

    // Reads a "size 1.4 gib"-style value from the description as bytes, 0 if none is found.
    public static long parseSize(String str) {
        long j = 0;
        // The match stops at the first letter of the unit, so the endsWith checks see only that
        // letter; e.g. "size 1.5 gib" matches "size 1.5 g" and gives 1.5 × 1024³ = 1610612736
        // bytes. A non-breaking space is accepted between the parts.
        Matcher matcher = Pattern.compile("size[\\u00A0\\s](\\d+(\\.\\d+)?)[\\u00A0\\s][mkgb]").matcher(str);
        if (matcher.find()) {
            str = matcher.group();
            if (str.endsWith("m")) {
                return (long) ((Float.parseFloat(matcher.group(1)) * 1024.0f) * 1024.0f);
            } else if (str.endsWith("g")) {
                return (long) (((Float.parseFloat(matcher.group(1)) * 1024.0f) * 1024.0f) * 1024.0f);
            } else {
                if (str.endsWith("k")) {
                    return (long) (Float.parseFloat(matcher.group(1)) * 1024.0f);
                }
                // The only other unit letter the pattern allows is "b", so the number is already
                // bytes.
                return (long) Float.parseFloat(matcher.group(1));
            }
        }
        return j;
    }

    @Override
    public final BaseSearch.SearchOutcome search() {
        // Final results go in the first set; the second holds rows deferred for being above
        // minSize, the third holds rows without a bad word once the HDTV check is on. All three
        // keep items ordered by TorrentComparator.
        TreeSet treeSet = new TreeSet<>(new TorrentComparator());
        TreeSet treeSet2 = new TreeSet<>(new TorrentComparator(false));
        TreeSet treeSet3 = new TreeSet<>(new TorrentComparator(true));
        try {
            boolean isEpisode = BaseSearch.isEpisode(query);
            String cleanQuery = BaseSearch.cleanQuery(query, false);
            String buildSearchUrl = buildSearchUrl(cleanQuery);

            Analytics.instance.log();

            // Each row of the result table is one torrent; an IOException from the fetch ends the
            // search with error code 1.
            Elements select = Jsoup.parse(SearchService.readUrl(buildSearchUrl)).select("#searchResult > tbody >tr");

            String keyword = BaseSearch.stripEpisode(cleanQuery);
            // once a movie/TV row needs the HDTV check, every later row gets it as well
            boolean checkHdtv = false;
            boolean adultFiltered = false;
            int accepted = 0;
            for (Element row : select) {
                Elements children = row.children();
                // Cell 0 holds the category, cell 1 the links and icons, cells 2 and 3 the seed
                // and leecher counts, so rows with any other cell count are skipped.
                if (children.size() != 4) {
                    continue;
                }
                Element titleLink = row.select("a.detLink").first();
                if (titleLink == null) {
                    continue;
                }
                String attr = titleLink.text();
                String normalizeTitle = BaseSearch.normalizeTitle(attr);
                if (isBlacklisted(normalizeTitle)) {
                    continue;
                }
                Element description = row.select("font.detDesc").first();
                if (description == null) {
                    continue;
                }
                String text = description.text().toLowerCase();
                String categoryText = children.first().text().toLowerCase();
                if (!BaseSearch.matchesCategory(category, categoryText)) {
                    continue;
                }
                if (!allowsAdult(categoryText)) {
                    // Remembering an adult-filtered row lets an empty result report code 3 instead
                    // of 2.
                    adultFiltered = true;
                    continue;
                }
                if (isEpisode && !BaseSearch.sameEpisode(cleanQuery, normalizeTitle)) {
                    continue;
                }
                boolean isTeaser = BaseSearch.isTeaser(normalizeTitle);
                boolean wantsTeaser = cleanQuery.matches(".*(teaser|trailer).*");
                // In category 2, teaser or trailer titles are dropped unless the query itself asks
                // for one.
                if (category == 2 && isTeaser && !wantsTeaser) {
                    continue;
                }
                TorrentItem searchResult = new TorrentItem(category, normalizeTitle, keyword, attr);
                searchResult.source = baseUrl;
                // A score of Integer.MAX_VALUE set by the TorrentItem constructor marks the row as
                // unusable.
                if (searchResult.score == Integer.MAX_VALUE) {
                    continue;
                }
                if (category == 2 && BaseSearch.isMovieOrTv(categoryText)) {
                    searchResult.movieOrTv = true;
                    checkHdtv = true;
                }
                searchResult.seeds = BaseSearch.parseCount(children.get(2).text());
                searchResult.leechers = BaseSearch.parseCount(children.get(3).text());
                try {
                    // Takes the text between "uploaded " and the first comma, which accept() later
                    // parses as an upload time; a failure is only logged and the row is kept.
                    searchResult.added = text.substring(text.indexOf("uploaded ") + 9, text.indexOf(","));
                } catch (Exception e) {
                    e.printStackTrace();
                    CrashLogger.getInstance().recordException(e);
                }
                try {
                    if (children.get(1).select("img[alt~=(?i)(Trusted|VIP)]").first() != null) {
                        // A trusted or VIP icon raises trustLevel, which alone makes accept() pass
                        // the item.
                        searchResult.trustLevel++;
                    }
                    Node magnetLink = children.get(1).select("a[href^=magnet]").first();
                    if (magnetLink != null) {
                        searchResult.path = magnetLink.attr("href");
                    }
                    Element commentIcon = children.get(1).select("img[alt*=comment]").first();
                    String detailsUrl = AppUtils.resolveUrl(baseUrl, titleLink.attr("href"));
                    // The detail page is kept for accept() when no magnet link was found or the
                    // row shows a comment icon.
                    if (searchResult.path == null || commentIcon != null) {
                        searchResult.pageUrl = detailsUrl;
                    }
                    searchResult.size = parseSize(text);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    continue;
                }
                try {
                    // oversized results are only looked at after all rows are read
                    if (minSize != 0L && searchResult.size > minSize) {
                        treeSet2.add(searchResult);
                        continue;
                    }
                    boolean hdtv = false;
                    if (checkHdtv) {
                        // Titles marked ts, cam or camrip skip the bad-word scan.
                        if (!normalizeTitle.matches(".*(\\W|_)(ts|cam(rip)?)((\\W|_).*|$)")) {
                            for (String word : badWords) {
                                if (normalizeTitle.contains(word)) {
                                    searchResult.flagged = true;
                                    // A match on "hdtv" makes accept() run non-strict, so small
                                    // files with no votes can pass.
                                    hdtv = "hdtv".equals(word);
                                    break;
                                }
                            }
                        }
                        // Items with no bad word wait in the third set and are only judged if the
                        // first two passes find fewer than eight.
                        if (!searchResult.flagged) {
                            treeSet3.add(searchResult);
                            continue;
                        }
                    }
                    if (!accept(searchResult, !hdtv)) {
                        continue;
                    }
                    if (instant) {
                        // In instant mode the first item the service starts downloading ends the
                        // search; an item it refuses is dropped.
                        if (((SearchService) resultSink).startTorrentDownload(request, searchResult, category)) {
                            return new BaseSearch.ResultDone(baseUrl);
                        }
                        continue;
                    }
                    treeSet.add(searchResult);
                    reportCount(request, treeSet.size());
                    accepted++;
                    // Eight accepted items end the search at once, leaving both waiting sets
                    // unread.
                    if (accepted >= 8) {
                        return new BaseSearch.ResultList(baseUrl, treeSet);
                    }
                } catch (TorrentException e) {
                    e.printStackTrace();
                }
            }

            // Deferred above-minSize items are judged the same way, but only movie/TV items get
            // the bad-word scan, and it runs on keyword rather than the title.
            for (TorrentItem searchResult2 : (TreeSet<TorrentItem>) treeSet2) {
                boolean hdtv = false;
                if (searchResult2.movieOrTv) {
                    if (!BaseSearch.isCamRip(searchResult2.keyword)) {
                        for (String word : badWords) {
                            if (searchResult2.keyword.contains(word)) {
                                hdtv = word.equals("hdtv");
                                searchResult2.flagged = true;
                                break;
                            }
                        }
                    }
                    if (!searchResult2.flagged) {
                        treeSet3.add(searchResult2);
                        continue;
                    }
                }
                if (!accept(searchResult2, !hdtv)) {
                    continue;
                }
                treeSet.add(searchResult2);
                reportCount(request, treeSet.size());
                if (++accepted >= 8) {
                    break;
                }
            }

            if (accepted < 8) {
                // Items without a bad word are judged strictly and only fill the gap up to eight.
                for (TorrentItem searchResult2 : (TreeSet<TorrentItem>) treeSet3) {
                    if (accept(searchResult2, true)) {
                        treeSet.add(searchResult2);
                        reportCount(request, treeSet.size());
                        if (++accepted >= 8) {
                            break;
                        }
                    }
                }
            }
            if (treeSet.size() > 0) {
                return new BaseSearch.ResultList(baseUrl, treeSet);
            }
            // With nothing accepted, code 3 says at least one row was dropped by the adult filter,
            // code 2 that none was.
            return new BaseSearch.ResultError(adultFiltered ? 3 : 2, baseUrl);
        } catch (IOException e) {
            e.printStackTrace();
            return new BaseSearch.ResultError(1, this.baseUrl);
        }
    }

    // Judges a result by trust, seed ratio, comment votes, size and upload age.
    public final boolean accept(TorrentItem searchResult, boolean strict) {
        try {
            int score = 0;
            // The detail page is fetched only when a magnet link is still needed, or when an
            // untrusted item has fewer seeds than leechers and a page is known.
            if (searchResult.path == null || (searchResult.trustLevel == 0 && searchResult.seeds < searchResult.leechers && searchResult.pageUrl != null)) {
                try {
                    Element page = Jsoup.parse(SearchService.readUrl(searchResult.pageUrl));
                    if (searchResult.path == null) {
                        Node magnetLink = page.select("div.download >a[href^=magnet]").first();
                        String magnet;
                        if (magnetLink == null) {
                            magnet = null;
                        } else {
                            magnet = magnetLink.attr("href");
                        }
                        searchResult.path = magnet;
                        if (magnet == null) {
                            // Without a magnet link, a 32 to 40 character alphanumeric text in the
                            // details list is taken as the info hash and resolvePath() builds the
                            // path from it; with neither, the item is rejected.
                            Element hashElement = page.select("div#details dl.col2:matchesOwn([a-zA-Z0-9]{32,40})").first();
                            if (hashElement == null) {
                                return false;
                            }
                            searchResult.infoHash = hashElement.ownText();
                            searchResult.resolvePath();
                        }
                    }
                    Elements select = page.select("div.comment");
                    if (select.size() > 0) {
                        // Each comment adds one per good word and takes one per bad word it
                        // contains, plus 2 for "not bad" and minus 2 for "not good"; e.g. a
                        // comment with one good word and "not bad" scores 3, or 2 if "bad" is also
                        // in commentBadWords.
                        for (Element comment : select) {
                            String toLowerCase = comment.text().toLowerCase();
                            for (String word : goodWords) {
                                if (toLowerCase.contains(word)) {
                                    score++;
                                }
                            }
                            for (String word : commentBadWords) {
                                if (toLowerCase.contains(word)) {
                                    score--;
                                }
                            }
                            if (toLowerCase.contains("not bad")) {
                                score += 2;
                            }
                            if (toLowerCase.contains("not good")) {
                                score -= 2;
                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // A failed page fetch rejects the item.
                    return false;
                }
            }
            // small files (under 50 MB) pass without votes when not strict
            if (searchResult.trustLevel > 0 || searchResult.seeds > searchResult.leechers || score > 0
                    || !strict && searchResult.size < 52428800L && score >= 0) {
                return true;
            }
            // An item that fails every vote test still passes if uploaded at least two weeks ago,
            // but only with a score of exactly zero, a known upload time and, when
            // useDateWithCaution is set, at least one seed.
            if ((!AppComponent.instance.config.getBoolean("useDateWithCaution") || searchResult.seeds > 0)
                    && score == 0 && searchResult.added != null) {
                try {
                    Date date = new Date();
                    String datePattern;
                    searchResult.added = searchResult.added.replaceAll("[\\u00A0\\s]", " ");

                    // Recent uploads show "MM-dd HH:mm" with no year, so the current year is
                    // inserted after the day before parsing; older ones show "MM-dd yyyy", and any
                    // other form rejects the item.
                    if (searchResult.added.matches("\\d{2}-\\d{2} \\d{2}:\\d{2}")) {
                        int year = Calendar.getInstance().get(Calendar.YEAR);
                        searchResult.added = searchResult.added.replace(" ", "-" + year + " ");
                        datePattern = "MM-dd-yyyy HH:mm";
                    } else if (searchResult.added.matches("\\d{2}-\\d{2} \\d{4}")) {
                        datePattern = "MM-dd yyyy";
                    } else return false;

                    Date uploaded = new SimpleDateFormat(datePattern).parse(searchResult.added);

                    // uploads older than two weeks are trusted
                    if (date.getTime() - uploaded.getTime() >= 1209600000L) {
                        return true;
                    }
                } catch (Exception e) {
                    // A parse failure is logged and the item falls through to rejection.
                    e.printStackTrace();
                    CrashLogger.getInstance().recordException(e);
                }
            }
        } finally {
            // Both fields only feed this judgment, so they are cleared on every exit, the early
            // returns included.
            searchResult.pageUrl = null;
            searchResult.added = null;
        }
        return false;
    }

    public String buildSearchUrl(String query) throws IOException {
        // baseUrl is used as a prefix that takes the encoded query directly, and category filters
        // follow; e.g. category 3 gives baseUrl + query + "&category=601,602&page=0&orderby=99".
        // Categories other than 1, 3 and 4 use the plain filter.
        query = baseUrl + Uri.encode(query);
        switch (category) {
            case 1:
                query = query + "&audio=on&category=0&page=0&orderby=99";
                break;
            case 3:
                query = query + "&category=601,602&page=0&orderby=99";
                break;
            case 4:
                query = query + "&apps=on&games=on&category=0&page=0&orderby=99";
                break;
            default:
                query = query + "&category=0&page=0&orderby=99";
                break;
        }
        return query;
    }

    /**
     * Adds the two comment word lists to the base builder; they are read from its fields by the
     * PirateBaySearch2 constructor, so they must be set before build().
     */
    public static class Builder extends BaseSearch.Builder {
        public String[] commentBadWords;
        public String[] goodWords;

        public Builder(ListItem request, String[] badWords, Listener resultSink) {
            super(request, badWords, resultSink);
        }

        @Override
        public final BaseSearch.Builder self() {
            return this;
        }

        @Override
        public PirateBaySearch2 build() {
            // An unset url falls back to the configured search URL, and to a built-in default when
            // that is empty too.
            if (TextUtils.isEmpty(this.url)) {
                String configuredUrl = AppComponent.instance.config.getString("ThePirateBayUrl");
                if (TextUtils.isEmpty(configuredUrl)) {
                    configuredUrl = "https://247prox.in/s/?q=";
                }
                this.url = configuredUrl;
            }
            return new PirateBaySearch2(this);
        }
    }
}
