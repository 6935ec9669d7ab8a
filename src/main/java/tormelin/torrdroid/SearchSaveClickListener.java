/*
 * Turns the search form into a saved search when save is tapped. It checks the keyword, then the
 * file type, then the download limit, and stops with a toast at the first problem. A valid form
 * becomes a ListItem and is inserted into the data table of TorrentStore. If a row was written, it
 * is handed to the SearchService and logged as an analytics search event. The form is then reset
 * and the app bar expanded.
 */
package tormelin.torrdroid;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

public final class SearchSaveClickListener implements View.OnClickListener {
    public final SearchFragment fragment;
    public final Spinner intervalSpinner;
    public final Spinner fileTypeSpinner;
    public final EditText downLimitInput;
    public final CheckBox autoDownloadCheck;

    public SearchSaveClickListener(final SearchFragment fragment, final Spinner intervalSpinner,
                                   final Spinner fileTypeSpinner, final EditText downLimitInput,
                                   final CheckBox autoDownloadCheck) {
        this.fragment = fragment;
        this.intervalSpinner = intervalSpinner;
        this.fileTypeSpinner = fileTypeSpinner;
        this.downLimitInput = downLimitInput;
        this.autoDownloadCheck = autoDownloadCheck;
    }

    @Override
    public void onClick(final View v) {
        // id is declared here but assigned only after the insert.
        int interval = intervalSpinner.getSelectedItemPosition(), id;
        // Position 0 is raised to 1, so the stored updateTime is at least 1; positions 0 and 1
        // both store 1.
        if (interval < 1) interval = 1;
        String keyword = fragment.searchBox.getText().toString().trim();
        SearchFragment host = this.fragment;
        if (keyword.isEmpty()) {
            //keyword was missing
            host.searchBox.requestFocusFromTouch();
            InputMethodManager imm = (InputMethodManager) host.host.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(host.searchBox, InputMethodManager.SHOW_IMPLICIT);
            Toast.makeText(host.getContext(), R.string.toast_keyword_missing, Toast.LENGTH_LONG).show();
        } else if (fileTypeSpinner.getSelectedItemPosition() < 1) {
            // Position 0 counts as no file type; performClick opens the spinner so the user can
            // pick one.
            fileTypeSpinner.performClick();
            Toast.makeText(host.getContext(), host.getString(R.string.fileTypeError), Toast.LENGTH_LONG).show();
        } else {
            //keyword wasn't missing
            ListItem item = new ListItem();
            String limitText = downLimitInput.getText().toString().trim();
            // A blank limit is stored as 0.
            if (limitText.isEmpty()) item.downLimit = 0;
            else {
                try {
                    // Any text parseInt rejects, including values beyond the int range, aborts the
                    // save before anything is written.
                    item.downLimit = Integer.parseInt(limitText);
                } catch (NumberFormatException e) {/*invalid downloadLimit value*/
                    Toast.makeText(host.getContext(), R.string.toast_invalid_size_limit, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            item.autoDownload = autoDownloadCheck.isChecked();
            item.fileType = fileTypeSpinner.getSelectedItemPosition();
            item.keyword = keyword;
            item.active = true;
            item.updateTime = interval;
            // The status starts as the localized never text, which is also stored as lastUpdated.
            item.status = host.getString(R.string.never);
            // The service must already be present in serviceLiveData; otherwise getValue returns
            // null.
            SearchService service = host.viewModel.serviceLiveData.getValue();
            TorrentStore dbStore = TorrentStore.getInstance(service.getApplication());
            ContentValues values = new ContentValues();
            values.put("keyword", item.keyword);
            values.put("updateTime", item.updateTime);
            values.put("active", 1);
            values.put("count", 0);
            values.put("autoDownload", item.autoDownload ? 1 : 0);
            values.put("type", item.fileType);
            values.put("downLimit", item.downLimit);
            values.put("lastUpdated", item.status);
            // With CONFLICT_IGNORE, insertWithOnConflict returns -1 instead of throwing when a
            // constraint rejects the row; the long row id is narrowed to int.
            item.id = (int) dbStore.dbHelper.getWritableDatabase().insertWithOnConflict("data", "null", values, SQLiteDatabase.CONFLICT_IGNORE);
            id = item.id;
            // Only a newly written row is queued with the service; a rejected insert starts no
            // search.
            if (id >= 0) service.onSearchQueued(item);
            if (id > -1 /*inserted a new row,else no double spamming*/) {
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.SEARCH_TERM, keyword);
                // CONTENT_TYPE logs the spinner's label for the chosen position, not the number.
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, String.valueOf(fileTypeSpinner.getItemAtPosition(item.fileType)));
                bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, !item.autoDownload ? "notifyOnly" : "autoDownload");
                bundle.putLong(FirebaseAnalytics.Param.ITEM_ID, item.id);
                bundle.putLong(FirebaseAnalytics.Param.QUANTITY, item.downLimit);
                FirebaseAnalytics.getInstance(host.host).logEvent("search", bundle);
            }
            // The form is cleared after every save that passes the checks, even when the insert
            // was ignored, and the success toast appears in both cases.
            host.searchBox.setText("");
            downLimitInput.setText("");
            intervalSpinner.setSelection(0);
            autoDownloadCheck.setChecked(false);
            fileTypeSpinner.setSelection(0);
            host.host.getAppBarLayout().setExpanded(true, true);
            Toast.makeText(host.getContext(), host.getString(R.string.on_save), Toast.LENGTH_LONG).show();
        }
    }
}
