/*
 * Searches the site's JSON API for the current request and turns the returned array into
 * TorrentItem results. search builds a query URL limited to the requested category, skips entries
 * missing required keys, and applies category, adult, blacklist, episode and teaser checks. It
 * then fills main, oversized and trash sets, capped at eight results. Category is a numeric code
 * string and added is Unix time in seconds, so matchesCategory, allowsAdult and filterTorrent work
 * on codes and timestamps.
 */
package app.torrent.piratebay;

import android.text.TextUtils;

import com.google.gson.JsonParseException;

import config.AppComponent;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import tormelin.torrdroid.SearchService;
import tormelin.torrdroid.TorrentException;
import tormelin.torrdroid.ListItem;
import tormelin.torrdroid.TorrentItem;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.TreeSet;

import crash.CrashLogger;

import analytics.Analytics;

public final class TpbJsonSearch extends BaseSearch {

	public TpbJsonSearch(TpbJsonSearch.JsonSearchBuilder builder) {
		super(builder);
	}

	@Override
	public final boolean allowsAdult(String category) {

		// Rejects only codes starting with "5", and only while filterAdult is set: "501" gives
		// false with filterAdult on, and "201" always gives true.
		return (!filterAdult || !category.startsWith("5"));
	}
	
	/**
	 * matches needs the whole code to fit. For category 2, "207" and "505" pass but "503" fails.
	 * Category 4 takes 301–306 and 401–408, and any other category takes codes starting with "6".
	 */
	public static boolean matchesCategory(int category, String torrentCategory) {
		
		/* Match the TPB category code against the requested category */
		switch (category) {
		case 1:
			return torrentCategory.startsWith("1");
		case 2:
			return torrentCategory.matches("2\\d+|50[1256]");
		case 3:
			return torrentCategory.matches("60[12]");
		case 4:
			return torrentCategory.matches("30[1-6]|40[1-8]");
		default:
			return torrentCategory.startsWith("6");
		}
	}
	
	public static boolean filterTorrent(TorrentItem torrentItem, boolean allowTrustedAndRecent) {

		try {
			/* No info hash = no torrent file */
			if (TextUtils.isEmpty(torrentItem.infoHash)) { return false; }
			/* Skip the date check when trusted or popular, or when under 50 MB and allowTrustedAndRecent is unset */
			if ((torrentItem.trustLevel > 0) || (torrentItem.seeds > torrentItem.leechers) || (!allowTrustedAndRecent && (torrentItem.size < 52428800L))) {
				// resolvePath runs only on the accepting paths, after search has set infoHash from
				// the entry.
				torrentItem.resolvePath();
			} else {
				// With useDateWithCaution on, an item with no seeds that reaches the age check is
				// rejected outright.
				if (AppComponent.instance.config.getBoolean("useDateWithCaution") && (torrentItem.seeds <= 0)) { return false; }
				try {
					// added holds Unix seconds as text: "1700000000" becomes 1,700,000,000,000 ms,
					// and the item passes only if now is at least 1,209,600,000 ms (14 days)
					// later. A null or non-numeric added makes parseLong throw, and the catch
					// rejects the item.
					Date now = new Date();

					/* Check if within 2-week window */
					if (((now.getTime() - (Long.parseLong(torrentItem.added) * 1000)) < (1209600000))) { return false; }

					torrentItem.resolvePath();
				} catch (Exception e) {
					e.printStackTrace();
					CrashLogger.getInstance().recordException(e);
					return false;
				}
			}

			return true;
		} finally {
			// Once added is cleared, a second call on the same item would fail the age branch;
			// search calls this at most once per item.
			torrentItem.added = null;
		}
	}

