/*
 * Shared base for site searches. A builder copies a ListItem request's keyword, auto-download
 * flag, size limit and file type, and the constructor turns these into final fields, converting
 * the size limit to bytes. Static helpers clean queries, normalize titles, parse sizes and counts,
 * and classify titles as episodes, cam rips, teasers or category matches, so subclasses can filter
 * scraped rows. Each subclass implements search() and returns a SearchOutcome. Outcomes from
 * several searches fold together through merge: a result list absorbs other lists, and an error
 * gives way to any success. reportCount relays progress through the listener, which must be a
 * SearchService.
 */
package app.torrent.piratebay;

import android.os.Bundle;

import tormelin.torrdroid.ListItem;
import tormelin.torrdroid.SearchService;

import crash.CrashLogger;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class BaseSearch
{
    /**
     * Group 1 captures the number, with an optional decimal part. The unit is the first m, k, g or
     * b after optional spaces or no-break spaces. So "1.5 gb" matches "1.5 g", and "700 mib"
     * matches "700 m".
     */
    public final static Pattern SIZE_PATTERN = Pattern.compile("(\\d+(\\.\\d+)?)[\\u00A0\\s]*[mkgb]");

    public final String query;
    public final boolean instant;
    public final long minSize;
    public final int category;
    public final String[] badWords;
    public final String baseUrl;
    public final Listener resultSink;
    public final String[] blacklist;
    public final boolean filterAdult;
    public final ListItem request;
    /**
     * Unlike the other fields this is not final. reportCount casts it to SearchService.
     */
    public Listener listener;

    public BaseSearch(Builder<?> builder)
    {
        query = builder.query;
        instant = builder.instant;
        // The builder's limit is scaled by 1024 twice so it can be compared with parseSize bytes;
        // for example, 700 becomes 734003200. The long factors keep the product from overflowing
        // int.
        minSize = builder.minSize * 1024L * 1024L;
        category = builder.category;
        badWords = builder.badWords;
        baseUrl = builder.url;
        resultSink = builder.resultSink;
        listener = builder.listener;
        filterAdult = builder.filterAdult;
        blacklist = builder.blacklist;
        request = builder.request;
    }

    /**
     * Removes media-type filler words (whole words only, so "the musical" stays) and collapses the
     * gaps, so "avatar full movie" becomes "avatar". With removeSpecialChars, every run of non-word
     * characters also becomes one space.
     */
    public static String cleanQuery(String query, boolean removeSpecialChars)
    {
        // The first alternative drops the listed words anywhere. The second drops full, movie(s),
        // download and in only after whitespace, and drops "in" only when more text follows. The
        // (?!s) lookahead keeps "books".
        query = query.replaceAll("\\b(mp3|audio|music|e?book(?!s)|torrents?|films?)\\b|(\\s+(full|movies?|download|in(?=\\s)))+", "")
                     .replaceAll("\\s\\s+", " ");
        if (removeSpecialChars)
        {
            query = query.replaceAll("\\W+", " ");
        }
        return query.trim();
    }

    /**
     * Takes up to two season or episode numbers from query1. If there are none, the method returns
     * true, since there is nothing to compare. Otherwise query2 must yield the same numbers in the
     * same order. Example: "show s02e05" gives [2,5]; "show 2x5" also gives [2,5] and matches,
     * while "show s02e06" gives [2,6] and does not. A null from query2 never equals the array.
     */
    public static boolean sameEpisode(String query1, String query2)
    {
        Pattern pattern = Pattern.compile("\\s*(season\\s*\\d+)|(ep\\w*\\s*\\d+)|(s\\s*\\d+(\\s*e\\s*\\d+)?)|(\\d+\\s*x\\s*\\d+)");
        int[] numbers = extractNumbers(pattern, query1, 2);
        return numbers == null || Arrays.equals(numbers, extractNumbers(pattern, query2, numbers.length));
    }

    /**
     * Thousands separators are stripped, so "1,234" becomes 1234. Null, empty or other unparseable
     * text yields 0, and parse failures are also recorded by CrashLogger.
     */
    public static int parseCount(String str)
    {
        if (str == null)
        {
            return 0;
        }
        str = str.replaceAll(",", "");
        try
        {
            return Integer.parseInt(str);
        }
        catch (NumberFormatException ex)
        {
            ex.printStackTrace();
            CrashLogger.getInstance().recordException(ex);
            return 0;
        }
    }

    // Collects up to count numbers found inside the pattern's matches; null if none were found.
    public static int[] extractNumbers(Pattern pattern, String query, int count)
    {
        if (count <= 0)
        {
            return null;
        }

        // Digit runs are taken in order across the successive matches. Once count numbers are
        // collected, any further digits are ignored. For example, with count 2, the matches
        // "season 3" and "ep 4" give [3,4].
        Matcher matcher = pattern.matcher(query);
        int[] numbers = new int[count];
        Pattern digitPattern = Pattern.compile("\\d+");
        int i = 0;
        while (i < count && matcher.find())
        {
            Matcher digitMatcher = digitPattern.matcher(matcher.group());
            while (digitMatcher.find() && i < count)
            {
                numbers[i++] = Integer.parseInt(digitMatcher.group());
            }
        }

        if (i == 0) return null;

        // Returning a shorter array means Arrays.equals in sameEpisode also compares how many
        // numbers were found.
        if (i < count)
        {
            int[] temp = new int[i];
            System.arraycopy(numbers, 0, temp, 0, i);
            return temp;
        }
        else
        {
            return numbers;
        }
    }

    public static boolean matchesCategory(int category, String categoryText)
    {
        // The patterns are lowercase, so categoryText must already be lowercased. Code 4 also
        // rejects text that names book, video, audio or music. Any other code matches nothing.
        return switch (category)
        {
            case 1 -> categoryText.matches(".*(music|audio|songs).*");
            case 2 -> categoryText.matches(".*(video|movie|t(ele)?v|film|anime|porn|xxx).*");
            case 3 -> categoryText.matches(".*(book|tutorial).*");
            case 4 -> categoryText.matches(".*(app|game|other).*") && !categoryText.matches(".*(book|video|audio|music).*");
            default -> false;
        };
    }

    public static boolean isEpisode(String query)
    {
        // The marker needs whitespace before it and digits after it, so "show s02e05", "show s2"
        // and "show 1x03" are true. A marker at the very start of the query is not counted.
        return query.matches(".*\\s((season\\s*)|(ep(isode)?\\s*)|(s(\\d+e)?)|(\\d+x))\\d+.*");
    }

    public static boolean isCamRip(String keyword)
    {
        // ts, cam or camrip must follow a non-word character or underscore, and end the text or be
        // followed by one. So "movie cam 2020" is true, while "cats" and "moviets" are false.
        return keyword.matches(".*(\\W|_)(ts|cam(rip)?)((\\W|_).*|$)");
    }

    public static boolean isMovieOrTv(String keyword)
    {
        return keyword.matches(".*(movie|tv).*");
    }

    public static boolean isTeaser(String keyword)
    {
        return keyword.matches(".*(teaser|trailer).*");
    }

    public static String normalizeTitle(String title)
    {
        // Example: "My_Movie.2020 (HD)" becomes "my movie 2020 hd".
        return title.toLowerCase()
                    .replaceAll("(\\W|_)", " ")
                    .replaceAll("\\s\\s+", " ")
                    .trim();
    }

    // Converts a size text such as "1.5 GB" to bytes; 0 if no size is found.
    public static long parseSize(String sizeString)
    {
        sizeString = sizeString.toLowerCase();
        long size = 0;
        Matcher m = SIZE_PATTERN.matcher(sizeString);
        if (m.find())
        {
            sizeString = m.group();
            char unit = sizeString.charAt(sizeString.length() - 1);
            // The unit is the last character of the match; b, or no recognised unit, means plain
            // bytes. Parsing uses float, so precision is limited to about seven digits. For
            // example, "1.5 gb" gives 1610612736.
            size = unit == 'g' ? (long) (Float.parseFloat(m.group(1)) * 1024 * 1024 * 1024) : unit == 'm'
                                                                                              ? (long) (Float.parseFloat(m.group(1)) * 1024 * 1024)
                                                                                              : unit == 'k'
                                                                                                ? (long) (Float.parseFloat(m.group(1)) * 1024)
                                                                                                : (long) (Float.parseFloat(m.group(1)));
        }
        return size;
    }

    public static String stripEpisode(String keyword)
    {
        // Removes whitespace-led season or episode markers, then turns runs of punctuation or
        // underscores into single spaces; for example, "show s02e05 hd" becomes "show hd".
        return keyword.replaceAll("\\s+((season\\s*\\d+)|(ep(isode)?\\s*\\d+)|(s(\\d+e)?\\d+)|(\\d+\\s*x\\s*\\d+))", "")
                      .replaceAll("[\\W_]+", " ")
                      .trim();
    }

    public boolean allowsAdult(String category)
    {
        // Returns true when filtering is off, or when the category text names none of the adult
        // terms.
        return !filterAdult || !category.matches(".*(porn|xxx|hentai|adult).*");
    }

    public final boolean isBlacklisted(String keyword)
    {
        if (blacklist == null) return false;
        for (String s : blacklist)
        {
            // Each entry is used as a regex between word boundaries, so "cam" blocks "x cam y" but
            // not "camera". A null list blocks nothing.
            if (keyword.matches(".*\\b" + s + "\\b.*"))
            {
                return true;
            }
        }
        return false;
    }

    public abstract SearchOutcome search();

    // Stores the count on the request and forwards it to the service's callback.
    public final void reportCount(ListItem request, int count)
    {
        // Without a listener nothing happens, and the count is not stored on the request. The
        // listener must be a SearchService, or the cast throws ClassCastException.
        if (listener != null)
        {
            SearchService service = (SearchService) listener;
            request.searchCount = count;
            Bundle bundle = new Bundle();
            bundle.putInt("found", request.searchCount);
            if (service.listener != null)
            {
                service.listener.onSearchStarted(request, bundle);
            }
        }
    }

    /**
     * Marker interface with no methods; callers cast implementations to concrete types.
     */
    public interface Listener
    {
    }

    public abstract static class SearchOutcome
    {
        /**
         * The base URL of the search that produced this outcome.
         */
        public final String url;

        public SearchOutcome(String url)
        {
            this.url = url;
        }

        public abstract SearchOutcome merge(SearchOutcome other);
    }

    public static final class ResultList extends SearchOutcome
    {
        public final Set<tormelin.torrdroid.TorrentItem> results;

        public ResultList(String url, TreeSet<tormelin.torrdroid.TorrentItem> results)
        {
            super(url);
            this.results = results;
        }

        @Override
        public SearchOutcome merge(SearchOutcome other)
        {
            // Mutates and returns this list. Items that the TreeSet comparator ranks as equal are
            // kept once, and done or error outcomes are ignored.
            if (other instanceof ResultList)
            {
                results.addAll(((ResultList) other).results);
            }
            return this;
        }
    }

    public final static class ResultDone extends SearchOutcome
    {
        public ResultDone(String url)
        {
            super(url);
        }

        @Override
        public SearchOutcome merge(SearchOutcome other)
        {
            // A completed download wins over anything merged into it.
            return this;
        }
    }

    public final static class ResultError extends SearchOutcome
    {
        public final int code;

        public ResultError(int code, String url)
        {
            super(url);
            this.code = code;
        }

        @Override
        public SearchOutcome merge(SearchOutcome other)
        {
            // Any success replaces an error.
            if (other instanceof ResultDone || other instanceof ResultList)
            {
                return other;
            }
            int otherCode = ((ResultError) other).code;
            // Precedence is 3 over 4 over 2 over 1. Code 1 yields to any error, 2 yields to 3 or
            // 4, 4 yields to 3, and 3 or any other code keeps itself. For example, merging error 2
            // with error 3 gives 3. LimeTorrentsSearch uses 1 for a fetch failure, 2 for no
            // results, and 3 for no results after adult rows were dropped.
            return (switch (code)
            {
                case 1 -> other;
                case 2 -> otherCode == 4 || otherCode == 3 ? other : this;
                case 4 -> otherCode == 3 ? other : this;
                default -> this;
            });
        }
    }

    /**
     * self() returns the concrete builder type. url, listener, blacklist and filterAdult are left
     * for the caller to set before build().
     */
    public abstract static class Builder<T extends Builder<T>>
    {
        public final int minSize;
        public final String query;
        public final boolean instant;
        public final int category;
        public final String[] badWords;
        public final ListItem request;
        public final Listener resultSink;
        public String url;
        public Listener listener;
        public String[] blacklist;
        public boolean filterAdult;

        public Builder(ListItem request, String[] badWords, Listener resultSink)
        {
            query = request.keyword;
            instant = request.autoDownload;
            minSize = request.downLimit;
            category = request.fileType;
            this.request = request;
            this.badWords = badWords;
            this.resultSink = resultSink;
        }

        public abstract BaseSearch build();

        public abstract T self();
    }
}
