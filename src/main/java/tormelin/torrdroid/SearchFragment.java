/*
 * Builds the page where the user sets up a saved search. It holds a keyword box with live
 * suggestions, spinners for retry interval and file type, a download-limit field with an
 * auto-download checkbox, three help buttons and a save button. onCreateView inflates the layout,
 * gets the SearchViewModel shared through the host activity, and wires each widget to a small
 * listener class that receives this fragment. Those listeners read searchBox, host and viewModel
 * from its public fields. Saving itself happens in SearchSaveClickListener when save is tapped.
 */
package tormelin.torrdroid;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;

/**
 * A {@link PagedActivity.PageFragment} subclass handling user input for downloading and monitoring torrents.
 */

public class SearchFragment extends PagedActivity.PageFragment {

    public static final int NONE = 0;
    /**
     * Read by SearchSaveClickListener through this fragment; set in onCreateView, so it is null
     * until the view has been created.
     */
    public AutoCompleteTextView searchBox;
    public PagedActivity host;
    public SearchViewModel viewModel;
    /**
     * FetchListTask fills this with suggestions. It is assigned right after the watcher is
     * attached, before the view is shown, so typed text always finds it set.
     */
    public ArrayAdapter<CharSequence> suggestionAdapter;

    @Override
    public final String getScreenName() {
        return "Search";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        host = (PagedActivity) getActivity();
        View root = inflater.inflate(R.layout.fragment_search, container, false);

        // Scoping the provider to the host activity, not the fragment, hands every fragment of
        // that activity the same SearchViewModel instance.
        viewModel = new ViewModelProvider(host).get(SearchViewModel.class);
        // One listener instance is shared by the keyword box and the download-limit field.
        final View.OnFocusChangeListener onFocusChangeListener = new FocusChangeListener(this);

        //Set autocomplete options for search keyword box
        searchBox = root.findViewById(R.id.search_box);
        searchBox.setOnFocusChangeListener(onFocusChangeListener);
        searchBox.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {/*no implementation*/}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {/*no implementation*/}

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

                // Suggestions are requested only from the third character onward, and each change
                // at that length or longer starts a new FetchListTask; typing abcd starts two
                // requests.
                if (s.length() >= 3) {
                    //send autocomplete request
                    String url = "http://suggestqueries.google.com/complete/search?client=chrome&q=" +
                            Uri.encode(s.toString());
                    new FetchListTask(suggestionAdapter).execute(url);
                }
            }

        });
        suggestionAdapter = new ArrayAdapter<>(host,
                android.R.layout.simple_list_item_1);
        searchBox.setAdapter(suggestionAdapter);


        //Setup spin adapters

        String[] time_options = getResources().getStringArray(R.array.time_options);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Converts dp to pixels: at density 2.0 this gives 32 px horizontal and 16 px vertical
        // padding, truncated toward zero.
        int padding_horizontal = (int) (16 * metrics.density);
        int padding_vertical = (int) (8 * metrics.density);

        TimeOptionAdapter retryIntervalAdapter = new TimeOptionAdapter(host, time_options, padding_horizontal, padding_vertical);
        Spinner intervalSpinner = root.findViewById(R.id.retry_interval);
        intervalSpinner.setAdapter(retryIntervalAdapter);


        Spinner fileTypeSpinner = root.findViewById(R.id.fileType);

        Button save = root.findViewById(R.id.save);

        EditText downLimit = root.findViewById(R.id.downLimit);
        downLimit.setOnFocusChangeListener(onFocusChangeListener);
        CheckBox autoDownload = root.findViewById(R.id.autoDownload);

        autoDownload.setOnCheckedChangeListener(new CheckedChangeListener(this, downLimit));

        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());

        ImageButton help1 = root.findViewById(R.id.help1);

        // A help button shakes while its help*_seen flag is false; the flag is read only here, so
        // a change shows when the view is next created.
        if (!settings.getBoolean("help1_seen", false)) {
            help1.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.vibrate));
        }

        final String help1Text = getString(R.string.help1text);
        // Each help button gets its own text but the same action type 1.
        help1.setOnClickListener(new DialogActionClickListener(1, this, help1Text));

        ImageButton help2 = root.findViewById(R.id.help2);

        if (!settings.getBoolean("help2_seen", false)) {

            help2.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.vibrate));
        }

        final String help2Text = getString(R.string.help2text);
        help2.setOnClickListener(new DialogActionClickListener(1, this, help2Text));

        String[] fileTypes = getResources().getStringArray(R.array.file_type);
        FileTypeAdapter fileTypeAdapter = new FileTypeAdapter(host, fileTypes, padding_horizontal, padding_vertical);
        fileTypeSpinner.setAdapter(fileTypeAdapter);
        AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the entry SearchSaveClickListener treats as no choice, so only a
                // real choice takes focus away from the keyword box.
                if (position > 0) searchBox.clearFocus();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {/*NA*/}
        };
        fileTypeSpinner.setOnItemSelectedListener(listener);
        // The same listener serves both spinners.
        intervalSpinner.setOnItemSelectedListener(listener);

        searchBox.setOnEditorActionListener(new EditorActionListener(this, fileTypeSpinner));

        ImageButton help3 = root.findViewById(R.id.help3);

        if (!settings.getBoolean("help3_seen", false)) {
            help3.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.vibrate));
        }

        final String help3Text = getString(R.string.help3text);

        help3.setOnClickListener(new DialogActionClickListener(1, this, help3Text));
        // setElevation takes pixels, not dp, so this height does not scale with screen density.
        help1.setElevation(4);
        help2.setElevation(4);
        help3.setElevation(4);

        // The listener receives the live widgets rather than their values, so it reads them at
        // click time.
        save.setOnClickListener(new SearchSaveClickListener(this, intervalSpinner, fileTypeSpinner, downLimit, autoDownload));
        return root;
    }

    /**
     * A spinner adapter whose closed view uses spinner_text. Its drop-down rows are restyled with
     * left-aligned text, the given padding and the spinner_dropdown background.
     */
    public static final class TimeOptionAdapter extends ArrayAdapter<CharSequence> {
        private final int paddingHorizontal;
        private final int paddingVertical;

        public TimeOptionAdapter(PagedActivity host, CharSequence[] objects, int padding_horizontal, int padding_vertical) {
            super(host, R.layout.spinner_text, objects);
            paddingHorizontal = padding_horizontal;
            paddingVertical = padding_vertical;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View v = super.getDropDownView(position, convertView, parent);
            TextView textView = (TextView) v;
            textView.setGravity(Gravity.NO_GRAVITY);
            // The row keeps its own right padding; left, top and bottom are replaced with the
            // passed values.
            v.setPadding(paddingHorizontal, paddingVertical, v.getPaddingRight(), paddingVertical);
            // Padding and background are set on every call, so recycled rows passed in as
            // convertView are styled the same way.
            v.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.spinner_dropdown));
            return v;
        }
    }

    /**
     * Same drop-down styling as TimeOptionAdapter, over String items.
     */
    public static final class FileTypeAdapter extends ArrayAdapter<String> {
        private final int paddingHorizontal;
        private final int paddingVertical;

        public FileTypeAdapter(PagedActivity host, String[] objects, int padding_horizontal, int padding_vertical) {
            super(host, R.layout.spinner_text, objects);
            paddingHorizontal = padding_horizontal;
            paddingVertical = padding_vertical;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {

            View v = super.getDropDownView(position, convertView, parent);
            ((TextView) v).setGravity(Gravity.NO_GRAVITY);
            v.setPadding(paddingHorizontal, paddingVertical, v.getPaddingRight(), paddingVertical);
            v.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.spinner_dropdown));
            return v;
        }
    }
}
