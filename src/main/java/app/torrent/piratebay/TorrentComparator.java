package app.torrent.piratebay;

import tormelin.torrdroid.TorrentItem;

import java.util.Comparator;

/**
 * Also acts as identity for the TreeSets. Equal name and size compare as 0, so the second such
 * result is dropped.
 */
public final class TorrentComparator implements Comparator<TorrentItem> {

	public boolean largestFirst, rankBySeeds = true;

	public TorrentComparator() {
		super();
	}

	/**
	 * desc only flips the size order.
	 */
	public TorrentComparator(boolean desc) {
		super();
		largestFirst = desc;
	}

	/**
	 * The int argument is ignored. This sets largestFirst, and rankBySeeds stays true.
	 */
	public TorrentComparator(int ignoreSeeds) {
		super();
		largestFirst = true;
	}

	@Override
	public final int compare(TorrentItem o1, TorrentItem o2) {
		// Filter duplicates
		if (o1.name.equals(o2.name) && o1.size == o2.size)
			return 0;
		
		// Results with bad words first
		if (o1.flagged && !o2.flagged)
			return -1;
		if (o2.flagged && !o1.flagged)
			return 1;
		
		// Lower score first
		if (o1.score > o2.score)
			return 1;
		if (o2.score > o1.score)
			return -1;
		
		// Sort by seeds
		if (rankBySeeds) {
			// More seeds first, then more peers.
			if (o1.seeds != o2.seeds)
				return o2.seeds - o1.seeds;

			// Then by peers
			if (o1.leechers != o2.leechers)
				return o2.leechers - o1.leechers;
		}
		
		// Sort by size
		if (o1.size > o2.size) {
			return largestFirst ? -1 : 1;
		} else if (o2.size > o1.size) {
			return largestFirst ? 1 : -1;
		}
		
		// Sort by rank, then by name
		return o1.rank != o2.rank ? o2.rank - o1.rank : o1.name.compareTo(o2.name);
	}
}
