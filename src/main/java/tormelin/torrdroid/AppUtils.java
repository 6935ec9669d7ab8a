/*
 * Static helpers for a torrent app, covering recursive file system walks and probes, choosing a
 * download directory backed by the "storage_path" preference, formatting sizes, speeds and
 * durations, intents for opening files, URLs and web searches, magnet URI building, and HTTP
 * connections that follow redirects. getStorageDir tries the saved path first and then the ordered
 * candidates from getStorageDirs, checking each with hasFreeSpace. FileCopyTask copies or moves a
 * set of sources into one destination on its own thread. Another thread can read its progress from
 * volatile counters, and its listener, cast to TorrentItem, is told when the copy starts and when
 * it ends. MediaScanTask walks a file tree on a lazily created single-thread executor and hands
 * every regular file to the media scanner.
 */
package tormelin.torrdroid;

import android.app.Activity;
import android.app.Application;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import org.apache.commons.codec.binary.Base32;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import base.BaseActivity;
import crash.CrashLogger;
import app.torrent.TorrentItem;

public final class AppUtils
{
	/**
	 * Unit prefixes indexed by how many times a value was divided by 1024; the formatting loops
	 * stop at index 4, so "T" is the largest prefix and the index never runs past the array.
	 */
	public static final String[] SIZE_UNITS = { "", "K", "M", "G", "T" };
	public static final String DOWNLOAD_DIR = File.separator + "Download" + File.separator + "TorrDroid";
	public static final ExecutorService SINGLE_THREAD_EXECUTOR = Executors.newSingleThreadExecutor();

	/**
	 * Created by scanMedia on first use; volatile so that a thread reading it sees the executor
	 * assigned by another thread.
	 */
	public static volatile ExecutorService executor;

    public interface TaskListener
	{

	}

	/**
	 * Reports whether the path parent/name counts as not writable. A regular file is tested with
	 * canWrite, and a directory with entries is read-only if any descendant is. An empty directory
	 * is probed by deleting it, so a writable empty directory is removed as a side effect. A
	 * missing path counts as writable, which uniqueFileName relies on to accept a free name.
	 */
	public static boolean isReadOnlyTree(File parent, String name)
	{
		final boolean result;
		File file = new File(parent, name);

		if(file.isFile())
			result = !file.canWrite();
		else if(file.isDirectory())
		{
			String[] filelist = file.list();
			// list() returns null when the directory can't be listed, and that case is probed the
			// same way as an empty one.
			if(filelist == null || filelist.length == 0)
				result = !file.delete();
			else
			{
				//recursively check directory
				for(String filename : filelist)
				{
					// Stops at the first read-only descendant without visiting the rest.
					if(isReadOnlyTree(file, filename))
					{
						result = true;
						return result;
					}
				}
				result = false;
			}
		}
		else
			result = false;

		return result;
	}

	/**
	 * Matches the torrents table on either the last path segment as fileName or the whole string
	 * as directory. For example, "/a/b/x.torrent" matches fileName "x.torrent" or directory
	 * "/a/b/x.torrent". Any matching row gives true.
	 */
	public static boolean isTorrentStored(Context context, String torrentUrl)
	{
		if(TextUtils.isEmpty(torrentUrl))
			return false;

		String path = torrentUrl.substring(torrentUrl.lastIndexOf(File.separator) + 1);
		String[] whereArgs = {path, torrentUrl};

		SQLiteDatabase db;
		// The shared helper instance is obtained under the DatabaseHelper class lock.
		synchronized(DatabaseHelper.class)
		{
			db = DatabaseHelper.getInstance(context).getReadableDatabase();
		}

		Cursor cursor = db.query("torrents", new String[] { "directory" }, "fileName=? or directory=?", whereArgs, null, null, null);

		try
		{
			if(cursor != null && cursor.moveToFirst())
				return true;
		}
		finally
		{
			// The finally block closes the cursor on the early true return as well.
			if(cursor != null)
				cursor.close();
		}

		return false;
	}

	/**
	 * Builds a VIEW intent from a FileProvider content URI and a MIME type guessed from the
	 * extension. When no activity can handle it, a dialog is shown instead, with a media-specific
	 * message for audio or video types and a positive button wired to PlayStoreLinkListener with
	 * the extension.
	 */
	public static void openFile(Activity activity, File file)
	{
		int buttonText = R.string.search_in_play_store;
		String fileName = file.getName();

		Intent intent = new Intent(Intent.ACTION_VIEW);
		// 0x10000001
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);

		String mime;
		// Takes the lowercased text after the last dot; with no dot, lastIndexOf gives -1, so the
		// whole name becomes the extension, as in "README" turning into "readme".
		String ext = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();

		MimeTypeMap mimeMap = MimeTypeMap.getSingleton();
		// Unknown extensions give a null MIME type, and the intent is then sent with a null type.
		mime = mimeMap.getMimeTypeFromExtension(ext);

