/*
 * Scrapes one result page from a torrent index and turns its rows into TorrentItem results.
 * search() builds a URL from the cleaned query and category, fetches the page and parses it with
 * Jsoup. It filters rows by blacklist, category, adult setting, episode and teaser status, and
 * takes each info hash from a neighbouring link. Rows over the size limit and unflagged video rows
 * are deferred to a second pass; the others go through accept at once. Accepted items either start
 * a download in instant mode, or fill results until eight are found.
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

public final class LimeTorrentsSearch extends BaseSearch
{
    /**
     * Ordered by the default TorrentComparator. Reaching eight entries ends the search early.
     */
    public final TreeSet<TorrentItem> results;
    /**
     * Holds priority-2 entries removed from results, so later results with the same keyword are
     * refused.
     */
    public ArrayList<TorrentItem> duplicates;

    public LimeTorrentsSearch(Builder builder)
    {
        super(builder);
        results = new TreeSet<>(new TorrentComparator());
    }

    @Override
    public final SearchOutcome search()
    {
        // Set to 1 when the adult filter drops a row, so an empty search reports error 3 instead
        // of 2.
        int hasAdult = 0;
        TreeSet<TorrentItem> set = new TreeSet<>(new TorrentComparator(true));

        try
        {
            // Episode detection uses the raw query. From the next line on, the local query shadows
            // the field.
            boolean isEpisode = isEpisode(query);
            String query = cleanQuery(this.query, false);

            // Categories 1 and 3 select the site's music and other sections; every other code
            // searches all. Runs of non-word characters become hyphens, so "avatar 2009" gives
            // baseUrl + "all/avatar-2009/".
            String type = category == 1 ? "music/" : category == 3 ? "other/" : "all/";
            String searchURL = baseUrl + type + Uri.encode(query.replaceAll("\\W+", "-")) + '/';
            Analytics.instance.log();

            String htmlSource = SearchService.readUrl(searchURL);
            Document doc = Jsoup.parse(htmlSource);
            Elements rows = doc.select("table.table2 > tbody > tr");
            if (!rows.isEmpty()) rows.remove(0); // remove header row

            String modifiedQuery = stripEpisode(query);

            for (Element row : rows)
            {
                // The last anchor in a row is the title link; its previous sibling carries the
                // hash, which is read below.
                Element torrent = row.select("a").last();
                if (torrent == null)
                {
                    continue;
                }

                String keyword = torrent.text();
                String normalizedKeyword = normalizeTitle(keyword);

                if (isBlacklisted(normalizedKeyword))
                {
                    continue;
                }

                Elements tds = row.select("td");
                // Rows with fewer than five cells are skipped. Cell 1 holds the category, 2 the
                // size, 3 the seeds and 4 the leechers.
                Element sizeElem = tds.size() < 5 ? null : tds.get(2);

                if (sizeElem == null)
                {
                    continue;
                }

                String category = tds.get(1).text().toLowerCase();
                // match the row's category text against the requested file type
                boolean inCategory = switch (this.category)
                {
                    // Category 1 accepts every row, since the URL already chose the music section.
                    // Code 3 and unknown codes need "other" in the text.
                    case 1 -> true;
                    case 2 -> category.matches(".*(video|movie|t(ele)?v|anime|porn|xxx).*");
                    case 4 -> category.matches(".*(app|game|other|zip|rar|disc|apk).*") && !category.matches(".*(book|video|audio|music).*");
                    default -> category.matches(".*other.*");
                };
                if (!inCategory)
                {
                    continue;
                }

                if (!allowsAdult(category))
                {
                    hasAdult = 1;
                    continue;
                }

                // When the query names an episode, the title must carry the same season and
                // episode numbers.
                if (isEpisode && !sameEpisode(query, normalizedKeyword))
                {
                    continue;
                }

                boolean isTeaser = isTeaser(normalizedKeyword);
                boolean isStrictTeaserQuery = query.matches(".*(teaser|trailer).*");

                // For video searches, trailers are kept only when the query itself asks for one.
                if (this.category == 2 && isTeaser && !isStrictTeaserQuery)
                {
                    continue;
                }

                TorrentItem result = new TorrentItem(this.category, normalizedKeyword, modifiedQuery, keyword);
                result.source = baseUrl;

                // A score of Integer.MAX_VALUE is treated as a rejection.
                if (result.score == Integer.MAX_VALUE)
                {
                    continue;
                }

                boolean isVideo = false;

                if (this.category == 2)
                {
                    result.movieOrTv = true;
                    isVideo = true;
                }

                result.seeds = parseCount(tds.get(3).text());
                result.leechers = parseCount(tds.get(4).text());

                // Apps and games need at least two seeds, and no more leechers than seeds.
                if (this.category == 4 && (result.seeds < 2 || result.seeds < result.leechers))
                {
                    continue;
                }

                try
                {
                    Element prev = torrent.previousElementSibling();
                    String previousHref = prev.attr("href");
                    int searchIdx = previousHref.indexOf("torrent/");

                    if (searchIdx < 0)
                    {
                        continue;
                    }

                    // 8 is the length of "torrent/". The hash runs up to the next '.', so an href
                    // ending in "torrent/ABC123.html" gives "ABC123".
                    int idStart = searchIdx + 8;
                    int idEnd = previousHref.indexOf('.', idStart);
                    result.infoHash = previousHref.substring(idStart, idEnd);
                    if (this.category == 3)
                    {
                        // accept reads pageUrl later for priority-3 results.
                        result.pageUrl = AppUtils.resolveUrl(searchURL, torrent.attr("href"));
                    }

                    result.size = parseSize(sizeElem.text());

                    // A minSize of 0 means no limit. Results above a set limit bypass the checks
                    // below and are deferred.
                    if (minSize != 0L && result.size > minSize)
                    {
                        set.add(result);
                        continue;
                    }

                    // video results without a listed word are deferred to the second pass
                    if (isVideo)
                    {
                        // Cam-rip titles skip the bad-word scan. The first listed word found sets
                        // flagged.
                        if (!normalizedKeyword.matches(".*(\\W|_)(ts|cam(rip)?)((\\W|_).*|$)"))
                        {
                            for (String word : badWords)
                            {
                                if (normalizedKeyword.contains(word))
                                {
                                    result.flagged = true;
                                    break;
                                }
                            }
                        }
                        if (!result.flagged)
                        {
                            // An unflagged video gets a rank bonus of one and is deferred.
                            result.rank++;
                            set.add(result);
                            continue;
                        }
                    }

                    if (!accept(result)) continue;

                    // In instant mode, the first accepted item whose download starts ends the
                    // search with ResultDone. resultSink must be a SearchService.
                    if (this.instant)
                    {
                        if (result.path != null && ((SearchService) resultSink).startTorrentDownload(request, result, this.category))
                        {
                            return new ResultDone(baseUrl);
                        }
                    }
                    else if (result.path != null)
                    {
                        // Otherwise each accepted item with a path is collected and its count
                        // reported; the eighth one returns the list.
                        results.add(result);
                        reportCount(request, results.size());
                        if (results.size() >= 8) return new ResultList(baseUrl, results);
                    }
                }
                catch (TorrentException e)
                {
                    e.printStackTrace();
                }
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            // A failed page fetch returns error code 1, even if rows were already collected.
            return new ResultError(1, baseUrl);
        }

        // Second pass over the deferred items in the set's order. Each item is flagged for bad
        // words unless it is a cam rip, then goes through accept, and the search stops at eight
        // results.
        for (TorrentItem result : set)
        {
            try
            {
                if (!isCamRip(result.keyword))
                {
                    for (String badWord : badWords)
                    {
                        if (result.keyword.contains(badWord))
                        {
                            result.flagged = true;
                            break;
                        }
                    }
                }

                if (accept(result))
                {
                    results.add(result);

                    reportCount(request, results.size());

                    if (results.size() >= 8) return new ResultList(baseUrl, results);
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        if (results.size() > 0)
        {
            return new ResultList(baseUrl, results);
        }
        else
        {
            // No results: code 3 if the adult filter dropped a row, otherwise 2.
            return new ResultError((hasAdult != 0 ? 3 : 2), baseUrl);
        }
    }

    public final boolean accept(TorrentItem result)
    {
        // If a same-keyword entry is already in results, it is removed and moved to duplicates,
        // and the new result is refused, so both copies drop out. Later copies are then refused by
        // the duplicates loop.
        if (result.priority == 2)
        {
            for (Iterator<TorrentItem> iterator = results.iterator(); iterator.hasNext(); )
            {
                TorrentItem candidate = iterator.next();
                if (candidate.keyword.equals(result.keyword))
                {
                    iterator.remove();
                    if (duplicates == null)
                    {
                        duplicates = new ArrayList<>();
                    }
                    duplicates.add(candidate);
                    return false;
                }
            }
            if (duplicates != null)
            {
                for (TorrentItem candidate : duplicates)
                {
                    if (result.keyword.equals(candidate.keyword))
                    {
                        return false;
                    }
                }
            }
        }

        if (result.priority == 3)
        {
            // the largest file on the detail page must be a document
            try
            {
                String pageSource = SearchService.readUrl(result.pageUrl);
                Document page = Jsoup.parse(pageSource);
                Elements fileEntries = page.select("div.filelinesize");
                long maxSize = 0;
                String extension = "";
                for (Element fileEntry : fileEntries)
                {
                    long size = parseSize(fileEntry.ownText());
                    // Files of equal size replace the current pick, so the later of two equal
                    // files decides. An empty list leaves the extension empty, which fails the
                    // check.
                    if (size < maxSize)
                    {
                        continue;
                    }
                    String name = fileEntry.parent().ownText().toLowerCase();
                    // The extension is the text between the last '.' and the last " -" of the
                    // parent's own text; for example, "novel.epub - " gives "epub".
                    extension = name.substring(name.lastIndexOf('.') + 1, name.lastIndexOf(" -"));
                    maxSize = size;
                }
                if (!extension.matches("txt|pdf|epub|mobi"))
                {
                    return false;
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
                return false;
            }
        }

        // Every result that reaches this point gains its seed count in rank. It is accepted only
        // with a non-empty path and either a seed or a size under 20971520 bytes.
        result.rank += result.seeds;
        result.resolvePath();
        return !TextUtils.isEmpty(result.path) && (result.seeds > 0 || result.size < 20 * 1024 * 1024);
    }

    public final static class Builder extends BaseSearch.Builder<Builder>
    {
        public Builder(ListItem request, String[] badWords, Listener resultSink)
        {
            super(request, badWords, resultSink);
        }

        @Override
        public final Builder self()
        {
            return this;
        }

        @Override
        public final BaseSearch build()
        {
            // Uses the caller's url first, then the remote config value "limetorrentsUrl", then
            // the built-in default.
            if (TextUtils.isEmpty(url))
            {
                if (TextUtils.isEmpty(url = AppComponent.instance.config.getString("limetorrentsUrl")))
                {
                    url = "https://wwv.xn--lmetorrents-ocb.cc/search/";
                }
            }
            return new LimeTorrentsSearch(this);
        }
    }
}
