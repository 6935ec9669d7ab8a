/*
 * Spinner adapter over a list of storage locations. Open dropdown rows show each storage's name,
 * formatted size and path. The collapsed spinner shows only a title that callers set with
 * setSelectedTitle, whatever the position. Callers fill the list with addStorages or empty it with
 * clear, and read a selection back as a path through getItemPath.
 */
package tormelin.torrdroid;

import android.content.Context;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import androidx.core.content.ContextCompat;

public final class StorageSpinnerAdapter extends BaseAdapter {
    /**
     * Raw list that holds StorageInfo entries; the getters cast each element back to StorageInfo.
     */
    public final ArrayList storages;
    public final Context context;
    public String selectedTitle;

    public StorageSpinnerAdapter(Context context) {
        super();
        this.storages = new ArrayList<>();
        this.context = context;
    }

    @Override
    public int getCount() {
        return storages.size();
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // The string tag tells dropdown rows from collapsed rows, so a recycled view of the other
        // layout is inflated anew rather than reused.
        if(convertView == null || !convertView.getTag().toString().equals("dropdown")) {
            convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.filemanager_storage_spinner_item_dropdown, parent, false);
            convertView.setTag("dropdown");
        }

        StorageInfo info = null;
        String dropdownViewString = context.getString(R.string.storage_name_and_size);
        TextView nameAndSize = convertView.findViewById(R.id.storage_name_and_size);
        TextView storagePath = convertView.findViewById(R.id.storage_path);
        // An out-of-range position leaves the row with whatever text it already had.
        if(position >= 0 && position < storages.size()) {
            info = (StorageInfo) storages.get(position);
        }
        if(info != null) {
            // Fills the storage_name_and_size format string with the name and a readable size. For
            // example, 2147483648 bytes prints as about 2 GB.
            nameAndSize.setText(String.format(dropdownViewString, info.name, Formatter.formatFileSize(context, info.size)));
            storagePath.setText(info.path);
        }

        convertView.setBackground(ContextCompat.getDrawable(convertView.getContext(), R.drawable.spinner_dropdown));

        return convertView;
    }

    @Override
    public Object getItem(int position) {
        // Returns the storage path rather than the StorageInfo, and getItemPath relies on this.
        return ((StorageInfo) storages.get(position)).path;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null || !convertView.getTag().toString().equals("non_dropdown")) {
            convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.filemanager_storage_spinner_item, parent, false);
            convertView.setTag("non_dropdown");
        }

        TextView storageTitle = convertView.findViewById(R.id.storage_title);
        // The collapsed view ignores position and shows the caller-set title, or an empty string
        // when none is set.
        storageTitle.setText(selectedTitle == null ? "" : selectedTitle);

        return convertView;
    }

    public void setSelectedTitle(String title) {
        selectedTitle = title;
    }

    public void addStorages(ArrayList<StorageInfo> list) {
        storages.addAll(list);
    }

    public String getItemPath(int position) {
        return (String) getItem(position);
    }

    public void clear() {
        storages.clear();
    }

    public static final class StorageInfo {
        public String name;
        public String path;
        public long size;

        public StorageInfo(String name, String path, long size) {
            this.name = name;
            this.path = path;
            this.size = size;
        }
    }
}