		try
		{
			// FileProvider.getUriForFile throws IllegalArgumentException for a file outside the
			// provider's configured paths; only ActivityNotFoundException is caught here, so that
			// exception reaches the caller.
			Uri uri = FileProvider.getUriForFile(activity, "tormelin.torrdroid.provider", file);
			intent.setDataAndType(uri, mime);
			activity.startActivity(intent);
		}
		catch(ActivityNotFoundException e)
		{
			int messageText = R.string.no_activity;
			if((mime != null) && ((mime.toLowerCase().startsWith("video")) || (mime.toLowerCase().startsWith("audio"))))
				messageText = R.string.no_activity_media;
			else if(ext == null)
				buttonText = R.string.ok;

			final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(messageText);

			PlayStoreLinkListener clickListener = new PlayStoreLinkListener(activity, buttonText, ext); 
			builder.setPositiveButton(buttonText, clickListener);

			builder.show();

			e.printStackTrace();
		}
	}

	/**
	 * Same provider authority as openFile, but returns null instead of throwing when the file
	 * can't be mapped.
	 */
	public static Uri getFileAuthorityUri(Context context, File file)
	{
		try
		{
			return FileProvider.getUriForFile(context, "tormelin.torrdroid.provider", file);
		}
		catch(IllegalArgumentException e)
		{
			// The file lies outside the provider's paths.
			return null;
		}
	}

	public static void openUrl(final Context context, String url)
	{
		// FLAG_ACTIVITY_NEW_TASK is required when the given context is not an Activity.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		context.startActivity(intent);
	}

	/**
	 * Strips commas before parsing, so "1,234" gives 1234. Null or empty input gives 0, and so
	 * does any string Integer.parseInt rejects, including values above Integer.MAX_VALUE.
	 */
	public static int parseCount(String count)
	{
		int result;

		try
		{
			if(TextUtils.isEmpty(count))
			{
				result = 0;
			}else
			{
				result = Integer.parseInt(count.replaceAll(",", ""));
			}
		}
		catch(NumberFormatException e)
		{
			e.printStackTrace();
			result = 0;
		}

		return result;
	}

	/**
	 * Each call queues a MediaScanTask on one shared single-thread executor, so scans run one
	 * after another rather than in parallel.
	 */
	public static void scanMedia(Application app, File file)
	{
		if(executor == null)
		{
			executor = Executors.newSingleThreadExecutor();
		}

		new MediaScanTask(app, file).executeOnExecutor(executor, new Void[0]);
	}

	/**
	 * Shows the dialog immediately and returns it; the OK button has no listener, so it only
	 * dismisses.
	 */
	public static AlertDialog buildMessageDialog(Context context, String message)
	{
		final String text_ok = context.getString(R.string.ok);

		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(message);
		builder.setPositiveButton(text_ok, null);
		return builder.show();
	}

	/**
	 * Turns seconds into a short string showing the two largest units. Negative values and
	 * anything over two years give the locale's infinity symbol. For example, 90 gives "1m 30s",
	 * 3700 gives "1h 1m", and 60 gives "60s" because the minute branch needs more than 60.
	 */
	public static String formatDuration(long duration)
	{
		String result;

		if(duration < 0)
		{
			result = DecimalFormatSymbols.getInstance().getInfinity();
		}
		else if(duration == 0)
		{
			result= "0s";
		}
		else if(duration >= 31536000)
		{
			// 31536000 is 365 days in seconds; doubled it is 63072000, which still fits in int
			// arithmetic.
			if(duration > 31536000 * 2)
			{
				result = DecimalFormatSymbols.getInstance().getInfinity();
			}
			else
			{
				// For example, 40000000 s is 462 days, which gives "1y 97d".
				result = String.format("%dy %dd", TimeUnit.SECONDS.toDays(duration) / 365, TimeUnit.SECONDS.toDays(duration) % 365);
			}
		}
		else if(duration >= 86400)
		{
			// For example, 90000 s is 25 hours, which gives "1d 1h".
			result = String.format("%dd %dh", TimeUnit.SECONDS.toHours(duration) / 24, TimeUnit.SECONDS.toHours(duration) % 24);
		}
		else if(duration >= 3600)
		{
			result = String.format("%dh %dm", TimeUnit.SECONDS.toMinutes(duration) / 60, TimeUnit.SECONDS.toMinutes(duration) % 60);
		}
		else if(duration > 60)
		{
			result = String.format("%dm %ds", duration / 60, duration % 60);
		}
		else
		{
			result = String.format("%ds", duration);
		}

		return result;
	}

	/**
	 * Null text returns false without touching the file. Otherwise the file is overwritten using
	 * FileWriter's default charset, and the result is true once the write succeeds. A failure on
	 * close is only logged and leaves the result unchanged.
	 */
	public static boolean writeText(File file, String text)
	{
		boolean result;
		
		if(text == null)
		{
			result = false;
		}
		else	// null checked
		{
			FileWriter writer = null;

			try
			{
				writer = new FileWriter(file);
				writer.write(text);

				result = true;
			}
			catch(IOException e)
			{
				e.printStackTrace();
				result = false;
			}
			finally
			{
				if(writer != null)
				{
					try
					{
						writer.close();
					}
					catch(IOException e)
					{
						e.printStackTrace();
					}
				}
			}
		}

		return result;
	}

	/**
	 * Null returns false without touching the file. Otherwise the whole array overwrites the file,
	 * and try-with-resources closes the stream. A write failure is logged, sent to CrashLogger and
	 * gives false.
	 */
	public static boolean writeBytes(File file, byte[] buffer)
	{
		final boolean result;

		if(buffer == null)
		{
			result = false;
		}
		else	// null checked
		{
			boolean success;
			int length = buffer.length;

			try(FileOutputStream output = new FileOutputStream(file);)
			{
				output.write(buffer, 0, length);
				success = true;
			}
			catch(IOException e)
			{
				e.printStackTrace();
				CrashLogger.getInstance().recordException(e);
				success = false;
			}

			result = success;
		}

		return result;
	}

	/**
	 * Reads the string as Base32 text, decodes it to bytes and renders them as lowercase hex. Each
	 * Base32 character carries 5 bits, so 32 characters become 20 bytes and then 40 hex digits.
	 */
	public static String compressToHex(String toCompress) throws IllegalArgumentException
	{
		byte[] input = toCompress == null ? null : toCompress.getBytes(StandardCharsets.UTF_8);
		// Base32 to bytes. Null returns null and an empty string returns "".
		if(input != null && input.length != 0)
		{
			input = new Base32().decode(input);
		}

		return toHex(input);
	}

	/**
	 * Writes two lowercase hex digits per byte, high nibble first. The masks strip sign extension,
	 * so byte -85 (0xab) gives "ab".
	 */
	public static String toHex(byte[] data)
	{
		if(data == null)
		{
			return null;
		}

		StringBuilder hex = new StringBuilder();
		for(byte b : data)
		{
			hex.append(Character.forDigit((b & 0xf0) >> 4, 16));
			hex.append(Character.forDigit(b & 0xf, 16));
		}

		return hex.toString();
	}

	/**
	 * Returns null unless the set is non-null, the destination is not itself one of the sources,
	 * and the destination exists or can be created and is readable and writable. The constructor
	 * always sets async, so the copy runs on a new thread and this method returns at once.
	 */
	public static FileCopyTask startCopy(HashSet copiedFiles, File destination, FileCopyTask.CopyListener listener, boolean moved)
	{
		if(copiedFiles != null && destination != null && !copiedFiles.contains(destination)
				&& (destination.isDirectory() || destination.mkdirs())
				&& destination.canRead() && destination.canWrite())
		{
			FileCopyTask task = new FileCopyTask(copiedFiles, destination, listener, moved);
			// running must be true before run starts, because copyRecursive stops writing and
			// throws a cancellation as soon as it reads false.
			synchronized(task)
			{
				if(!task.running)
				{
					task.running = true;
					if(task.async)
					{
						Thread thread = new Thread(task);
						thread.start();
					}else
					{
						task.run();
					}
				}
			}

			return task;
		}

		return null;
	}

	/**
	 * Copies in 1 KB chunks and overwrites the destination. Closing the BufferedInputStream also
	 * closes the caller's input stream.
	 */
	public static void copyStream(File destination, InputStream input) throws IOException
	{
		try(
				BufferedInputStream bis = new BufferedInputStream(input);
				FileOutputStream out = new FileOutputStream(destination))
		{
			int current = 0;
			byte[] data = new byte[1024];
			while((current = bis.read(data)) != -1)
			{
				out.write(data, 0, current);
			}
		}
	}

	/**
	 * Produces "magnet:?xt=urn:btih:" plus the hash, an optional URL-encoded dn, and one
	 * URL-encoded tr per tracker; each tracker element must be a String because of the cast. With
	 * no trackers, a fixed set of tr parameters is appended. URLEncoder turns a space into "+", so
	 * the name "a b" gives "&dn=a+b".
	 */
	public static String buildMagnetUri(String name, String hash, ArrayList trackers)
	{
		try
		{
			StringBuilder uri = new StringBuilder();
			uri.append("magnet:?xt=urn:btih:").append(hash);
			if(name != null && !name.isEmpty())
				uri.append("&dn=").append(URLEncoder.encode(name, "UTF-8"));

			if(trackers != null && !trackers.isEmpty())
			{
				for(Object key : trackers)
					uri.append("&tr=").append(URLEncoder.encode((String) key, "UTF-8"));
			}
			else
				uri.append("&tr=http%3A%2F%2Ftracker.trackerfix.com:80%2Fannounce&tr=udp%3A%2F%2F9.rarbg.com:2710%2Fannounce&tr=udp%3A%2F%2F9.rarbg.me:2710%2Fannounce&tr=udp%3A%2F%2F9.rarbg.to:2710%2Fannounce&tr=udp%3A%2F%2Fcoppersurfer.tk:6969%2Fannounce&tr=udp%3A%2F%2Feddie4.nl:6969%2Fannounce&tr=udp%3A%2F%2Fexodus.desync.com:6969&tr=udp%3A%2F%2Fglotorrents.pw:6969%2Fannounce&tr=udp%3A%2F%2Fopen.demonii.com:1337&tr=udp%3A%2F%2Fp4p.arenabg.ch:1337%2Fannounce&tr=udp%3A%2F%2Fp4p.arenabg.com:1337&tr=udp%3A%2F%2Ftorrent.gresille.org:80%2Fannounce&tr=udp%3A%2F%2Ftracker.aletorrenty.pl:2710%2Fannounce&tr=udp%3A%2F%2Ftracker.coppersurfer.tk:6969%2Fannounce&tr=udp%3A%2F%2Ftracker.glotorrents.com:6969%2Fannounce&tr=udp%3A%2F%2Ftracker.internetwarriors.net:1337&tr=udp%3A%2F%2Ftracker.leechers-paradise.org:6969%2Fannounce&tr=udp%3A%2F%2Ftracker.openbittorrent.com:80%2Fannounce&tr=udp%3A%2F%2Ftracker.opentrackr.org:1337%2Fannounce&tr=udp%3A%2F%2Fzer0day.ch:1337%2Fannounce");

			return uri.toString();
		}
		catch(UnsupportedEncodingException e)
		{
			// UTF-8 is always supported by the Java platform, so this branch and the null return
			// are not reached in practice.
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Works depth-first, deleting children before their parent because only an empty directory can
	 * be deleted. Every delete result is ignored.
	 */
	public static void deleteRecursive(File fileOrDirectory)
	{
		if(fileOrDirectory.isDirectory())
		{
			File[] files = fileOrDirectory.listFiles();
			if(files != null)
			{
				for(File child : files)
					deleteRecursive(child);
			}
		}

		fileOrDirectory.getAbsoluteFile().delete();
	}

	/**
	 * Tries the system web-search intent first. If nothing handles it, the failure is recorded and
	 * a web search results page is opened with the query URI-encoded. If that second start also
	 * finds no activity, its ActivityNotFoundException goes to the caller.
	 */
	public static void webSearch(BaseActivity context, String query) throws ActivityNotFoundException
	{
		try
		{
			Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
			intent.putExtra(SearchManager.QUERY, query);
			context.startActivity(intent);
		}
		catch(ActivityNotFoundException e)
		{
			e.printStackTrace();
			CrashLogger.getInstance().recordException(e);
			Uri uri = Uri.parse("https://www.google.co.in/search?q=" + Uri.encode(query));
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			intent.addCategory(Intent.CATEGORY_BROWSABLE);
			context.startActivity(intent);
		}
	}

	public static int dpToPx(Context context, float dp)
	{
		// Multiplies by display density and truncates, so 10 dp at density 2.75 gives 27.5 and
		// then 27.
		float px = dp * context.getResources().getDisplayMetrics().density;
		return (int) px;
	}

	/**
	 * Sizes the array from file.length() and loops because a single read may return fewer bytes
	 * than requested. An IOException gives null, and the stream is closed in every case.
	 */
	public static byte[] readBytes(File file)
	{
		BufferedInputStream input = null;
		byte[] bytes;
		try
		{
			input = new BufferedInputStream(new FileInputStream(file));

			int offset = 0;
			int size = (int) file.length();

			bytes = new byte[size];
			
			while(offset < size)
				offset += input.read(bytes, offset, size - offset);

		}
		catch(IOException e)
		{
			e.printStackTrace();
			bytes = null;
		}
		finally
		{
			if(input != null)
			{
				try
				{
					input.close();
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		return bytes;
	}

	/**
	 * Divides by 1024 until the value is under 1024 or the unit reaches "T", then prints one
	 * decimal in the default locale. For example, 1536 gives "1.5KB/s", or "1.5KB" when perSecond
	 * is false, and a comma locale prints "1,5KB/s".
	 */
	public static String formatSpeed(double speedInBps, boolean perSecond)
	{
		int i = 0;
		while(speedInBps >= 1024 && i < 4)
		{
			speedInBps /= 1024;
			i++;
		}

		return perSecond
				? String.format(Locale.getDefault(), "%.1f%sB/s", speedInBps, SIZE_UNITS[i])
				: String.format(Locale.getDefault(), "%.1f%sB", speedInBps, SIZE_UNITS[i]);
	}

	/**
	 * Same scaling without a per-second suffix; 5000000 is divided twice to about 4.77 and printed
	 * as "4.8MB", and 0 gives "0.0B".
	 */
	public static String formatSize(double size)
	{
		int i = 0;
		while(size >= 1024 && i < 4)
		{
			size /= 1024;
			i++;
		}

		return String.format(Locale.getDefault(), "%.1f%sB", size, SIZE_UNITS[i]);
	}

	/**
	 * Gives the same output as formatSpeed with perSecond set to true.
	 */
	public static String formatRate(double rate)
	{
		int i = 0;
		while(rate >= 1024 && i < 4)
		{
			rate /= 1024;
			i++;
		}

		return String.format(Locale.getDefault(), "%.1f%sB/s", rate, SIZE_UNITS[i]);
	}

	public static String resolveUrl(String url, String redirectUrl)
	{
		if(redirectUrl.startsWith("/"))
		{
			int p = url.indexOf("/", url.indexOf("//") + 2);
			String domain = p > 0 ? url.substring(0, p) : url;
			url = domain + redirectUrl;
		}
		else
		{
			url = redirectUrl;
		}

		return url;
	}

	/**
	 * Appends every regular file beneath the path to result, creating the list if it is null;
	 * directories themselves are never added. A null path returns null, and a path that doesn't
	 * exist returns result unchanged, possibly null. The recursive calls ignore their return value
	 * because they fill the same list.
	 */
	public static List<File> listFilesRecursive(File fileOrDirectory, List<File> result)
	{
		if(fileOrDirectory == null)
		{
			result = null;
		}
		else if(fileOrDirectory.exists())
		{
			if(result == null)
			{
				result = new ArrayList<>();
			}

			if(fileOrDirectory.isDirectory())
			{
				File[] files = fileOrDirectory.listFiles();
				if(files != null)
				{
					for(File child : files)
					{
						listFilesRecursive(child, result);
					}
				}
			}
			else
			{
				result.add(fileOrDirectory);
			}
		}

		return result;
	}

	public static long getFreeSpace(File file)
	{
		long available = 0;

		// StatFs needs an existing path, so the walk climbs to the nearest existing ancestor of a
		// path not yet created.
		while(file != null && !file.exists())
		{
			file = file.getParentFile();
		}

		if(file == null)
		{
			// When no ancestor exists, the case is recorded and 0 bytes are reported.
			CrashLogger.getInstance().recordException(new TorrentException(String.format("file is null, impossible !")));
		}
		else
		{
			String path = file.getAbsolutePath();
			StatFs stat = new StatFs(path);
			available = stat.getAvailableBytes();
		}

		return available;
	}

	/**
	 * Looks first at the saved preference path and then at getStorageDirs' candidates in order. A
	 * directory qualifies if it exists or can be created and is writable, and the first one with
	 * requiredSpace free is returned. If a writable directory lacked space, NoFreeSpaceException
	 * is thrown; if none was writable, FileException is thrown.
	 */
	public static File getStorageDir(Context context, long requiredSpace) throws TorrentException
	{
		File storageDir = null;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String path = prefs.getString("storage_path", null);
		boolean noFreeSpaceException = false;

		if(path != null)
		{
			storageDir = new File(path);
			if(storageDir.exists() || storageDir.mkdirs())
			{
				if(storageDir.canWrite())
				{
					if(hasFreeSpace(storageDir, requiredSpace))
					{
						return storageDir;
					}

					noFreeSpaceException = true;
				}
			}
		}

		ArrayList dirs = getStorageDirs(context);
		// Drops the saved directory so it isn't checked twice; when no path is stored this removes
		// null, which just finds nothing.
		dirs.remove(storageDir);

		for(int i = 0; i < dirs.size(); i++)
		{
			storageDir = (File) dirs.get(i);

			if(storageDir.exists() || storageDir.mkdirs())
			{
				if(storageDir.canWrite())
				{
					// While no path is stored, each writable candidate is saved in turn. The
					// preference therefore ends up naming the directory returned, or the last
					// writable one if none had space. apply writes asynchronously.
					if(path == null)
					{
						SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
						editor.putString("storage_path", storageDir.getAbsolutePath());
						editor.apply();
					}

					if(hasFreeSpace(storageDir, requiredSpace))
					{
						return storageDir;
					}

					noFreeSpaceException = true;
				}
			}
		}

		if(noFreeSpaceException)
		{
			throw new TorrentException.NoFreeSpaceException(0);
		}

		throw new TorrentException.FileException("couldn't create any directory");
	}

	/**
	 * Climbs to the nearest existing ancestor as getFreeSpace does, then compares that
	 * filesystem's available bytes with desiredSize. A desiredSize of 0 is met by any existing
	 * ancestor, and no ancestor at all gives false.
	 */
	public static boolean hasFreeSpace(File file, long desiredSize)
	{
		String path = file.getAbsolutePath();

		while(file != null && !file.exists())
		{
			file = file.getParentFile();
		}

		if(file == null)
		{
			CrashLogger.getInstance().recordException(new TorrentException(String.format("file %s is null, impossible !", path)));
			return false;
		}

		path = file.getAbsolutePath();
		StatFs stat = new StatFs(path);
		return stat.getAvailableBytes() >= desiredSize;
	}

	/**
	 * Lists a single level only, never recursing. Null entries are skipped, and a missing or
	 * non-directory path gives an empty list.
	 */
	public static ArrayList listFilteredFiles(File dir, FileFilter filter)
	{
		ArrayList files = new ArrayList();

		if(dir != null && dir.exists() && dir.isDirectory())
		{
			File[] fileList = dir.listFiles(filter);

			if(fileList != null)
			{
				for(File file : fileList)
				{
					if(file != null)
					{
						files.add(file);
					}
				}
			}
		}

		return files;
	}

	/**
	 * Returns the absolute path of the first getStorageDirs candidate that exists or can be
	 * created and is writable, without any free-space check. Returns null when none qualifies.
	 */
	public static String getWritableDir(Context context)
	{
		ArrayList<File> list = getStorageDirs(context);
		for(File dir : list)
		{
			if(dir.exists() || dir.mkdirs())
			{
				if(dir.canWrite())
				{
					return dir.getAbsolutePath();
				}
			}
		}

		return null;
	}

	public static String uniqueFileName(File parentDir, String fileName)
	{
		// Inserts "(1)" before the last extension, so "movie.mkv" becomes "movie(1).mkv",
		// "archive.tar.gz" becomes "archive.tar(1).gz" and "notes" becomes "notes(1)". The
		// unchanged name is never returned.
		String newName = fileName.trim().replaceFirst("(\\.\\w+)?$", "(1)$1");

		// A name is accepted when isReadOnlyTree reports false, which covers both a missing path
		// and an existing writable one.
		if(isReadOnlyTree(parentDir, newName))
		{
			for(int i = 1; i != 10; i = i + 1)
			{
				// Rewrites the digits inside the final parentheses, trying "(2)" through "(10)".
				// If all nine are rejected, an Error is thrown.
				newName = newName.replaceFirst("(?<=\\()(\\d)+(?=\\)(\\.\\w+)?$)", String.valueOf(i + 1));
				if(!isReadOnlyTree(parentDir, newName))
					return newName;
			}

			throw new Error();
		}

		return newName;
	}

	/**
	 * Returns the text after the last dot without the dot, so "a.tar.gz" gives "gz". A name with
	 * no dot, a trailing dot or no text gives "".
	 */
	public static String getExtension(String name)
	{
		if(!TextUtils.isEmpty(name))
		{
			final int len = name.length();
			final int dotPos = name.lastIndexOf(".");
			if(dotPos >= 0 && dotPos < len - 1)
			{
				return name.substring(dotPos + 1, len);
			}
		}

		return "";
	}

	/**
	 * Unlike listFilesRecursive, existence is not checked, so a missing path is not a directory
	 * and is added as if it were a file. A directory that can't be listed leaves the collection
	 * unchanged.
	 */
	public static ArrayList<File> collectFiles(File file, ArrayList<File> collection)
	{
		if(collection == null) collection = new ArrayList<>();

		if(file.isDirectory())
		{
			File[] subFiles = file.listFiles();
			if(subFiles == null)
				return collection;

			for(File subFile : subFiles)
			{
				if(subFile != null)
				{
					collectFiles(subFile, collection);
				}
			}
		}
		else
		{
			collection.add(file);
		}

		return collection;
	}

	/**
	 * Builds a fresh list at each level and merges it upward, returning regular files only. A null
	 * or empty path, or a directory that can't be listed, gives an empty list.
	 */
	public static ArrayList<File> listFilesDeep(String dirPath)
	{
		ArrayList<File> result = new ArrayList<File>();

		if(dirPath == null || dirPath.isEmpty()) return result;

		File[] files = new File(dirPath).listFiles();

		if(files == null) return result;

		for(File file : files)
		{
			if(file.isDirectory())
			{
				result.addAll(listFilesDeep(file.getAbsolutePath()));
			}
			else
			{
				result.add(file);
			}
		}

		return result;
	}

	/**
	 * Storage volume roots: the primary one first, then each secondary volume.
	 */
	public static ArrayList<String> listStorageRoots(Context context)
	{
		ArrayList<String> roots = new ArrayList<>();
		roots.add(Environment.getExternalStorageDirectory().getAbsolutePath());
		File[] files = context.getExternalFilesDirs(null);
		// Index 0 of getExternalFilesDirs is the primary volume, already covered above. Each later
		// entry is an app-specific folder on a secondary volume, trimmed at "/Android/data/" to
		// its volume root, for example "/storage/XXXX-XXXX/Android/data/pkg/files" becomes
		// "/storage/XXXX-XXXX".
		for(int i = 1; i < files.length; i++)
		{
			if(files[i] == null) continue;
			String filesDir = files[i].getAbsolutePath();
			int p = filesDir.indexOf("/Android/data/");
			roots.add(p == -1 ? filesDir : filesDir.substring(0, p));
		}
		return roots;
	}

	/**
	 * Returns candidates in priority order. For each secondary volume comes its TorrDroid folder
	 * and then that volume's app-specific folder. After those come the primary volume's shared
	 * TorrDroid folder and, last, the primary app-specific folder. Callers take the first usable
	 * entry, so secondary volumes are tried before the primary one.
	 */
	public static ArrayList getStorageDirs(Context context)
	{
		ArrayList directories = new ArrayList();
		File[] files = context.getExternalFilesDirs(null);

		for(int i = 1; i < files.length; i++)
		{
			File dir = files[i];

			if(dir == null)
			{
				continue;
			}

			String filesDir = dir.getAbsolutePath();
			final int p = filesDir.indexOf("/Android/data/");

			if(p != -1)
			{
				String baseDir = filesDir.substring(0, p);

				// Build.VERSION_CODES.R is Android 11; from there on the folder goes under the
				// volume's Download directory, giving "<root>/Download/TorrDroid", and before it
				// sits directly at "<root>/TorrDroid".
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
				{
					StringBuilder path = new StringBuilder();
					path.append(baseDir);
					path.append(DOWNLOAD_DIR);
					directories.add(new File(path.toString()));
				}
				else
				{
					directories.add(new File(baseDir, "TorrDroid"));
				}
			}

			// The app-specific folder is added even when its path lacks the "/Android/data/"
			// marker.
			directories.add(dir);
		}

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
		{
			directories.add(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "TorrDroid"));
		}
		else
		{
			directories.add(new File(Environment.getExternalStorageDirectory(), "TorrDroid"));
		}

		// getExternalFilesDirs may return null entries for unavailable volumes, hence the checks
		// on index 0 here and on later entries above.
		File defaultDir = files[0];

		if(defaultDir != null)
		{
			directories.add(defaultDir);
		}

		return directories;
	}



	/**
	 * Sums regular-file lengths through all subdirectories. Null, a missing path, or a directory
	 * that can't be listed contributes 0.
	 */
	public static long computeSize(File f)
	{
		if(f == null)
			return 0;

		long size = 0;

		if(f.isDirectory())
		{
			File[] files = f.listFiles();
			if(files != null)
			{
				for(File file : files)
					size += AppUtils.computeSize(file);
			}
		}
		else if(f.isFile())
			size += f.length();

		return size;
	}

	/**
	 * Opens a connection wrapped by Firebase Performance instrumentation, adds browser-like
	 * headers and an optional Referer, and sets 10-second connect and read timeouts.
	 * getResponseCode sends the request, so the connection returned is already connected. A 301,
	 * 302 or 303 with a Location header is resolved against the current URL and reopened
	 * recursively, with the current URL as Referer. Any other status is returned to the caller
	 * as-is.
	 */
	public static URLConnection openConnection2(String url, String baseUrl) throws IOException
	{
		HttpURLConnection conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument((new URL(url)).openConnection());
		conn.addRequestProperty("Accept-Language", "en-US,en;q=0.8");
		conn.addRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) Firefox/70.0");
		conn.addRequestProperty("Upgrade-Insecure-Requests", "1");
		conn.addRequestProperty("Connection", "keep-alive");

		if(baseUrl != null)
			conn.addRequestProperty("Referer", baseUrl);

		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);

		int responseCode = conn.getResponseCode();
		if(responseCode == HttpURLConnection.HTTP_MOVED_PERM
				|| responseCode == HttpURLConnection.HTTP_MOVED_TEMP
				|| responseCode == HttpURLConnection.HTTP_SEE_OTHER)
		{
			// Both spellings of the header name are tried.
			String redirectUrl = conn.getHeaderField("location");

			if(redirectUrl == null)
				redirectUrl = conn.getHeaderField("Location");

			if(redirectUrl != null)
			{
				redirectUrl = AppUtils.resolveUrl(url, redirectUrl);
				return openConnection2(redirectUrl, url);
			}
		}

		return conn;
	}

	/**
	 * Copies or moves a set of files into one destination while exposing progress. errorCode
	 * follows errorFor's table: 0 success, 1 invalid path, 2 folder not created, 3 cancelled, 4
	 * unexpected error, 5 no free space. Setting running to false from another thread cancels the
	 * copy.
	 */
	public static final class FileCopyTask implements Runnable
	{
		public final HashSet sources;
		public volatile boolean completed;
		public volatile boolean running;
		public int errorCode;

		/**
		 * Only the copying thread writes this; volatile lets getProgress on another thread see
		 * current values.
		 */
		public volatile long bytesCopied;
		public long totalBytes;

		public final File destination;
		public final boolean move;
		public final boolean async;

		public CopyListener listener;

		public FileCopyTask(HashSet sources, File destination, CopyListener listener, boolean move)
		{
			// Copies the caller's set, so later changes to it don't alter which files this task
			// moves.
			this.sources = new HashSet(sources);
			this.destination = destination;
			this.move = move;
			this.async = true;
			this.listener = listener;
		}

		public interface CopyListener
		{
		}

		/**
		 * Sums the source sizes, checks that the destination is not a source and exists or can be
		 * created, then compares free space. totalBytes is added to rather than reset, so prepare
		 * must run only once per task, as run does.
		 */
		public void prepare()
		{
			Iterator it = this.sources.iterator();

			while(it.hasNext())
			{
				File file = (File) it.next();
				this.totalBytes += AppUtils.computeSize(file);
			}

			if(this.sources.contains(this.destination)
					|| !this.destination.exists() && !this.destination.mkdirs())
			{
				this.errorCode = 1;
			}
			else
			{
				long freeSpace = AppUtils.getFreeSpace(this.destination);
				if(freeSpace < this.totalBytes)
				{
					this.errorCode = 5;
				}
				else
				{
					this.errorCode = 0;
				}
			}
		}

		/**
		 * Stores the code and wraps an English message in an IOException for the caller to throw.
		 * Code 0 reads, for example, "1 file has been moved successfully" or "3 files have been
		 * copied successfully". An unknown code gives an empty message.
		 */
		public IOException errorFor(int error)
		{
			this.errorCode = error;
			String message = "";
			switch(error)
			{
				case 0:
					int count = this.sources.size();
					message = String.format("%d file%s been %s successfully", new Object[]{Integer.valueOf(count), count == 1?" has":"s have", this.move?"moved":"copied"});
					break;
				case 1:
					message = "Invalid source or destination path";
					break;
				case 2:
					message = "Unable to create folder in destination path";
					break;
				case 3:
					message = "Transfer was cancelled";
					break;
				case 4:
					message = "Unexpected error while copying";
					break;
				case 5:
					message = "No free space";
			}

			return new IOException(message);
		}

		/**
		 * A directory is recreated under dest with the same name, and its children are copied into
		 * it. A file is streamed in 10 KB chunks, overwriting any target of the same name. IO
		 * errors propagate, and both streams are closed in the finally block.
		 */
		public void copyRecursive(File f, File dest) throws IOException
		{
			if(f.isDirectory())
			{
				File dir = new File(dest, f.getName());
				if(!dir.exists() && !dir.mkdirs())
				{
					throw this.errorFor(2);
				}

				File[] children = f.listFiles();
				if(children != null)
				{
					int childCount = children.length;

					for(int i = 0; i < childCount; ++i)
					{
						File file = children[i];
						if(file != null)
						{
							this.copyRecursive(file, dir);
						}
					}
				}
			}
			else if(f.isFile())
			{
				BufferedInputStream input = null;
				FileOutputStream outFile = null;

				try
				{
					byte[] buffer = new byte[10240];
					input = new BufferedInputStream(new FileInputStream(f));

					File target = new File(dest, f.getName());
					outFile = new FileOutputStream(target);

					int len;
					// The running check comes after each read, so a cancel stops mid-file and the
					// target is left partly written.
					while(-1 != (len = input.read(buffer)) && this.running)
					{
						outFile.write(buffer, 0, len);
						this.bytesCopied += (long) len;
					}
				}
				finally
				{
					if(input != null)
					{
						try
						{
							input.close();
						}
						catch(IOException e)
						{
							e.printStackTrace();
						}
					}

					if(outFile != null)
					{
						try
						{
							outFile.close();
						}
						catch(IOException e)
						{
							e.printStackTrace();
						}
					}
				}
			}

			// Checked after every entry, so a cancel anywhere in the tree surfaces as code 3.
			if(!this.running)
			{
				throw this.errorFor(3);
			}
		}

		/**
		 * Runs prepare and stops if it set an error; the finally block still notifies the
		 * listener. The listener must be a TorrentItem: it is linked to this task under its own
		 * lock and its session is told the copy started. A move deletes each source only after
		 * that source copied without an exception. An IOException on one source sets code 4,
		 * replacing the 3 a cancellation set through errorFor, and the loop goes on to the next
		 * source.
		 */
		@Override
		public void run()
		{
			try
			{
				this.prepare();
				if(this.errorCode != 0)
				{
					return;
				}

				if(this.listener != null)
				{
					TorrentItem torrentItem = (TorrentItem) this.listener;

					synchronized(torrentItem)
					{
						torrentItem.downloadTask = this;
					}

					torrentItem.session.onDownloadStarted(torrentItem);
				}

				Iterator iterator = this.sources.iterator();

				while(iterator.hasNext())
				{
					File f = (File) iterator.next();

					try
					{
						this.copyRecursive(f, this.destination);
						if(this.move)
						{
							AppUtils.deleteRecursive(f);
						}

						// completed becomes true once the running byte count equals the total
						// after any source.
						if(this.bytesCopied == this.totalBytes)
						{
							this.completed = true;
						}
					}
					catch(IOException e)
					{
						e.printStackTrace();
						this.errorCode = 4;
					}
				}
			}
			finally
			{
				// running is cleared before the listener is notified, so the listener sees the
				// task as stopped.
				this.running = false;

				if(this.listener != null)
				{
					((TorrentItem) this.listener).onDownloadTaskDone(this);
				}
			}
		}

		/**
		 * Returns a fraction from 0 to 1, for example 512 of 2048 bytes gives 0.25. A zero total,
		 * or a count outside 0 to totalBytes, gives 0.
		 */
		public float getProgress()
		{
			if(this.totalBytes == 0)
			{
				return 0F;
			}
			else if(this.bytesCopied >= 0L && this.bytesCopied <= this.totalBytes)
			{
				return (float) this.bytesCopied / (float) this.totalBytes;
			}
			else
			{
				return 0F;
			}
		}

		/**
		 * Localized counterpart of errorFor. Code 0 uses a plural resource with the source count
		 * and the moved or copied wording, and an unknown code gives "".
		 */
		public String getStatusMessage(FileChooserDialog activity)
		{
			String text = "";
			switch(this.errorCode)
			{
				case 0:
					int count = this.sources.size();
					text = activity.getResources().getQuantityString(R.plurals.file_action_completed, count, new Object[]{Integer.valueOf(count), activity.getString(this.move?R.string.file_moved:R.string.file_copied)});
					break;
				case 1:
					text = activity.getString(R.string.file_invalid_path);
					break;
				case 2:
					text = activity.getString(R.string.file_cant_create_folder);
					break;
				case 3:
					text = activity.getString(R.string.file_transfer_cancelled);
					break;
				case 4:
					text = activity.getString(R.string.file_unexpected_error);
					break;
				case 5:
					text = activity.getString(R.string.notif_title_no_free_space);
			}

			return text;
		}
	}

	/**
	 * Holds the application context through a WeakReference, so the background work never keeps it
	 * from being collected.
	 */
	public static final class MediaScanTask extends AsyncTask
	{
		public File file;
		public WeakReference<Context> contextRef;

		public MediaScanTask(Application app, File file)
		{
			this.file = file;
			this.contextRef = new WeakReference<>(app.getApplicationContext());
		}

		/**
		 * Gathers every regular file under the path and passes their absolute paths to
		 * MediaScannerConnection.scanFile, with no MIME types and no callback. When the context is
		 * gone, the path is null or missing, or there are no files, the task cancels itself
		 * instead.
		 */
		@Override
		public final Object doInBackground(Object[] params)
		{
			List<File> files = listFilesRecursive(file, null);
			Context context = contextRef.get();
			if(context != null && files != null && !files.isEmpty())
			{
				int count = files.size();
				String[] paths = new String[count];
				for(int i = 0; i < count; ++i)
				{
					paths[i] = files.get(i).getAbsolutePath();
				}

				MediaScannerConnection.scanFile(context, paths, null, null);
			}
			else
			{
				cancel(true);
			}

			return null;
		}
	}

}
