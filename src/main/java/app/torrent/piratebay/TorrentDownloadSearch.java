/*
 * Searches TorrentDownload with the same flow as the Torlock search, but each listing row must
 * have exactly five cells. The first cell holds the title link and a label; the label drives
 * category, adult and movie checks. acceptResult handles duplicates only for priority-2 items and
 * adds the seed ratio to rank. It reads the magnet link from the detail page, or on a read failure
 * derives an info hash from the URL path. It names unnamed magnets and always clears pageUrl.
 */
package app.torrent.piratebay;

import android.net.Uri;
import android.text.TextUtils;

import config.AppComponent;

import tormelin.torrdroid.ListItem;
import tormelin.torrdroid.TorrentItem;
import tormelin.torrdroid.SearchService;
import tormelin.torrdroid.TorrentException;
import tormelin.torrdroid.AppUtils;

import analytics.Analytics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

final public class TorrentDownloadSearch extends BaseSearch {
	public final TreeSet<TorrentItem> results = new TreeSet<TorrentItem>(new TorrentComparator());
	public ArrayList<TorrentItem> duplicates;
	
	public TorrentDownloadSearch(TorrentDownloadFactory builder) {
		super(builder);
	}

	@Override
	public final SearchOutcome search() {
		try {
			final boolean isEpisode = isEpisode(query);
			// The local query shadows the field; the request URL appends it encoded to baseUrl,
			// which by default ends in a search parameter.
			String query = cleanQuery(this.query, true);
			String url = baseUrl + Uri.encode(query);
			boolean hasAdult = false, isMovieOrTv = false;
			Analytics.instance.log();

			String html = SearchService.readUrl(url);
			Document doc = Jsoup.parse(html);
			Elements list = doc.select("tbody > tr");
			final String strippedKeyword = BaseSearch.stripEpisode(query);
			final TreeSet<TorrentItem> bestResults = new TreeSet<TorrentItem>(new TorrentComparator(true));
			I: for (Element e : list) {
				Elements columns = e.select(">td");
				if (columns.size() != 5)
					continue;

				// The first cell's first child holds the title link as its own first child and the
				// label text as its second.
				Element flink = columns.get(0).child(0);
				Element clink = flink.child(0);
				
				String linkName = clink.text();
				String name = normalizeTitle(linkName);
				
				if (this.isBlacklisted(name))
					continue;
				
				// Lowercased so the category and adult checks see one case.
				String label = flink.child(1).text().toLowerCase();
				// Check category
				if (!matchesCategory(category, label))
					continue;
				// Check for adult, if unexpected
				if (!allowsAdult(label)) {
					hasAdult = true;
					continue;
				}
				// Filter non-specific episode torrents
				if (isEpisode && !sameEpisode(query, name))
					continue;
				// Filter teaser/trailer torrents
				if (isTeaser(name) && category == 2 && !query.matches(".*(teaser|trailer).*"))
					continue;
				
				TorrentItem info = new TorrentItem(category, name, strippedKeyword, linkName);
				info.source = this.baseUrl;
				
				if (info.score == Integer.MAX_VALUE)
					continue;
				
				// Mark movie results
				if (category == 2 && isMovieOrTv(label)) {
					info.movieOrTv = isMovieOrTv = true;
				}
				
				info.seeds = parseCount(columns.get(3).text());
				info.leechers = parseCount(columns.get(4).text());
				
				// Filter out torrents with less than 2 seeds and higher peers
				// count
				if (category == 4
						&& (info.seeds < 2 || info.seeds < info.leechers))
					continue;
				
				Element colSize = columns.get(2);
				try {
					String pageUrl = AppUtils.resolveUrl(baseUrl, clink.attr("href"));
					info.size = parseSize(colSize.text());
					if (minSize != 0 && info.size > minSize) {
						info.pageUrl = pageUrl;
						bestResults.add(info);
					} else {
						if (isMovieOrTv) {
							if (!name.matches(".*(\\W|_)(ts|cam(rip)?)((\\W|_).*|$)")) {
								for (String bad : badWords)
									if (name.contains(bad)) {
										info.flagged = true;
										break;
									}
								}
							
							if (!info.flagged) {
								info.rank += 1;
								info.pageUrl = pageUrl;
								bestResults.add(info);
								continue I;
							}
						}
						
						if (acceptResult(info, pageUrl)) {
							if (instant) {
								if (((SearchService) resultSink).startTorrentDownload(request, info, category)) {
									return new ResultDone(baseUrl);
								}
							} else {
								this.results.add(info);
								reportCount(request, results.size());
								if (results.size() >= 8)
									return new ResultList(baseUrl, results);
							}
						}
					}
				} catch (TorrentException ex) {
					ex.printStackTrace();
				}
			}
			// Search for best results
			for (TorrentItem info : bestResults) {
				try {
					// Requires a nonzero minSize and a larger size, so items deferred as unflagged
					// movie/TV stay unflagged unless they are also large.
					if (info.movieOrTv && minSize != 0 && info.size > minSize && !isCamRip(info.keyword)) {
						for (String bad : badWords)
							if (info.keyword.contains(bad)) {
								info.flagged = true;
								break;
							}
					}
					// No path check is needed here, since acceptResult returns true only when path
					// is set.
					if (acceptResult(info, info.pageUrl)) {
						this.results.add(info);
						reportCount(request, results.size());
						if (this.results.size() >= 8)
							return new ResultList(baseUrl, this.results);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			if (this.results.size() > 0) {
				return new ResultList(baseUrl, this.results);
			} else {
				return new ResultError(hasAdult ? 3 : 2, baseUrl);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return new ResultError(1, baseUrl);
	}
	
	public final boolean acceptResult(TorrentItem info, String url) {
		try {
			// For priority-2 items, a same-keyword result is evicted into duplicates and both are
			// refused; keywords already in duplicates are refused.
			if (info.priority == 2) {
				for (Iterator<TorrentItem> it = this.results.iterator(); it.hasNext();) {
					TorrentItem best = it.next();
					if (best.keyword.equals(info.keyword)) {
						it.remove();
						if (this.duplicates == null)
							this.duplicates = new ArrayList<TorrentItem>();
						this.duplicates.add(best);
						return false;
					}
				}
				if (this.duplicates != null) {
					for (TorrentItem dup : this.duplicates)
						if (info.keyword.equals(dup.keyword))
							return false;
				}
			}
			// Adds rather than replaces, keeping the deferral bonus; e.g. rank 1 with 9 seeds and
			// 4 leechers becomes 3.
			info.rank += (info.leechers == 0 ? 0 : info.seeds / info.leechers);
			try {
				Document doc = Jsoup.parse(SearchService.readUrl(url));
				Element magnet = doc.select("a[href^=magnet]").first();
				info.path = magnet != null ? magnet.attr("href") : null;
				// When leechers outnumber seeds and the page shows exactly four red spans, a
				// nonzero sum of the first and fourth counts refuses the item.
				if (info.seeds < info.leechers) {
					Elements reds = doc.select("span.red");
					if (reds.size() == 4) {
						int seedLeft = parseCount(reds.get(0).text());
						int seedRight = parseCount(reds.get(3).text());
						if (seedLeft + seedRight > 0)
							return false;
					}
				}
			} catch (IOException ex) {
				ex.printStackTrace();
				// Fall back to the path segment after the host
				int start = url.indexOf("/", 8);
				if (start > -1) {
					int begin = start + 1;
					info.infoHash = url.substring(begin, url.indexOf("/", begin));
					info.resolvePath();
				}
			}
			
			if (info.path != null) {
				// Fills an empty dn parameter with the name, e.g. "&dn=&tr=x" becomes
				// "&dn=Name&tr=x".
				info.path = info.path.replaceAll("&dn=(?=&|$)", "&dn=" + info.name);
				return true;
			}
			return false;
		} finally {
			// Cleared on every outcome, including refusals.
			info.pageUrl = null;
		}
	}

	final public static class TorrentDownloadFactory extends Builder {

		public TorrentDownloadFactory(ListItem req, String[] badWords, Listener sink) {
			super(req, badWords, sink);
		}

		@Override
		public final Builder self() {
			return this;
		}

		@Override
		public final BaseSearch build() {
			// An empty URL is taken from the TorrentDownloadUrl config value, then from the
			// built-in default.
			if (TextUtils.isEmpty(url)) {
				if (TextUtils.isEmpty( url = AppComponent.instance.config.getString("TorrentDownloadUrl") ))
					url = "https://www.torrentdownload.info/search?q=";
			}
			return new TorrentDownloadSearch(this);
		}
	}
}
