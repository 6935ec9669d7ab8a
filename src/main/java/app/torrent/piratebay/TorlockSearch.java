/*
 * Searches Torlock for the request's query and turns listing rows into TorrentItems. search builds
 * the listing URL from the cleaned query and category, parses table rows with Jsoup, and drops
 * rows that are blacklisted, in the wrong category, adult, the wrong episode, unwanted teasers or
 * low-seeded. Large items and unflagged movie/TV items are deferred to a size-ordered set; the
 * others go straight to acceptResult, which fetches each detail page for its magnet link. The
 * search returns once eight results are collected, or when an instant download starts.
 * TorlockFactory fills in the site URL before building.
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

import crash.CrashLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

final public class TorlockSearch extends BaseSearch {
	/**
	 * Ordered by TorrentComparator: flagged first, lower score, more seeds, more leechers, smaller
	 * size; two items with equal name and size compare as 0, so the set keeps only the first.
	 */
	public final TreeSet<TorrentItem> results = new TreeSet<TorrentItem>(new TorrentComparator());
	/**
	 * Items evicted from results because a later item shared their keyword; acceptResult refuses
	 * any further item with those keywords.
	 */
	public ArrayList<TorrentItem> duplicates;
	
	public TorlockSearch(TorlockFactory builder) {
		super(builder);
	}

	@Override
	public final boolean allowsAdult(String categoryText) {
		// Only refuses when filterAdult is set; then any category text containing "tv7" fails.
		return !filterAdult || !categoryText.matches(".*(tv7).*");
	}
	
	@Override
	public final SearchOutcome search() {
		// Holds the caught IOException so the shared fallback after the try can log it.
		Throwable error;
		try {
			final boolean isEpisode = isEpisode(query);
			String strippedQuery = cleanQuery(query, true);
			// Category 1 uses the music path, 3 the ebook path, anything else all; e.g. "foo bar"
			// gives baseUrl + "/all/torrents/foo%20bar.html".
			String url = baseUrl + (category == 1 ? "/music/torrents/"
							: category == 3 ? "/ebook/torrents/" : "/all/torrents/")
					+ Uri.encode(strippedQuery) + ".html";
			
			Analytics.instance.log();
			
			// Get an iterator over all results
			String html = SearchService.readUrl(url);
			Document doc = Jsoup.parse(html);
			Elements list = doc.select("table > tbody > tr");
			// Deferred items are only checked after every row is read, largest first among
			// otherwise equal items.
			final TreeSet<TorrentItem> bestResults = new TreeSet<TorrentItem>(new TorrentComparator(true));
			final String strippedKeyword = stripEpisode(strippedQuery);
			boolean hasAdult = false;
			boolean isMovieOrTv = false;

			I: for (Element e : list) {
				Element link = e.select("a").first();
				if (link == null)
					continue;
				
				// Extract link title
				String linkName = link.text();
				String name = normalizeTitle(linkName);
				
				if (this.isBlacklisted(name))
					continue;
				
				Elements columns = e.select(">td");
				// Rows with fewer than three cells have no size column and are skipped.
				Element colSize = columns.size() > 2 ? columns.get(2) : null;
				if (colSize == null)
					continue;
				
				Element colCategory = columns.select(">div span").first();
				if (colCategory == null)
					continue;
				
				// Match category by the icon's class
				String attrs = colCategory.attr("class");
				// Category 1 takes tv2/tv5, 2 takes tv1/tv3/tv6, 3 takes tv8/tv5/tv12, 4 takes
				// tv4/tv5; any other category matches nothing. The \b keeps tv1 from matching
				// tv12.
				boolean matchesCategory = 
							(category == 1 ? attrs.matches(".*\\btv[25]\\b.*")
							: category == 2 ? attrs.matches(".*\\btv[136]\\b.*")
							: category == 3 ? attrs.matches(".*\\btv(8|5|12)\\b.*")
							: category == 4 ? attrs.matches(".*\\btv[45]\\b.*") : false);
				
				if (matchesCategory) {
					// Filter adult torrents
					if (!this.allowsAdult(attrs)) {
						hasAdult = true;
						continue;
					}
					if (!isEpisode || sameEpisode(strippedQuery, name)) {
						boolean isWrongTeaser = category == 2 && isTeaser(name) && !strippedQuery.matches(".*(teaser|trailer).*");
						if (!isWrongTeaser) {
							TorrentItem info = new TorrentItem(category, name, strippedKeyword, linkName);
							info.source = baseUrl;
							// A score of Integer.MAX_VALUE marks an item TorrentItem rejected.
							if (info.score == Integer.MAX_VALUE)
								continue;
							if (category == 2) {
								info.movieOrTv = isMovieOrTv = true;
							}
							try {
								// On a parse failure the exception is logged and the item
								// continues with whatever seeds and leechers it holds.
								info.seeds = parseCount(columns.get(3).text());
								info.leechers = parseCount(columns.get(4).text());
								// Filter torrents w/ too few seeds
								if (category == 4
										&& (info.seeds < 2 || info.seeds < info.leechers))
									continue;
							} catch (Exception ex) {
								ex.printStackTrace();
								CrashLogger.getInstance().recordException(ex);
							}
							try {
								String pageUrl = AppUtils.resolveUrl(baseUrl, link.attr("href"));
								info.size = parseSize(colSize.text());
								// Items above a nonzero minSize skip the magnet fetch for now.
								if (minSize != 0 && info.size > minSize) {
									info.pageUrl = pageUrl;
									bestResults.add(info);
								} else {
									if (isMovieOrTv) {
										// Cam or ts releases skip the bad-word check, so they are
										// deferred unflagged.
										if (!name.matches(".*(\\W|_)(ts|cam(rip)?)((\\W|_).*|$)")) {
											for (String bad : badWords)
												if (name.contains(bad)) {
													info.flagged = true;
													bad.equals("hdtv");
													break;
												}
										}
										
										// Only flagged movie/TV items fall through to immediate
										// acceptance.
										if (!info.flagged) {
											info.rank += 1;
											info.pageUrl = pageUrl;
											bestResults.add(info);
											continue I;
										}
									}
									
									if (acceptResult(info, pageUrl)) {
										if (instant) {
											if (info.path != null) {
												if (((SearchService) resultSink).startTorrentDownload(request, info, category)) {
													return new ResultDone(baseUrl);
												}
											}
										} else {
											this.results.add(info);
											reportCount(request, results.size());
											// Stops reading rows as soon as eight results are
											// held.
											if (results.size() >= 8)
												return new ResultList(baseUrl, results);
										}
									}
								}
							} catch (TorrentException ex) {
								ex.printStackTrace();
							}
						}
					}
				}
			}
			// Search for best results
			for (TorrentItem info : bestResults) {
				try {
					// Flags are set before insertion because the comparator places flagged items
					// first.
					if (info.movieOrTv && !isCamRip(info.keyword)) {
						for (String bad : badWords)
							if (info.keyword.contains(bad)) {
								bad.equals("hdtv");
								info.flagged = true;
								break;
							}
					}
					if (acceptResult(info, info.pageUrl) && info.path != null) {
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
				// 3 when some row was skipped as adult, otherwise 2.
				return new ResultError(hasAdult ? 3 : 2, baseUrl);
			}
		} catch (IOException e) {
			error = e;
		}
		error.printStackTrace();
		// Reached only when the listing page could not be read.
		return new ResultError(1, baseUrl);
	}
	
	public final boolean acceptResult(TorrentItem info, String url) {
		if (this.duplicates != null) {
			for (TorrentItem dup : this.duplicates)
				if (info.keyword.equals(dup.keyword))
					return false;
		}
		for (Iterator<TorrentItem> it = results.iterator(); it.hasNext();) {
			TorrentItem duplicate = it.next();
			if (duplicate.keyword.equals(info.keyword)) {
				it.remove();
				if (this.duplicates == null)
					this.duplicates = new ArrayList<TorrentItem>();
				this.duplicates.add(duplicate);
				return false;
			}
		}
		// Integer ratio, e.g. 7 seeds and 2 leechers give 3; zero leechers gives 0 instead of
		// dividing by zero. This replaces any rank set earlier.
		info.rank = (info.leechers == 0 ? 0 : info.seeds / info.leechers);
		// Get magnet link
		try {
			String page = SearchService.readUrl(url);
			Document doc = Jsoup.parse(page);
			// A read failure leaves path as it was, so the result depends on any earlier path.
			Element magnet = doc.select("div > h4 > a[href^=magnet]").first();
			if (magnet != null)
				info.path = magnet.attr("href");
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return info.path != null;
	}

	final public static class TorlockFactory extends Builder {
		public TorlockFactory(ListItem req, String[] badWords, Listener sink) {
			super(req, badWords, sink);
		}

		@Override
		public final Builder self() {
			return this;
		}

		@Override
		public final BaseSearch build() {
			// An empty URL is taken from the TorlockUrl config value, then from the built-in
			// default.
			if (TextUtils.isEmpty(url)) {
				if (TextUtils.isEmpty( url = AppComponent.instance.config.getString("TorlockUrl") ))
					url = "https://torlock.unblockit.link";
			}
			return new TorlockSearch(this);
		}
	}
}