	@Override
	public final SearchOutcome search() {

		final TreeSet<TorrentItem> fileSet = new TreeSet<>(new TorrentComparator());
		final TreeSet<TorrentItem> largeSet = new TreeSet<>(new TorrentComparator(false));
		final TreeSet<TorrentItem> trashSet = new TreeSet<TorrentItem>(new TorrentComparator(true));
		boolean episode;

		try {
			episode = isEpisode(query);
			String cleanedQuery = cleanQuery(query, true);
			String url;
			try {
				// URLEncoder writes spaces as "+", so "the film" is sent as "the+film". UTF-8 is a
				// charset every Java platform must support, so the catch is not expected to run.
				url = baseUrl + URLEncoder.encode(cleanedQuery, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new Error(e.getCause());
			}

			/* Restrict the search to the TPB categories of the requested category */
			switch (category) {
			case 1:
				// The request names broad codes such as 100, 300 and 400, while matchesCategory
				// still narrows entries to exact codes.
				url += "&cat=100";
				break;
			case 3:
				url += "&cat=601,602";
				break;
			case 4:
				url += "&cat=300,400";
				break;
			default:
				url += "&cat=0";
			}

			Analytics.instance.log();
			// The response must be a JSON array; text that can't be parsed raises
			// JsonParseException, which the outer catch turns into code 1.
			JsonArray array = JsonParser.parseString(SearchService.readUrl(url)).getAsJsonArray();

			boolean checkHdtv = false;
			boolean showAdult = true;

			String keyword = stripEpisode(cleanedQuery);
			int maxCount = 8;
			int count = 0;

			for (JsonElement element : array) {
				JsonObject jsonObject = element.getAsJsonObject();
				boolean validationPassed = jsonObject.has("category");

				// An entry is used only when category, info_hash, seeders, leechers, size and name
				// are all present; added and status are optional.
				if (!validationPassed ||
						!(jsonObject.has("info_hash") && jsonObject.has("seeders") && jsonObject.has("leechers") && jsonObject.has("size") && jsonObject.has("name"))) {
					continue;
				}

				String torrentCategory = jsonObject.get("category").getAsString();

				if (!matchesCategory(category, torrentCategory)) {
					continue;
				} else if (!allowsAdult(torrentCategory)) {
					showAdult = false;
					continue;
				}

				String tempTitle = jsonObject.get("name").getAsString();
				String torrentTitle = normalizeTitle(tempTitle);

				if (isBlacklisted(torrentTitle)) { continue; }
				if (episode && !sameEpisode(cleanedQuery, torrentTitle)) { continue; }

				final boolean isTease = isTeaser(torrentTitle);
				final boolean searchedForTease = cleanedQuery.matches(".*(teaser|trailer).*");

				if ((category == 2) && isTease && !searchedForTease) {
					continue;
				}

				TorrentItem torrentItem = new TorrentItem(category, torrentTitle, keyword, tempTitle);
				torrentItem.source = baseUrl;

				if (torrentItem.score == Integer.MAX_VALUE) {
					continue;
				}
				// The category is a numeric code, so films and TV are told by their codes (movies,
				// movie clips, TV shows, their HD and 4K codes and the adult film codes), where the
				// HTML search looks for the words in its category text.
				else if ((category == 2) && torrentCategory.matches("20[124578]|21[12]|50[1256]")) {
					torrentItem.movieOrTv = true;
					checkHdtv = true;
				}

				torrentItem.seeds = jsonObject.get("seeders").getAsInt();
				torrentItem.leechers = jsonObject.get("leechers").getAsInt();

				if (jsonObject.has("added")) {
					torrentItem.added = jsonObject.get("added").getAsString();
				}

				torrentItem.size = jsonObject.get("size").getAsLong();

				try {
					torrentItem.infoHash = jsonObject.get("info_hash").getAsString();

					// A status of trusted or vip, in any case, raises trustLevel so filterTorrent
					// skips the age check.
					if (jsonObject.has("status") && jsonObject.get("status").getAsString().matches("(?i)trusted|vip")) {
						torrentItem.trustLevel++;
					}

					/* max size filter */
					if ((minSize != 0) && (torrentItem.size > minSize)) {
						// Items above a non-zero minSize wait in largeSet until all entries have
						// been read.
						largeSet.add(torrentItem);
						continue;
					}

					boolean allowTrustedAndRecent = true;

					// Once any movie or TV entry is seen, this sorting applies to every later
					// entry. Titles with a ts or cam token, or with no listed word, stay unflagged
					// and go to trashSet.
					if (checkHdtv) {
						/* Ts and cam rips skip the word check */
						if (!torrentTitle.matches(".*(\\W|_)(ts|cam(rip)?)((\\W|_).*|$)")) {
							for (String word : badWords) {
								if (torrentTitle.contains(word)) {
									torrentItem.flagged = true;
									// If the first listed word found is "hdtv",
									// allowTrustedAndRecent turns off, letting items under 50 MB
									// skip the age check.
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

					if (filterTorrent(torrentItem, allowTrustedAndRecent)) {
						// The first item whose download starts ends the search; if none starts,
						// the fallback loops can still fill fileSet.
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
					// Oversized movie or TV items repeat the word check against the keyword field,
					// with isCamRip as the exclusion.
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

			// The trash set is used only while fewer than eight items have been accepted.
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
				// Code 3 is returned when at least one entry failed allowsAdult and nothing
				// survived; otherwise code 2.
				return new ResultError((showAdult) ? 2 : 3, baseUrl);
			}
		} catch (IOException | JsonParseException e) {
			e.printStackTrace();
			return new ResultError(1, baseUrl);
		}
	}

	public final static class JsonSearchBuilder extends Builder {

		public JsonSearchBuilder(ListItem request, String[] badWords, Listener resultSink) {
			super(request, badWords, resultSink);
		}

		@Override
		public final Builder self() {
			return this;
		}

		@Override
		public final BaseSearch build() {

			// url is filled only when empty: the TPBJsonUrl config value if set, otherwise a
			// built-in address ending in its query parameter.
			if (TextUtils.isEmpty(url)) {
				String tempUrl = AppComponent.instance.config.getString("TPBJsonUrl");
				url = TextUtils.isEmpty(tempUrl) ? "https://pirateproxy.dev/newapi/q.php?q=" : tempUrl;
			}

			return new TpbJsonSearch(this);
		}
	}
}
