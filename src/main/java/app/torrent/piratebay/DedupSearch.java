/*
 * Adds keyword-based deduplication to searches. accept compares a result's keyword with matched,
 * then pending, then pastResults. A hit in pending or pastResults removes that entry and records
 * the new result in matched, so later copies are refused by the first check.
 */
package app.torrent.piratebay;

import tormelin.torrdroid.ListItem;
import tormelin.torrdroid.TorrentItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;

public abstract class DedupSearch extends BaseSearch
{
    /**
     * This is the builder's sorted set itself, so removals in accept also change builder.sorted.
     */
    public TreeSet<TorrentItem> pastResults;
    public ArrayList<TorrentItem> matched = new ArrayList<>();
    public ArrayList<TorrentItem> pending = new ArrayList<>();

    public DedupSearch(Builder builder)
    {
        super(builder);
        pastResults = builder.sorted;
    }

    // Rejects a result whose keyword was already seen; a newly found duplicate is recorded in matched.
    public final boolean accept(TorrentItem result)
    {
        if (matched != null)
        {
            for (TorrentItem r : matched)
                if (result.keyword.equals(r.keyword))
                    return false;
        }

        for (Iterator<TorrentItem> iterator = pending.iterator(); iterator.hasNext(); )
        {
            TorrentItem candidate = iterator.next();
            if (candidate.keyword.equals(result.keyword))
            {
                iterator.remove();
                // matched is a public field that may be null, so both branches create it on
                // demand.
                if (matched == null)
                {
                    matched = new ArrayList<>();
                }
                matched.add(result);
                return false;
            }
        }

        for (Iterator<TorrentItem> iterator = pastResults.iterator(); iterator.hasNext(); )
        {
            TorrentItem candidate = iterator.next();
            if (candidate.keyword.equals(result.keyword))
            {
                iterator.remove();
                if (matched == null)
                {
                    matched = new ArrayList<>();
                }
                matched.add(result);
                return false;
            }
        }

        return true;
    }

    public abstract static class Builder<T extends Builder<T>> extends BaseSearch.Builder<T>
    {
        public TreeSet<TorrentItem> sorted;

        public Builder(ListItem request, String[] badWords, Listener resultSink)
        {
            super(request, badWords, resultSink);
            // comparator() runs during this constructor, before the subclass builder's own fields
            // are initialised, so an override must not depend on them.
            sorted = new TreeSet<>(comparator());
        }

        public abstract TorrentComparator comparator();
    }
}
