/*
 * Runs one search against a torrent index site: it builds a search URL from the cleaned query and
 * category, parses the result table with Jsoup, and turns qualifying rows into TorrentItem
 * objects. Each row passes a chain of filters (blacklist, numeric category id in the link path,
 * adult, episode, teaser, score, seed counts) before it is either resolved at once or deferred
 * into a sorted holding set. Resolving means acceptResolved fetches the row's details page for a
 * magnet link and applies keyword-collision handling against the shared results set and the
 * duplicates list. The search stops on an instant download, once eight items are added, or after
 * the deferred set is drained.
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

import analytics.Analytics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public final class Search1337x extends BaseSearch {
    /**
     * Accepted items, ordered by TorrentComparator; each ResultList returned by search hands back
     * this same set, and its size drives the stop at eight in the second pass.
     */
    public final TreeSet results;
    /**
     * Items evicted from results because a later priority-2 item had the same keyword; created
     * lazily, so it stays null until the first collision and acceptResolved checks for null before
     * scanning it.
     */
    public ArrayList duplicates;

    /**
     * Builder that supplies a base URL when none was set, then constructs the search.
     */
    public static final class Factory extends BaseSearch.Builder {
        public Factory(ListItem request, String[] badWords, Listener resultSink) {
            super(request, badWords, resultSink);
        }

        @Override
        public final BaseSearch build() {
            // An explicitly set url wins; otherwise the remote config value is used, and only when
            // that is empty too does the built-in mirror apply.
            if (TextUtils.isEmpty(this.url)) {
                this.url = AppComponent.instance.config.getString("1337xUrl");
                if (TextUtils.isEmpty(this.url)) {
                    this.url = "https://1337x.unblockit.link";
                }
            }

            return new Search1337x(this);
        }

        @Override
        public final BaseSearch.Builder self() {
            return this;
        }
    }

    public Search1337x(Factory builder) {
        super(builder);
        this.results = new TreeSet(new TorrentComparator());
    }

    @Override
    public final boolean allowsAdult(String category) {
        // Rejected when the base check rejects it, or when filterAdult is on and the category path
        // contains one of the listed ids between slashes; with filterAdult off only the base check
        // decides.
        return super.allowsAdult(category) && (!this.filterAdult || !category.matches(".*/(4[89]|5[01]|67)/.*"));
    }

    @Override
    public final BaseSearch.SearchOutcome search() {
        boolean adultSkipped = false;
        // Holding set for rows deferred to the second pass, sorted with TorrentComparator(true)
        // rather than the comparator used for results.
        TreeSet items = new TreeSet(new TorrentComparator(true));

        try {
            String searchUrl;
            boolean episodeQuery = isEpisode(query);
            String filteredQuery = cleanQuery(query, true);

            // Categories 1 and 3 use the category-search path; every other value uses the plain
            // search path, and only the first result page is requested.
            switch (this.category) {
                case 1:
                    searchUrl = this.baseUrl + "/category-search/" + Uri.encode(filteredQuery) + "/Music/1/";
                    break;
                case 3:
                    searchUrl = this.baseUrl + "/category-search/" + Uri.encode(filteredQuery) + "/Other/1/";
                    break;
                default:
                    searchUrl = this.baseUrl + "/search/" + Uri.encode(filteredQuery) + "/1/";
            }

            Analytics.instance.log();
            // A failed read throws IOException, which skips all remaining work and returns
            // ResultError code 1.
            Document doc = Jsoup.parse(SearchService.readUrl(searchUrl));
            Elements elements = doc.select("tbody > tr");

            String searchFilteredQuery = stripEpisode(filteredQuery);
            boolean filter = false;
            int added = 0;

            for (Element element : elements) {
                Elements tds = element.select(">td");
                // Only rows with exactly six cells are treated as results, since cells 1, 2 and 4
                // are read below.
                if (tds.size() != 6) {
                    continue;
                }

                Elements links = tds.get(0).children();
                // The first cell must hold the category link followed by the title link; rows with
                // fewer children are skipped.
                if (links.size() < 2) {
                    continue;
                }
                Element titleLink = links.get(1);
                String title = titleLink.text();
                String resultTitle = normalizeTitle(title);
                if (isBlacklisted(resultTitle)) {
                    continue;
                }

                Element categoryLink = links.get(0);
                String category = categoryLink.attr("href").toLowerCase();
                if (category == null) {
                    continue;
                }

                // the category link path holds the site's numeric category id
                if (!(matchesCategory(this.category, category) || this.category == 1 && (category.matches(".*/(2[2-7]|5[389]|6[089])/.*")) || this.category == 2 && (category.matches(".*/(1|2|34?|4[1289]?|7[01345689]?|28|8[01]|5[145]?|66?|9)/.*")) || this.category == 3 && (category.matches(".*/(3[69]|52)/.*")) || this.category == 4 && (category.matches(".*/(1[0-9]|2[01]|4[3456]|5[67]|7[27]|82)/.*")))) {
                    // A row survives if matchesCategory accepts it or, for categories 1 to 4, its
                    // lowercased href contains one of that category's extra ids; with category 4,
                    // a path containing "/45/" passes through the 4[3456] alternative.
                    continue;
                }

                if (!allowsAdult(category)) {
                    adultSkipped = true;
                    continue;
                }

                // The episode check compares against filteredQuery, which still holds the episode
                // marker, while the item itself gets the stripped form.
                if (episodeQuery && !sameEpisode(filteredQuery, resultTitle)) {
                    continue;
                }

                // Category 2 drops teasers unless the query itself asks for a teaser or trailer.
                if (this.category == 2 && isTeaser(resultTitle) && !filteredQuery.matches(".*(teaser|trailer).*")) {
                    continue;
                }

                TorrentItem searchResult = new TorrentItem(this.category, resultTitle, searchFilteredQuery, title);
                searchResult.source = this.baseUrl;
                // A score of Integer.MAX_VALUE is treated as a non-match and the row is dropped.
                if (searchResult.score == Integer.MAX_VALUE) {
                    continue;
                }

                // Category never changes during a search, so with category 2 filter becomes true
                // at the first surviving row and stays true for all later rows.
                if (this.category == 2) {
                    searchResult.movieOrTv = true;
                    filter = true;
                }

                searchResult.seeds = parseCount(tds.get(1).text());
                searchResult.leechers = parseCount(tds.get(2).text());
                // Category 4 needs at least two seeds and no fewer seeds than leechers; 3 seeds
                // with 5 leechers is dropped.
                if (this.category == 4 && (searchResult.seeds < 2 || searchResult.seeds < searchResult.leechers)) {
                    continue;
                }

                searchResult.size = parseSize(tds.get(4).ownText());

                try {
                    String detailsUrl = AppUtils.resolveUrl(this.baseUrl, titleLink.attr("href"));
                    // Items larger than a nonzero minSize go straight to the deferred set; with
                    // minSize 0 this branch never runs.
                    if (this.minSize != 0L && searchResult.size > this.minSize) {
                        searchResult.pageUrl = detailsUrl;
                        items.add(searchResult);
                    } else {
                        if (filter) {
                            // Titles that look like ts or cam releases skip the badWords scan; any
                            // other title containing a bad word is flagged.
                            if (!resultTitle.matches(".*(\\W|_)(ts|cam(rip)?)((\\W|_).*|$)")) {
                                for (String word : this.badWords) {
                                    if (resultTitle.contains(word)) {
                                        searchResult.flagged = true;
                                        break;
                                    }
                                }
                            }

                            // Unflagged category-2 items get a rank bump and are deferred; flagged
                            // ones fall through to immediate resolution below.
                            if (!searchResult.flagged) {
                                ++searchResult.rank;
                                searchResult.pageUrl = detailsUrl;
                                items.add(searchResult);
                                continue;
                            }
                        }

                        if (this.acceptResolved(searchResult, detailsUrl)) {
                            if (this.instant) {
                                // In instant mode only a successful download ends the search; a
                                // refused one moves on to the next row without adding to results.
                                if (((SearchService) this.resultSink).startTorrentDownload(this.request, searchResult, this.category)) {
                                    return new BaseSearch.ResultDone(this.baseUrl);
                                }
                            } else {
                                this.results.add(searchResult);
                                reportCount(this.request, this.results.size());
                                // added counts only first-pass additions, so the return fires on
                                // the eighth addition even if collisions have since removed items
                                // from results.
                                if (++added >= 8) {
                                    return new BaseSearch.ResultList(this.baseUrl, this.results);
                                }
                            }
                        }
                    }
                } catch (TorrentException ex) {
                    // A TorrentException drops only this row; the loop continues.
                    ex.printStackTrace();
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            return new BaseSearch.ResultError(1, this.baseUrl);
        }

        // Second pass: deferred items are resolved in comparator order until results reaches
        // eight.
        Iterator iterator = items.iterator();

        while (iterator.hasNext()) {
            TorrentItem result = (TorrentItem) iterator.next();

            try {
                // Deferred movie or TV items above minSize that are not cam rips are flagged on a
                // badWords match, but the flag does not stop them from being resolved here.
                if (result.movieOrTv && this.minSize != 0L && result.size > this.minSize && !isCamRip(result.keyword)) {
                    for (String word : this.badWords) {
                        if (result.keyword.contains(word)) {
                            result.flagged = true;
                            break;
                        }
                    }
                }

                if (this.acceptResolved(result, result.pageUrl)) {
                    this.results.add(result);
                    reportCount(this.request, this.results.size());
                    if (this.results.size() >= 8) {
                        return new BaseSearch.ResultList(this.baseUrl, this.results);
                    }
                }
            } catch (Exception ex) {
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
     * Returns true only when a magnet link ends up in result.path; priority-2 items are first
     * checked for keyword collisions and may be rejected before any page is fetched.
     */
    public final boolean acceptResolved(TorrentItem result, String detailsUrl) {
        TorrentItem blocked;
        if (result.priority == 2) {
            // A priority-2 item whose keyword equals an existing result evicts that result into
            // duplicates and is rejected itself, so the keyword leaves results entirely.
            Iterator covered = this.results.iterator();

            while (covered.hasNext()) {
                blocked = (TorrentItem) covered.next();
                if (blocked.keyword.equals(result.keyword)) {
                    covered.remove();
                    if (this.duplicates == null) {
                        this.duplicates = new ArrayList();
                    }

                    this.duplicates.add(blocked);
                    return false;
                }
            }

            // A keyword already evicted earlier is rejected too, so no later item with that
            // keyword re-enters results.
            if (this.duplicates != null) {
                Iterator previous = this.duplicates.iterator();

                while (previous.hasNext()) {
                    blocked = (TorrentItem) previous.next();
                    if (result.keyword.equals(blocked.keyword)) {
                        return false;
                    }
                }
            }
        }

        // Integer division adds the seed-to-leecher ratio; 7 seeds and 3 leechers add 2, and zero
        // leechers add 0 instead of dividing by zero.
        result.rank += result.leechers == 0 ? 0 : result.seeds / result.leechers;

        // the magnet link is only on the details page
        try {
            // A read failure is only logged, leaving path unchanged, so the outcome then rests on
            // whatever path already held.
            Document detailsPage = Jsoup.parse(SearchService.readUrl(detailsUrl));
            Element magnet = detailsPage.select("a[href^=magnet]").first();
            if (magnet != null) {
                result.path = magnet.attr("href");
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return result.path != null;
    }
}
