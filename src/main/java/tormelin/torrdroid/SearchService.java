/*
 * Runs saved keyword searches on a background HandlerThread and repeats each one on its own
 * interval until it succeeds or uses up its allowed attempts. onStartCommand posts a single
 * message. handleMessage then loads the active records from TorrentStore and loops: for each due
 * item it normalizes the keyword, checks it against restricted keywords and tries site searchers
 * in a configured order. It then stores a bencoded result and attempt count, informs the listener
 * and analytics, and waits on the service's monitor until the next item is due. onSearchQueued
 * edits the same lists under that monitor and calls notify() to cut the wait short.
 * startTorrentDownload turns a chosen result into a download record and hands it to
 * DownloadService.
 */
package tormelin.torrdroid;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.MutableLiveData;

import com.google.firebase.perf.metrics.Trace;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import analytics.AnalyticsTracker;
import config.AppComponent;
import crash.CrashLogger;
import com.google.firebase.perf.FirebasePerformance;
import app.torrent.piratebay.BaseSearch;
import app.torrent.piratebay.LimeTorrentsSearch;
import app.torrent.piratebay.PirateBaySearch;
import app.torrent.piratebay.PirateBaySearch2;
import app.torrent.piratebay.Search1337x;
import sites.SearchQueue;
import app.torrent.piratebay.TorlockSearch;
import app.torrent.piratebay.TorrentDownloadSearch;
import app.torrent.piratebay.Torrentz2Provider;
import app.torrent.piratebay.Torrentz2kProvider;
import app.torrent.piratebay.TpbHtmlSearch;
import app.torrent.piratebay.TpbJsonSearch;
import app.torrent.piratebay.ZooqleSearch;

/**
 * Serves as its own SearchQueue, and as the BaseSearch listener set on every searcher that
 * createSite builds.
 */
public class SearchService extends Service implements SearchQueue, BaseSearch.Listener {
	/**
	 * The handler thread calls onSearchStarted and onResultsUpdated. onSearchQueued runs on
	 * whatever thread called the service's onSearchQueued.
	 */
	public interface SearchListener {
		void onSearchQueued(ListItem item);
		void onSearchStarted(ListItem item, Bundle extras);
		void onDownloadStarted(ListItem item, DownloadItem downloadItem);
		void onResultsUpdated(ListItem item);
	}

	/**
	 * Written by each start command on the main thread and read on the handler thread once the
	 * loop ends. That cross-thread use is why it is volatile.
	 */
	public volatile boolean stopWhenDone = true;
	public LocalBinder binder;
	public ServiceHandler handler;
	public HandlerThread handlerThread;
	public volatile SearchListener listener;
	/**
	 * True from the first accepted start command until handleMessage finishes. While it is true,
	 * later start commands post nothing, and onSearchQueued merges items into the running loop
	 * instead of starting the service.
	 */
	public boolean searching;
	/**
	 * Each entry is multiplied by 60000 in onCreate, so a resource value of 15 becomes 900000.
	 */
	public int[] timeValues;
	/**
	 * Replaced wholesale from the store when handleMessage begins. Every change made while the
	 * loop runs happens under the service monitor, because onSearchQueued edits it from another
	 * thread.
	 */
	public ArrayList<ListItem> activeItems = new ArrayList<>();
	public final MutableLiveData<List<ListItem>> activeItemsData = new MutableLiveData();
	/**
	 * These static word lists and flags are refreshed by handleMessage before searching and read
	 * by createSite for each searcher it builds.
	 */
	public static String[] goodWords;
	public static String[] badWords;
	public String[] typeOptions;
	/**
	 * Split on commas from the remote "restrictedKs" value. If that value is empty, the array from
	 * an earlier pass stays in place.
	 */
	public static String[] restrictedKeywords;
	public static boolean safeSearch;
	/**
	 * Items due in the current pass. It is rebuilt under the monitor after every wait.
	 */
	public final ArrayList<ListItem> pendingItems = new ArrayList<>();

	public SearchService() {
	}

