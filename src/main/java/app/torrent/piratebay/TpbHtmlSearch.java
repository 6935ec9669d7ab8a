/*
 * Searches the site's HTML results page for the current request and turns its list rows into
 * TorrentItem results. search builds a query URL limited to the requested category and reads each
 * eight-column row. It drops rows by blacklist, category, adult setting, episode and teaser
 * checks, then sorts the rest into main results, items above minSize, and a trash set for movie or
 * TV items that carry no listed bad word. filterTorrent is the last gate for each item. It fetches
 * a detail page when no magnet link was found, then applies the age check.
 */
package app.torrent.piratebay;

import android.net.Uri;
import android.text.TextUtils;

import config.AppComponent;

import tormelin.torrdroid.AppUtils;
import tormelin.torrdroid.SearchService;
import tormelin.torrdroid.TorrentException;
import tormelin.torrdroid.ListItem;
import tormelin.torrdroid.TorrentItem;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.select.Elements;

import crash.CrashLogger;

import analytics.Analytics;

public final class TpbHtmlSearch extends BaseSearch {

	public TpbHtmlSearch(TpbHtmlSearch.HtmlSearchBuilder builder) {
		super(builder);
	}

	/**
	 * Only the digits are kept before parsing, so "1,234" gives 1234 and "-5" gives 5. Null gives
	 * 0. Text with no digits, or too many for an int, throws NumberFormatException, which is
	 * logged and also gives 0.
	 */
	public static int parseCount(String count) {
		if (count == null) { return 0; }
		int seeds = 0;

		try {
			seeds = Integer.parseInt(count.replaceAll("\\D+", ""));
		} catch (NumberFormatException e) {
			e.printStackTrace();
			CrashLogger.getInstance().recordException(e);
		}

		return seeds;
	}


	/**
	 * Returns true when the item may be offered, and may rewrite path and infoHash along the way.
	 * An item without a magnet path is rejected if its detail page can't be read or shows no hash
	 * label. search hands each item here at most once. That matters because the finally block
	 * clears pageUrl and added, the inputs of the page fetch and the age check.
	 */
	public static boolean filterTorrent(TorrentItem torrentItem, boolean allowTrustedAndRecent) {

		try {
			if (torrentItem.path == null) {
				try {
					// The label counts only when its own text is 32 to 40 letters or digits; that
					// text becomes infoHash before resolvePath is called.
					Element labelHash = Jsoup.parse(SearchService.readUrl(torrentItem.pageUrl)).select("label#ih:matchesOwn([a-zA-Z0-9]{32,40})").first();
					if (labelHash != null) {
						torrentItem.infoHash = labelHash.ownText();
						torrentItem.resolvePath();
					} else {
						return false;
					}
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				}
			}

			/* Skip the date check when trusted or popular, or when under 50 MB and allowTrustedAndRecent is unset */
			if ((torrentItem.trustLevel > 0) || (torrentItem.seeds > torrentItem.leechers) || (!allowTrustedAndRecent && (torrentItem.size < 52428800L))) {
				/* Unwrap urlencode(...) in the path */
				String path = torrentItem.path;
				// The group is greedy, so "dn=urlencode(My Film)&tr=x" becomes "dn=My Film&tr=x".
				// The lookahead requires the closing parenthesis to end the path or to come right
				// before an ampersand.
				Matcher encodePattern = Pattern.compile("urlencode\\((.*)\\)(?=&|$)").matcher(path);
				torrentItem.path = encodePattern.find() ? encodePattern.replaceAll(encodePattern.group(1)) : path;
			} else {
				// With useDateWithCaution on, an unseeded item that reaches this branch is
				// rejected without looking at its date.
				if (AppComponent.instance.config.getBoolean("useDateWithCaution") && (torrentItem.seeds <= 0)) { return false; }
				try {
					Date now = new Date();
					// Text that doesn't start with a yyyy-MM-dd date throws ParseException, and
					// the catch rejects the item. The window is 14 × 86,400,000 = 1,209,600,000
					// ms. An item added 10 days ago is rejected, one added 20 days ago passes, and
					// a future date gives a negative age and is rejected.
					Date checkDate = new SimpleDateFormat("yyyy-MM-dd").parse(torrentItem.added);

					/* Check if within 2-week window */
					if (((now.getTime() - checkDate.getTime()) < (1209600000))) { return false; }

					/* Unwrap urlencode(...) in the path */
					String path = torrentItem.path;
					Matcher encodePattern = Pattern.compile("urlencode\\((.*)\\)(?=&|$)").matcher(path);
					torrentItem.path = encodePattern.find() ? encodePattern.replaceAll(encodePattern.group(1)) : path;
				} catch (Exception e) {
					e.printStackTrace();
					CrashLogger.getInstance().recordException(e);
					return false;
				}
			}

			return true;
		} finally {
			torrentItem.pageUrl = null;
			torrentItem.added = null;
		}
	}

