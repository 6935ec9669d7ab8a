/*
 * Holds one saved keyword search: its filter options, refresh schedule, progress status and
 * results, and passes it between Android components as a Parcelable. The Parcel constructor and
 * writeToParcel read and write the same fields in the same order. Callers can update fields by
 * string key through setField, which applyBundle and applyMap both feed, or with changedFields,
 * which copies differing values from another item and reports their keys. needsRefresh and
 * getLastUpdatedMillis parse lastUpdated as "dd/MM/yyyy HH:mm:ss" and add the interval picked by
 * updateTimeOption.
 */
package tormelin.torrdroid;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import core.Copyable;
import core.FilePathResolver;
import tormelin.torrdroid.TorrentItem;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class SearchItem implements Parcelable, Copyable<SearchItem> {
    public static final int STATUS_DOWNLOADING = 1;
    public static final int STATUS_COMPLETED = 2;
    public static final int UPDATE_NEVER = 0;
    /**
     * Indexed by updateTimeOption. The values are written in minutes, and the static block below
     * converts them in place to milliseconds, giving {0, 300000, 3600000, 10800000, 43200000,
     * 86400000}.
     */
    public static final int[] UPDATE_INTERVALS = {0, 5, 60, 180, 720, 1440};

    static {
        // minutes to milliseconds
        for (int i = 0; i < UPDATE_INTERVALS.length; i++) {
            // For example, 1440 * 60000 = 86,400,000, which still fits in an int.
            UPDATE_INTERVALS[i] *= 60000;
        }
    }

    public int itemId;
    public boolean active;
    public int fileTypeOption, updateTimeOption, sizeLimit, count;
    public String keyword;
    public int found;
    /**
     * "Queued" is not a date, so needsRefresh treats a fresh item as due and getLastUpdatedMillis
     * returns 0 for it.
     */
    public String lastUpdated = "Queued";
    public int status = 0;
    public boolean autoDownload;
    /**
     * Either an ArrayList of TorrentItem built by addResult or any value given through setField or
     * a parcel; volatile so a write on one thread is seen by readers on others.
     */
    public volatile Object result;
    /**
     * The read order must match writeToParcel exactly; reordering either side shifts every later
     * field.
     */
    private SearchItem(Parcel in) {
        keyword = in.readString();
        updateTimeOption = in.readInt();
        fileTypeOption = in.readInt();
        active = in.readByte() != 0;
        sizeLimit = in.readInt();
        itemId = in.readInt();
        count = in.readInt();
        autoDownload = fromByte(in.readByte());
        lastUpdated = in.readString();
        status = in.readInt();
        found = in.readInt();
        // Uses TorrentItem's class loader so parcelled TorrentItem values can be rebuilt.
        result = in.readValue(TorrentItem.class.getClassLoader());
    }

    /**
     * Delegates to copyFrom, so the result object is shared with the source rather than
     * duplicated.
     */
    public SearchItem(SearchItem source) {
        copyFrom(source);
    }

    public SearchItem() {
    }

    /**
     * Any positive byte is true; 0 and negative bytes are false. This is the inverse of
     * autoDownloadAsByte.
     */
    public static boolean fromByte(byte b) {
        return b > 0;
    }

    /**
     * Keys accepted by setField and returned by changedFields; bundle and map keys must match
     * these strings exactly, including case.
     */
    public static final String KEYWORD = "keyword";
    public static final String UPDATE_TIME_OPTION = "updateTimeOption";
    public static final String FILE_TYPE_OPTION = "fileTypeOption";
    public static final String ACTIVE = "active";
    public static final String SIZE_LIMIT = "sizeLImit";
    public static final String ID = "id";
    public static final String COUNT = "count";
    public static final String AUTO_DOWNLOAD = "autoDownload";
    public static final String LAST_UPDATED = "lastUpdated";
    public static final String RESULT = "result";
    public static final String STATUS = "status";
    public static final String FOUND = "found";
    public static final String ITEMS = "items";

    public static final Creator<SearchItem> CREATOR = new Creator<>() {
        @Override
        public SearchItem createFromParcel(Parcel in) {
            return new SearchItem(in);
        }

        @Override
        public SearchItem[] newArray(int size) {
            return new SearchItem[size];
        }
    };

    /**
     * If result holds anything other than a List, including null, it is replaced by a new empty
     * list before the item is appended.
     */
    public void addResult(TorrentItem detail) {
        if (!(result instanceof List<?>)) result = new ArrayList<TorrentItem>();
        //noinspection unchecked,rawtypes
        ((ArrayList) result).add(detail);
    }

    public byte autoDownloadAsByte() {
        return autoDownload ? (byte) 1 : (byte) 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        // Two items are equal when their itemId matches, whatever their other fields hold.
        return obj instanceof SearchItem && ((SearchItem) obj).itemId == itemId;
    }

    @Override
    public SearchItem copy() {
        return new SearchItem(this);
    }

    /**
     * Mutates this item: each field that differs from item is copied over and its key appended, in
     * declaration order. itemId is neither compared nor copied. Example: if only keyword and
     * status differ, the result is [keyword, status] and both fields now match item.
     */
    public List<String> changedFields(@NonNull SearchItem item) {
        List<String> fields = new ArrayList<>();
        if (!Objects.equals(keyword, item.keyword)) {
            keyword = item.keyword;
            fields.add(KEYWORD);
        }
        if (updateTimeOption != item.updateTimeOption) {
            updateTimeOption = item.updateTimeOption;
            fields.add(UPDATE_TIME_OPTION);
        }
        if (fileTypeOption != item.fileTypeOption) {
            fileTypeOption = item.fileTypeOption;
            fields.add(FILE_TYPE_OPTION);
        }
        if (active != item.active) {
            active = item.active;
            fields.add(ACTIVE);
        }
        if (sizeLimit != item.sizeLimit) {
            sizeLimit = item.sizeLimit;
            fields.add(SIZE_LIMIT);
        }
        if (count != item.count) {
            count = item.count;
            fields.add(COUNT);
        }
        if (autoDownload != item.autoDownload) {
            autoDownload = item.autoDownload;
            fields.add(AUTO_DOWNLOAD);
        }
        if (!Objects.equals(lastUpdated, item.lastUpdated)) {
            lastUpdated = item.lastUpdated;
            fields.add(LAST_UPDATED);
        }
        if (status != item.status) {
            status = item.status;
            fields.add(STATUS);
        }
        if (found != item.found) {
            found = item.found;
            fields.add(FOUND);
        }
        // Objects.equals compares lists element by element, so a new list with equal contents is
        // not reported as changed.
        if (!Objects.equals(result, item.result)) {
            result = item.result;
            fields.add(RESULT);
        }
        return fields;
    }

    @Override
    public void copyFrom(@NonNull SearchItem source) {
        keyword = source.keyword;
        updateTimeOption = source.updateTimeOption;
        fileTypeOption = source.fileTypeOption;
        active = source.active;
        sizeLimit = source.sizeLimit;
        itemId = source.itemId;
        count = source.count;
        autoDownload = source.autoDownload;
        lastUpdated = source.lastUpdated;
        status = source.status;
        found = source.found;
        result = source.result;
    }

    public boolean isCompleted() {
        return this.status == STATUS_COMPLETED;
    }

    /**
     * Returns false for inactive items. It returns true when lastUpdated is empty, when status is
     * completed, or when the text cannot be parsed. Otherwise it returns true once the elapsed
     * time reaches the interval. Example: with updateTimeOption 1 (300000 ms), a search updated 4
     * minutes ago is not due, and at 5 minutes it is.
     */
    public boolean needsRefresh() {
        if (!active) return false;
        if (!TextUtils.isEmpty(lastUpdated) && status != STATUS_COMPLETED) {
            // A new formatter is created on each call because SimpleDateFormat is not thread-safe.
            // It parses in the device's default time zone.
            DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            try {
                Date then = dateFormat.parse(lastUpdated);
                long now = System.currentTimeMillis();
                return now - then.getTime() >= getUpdateIntervalMillis();
            } catch (ParseException e) {
                e.printStackTrace();
                return true;
            }
        } else {
            return true;
        }
    }

    public boolean isDownloading() {
        return this.status == STATUS_DOWNLOADING;
    }

    /**
     * Returns the last update time plus the refresh interval, which is when the next refresh falls
     * due, or 0 when the text is empty or unparseable.
     */
    public long getLastUpdatedMillis() {
        if (TextUtils.isEmpty(lastUpdated)) return 0L;
        try {
            Date then = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse(lastUpdated);
            return then.getTime() + getUpdateIntervalMillis();
        } catch (ParseException e) {
            e.printStackTrace();
            return 0L;
        }
    }

    public int getResultSize() {
        // While downloading, or when result is not a collection, the found counter is reported
        // instead of the stored collection's size.
        if (status != STATUS_DOWNLOADING && result instanceof Collection<?>) {
            return ((Collection<?>) result).size();
        } else {
            return found;
        }
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Unknown keys, including ID, are ignored, so itemId cannot be set this way. A value of the
     * wrong type throws ClassCastException, and null for an int or boolean key throws
     * NullPointerException on unboxing.
     */
    public void setField(String key, Object value) {
        switch (key) {
            case FILE_TYPE_OPTION:
                fileTypeOption = (int) value;
                break;
            case SIZE_LIMIT:
                sizeLimit = (int) value;
                break;
            case UPDATE_TIME_OPTION:
                updateTimeOption = (int) value;
                break;
            case KEYWORD:
                keyword = (String) value;
                break;
            case COUNT:
                count = (int) value;
                break;
            case ACTIVE:
                active = (boolean) value;
                break;
            case FOUND:
                found = (int) value;
                break;
            case AUTO_DOWNLOAD:
                autoDownload = (boolean) value;
                break;
            case LAST_UPDATED:
                lastUpdated = (String) value;
                break;
            case STATUS:
                status = (int) value;
                break;
            case RESULT:
                result = value;
                break;
        }
    }

    public void applyBundle(Bundle args) {
        // A null bundle is a no-op; every key is then routed through setField.
        if (args == null) return;
        //noinspection ConstantConditions
        for (String key : args.keySet()) {
            setField(key, args.get(key));
        }
    }

    public void applyMap(Map<String, Object> values) {
        // A null map is a no-op.
        if (values == null) return;
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            setField(entry.getKey(), entry.getValue());
        }
    }

    public int getUpdateIntervalMillis() {
        // updateTimeOption must be between 0 and 5; any other value throws
        // ArrayIndexOutOfBoundsException.
        return UPDATE_INTERVALS[updateTimeOption];
    }

    @NonNull
    @Override
    public String toString() {
        return String.format("{keyword : %s, fileType : %s}", keyword == null ? "null" : keyword, FilePathResolver.getFileTypeName(fileTypeOption));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(keyword);
        dest.writeInt(updateTimeOption);
        dest.writeInt(fileTypeOption);
        dest.writeByte(active ? (byte) 1 : (byte) 0);
        dest.writeInt(sizeLimit);
        dest.writeInt(itemId);
        dest.writeInt(count);
        dest.writeByte(autoDownloadAsByte());
        dest.writeString(lastUpdated);
        dest.writeInt(status);
        dest.writeInt(found);
        dest.writeValue(result);
    }
}
