/*
 * Describes one torrent, either a search result or a local file. The search-result constructor
 * scores how closely the query words appear, in order, among the keyword's words. resolvePath
 * turns a known info hash into a magnet URI. Equality and hashing are based on the name.
 */
package tormelin.torrdroid;

import java.util.ArrayList;

public final class TorrentItem {
	public String name;
	public String keyword;
	public String source;
	public String url;
	public String path;
	public String infoHash;
	public String thumbnail;
	public String pageUrl;
	public String added;
	
	public int seeds;
	public int rank;
	public int leechers;
	public int priority;
	public int score;
	public int trustLevel;
	
	public long size;
	
	public ArrayList<String> tags;
	
	public boolean hidden;
	public boolean selected;
	public boolean flagged;
	public boolean movieOrTv;
	
	/**
	 * Score counts the keyword words skipped while matching each query word in order. With keyword
	 * "a b c" and query "a c", one word is skipped, so the score is 1. An empty query, or a word
	 * that is still unmatched after one retry, gives Integer.MAX_VALUE.
	 */
	public TorrentItem(int priority, String keyword, String query, String matchAgainst) {
		this.name = matchAgainst;
		this.keyword = keyword;
		this.priority = priority;
		
		int score = 0;
		if(!query.isEmpty()) {
			// The query is split on whitespace and dots, but the keyword only on whitespace.
			String[] items = query.trim().split("\\s|\\.");
			String[] keywords = keyword.split("\\s");
			int j = 0;
			boolean retried = false;
			for(int i = 0; i < items.length; i++) {
				boolean found = false;
				while(j < keywords.length) {
					boolean equals = items[i].equals(keywords[j]);
					j++;
					if(equals) {
						found = true;
						break;
					}
					score++;
				}
				
				// When the keyword runs out, priority 2 fails at once. Other priorities reset the
				// score and rescan the current word from the start, once. For example, query "c a"
				// against "a b c" matches "c", then retries "a" and ends with score 0.
				if(j == keywords.length && !found) {
					if(priority != 2 && !retried) {
						// Retry the current word once from the first keyword
						score = 0;
						j = 0;
						retried = true;
						i--;
						continue;
					}
					
					score = Integer.MAX_VALUE;
					break;
				}
			}
		} else {
			score = Integer.MAX_VALUE;
		}
		
		this.score = score;
	}
	
	/**
	 * Used for local files; score and priority stay 0.
	 */
	public TorrentItem(String name, long size, String path) {
		this.name = name;
		this.size = size;
		this.path = path;
	}
	
	public void resolvePath() {
		if(infoHash != null) {
			// Without an info hash, path is left unchanged.
			path = AppUtils.buildMagnetUri(name, infoHash, tags);
		}
	}
	
	@Override
	public boolean equals(Object other) {
		// A String argument counts as equal when it matches keyword, but hashCode only ever uses
		// name.
		return other instanceof TorrentItem && name.equals(((TorrentItem) other).name) || other instanceof String && other.equals(keyword);
	}
	
	@Override
	public int hashCode() {
		return name.hashCode();
	}
}
