package tormelin.torrdroid;

import android.os.AsyncTask;
import android.util.JsonReader;
import android.widget.ArrayAdapter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Queries given server for a JSON list of strings, then updates an {@link ArrayAdapter}.
 * The JSON format should be as such:
 * <pre><code>
 * ["Title of List",
 * 	["string1",
 * 	 "string2",
 * 	 "..."
 * 	]
 * ]
 * </code></pre>
 * The title is ignored.
 */
public final class FetchListTask extends AsyncTask<String, String, String[]> {

    public ArrayAdapter<CharSequence> adapter;

    public FetchListTask(ArrayAdapter<CharSequence> adapter) {
        this.adapter = adapter;
    }

    /**
     * params[0] is passed to AppUtils.openConnection2 and must be set.
     */
    @Override
    public final String[] doInBackground(String... params) {
        JsonReader reader = null;
        try {
            reader = new JsonReader(new BufferedReader(new InputStreamReader
                    (AppUtils.openConnection2(params[0], null).getInputStream())));
            reader.beginArray();
            // The title is read only if the outer array has a first element, and it is discarded.
            if (reader.hasNext()) reader.nextString(); // ignore title
            final ArrayList<String> list = new ArrayList<>();
            reader.beginArray();
            while (reader.hasNext()) list.add(reader.nextString());
            return list.toArray(new String[list.size()]);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return new String[0];
    }

    @Override
    public final void onPostExecute(String[] result) {
        // Runs on the main thread; the old entries are always replaced, even by an empty result.
        adapter.clear();
        adapter.addAll(result);
        adapter.notifyDataSetChanged();
    }
}