	@Override
	public final SearchOutcome search() {

		// TreeSets drop any item their comparator ranks equal to one already held, so the reported
		// fileSet.size() can lag behind count.
		final TreeSet<TorrentItem> fileSet = new TreeSet<>(new TorrentComparator());
		final TreeSet<TorrentItem> largeSet = new TreeSet<>(new TorrentComparator(false));
		final TreeSet<TorrentItem> trashSet = new TreeSet<TorrentItem>(new TorrentComparator(true));
		// Set to false once any row fails allowsAdult; an empty result then gets error code 3
		// instead of 2.
		boolean showAdult = true;

		try {
			boolean episode = isEpisode(query);
			String cleanedQuery = cleanQuery(query, true);
			// Uri.encode writes spaces as %20, so "the film" is appended as "the%20film" directly
			// after baseUrl.
			String url = baseUrl + Uri.encode(cleanedQuery);

			/* Restrict the search to the TPB categories of the requested category */
			switch (category) {
			case 1:
				url += "&cat=101,102,103,104,199";
				break;
			case 3:
				url += "&cat=601,602";
				break;
			case 4:
				url += "&cat=301,302,303,304,305,306,401,402,403,404,405,406,407,408";
				break;
			default:
				url += "&cat=0";
			}

			Analytics.instance.log();
			// Columns read below are 0 category, 1 title link, 2 added date, 3 details with magnet
			// link and trust icons, 4 size, 5 seeds and 6 leechers.
			Elements searchResults = Jsoup.parse(SearchService.readUrl(url)).select("#torrents > li.list-entry");

			// Set on the first movie or TV row of category 2 and never reset, so the bad-word
			// sorting also applies to every later row.
			boolean checkHdtv = false;

			String keyword = stripEpisode(cleanedQuery);
			// Reaching this cap in the main loop returns at once; the two fallback loops stop at
			// it.
			int maxCount = 8;
			int count = 0;

			for (Element searchResult : searchResults) {

				Elements fields = searchResult.children();
				// Rows without exactly eight columns are skipped before any index is read.
				if (fields.size() != 8) { continue; }
				Element titleField = fields.get(1);
				Element linkField = titleField.child(0);
				String tempTitle = linkField.text();
				String torrentTitle = normalizeTitle(tempTitle);

				if (isBlacklisted(torrentTitle)) { continue; }

				/* Skip an invalid result */
				if (fields.first() == null) { continue; }

				String torrentCategory = fields.first().text().toLowerCase();

				if (!matchesCategory(category, torrentCategory)) {
					continue;
				} else if (!allowsAdult(torrentCategory)) {
					showAdult = false;
					continue;
				}

				if (episode && !sameEpisode(cleanedQuery, torrentTitle)) { continue; }

				final boolean isTease = isTeaser(torrentTitle);
				final boolean searchedForTease = cleanedQuery.matches(".*(teaser|trailer).*");

				/* filter out bad results */
				if ((category == 2) && isTease && !searchedForTease) {
					continue;
				}

				TorrentItem torrentItem = new TorrentItem(category, torrentTitle, keyword, tempTitle);
				torrentItem.source = baseUrl;

				if (torrentItem.score == Integer.MAX_VALUE) {
					continue;
				} else if ((category == 2) && isMovieOrTv(torrentCategory)) {
					torrentItem.movieOrTv = true;
					checkHdtv = true;
				}

				torrentItem.seeds = parseCount(fields.get(5).text());
				torrentItem.leechers = parseCount(fields.get(6).text());

				torrentItem.added = fields.get(2).text();

				try {
					Elements detailFields = fields.get(3).children();
					// A magnet link gives the path directly; otherwise the title link's resolved
					// address is kept so filterTorrent can fetch the hash.
					Node anchor = detailFields.select("a[href^=magnet]").first();
					if (anchor != null) {
						torrentItem.path = anchor.attr("href");
					} else {
						torrentItem.pageUrl = AppUtils.resolveUrl(baseUrl, linkField.attr("href"));
					}

					// The ~= selector tests alt against a case-insensitive regex. A Trusted or VIP
					// icon raises trustLevel, which lets filterTorrent skip the age check.
					if (detailFields.select("img[alt~=(?i)(Trusted|VIP)]").first() != null) {
						torrentItem.trustLevel++;
					}

					long torrentSize = torrentItem.size = parseSize(fields.get(4).text());

					/* max size filter */
					if ((minSize != 0) && (torrentSize > minSize)) {
						largeSet.add(torrentItem);
						continue;
					}

					boolean allowTrustedAndRecent = true;

					if (checkHdtv) {
						/* Ts and cam rips skip the word check */
						if (!torrentTitle.matches(".*(\\W|_)(ts|cam(rip)?)((\\W|_).*|$)")) {
							for (String word : badWords) {
								if (torrentTitle.contains(word)) {
									torrentItem.flagged = true;
									// If the first listed word found is "hdtv",
									// allowTrustedAndRecent turns off and items under 50 MB skip
									// the age check.
									allowTrustedAndRecent = !"hdtv".equals(word);
									break;
								}
							}
						}
						/* Titles without a listed word go to the trash set, used only when short of results */
						if (!torrentItem.flagged) {
							trashSet.add(torrentItem);
							continue;
						}
					}

					// In instant mode the first item whose download starts ends the search. Items
					// are not added to fileSet in this mode, so if no download starts, the
					// fallback loops can still fill it.
					if (filterTorrent(torrentItem, allowTrustedAndRecent)) {
						if (instant) {
							if (((SearchService) resultSink).startTorrentDownload(request, torrentItem, category)) {
								return new ResultDone(baseUrl);
							}
						} else {
							fileSet.add(torrentItem);
							reportCount(request, fileSet.size());
							count++;
							if (count >= maxCount) { return new ResultList(baseUrl, fileSet); }
						}
					}
				} catch (TorrentException e) {
					e.printStackTrace();
				}
			}

			/* Add large torrents if we're short */
			for (TorrentItem item : largeSet) {
				boolean hdtv = false;
				if (item.movieOrTv) {
					// For oversized movie or TV items, the word check uses the item's keyword
					// field and isCamRip. Unflagged items move to trashSet before the trash loop
					// reads it.
					if (!isCamRip(item.keyword)) {
						for (String word : badWords) {
							if (item.keyword.contains(word)) {
								hdtv = word.equals("hdtv");
								item.flagged = true;
								break;
							}
						}
					}
					if (!item.flagged) {
						trashSet.add(item);
						continue;
					}
				}
				if (!filterTorrent(item, !hdtv)) {
					continue;
				}
				fileSet.add(item);
				reportCount(request, fileSet.size());
				count++;
				if (count >= maxCount) { break; }
			}

			// trashSet is used only while fewer than eight items have been accepted, always with
			// allowTrustedAndRecent set.
			if (count < maxCount) {
				for (TorrentItem item : trashSet) {
					if (filterTorrent(item, true)) {
						fileSet.add(item);
						reportCount(request, fileSet.size());
						count++;
						if (count >= maxCount) { break; }
					}
				}
			}

			if (fileSet.size() > 0) {
				return new ResultList(baseUrl, fileSet);
			} else {
				// Code 3 is returned when no item survived and at least one row failed
				// allowsAdult; otherwise code 2.
				return new ResultError((showAdult) ? 2 : 3, baseUrl);
			}
		} catch (IOException e) {
			e.printStackTrace();
			// Only a failed read of the results page gives code 1; a failed detail-page read
			// inside filterTorrent just rejects that item.
			return new ResultError(1, baseUrl);
		}
	}

	public final static class HtmlSearchBuilder extends Builder {

		public HtmlSearchBuilder(ListItem request, String[] badWords, Listener resultSink) {
			super(request, badWords, resultSink);
		}

		@Override
		public final Builder self() {
			return this;
		}

		@Override
		public final BaseSearch build() {

			// url is filled only when the caller left it empty: the TPBNewUrl config value if set,
			// otherwise a built-in address ending in its query parameter.
			if (TextUtils.isEmpty(url)) {
				String tempUrl = AppComponent.instance.config.getString("TPBNewUrl");
				url = TextUtils.isEmpty(tempUrl) ? "https://tpb.world/search.php?q=" : tempUrl;
			}

			return new TpbHtmlSearch(this);
		}
	}
}
