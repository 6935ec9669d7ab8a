/*
 * Runs one search against a torrent index whose result rows carry the magnet link directly, so no
 * details page is fetched. The flow matches the other site searches: filter each table row, then
 * resolve it at once or defer it into a sorted holding set, then drain that set until eight
 * results exist. Magnet links are unwrapped from proxied "url=" parameters, percent-decoded and
 * stripped of the mirror host and empty bracket tags. accept handles keyword collisions for every
 * item by evicting the earlier result into duplicates. The static parseSize and parseSeeds turn
 * display text with Latin or Cyrillic unit suffixes into byte and peer counts.
 */
package app.torrent.piratebay;

import android.text.TextUtils;

import config.AppComponent;

import tormelin.torrdroid.AppUtils;
import tormelin.torrdroid.ListItem;
import tormelin.torrdroid.TorrentItem;
import tormelin.torrdroid.SearchService;
import tormelin.torrdroid.TorrentException;

import crash.CrashLogger;

import analytics.Analytics;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public final class ZooqleSearch extends BaseSearch {
    /**
     * Accepted items, ordered by TorrentComparator; both the first and second pass stop once eight
     * are collected.
     */
    public final TreeSet results;
    /**
     * Items evicted from results on a keyword collision; null until the first one, and every later
     * item with that keyword is refused by accept.
     */
    public ArrayList duplicates;

    public static final class Factory extends BaseSearch.Builder {
        public Factory(ListItem request, String[] badWords, Listener resultSink) {
            super(request, badWords, resultSink);
        }

        @Override
        public final BaseSearch build() {
            if (TextUtils.isEmpty(this.url)) {
                String url = AppComponent.instance.config.getString("zooqleUrl");
                // An explicitly set url wins, then the remote config value, then the built-in
                // mirror, which ends in a query parameter prefix so the encoded query can be
                // appended directly.
                this.url = TextUtils.isEmpty(url) ? "https://zooqle.mrunlock.bid/search?q=" : url;
            }

            return new ZooqleSearch(this);
        }

        @Override
        public final BaseSearch.Builder self() {
            return this;
        }
    }

    public ZooqleSearch(Factory builder) {
        super(builder);
        this.results = new TreeSet(new TorrentComparator());
    }

    @Override
    public final BaseSearch.SearchOutcome search() {
        boolean adultSkipped = false;
        // Holding set for deferred rows, sorted with TorrentComparator(true) rather than the
        // results comparator.
        TreeSet items = new TreeSet(new TorrentComparator(true));

        try {
            // The list holds only the original query, so the outer loop runs exactly once.
            ArrayList queries = new ArrayList();
            queries.add(query);
            boolean episodeQuery = isEpisode(query);
            boolean filter = false;
            int added = 0;

            for (Iterator n = queries.iterator(); n.hasNext(); ) {
                String cleanQuery = cleanQuery((String) n.next(), false);

                String encodedQuery;
                try {
                    // UTF-8 is a charset every Java runtime must support, so the catch converts a
                    // checked exception that should not occur into an Error.
                    encodedQuery = URLEncoder.encode(cleanQuery, "UTF-8");
                } catch (UnsupportedEncodingException ex) {
                    Throwable cause = ex.getCause();
                    throw new Error(cause);
                }

                String queryUrl = this.baseUrl + encodedQuery;
                // Categories 1 and 3 append a category filter term to the query; every other
                // category sends the bare query.
                switch (this.category) {
                    case 1:
                        queryUrl += "+category%3AMusic";
                        break;
                    case 3:
                        queryUrl += "+category%3ABooks";
                        break;
                    default:
                }

                Analytics.instance.log();
                // A failed read throws IOException, ending the search with ResultError code 1.
                Document doc = Jsoup.parse(SearchService.readUrl(queryUrl));
                Elements elements = doc.select("tbody > tr");

                String filteredQuery = stripEpisode(cleanQuery);

                for (Element element : elements) {
                    // The first anchor in a row is its title link; rows without one are skipped.
                    Element aTag = element.select("a").first();
                    if (aTag == null) {
                        continue;
                    }

                    String title = aTag.text();
                    String resultTitle = normalizeTitle(title);
                    if (isBlacklisted(resultTitle)) {
                        continue;
                    }

                    Elements tds = element.select(">td");
                    // At least six cells are needed because cell 3 holds the size and cell 5 the
                    // seed and leecher counts.
                    if (tds.size() < 6) {
                        continue;
                    }

                    Element tdSizeSeeds = tds.get(3);
                    if (tdSizeSeeds == null) {
                        continue;
                    }

                    // The category is taken from the class attribute of the first icon element
                    // inside a cell, lowercased for matching.
                    Element categoryElement = element.select("td > i").first();
                    if (categoryElement == null) {
                        continue;
                    }

                    String category = categoryElement.attr("class").toLowerCase();
                    if (!matchesCategory(this.category, category)) {
                        continue;
                    }

                    // Rows rejected here only set the flag that later turns an empty outcome into
                    // code 3.
                    if (!allowsAdult(category)) {
                        adultSkipped = true;
                        continue;
                    }

                    if (episodeQuery && !sameEpisode(cleanQuery, resultTitle)) {
                        continue;
                    }

                    // Category 2 drops teasers unless the query itself mentions a teaser or
                    // trailer.
                    if (this.category == 2 && isTeaser(resultTitle) && !cleanQuery.matches(".*(teaser|trailer).*")) {
                        continue;
                    }

                    TorrentItem searchResult = new TorrentItem(this.category, resultTitle, filteredQuery, title);
                    searchResult.source = this.baseUrl;
                    // A score of Integer.MAX_VALUE is treated as a non-match and the row is
                    // dropped.
                    if (searchResult.score == Integer.MAX_VALUE) {
                        continue;
                    }

                    // Unlike the per-row checks, filter stays true for every later row once one
                    // movie or TV row has been seen.
                    if (this.category == 2 && isMovieOrTv(category)) {
                        filter = true;
                    }

                    // Two or more nested divs give seeds from the first and leechers from the
                    // last; a single div gives seeds only with zero leechers; none gives zero for
                    // both.
                    Elements seedsEls = tds.get(5).select("div div");
                    if (seedsEls.size() > 1) {
                        searchResult.seeds = parseSeeds(seedsEls.first().text());
                        searchResult.leechers = parseSeeds(seedsEls.last().text());
                    } else {
                        searchResult.seeds = seedsEls.isEmpty() ? 0 : parseSeeds(seedsEls.last().text());
                        searchResult.leechers = 0;
                    }

                    // Category 4 needs at least two seeds and no fewer seeds than leechers; 4
                    // seeds with 6 leechers is dropped.
                    if (this.category == 4 && (searchResult.seeds < 2 || searchResult.seeds < searchResult.leechers)) {
                        continue;
                    }

                    // The magnet anchor is searched for across all cells by its title attribute;
                    // rows without one are skipped.
                    Element downloadLink = tds.select("a[title^=magnet]").first();
                    if (downloadLink == null) {
                        continue;
                    }
                    searchResult.path = downloadLink.attr("href");
                    // proxied links carry the magnet URI in a "url=" parameter
                    if (!searchResult.path.startsWith("magnet")) {
                        // The +4 skips "url=" so the substring starts at "magnet". A missing match
                        // gives -1 + 4 = 3, and a match at index 0 gives 4. Both skip the row.
                        int magnetStart = searchResult.path.indexOf("url=magnet") + 4;
                        if (magnetStart <= 4) {
                            continue;
                        }

                        // The remainder after "url=" is percent-decoded, so an encoded magnet
                        // becomes a plain magnet URI.
                        searchResult.path = URLDecoder.decode(searchResult.path.substring(magnetStart), "UTF-8");
                    }
                    String magnet = searchResult.path;
                    // hostStart points just past "//" and hostEnd at the next slash, so the
                    // substring is the mirror host; a base URL with no slash after the host has
                    // hostEnd set to its full length.
                    int hostStart = this.baseUrl.indexOf("//") + 2;
                    int hostEnd = this.baseUrl.indexOf("/", hostStart);
                    if (hostEnd <= 0) {
                        hostEnd = this.baseUrl.length();
                    }
                    // drop the mirror host and empty bracket tags from the magnet link
                    searchResult.path = magnet.replace(this.baseUrl.substring(hostStart, hostEnd), "").replaceAll("(\\[|%5B)(]|%5D)(\\s|%20)", "");

                    try {
                        String url = AppUtils.resolveUrl(this.baseUrl, aTag.attr("href"));
                        // A size text that does not match the size pattern yields 0.
                        searchResult.size = parseSize(tdSizeSeeds.text());
                        if (filter) {
                            // Under filter, non-cam-rip items are flagged on the first badWords
                            // match, and an "hdtv" match also marks the item as movie or TV.
                            if (!isCamRip(searchResult.keyword)) {
                                for (String word : this.badWords) {
                                    if (searchResult.keyword.contains(word)) {
                                        searchResult.flagged = true;
                                        if ("hdtv".equals(word)) {
                                            searchResult.movieOrTv = true;
                                        }
                                        break;
                                    }
                                }
                            }

                            // Unflagged items under filter are deferred with a rank bump; flagged
                            // ones continue to the size check below.
                            if (!searchResult.flagged) {
                                searchResult.rank += 1;
                                searchResult.pageUrl = url;
                                items.add(searchResult);
                                continue;
                            }
                        }

                        // Items larger than a nonzero minSize are deferred instead of accepted
                        // now; with minSize 0 this never applies.
                        if (this.minSize != 0L && searchResult.size > this.minSize) {
                            searchResult.pageUrl = url;
                            items.add(searchResult);
                            continue;
                        }

                        // accept runs before either mode, so a keyword collision is resolved even
                        // when the item is headed for an instant download.
                        if (!this.accept(searchResult)) {
                            continue;
                        }

                        if (this.instant) {
                            // In instant mode only a successful download ends the search;
                            // otherwise the item is skipped and never added to results.
                            if (searchResult.path != null && ((SearchService) this.resultSink).startTorrentDownload(this.request, searchResult, this.category))
                                return new BaseSearch.ResultDone(this.baseUrl);
                            continue;
                        }

                        if (searchResult.path == null) {
                            continue;
                        }

                        this.results.add(searchResult);
                        reportCount(this.request, this.results.size());
                        // added counts first-pass additions only, so this returns on the eighth
                        // even if collisions have shrunk results.
                        if (++added >= 8) {
                            return new BaseSearch.ResultList(this.baseUrl, this.results);
                        }
                    } catch (TorrentException ex) {
                        // A TorrentException drops only this row; the loop continues.
                        ex.printStackTrace();
                    }
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            return new BaseSearch.ResultError(1, this.baseUrl);
        }

        // Second pass: deferred items in comparator order are accepted until results reaches
        // eight.
        Iterator it = items.iterator();

        while (it.hasNext()) {
            TorrentItem result = (TorrentItem) it.next();

            try {
                if (this.accept(result) && result.path != null) {
                    this.results.add(result);
                    reportCount(this.request, this.results.size());
                    if (this.results.size() >= 8) {
                        return new BaseSearch.ResultList(this.baseUrl, this.results);
                    }
                }
            } catch (Exception ex) {
                // Any exception while accepting a deferred item skips just that item.
                ex.printStackTrace();
            }
        }

        if (this.results.size() > 0) {
            return new BaseSearch.ResultList(this.baseUrl, this.results);
        }

        // Code 3 means at least one row was skipped by the adult filter; otherwise code 2 signals
        // no usable results.
        return new BaseSearch.ResultError(adultSkipped ? 3 : 2, this.baseUrl);
    }

    /**
     * Rejects a keyword already in duplicates; a keyword already in results evicts that earlier
     * item into duplicates and rejects the new one, so the keyword leaves results entirely.
     */
    public final boolean accept(TorrentItem result) {
        if (this.duplicates != null) {
            Iterator covered = this.duplicates.iterator();

            while (covered.hasNext()) {
                TorrentItem duplicate = (TorrentItem) covered.next();
                if (result.keyword.equals(duplicate.keyword)) {
                    return false;
                }
            }
        }

        Iterator existing = this.results.iterator();

        while (existing.hasNext()) {
            TorrentItem previous = (TorrentItem) existing.next();
            if (previous.keyword.equals(result.keyword)) {
                existing.remove();
                if (this.duplicates == null) {
                    this.duplicates = new ArrayList();
                }

                this.duplicates.add(previous);
                return false;
            }
        }

        // Rank is replaced, not incremented, with the integer seed-to-leecher ratio, so the
        // earlier +1 bump does not survive; 9 seeds and 4 leechers give 2, and zero leechers give
        // 0.
        result.rank = result.leechers == 0 ? 0 : result.seeds / result.leechers;
        return result.path != null;
    }

    /**
     * Matches a decimal number, one whitespace or non-breaking space, then a unit letter in Latin
     * or Cyrillic; the letter after the unit is not required.
     */
    public static final Pattern sizePattern = Pattern.compile("(\\d+(\\.\\d+)?)[\\u00A0\\s][mkgb\u043c\u043a\u0433\u0431]");

    public static long parseSize(String sizeStr) {
        // Commas become dots so a decimal comma parses, turning "1,5 gb" into 1.5.
        sizeStr = sizeStr.toLowerCase().replaceAll(",", ".");
        Matcher matcher = sizePattern.matcher(sizeStr);
        if (matcher.find()) {
            sizeStr = matcher.group();
            // The unit is the last character of the match; "1.5 gb" matches "1.5 g" and gives 1.5
            // × 1024³ = 1610612736, while a 'b' unit returns the number as bytes.
            switch (sizeStr.charAt(sizeStr.length() - 1)) {
                case 'g':
                case '\u0433':
                    return (long) (Float.parseFloat(matcher.group(1)) * 1024.0F * 1024.0F * 1024.0F);
                case 'k':
                case '\u043a':
                    return (long) (Float.parseFloat(matcher.group(1)) * 1024.0F);
                case 'm':
                case '\u043c':
                    return (long) (Float.parseFloat(matcher.group(1)) * 1024.0F * 1024.0F);
                default:
                    return (long) Float.parseFloat(matcher.group(1));
            }
        }

        // Text with no recognisable size yields 0.
        return 0L;
    }

    /**
     * Converts a seed or leecher count to an int; commas are removed as thousands separators,
     * plain digits parse directly, and a k, m or g suffix scales by powers of 1000.
     */
    public static int parseSeeds(String seedsStr) {
        if (seedsStr == null) {
            return 0;
        }

        seedsStr = seedsStr.replaceAll(",", "").toLowerCase().trim();
        // Null and blank input both count as zero peers.
        if (seedsStr.isEmpty()) {
            return 0;
        }

        char suffix = seedsStr.charAt(seedsStr.length() - 1);
        float number;
        try {
            switch (suffix) {
                case 'k':
                case 'm':
                case 'g':
                case '\u043a':
                case '\u043c':
                case '\u0433':
                    number = Float.parseFloat(seedsStr.substring(0, seedsStr.length() - 1));
                    break;
                default:
                    // Text without a suffix must be a plain integer; anything else throws
                    // NumberFormatException, caught below.
                    return Integer.parseInt(seedsStr);
            }
        } catch (NumberFormatException ex) {
            // Unparseable counts are logged and recorded, and the row gets 0 instead of failing.
            ex.printStackTrace();
            CrashLogger.getInstance().recordException(ex);
            return 0;
        }

        switch (suffix) {
            case 'k':
            case '\u043a':
                // "1.2k" gives 1200, and "3m" gives 3000000.
                return (int) (number * 1000.0F);
            case 'm':
            case '\u043c':
                return (int) (number * 1000000.0F);
            default:
                // billions, capped at the int range
                if (number <= 2.0F) {
                    return (int) (number * 1.0E9F);
                }
                return Integer.MAX_VALUE;
        }
    }
}
