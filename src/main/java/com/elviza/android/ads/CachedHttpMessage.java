/*
 * Serves an HTTP response from a file in the app's files directory and refreshes that file in the
 * background. When the file exists, getString returns its contents at once and starts a thread
 * that fetches the response through the parent HttpMessage. That thread rewrites the file only if
 * the fetched text differs. With no file, the fetch happens on the calling thread and its result
 * is written before being returned. getString needs the constructor that sets the Context and file
 * name.
 */
package com.elviza.android.ads;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.MalformedURLException;

class CachedHttpMessage extends HttpMessage {
    private static final String TAG = "CachedHttpMessage";

    private Context context;
    private String cacheFileName;

    public CachedHttpMessage(String aUrl) throws MalformedURLException {
        super(aUrl);
    }

    public CachedHttpMessage(Context aContext, String aCacheFileName, String aUrl) throws MalformedURLException {
        super(aUrl);
        cacheFileName = aCacheFileName;
        context = aContext;
    }

    /**
     * Static bridge that lets the background thread in getString call the private saveResponse.
     */
    public static String saveResponseOf(CachedHttpMessage aCachedHttpMessage, File cacheFile, String s) throws IOException {
        return aCachedHttpMessage.saveResponse(cacheFile, s);
    }

    private String saveResponse(File aCacheFile, String aCacheHit) throws IOException {
        String response = super.getString();
        // Skips the write when the fresh response equals the cached text, and returns the cached
        // copy.
        if (aCacheHit != null && response != null && aCacheHit.equals(response)) {
            ChocolateLogger.d(TAG, "no need to save response again (same as cache): " + aCacheHit.length());
            return aCacheHit;
        }

        // FileWriter overwrites the file rather than appending to it.
        Writer w = new FileWriter(aCacheFile);
        w.write(response);
        w.flush();
        w.close();

        ChocolateLogger.d(TAG, "saved response into cache: " + (response != null ? response.length() : 0));
        return response;
    }


    @Override
    public String getString() throws IOException {
        final String cacheFilePath = context.getFilesDir().getAbsolutePath() + "/" + cacheFileName;

        final File cacheFile = new File(cacheFilePath);
        final StringBuilder builder = new StringBuilder(12000);

        // if file exists, read into memory
        if (cacheFile.exists()) {
            // readLine drops line terminators, so the cached text is the file's lines joined with
            // no separators.
            BufferedReader br = new BufferedReader(new FileReader(cacheFile));
            String line = br.readLine();
            while (line != null) {
                builder.append(line);
                line = br.readLine();
            }
            br.close();

            // update the ad data for next time
            new Thread() {
                // The refresh runs on a new thread, so the cached text is returned without waiting
                // on the network. Its result only affects the next call.
                public void run() {
                    try {
                        saveResponseOf(CachedHttpMessage.this, cacheFile, builder.toString());
                    } catch (Exception e) {
                        ChocolateLogger.e(TAG, "getString() failed: ", e);
                    }
                }
            }.start();

            // return what we had from last time
            ChocolateLogger.d(TAG, "returning cached response: " + builder.length());
            return builder.toString();
        }

        ChocolateLogger.d(TAG, "fetching remote data");


        // now fetch the remote content and write it to file
        return saveResponse(cacheFile, null);
    }
}