	/**
	 * The binder is created on the first bind and the same instance is returned afterwards.
	 */
	@Override
	public final IBinder onBind(Intent intent) {
		if (binder == null) {
			binder = new LocalBinder();
		}
		return binder;
	}

	/**
	 * The handler thread must exist before onStartCommand, which posts to it.
	 */
	@Override
	public final void onCreate() {
		super.onCreate();
		handlerThread = new HandlerThread(this.getClass().getSimpleName(),
				Process.THREAD_PRIORITY_BACKGROUND);
		handlerThread.start();
		handler = new ServiceHandler(handlerThread.getLooper());
		timeValues = getResources().getIntArray(R.array.time_values);
		// Multiply times by 60 * 1000 ms
		for (int i = 0; i < timeValues.length; i++) {
			timeValues[i] *= 60 * 1000;
		}
	}

	/**
	 * Only a start that arrives while no search is running posts a message, so at most one search
	 * loop runs at a time.
	 */
	@Override
	public final int onStartCommand(Intent intent, int flags, int startId) {
		if (!searching) {
            searching = true;
            Message msg = handler.obtainMessage();
            if (intent != null) {
                msg.setData(intent.getExtras());
            }
            msg.sendToTarget();
		}
		// A null intent, as on a sticky restart, counts as stopSelf true.
		stopWhenDone = (intent == null || intent.getBooleanExtra("stopSelf", true));
		return START_STICKY;
    }

	/**
	 * The interrupt makes a pending wait in handleMessage throw, which ends the search loop.
	 */
	@Override
	public final void onDestroy() {
		super.onDestroy();
		searching = false;
		handlerThread.interrupt();
		handlerThread.quit();
		handlerThread = null;
		handler = null;
	}

	/**
	 * Runs the whole search pass on the handler thread's looper.
	 */
	public final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}
		/**
		 * A single call can last as long as any item stays active, alternating between searching
		 * and waiting.
		 */
		@Override
		public final void handleMessage(Message msg) {
			// Item search state: 2 = queued, 1 = searching, 0 = idle
			synchronized (SearchService.this) {
				activeItems = TorrentStore
						.getInstance(getApplication())
						.queryRecords("active = ?", new String[]{"1"});
				// Every loaded record is marked queued and made pending, so the first pass
				// searches all of them whether or not their interval has elapsed.
				for (int i = activeItems.size(); --i >= 0;) {
					ListItem item = activeItems.get(i);
					item.searchState = 2;
					pendingItems.add(item);
				}
			}
			// postValue is used because this runs off the main thread.
			activeItemsData.postValue(activeItems);

			// With nothing active, control goes straight to cleanup and, if stopWhenDone is set,
			// to stopSelf.
			if (!activeItems.isEmpty()) {
				Resources resources = getResources();
				goodWords = resources.getStringArray(R.array.good_words);
				badWords = resources.getStringArray(R.array.bad_words);
				typeOptions = getResources().getStringArray(R.array.type_options);
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SearchService.this);
				safeSearch = prefs.getBoolean("safe_search", true);
				String restrictedKs = AppComponent.instance.config.getString("restrictedKs");
				if (!TextUtils.isEmpty(restrictedKs)) {
					restrictedKeywords = restrictedKs.split(",");
				}

	            // Items leave activeItems only when a search succeeds or their attempts exceed
	            // max_attempts, so the loop lasts until that happens for every item.
	            while (!activeItems.isEmpty()) {
					// Each item is removed from pending before it is searched. It is skipped if it
					// has since left activeItems.
					for (Iterator<ListItem> it = pendingItems.iterator(); it.hasNext(); ) {
						ListItem item = it.next();
						it.remove();
						synchronized (SearchService.this) {
							if (!activeItems.contains(item)) continue;
						}
						int type = item.fileType;
						// Read again for each item: the safe-search prompt turns it off and queues a retry.
						safeSearch = prefs.getBoolean("safe_search", true);
						String searchTerm = item.keyword;
						boolean autoDownload = item.autoDownload;
						int limit = item.downLimit;

						BaseSearch.SearchOutcome res = null;
						item.searchState = 1;
						if (listener != null) {
							listener.onSearchStarted(item, null);
						}
						final long searchStart = System.currentTimeMillis();

						Trace trace = FirebasePerformance.startTrace("getSearchResults");
						try {
							// Searching runs on a copy, so the normalized keyword never overwrites
							// the stored one.
							ListItem searchItem = new ListItem(item);
							searchItem.keyword = normalizeKeyword(searchItem.fileType, searchItem.keyword);

							boolean restricted = false;
							// Each restricted word becomes a regex wrapped in word boundaries.
							// With "abc", the keyword "abc def" is restricted but "abcdef" is not.
							if (restrictedKeywords != null) {
								for (String rKey : restrictedKeywords) {
									rKey = "\\b" + rKey + "\\b";
									if (searchItem.keyword.matches(".*" + rKey + ".*")) {
										restricted = true;
										break;
									}
								}
							}
							if (restricted) {
								trace.putMetric("restrictedKeyword", 1);
								res = new BaseSearch.ResultError(4, null);
							} else {
								trace.putMetric("restrictedKeyword", 0);
								// Starts from error code 1 so that merge always has a base: any
								// site that answered outranks it, and if none could be read, the
								// "can't reach websites" message shows.
								res = new BaseSearch.ResultError(1, null);

								// Each character picks a searcher in createSite. A missing value,
								// or one outside 1 to 12 characters of 1-9 and A-Z, falls back to
								// "134". A character createSite does not handle throws, and the
								// catch below logs it and moves to the next one.
								String order = AppComponent.instance.config.getString("order");
								if (order == null || !order.matches("[1-9A-Z]{1,12}")) {
									order = "134";
								}
								trace.putAttribute("order", order);
								trace.putAttribute("safeSearchEnabled", String.valueOf(safeSearch));

								for (char op : order.toCharArray()) {
									try {
										BaseSearch site = createSite(searchItem, op);
										final long sampleStart = System.currentTimeMillis();
										// Time spent on each site is reported in whole seconds, so
										// 2500 ms is reported as 2.
										BaseSearch.SearchOutcome r = site.search();
										final long sampleTime = System.currentTimeMillis() - sampleStart;
										reportSiteResult(r, searchItem, (int) TimeUnit.MILLISECONDS.toSeconds(sampleTime));
										res = res.merge(r);
										// Stop at the first site that gives a non-error result
										if (!(res instanceof BaseSearch.ResultError)) break;
									} catch (Exception ex) {
										ex.printStackTrace();
										CrashLogger.getInstance().recordException(ex);
									}
								}
							}
						} finally {
							trace.stop();
						}

						// Calculate time to search in seconds
						final long timeToSearch = (System.currentTimeMillis() - searchStart) / 1000L;
						// The lastUpdated and status text uses this pattern, and the scheduling
						// code below parses it with the same pattern, so both must change
						// together.
						final String time = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(System.currentTimeMillis()));
						ContentValues rowValues = new ContentValues();
						rowValues.put("lastUpdated", time);
						item.status = time;
						item.searchCount = 0;
						item.searchState = 0;

						List<TorrentItem> suggestions = new ArrayList<>();
						// At most the first 8 results are kept as suggestions.
						if (res instanceof BaseSearch.ResultList) {
							int i = 0;
							for (TorrentItem t : ((BaseSearch.ResultList) res).results) {
								suggestions.add(t);
								if (++i == 8)
									break;
							}
						}

						Bundle bundle = new Bundle();
						bundle.putString("search_term", searchTerm);
						bundle.putString("item_category", autoDownload ? "autoDownload" : "notifyOnly");
						bundle.putString("item_id", String.valueOf(item.id));
						bundle.putLong("quantity", limit);
						bundle.putLong("content_type", type);
						bundle.putInt("time", Math.min(90, (int) timeToSearch));
						bundle.putInt("results", suggestions.size());
						bundle.putString("site", res.url);
						bundle.putString("order", AppComponent.instance.config.getString("order"));

						// Any outcome that is neither ResultDone nor ResultList is cast to
						// ResultError, and its code picks the message shown.
						boolean success;
						if (res instanceof BaseSearch.ResultDone) {
							item.extra = getString(R.string.result_download_started);
							success = true;
						} else if (!(res instanceof BaseSearch.ResultList)) {
							String message;
							switch (((BaseSearch.ResultError) res).code) {
								case 1:
									// A non-empty remote "noAccessString" replaces the built-in
									// message for code 1.
									message = AppComponent.instance.config.getString("noAccessString");
									if (TextUtils.isEmpty(message)) {
										message = getString(R.string.result_cant_reach_websites);
									}
									break;
								case 3:
									message = getString(R.string.no_result_adult_content);
									break;
								case 4:
									message = getString(R.string.restricted_results);
									break;
								default:
									message = getString(R.string.result_no_torrents);
									break;
							}
							item.extra = message;
							success = false;
						} else {
							item.extra = suggestions;
							success = true;
						}

						// The result column holds a bencoded dictionary whose type is either
						// "message" or "torrents". ISO-8859-1 maps each byte to one char, so the
						// bytes survive the trip through a String.
						Map<String, Object> resultFields = new HashMap<>();
						if (item.extra instanceof String) {
							resultFields.put("type", "message");
							resultFields.put("message", item.extra);
						} else if (item.extra instanceof Collection) {
							//noinspection unchecked
							Collection<TorrentItem> items = (Collection<TorrentItem>) item.extra;
							List<Map<String, Object>> torrents = new ArrayList<>();
							for (TorrentItem t : items) {
								Map<String, Object> torrent = new HashMap<>();
								torrent.put("name", t.name);
								torrent.put("size", t.size);
								torrent.put("downloadUrl", t.path);
								torrent.put("source", t.source);
								torrents.add(torrent);
							}
							resultFields.put("type", "torrents");
							resultFields.put("torrents", torrents);
						}
						String resultText;
						try {
							resultText = new String(Bencode.encode(resultFields), StandardCharsets.ISO_8859_1);
						} catch (TorrentException.BencodeException ex) {
							resultText = null;
							ex.printStackTrace();
							CrashLogger.getInstance().recordException(ex);
						}
						rowValues.put("result", resultText);

						try {
							// The count goes up on every search, whatever the outcome, and is
							// saved as "count".
							rowValues.put("count", ++item.attemptCount);

							if (success) {
								synchronized (SearchService.this) {
									activeItems.remove(item);
								}
								item.active = false;
								rowValues.put("active", 0);
								bundle.putString("score", "SUCCESS");
							} else {
								// Failure notifications are shown on the first attempt and then on
								// every 100th: counts 1, 100 and 200 notify, while 2 and 150 do
								// not.
								if (item.attemptCount == 1 || item.attemptCount / 100 > 0 && item.attemptCount % 100 == 0) {
									showResultNotification(res, searchTerm);
								}

								// max_attempts is stored as a string and defaults to "1", so with
								// the default the second failed search (count 2) deactivates the
								// item. A value that does not parse throws, and the catch below
								// swallows it.
								if (item.attemptCount > Integer.parseInt(prefs.getString("max_attempts", "1"))) {
									item.active = false;
									rowValues.put("active", 0);
									synchronized (SearchService.this) {
										activeItems.remove(item);
									}
								}
								bundle.putString("score", "COUNT =" + item.attemptCount);
							}

							// Notification for a result list, the listener and analytics only run
							// when the store reports that at least one row was updated.
							if (TorrentStore.getInstance(getApplication()).updateRecord(item, rowValues) > 0) {

								if (res instanceof BaseSearch.ResultList) {
									showResultNotification(res, searchTerm);
								}
								SearchListener listener = SearchService.this.listener;
								if (listener != null) {
									listener.onResultsUpdated(item);
								}
								AnalyticsTracker.instance.logEvent("view_search_results", bundle);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					// Finds how long to wait until the next item is due: its last search time plus
					// INTERVALS_MS at its updateTime index. An item with an empty or unparsable
					// status contributes 0, so no wait happens. For example, a search at 10:00:00
					// with a 3600000 ms interval checked at 10:30 gives a 1800000 ms wait.
					long earliestTime = Long.MAX_VALUE;
					synchronized (SearchService.this) {
						for (ListItem item : activeItems) {
							long last = 0;
							if (!TextUtils.isEmpty(item.status)) {
								try {
									last = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss")
											.parse(item.status).getTime();
									last += ListItem.INTERVALS_MS[item.updateTime];
								} catch (ParseException e) {
									e.printStackTrace();
								}
							}
							earliestTime = Math.min(last, earliestTime);
						}
						if (earliestTime != 0 && earliestTime != Long.MAX_VALUE) {
							earliestTime -= System.currentTimeMillis();
						}
					}
					// A due time already in the past leaves a negative value, so there is no wait.
					// An empty activeItems leaves Long.MAX_VALUE, so there is no wait and the
					// outer loop ends.
					if (earliestTime > 0 && earliestTime != Long.MAX_VALUE) {
						try {
							synchronized (SearchService.this) {
								 // wait releases the monitor, so onSearchQueued can run and its
								 // notify() wakes this thread early.
								 SearchService.this.wait(earliestTime);
							}
						} catch (InterruptedException ex) {
							// An interrupt, as sent by onDestroy, leaves the search loop.
							ex.printStackTrace();
							break;
						}
					}
					// Items already marked queued, such as those added by onSearchQueued, or with
					// no status are always included. Other items are included only once their
					// interval has fully passed since the last search. If none qualify, the loop
					// recomputes the wait.
					synchronized (SearchService.this) {
						pendingItems.clear();
						for (ListItem li : activeItems) {
							if (li.active) {
								boolean update = true;
								if (!TextUtils.isEmpty(li.status) && li.searchState != 2) {
									DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
									try {
										Date d = df.parse(li.status);
										update = System.currentTimeMillis() - d.getTime() >= ListItem.INTERVALS_MS[li.updateTime];
									} catch (ParseException e) {
										e.printStackTrace();
									}
								}
								if (update) {
									li.searchState = 2;
									pendingItems.add(li);
									if (listener != null) {
										listener.onSearchStarted(li, null);
									}
								}
							}
						}
					}
				}
			}
			// Resets state so a later start command can begin a new pass.
			activeItems.clear();
			pendingItems.clear();
			searching = false;
			if (stopWhenDone) {
				stopSelf();
			}
		}
	}

	/**
	 * Logs one event per site attempt. The result value is 2 for a list along with its size, 3 for
	 * an error along with its code, and 1 otherwise.
	 */
	public static void reportSiteResult(BaseSearch.SearchOutcome res, ListItem item, int seconds) {
		Bundle bundle = new Bundle();
		bundle.putString("site", res.url);
		bundle.putString("keyword", item.keyword);
		bundle.putInt("type", item.fileType);
		bundle.putInt("time", seconds);
		if (res instanceof BaseSearch.ResultList) {
			bundle.putInt("result", 2);
			bundle.putInt("num", ((BaseSearch.ResultList) res).results.size());
		} else if (res instanceof BaseSearch.ResultError) {
			bundle.putInt("result", 3);
			bundle.putInt("reason", ((BaseSearch.ResultError) res).code);
		} else {
			bundle.putInt("result", 1);
		}
		AnalyticsTracker.instance.logEvent("siteResult", bundle);
	}

	/**
	 * Lowercases and trims the text. For fileType 2 it rewrites an episode marker to sNNeNN, then
	 * turns every non-word character or underscore except an apostrophe into a space and collapses
	 * runs of spaces. For example, "My Show 1x02" matches "1x02", gives season 1 and episode 2,
	 * becomes "my show  s01e02" and ends as "my show s01e02". "bob's_show!" becomes "bob's show".
	 * replaceAll writes the first match's numbers into every match.
	 */
	public static String normalizeKeyword(int fileType, String text) {
        text = text.trim().toLowerCase();
        if (fileType == 2) {
        	Pattern p = Pattern.compile("\\s+(season\\s*\\d+\\s*ep\\w*\\s*\\d+)|(\\d+\\s*x\\s*\\d+)|s\\s*\\d+\\s*e\\s*\\d+");
        	Matcher m = p.matcher(text);
        	if (m.find()) {
        		String s = m.group();
        		Matcher digits = Pattern.compile("\\d+").matcher(s);
        		if (digits.find()) {
            		int season = Integer.parseInt(digits.group());
            		if (digits.find()) {
            			int episode = Integer.parseInt(digits.group());
            			text = m.replaceAll(String.format(" s%02de%02d", season, episode));
            		}
        		}
        	}
        }
        return text.replaceAll("[\\W_&&[^']]", " ").replaceAll("\\s\\s+", " ").trim();
	}

	/**
	 * Returns false for a URL whose last character is '/'. For a non-magnet URL, it names the file
	 * after the last path segment, or after the first query parameter value that ends in .torrent.
	 * It fetches the file only if it is not already in the files directory. DownloadService is
	 * started only when the insert returns an id above -1. On any IOException, a chosen torrent
	 * file is deleted and false is returned.
	 */
	public final boolean startTorrentDownload(ListItem item, TorrentItem file, int type) throws TorrentException {
		String url = file.path;
        File torrentFile = null;
        try {
            if (url.lastIndexOf('/') >= url.length() - 1) {
                return false;
            }

            DownloadItem download;
            if (!url.startsWith("magnet")) {
            	Uri uri = Uri.parse(url);
                String name = uri.getLastPathSegment();
                Set<String> paramNames = uri.getQueryParameterNames();
                if (paramNames != null) {
					for (String param : paramNames) {
						param = uri.getQueryParameter(param);
						if (param != null && param.matches("(?i).+\\.torrent$")) {
							name = param;
							break;
						}
					}
				}
				if (name == null) {
                	return false;
				}
				File filesDir = getFilesDir();
				File candidate = new File(filesDir, name);
				// A name such as "../x" resolves outside filesDir and is rejected before anything
				// is written.
				if (!isInsideDir(filesDir, candidate)) {
					return false;
				}
				torrentFile = candidate;
				if (!torrentFile.exists()) {
					AppUtils.copyStream(torrentFile, AppUtils.openConnection2(url, null).getInputStream());
				}
				download = new DownloadItem(this, torrentFile);
			} else {
				download = new DownloadItem(url, this);
			}

			download.id = (int) TorrentStore.getInstance(getApplication()).insertTorrent(download);
			if (download.id > -1) {
				Map<String, Object> settings = new HashMap<>();
				// Only type 4 adds download_flags 1. The source is always written to the settings
				// file.
				if (type == 4) {
                    settings.put("download_flags", 1);
				}
				settings.put("source", file.source);
				AppUtils.writeBytes(new File(download.settingsFile), Bencode.encode(settings));

				Context context = getApplication();
				Intent intent = new Intent(context, DownloadService.class);
				intent.putExtra("downloadItem", download);
				context.startService(intent);
                if (listener != null) {
                    listener.onDownloadStarted(item, download);
                }
			}
			return true;
		} catch (IOException ex) {
        	ex.printStackTrace();
        	if (torrentFile != null) {
        		//noinspection ResultOfMethodCallIgnored
				torrentFile.delete();
			}
			return false;
		}
	}

	/**
	 * Compares canonical paths with a trailing separator, so "/a/files2/x" is not treated as
	 * inside "/a/files". An I/O error counts as outside.
	 */
	private static boolean isInsideDir(File dir, File file) {
		try {
			String base = dir.getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException ex) {
			return false;
		}
	}

	/**
	 * Maps one order character to a searcher builder. Safe-search, listener and blacklist settings
	 * are then applied to each builder the same way. Unknown characters throw
	 * IllegalArgumentException.
	 */
	public final BaseSearch createSite(ListItem item, char ch) {
		BaseSearch.Builder builder;
		switch (ch) {
		case '1':
			// Pirate Bay
			if (AppComponent.instance.config.getBoolean("usePirateBay")) {
			    builder = new PirateBaySearch2.Builder(item, typeOptions, this);
            } else {
				builder = new PirateBaySearch.Builder(item, typeOptions, this);
            }
			((PirateBaySearch2.Builder) builder).goodWords = goodWords;
			((PirateBaySearch2.Builder) builder).commentBadWords = badWords;
			break;
		case '2':
			builder = new Torrentz2Provider.Builder(item, typeOptions, this);
			break;
		case '9':
			builder = new TpbHtmlSearch.HtmlSearchBuilder(item, typeOptions, this);
			break;
		case '4':
			 builder = new ZooqleSearch.Factory(item, typeOptions, this);
			 break;
		case '5':
		 	builder = new TorrentDownloadSearch.TorrentDownloadFactory(item, typeOptions, this);
		 	break;
		case 'A':
            builder = new Torrentz2kProvider.Builder(item, typeOptions, this);
            break;
		case '7':
			builder = new TorlockSearch.TorlockFactory(item, typeOptions, this);
			break;
		case 'B':
			builder = new TpbJsonSearch.JsonSearchBuilder(item, typeOptions, this);
			break;
		case '8':
			builder = new Search1337x.Factory(item, typeOptions, this);
			break;
		case 'C':
			builder = new LimeTorrentsSearch.Builder(item, typeOptions, this);
			break;
		default:
			throw new IllegalArgumentException("No site for character " + ch);
	    }
		builder.filterAdult = safeSearch;
		builder.self().listener = this;
		builder.self().blacklist = restrictedKeywords;
		return builder.self().build();
	}

	/**
	 * A ResultDone shows nothing. A list and an error each show their own text. Every notification
	 * uses the same fixed id, so each one replaces the previous one.
	 */
	public final void showResultNotification(BaseSearch.SearchOutcome res, String searchTerm) {
		if (res instanceof BaseSearch.ResultDone) return;
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "Search");
		mBuilder.setSmallIcon(R.drawable.notification_icon);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		mBuilder.setContentTitle(getString(R.string.search_result_content, searchTerm));
		if (res instanceof BaseSearch.ResultList) {
			mBuilder.setContentText(getString(R.string.notif_title_suggestions_available));
		} else if (res instanceof BaseSearch.ResultError) {
			mBuilder.setContentText(getString(R.string.notif_title_search_complete));
		} else {
			return;
		}
		Intent mainIntent = new Intent(this, MainActivity.class);
		mainIntent.putExtra("page", 0);
		stackBuilder.addNextIntent(mainIntent);
		stackBuilder.addParentStack(MainActivity.class);
		mBuilder.setContentIntent(stackBuilder.getPendingIntent(0,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		mBuilder.setColor(ContextCompat.getColor(this, R.color.colorPrimary));
		mBuilder.setAutoCancel(true);
        mBuilder.setNumber(0);
		Notification notification = mBuilder.build();
		NotificationManagerCompat.from(this).notify(1180279985, notification);
	}

	/**
	 * Synchronized so that the notify() call holds the monitor and the list edits do not clash
	 * with the handler thread. While a search is running, the item is marked queued and merged
	 * into activeItems, and the rebuild after the wait picks it up. Otherwise this only starts the
	 * service, which searches what the store holds as active.
	 */
	@Override
	public final synchronized void onSearchQueued(ListItem item) {
		if (searching) {
			item.searchState = 2;
			int index = activeItems.indexOf(item);
			if (index >= 0) {
				activeItems.get(index).copyFrom(item);
			} else {
				activeItems.add(new ListItem(item));
			}
			notify();
		} else {
			startService(new Intent(this, SearchService.class));
		}
		if (listener != null) {
			listener.onSearchQueued(item);
		}
	}

	/**
	 * Lets clients bound in the same process reach the service instance directly.
	 */
	public final class LocalBinder extends Binder {
		public SearchService getService() {
			return SearchService.this;
		}
	}

	/**
	 * Joins lines without line breaks, uses the platform default charset and closes the stream
	 * when done.
	 */
	public static String readStream(InputStream in) throws IOException {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			return sb.toString();
		}
	}



	/**
	 * Reads the whole response body as one string using readStream.
	 */
	public static String readUrl(String theUrl) throws IOException {
		return readStream(AppUtils.openConnection2(theUrl, null)
				.getInputStream());
	}
}
