/*
 * Shows one row per file of the current torrent snapshot, each with a checkbox labelled by the
 * file path, a size line and a play button. Checked state lives in checkedStates, keyed by
 * position. FileCheckListener writes it when the user changes a box, and onBindViewHolder reads it
 * back, so recycled rows show the right state.
 */
package app.torrent.detail;

import android.app.Activity;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import tormelin.torrdroid.DialogActionClickListener;
import tormelin.torrdroid.AppUtils;
import tormelin.torrdroid.R;
import tormelin.torrdroid.TorrentSnapshot;

public final class FileListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public final Activity activity;
    /**
     * Positions never written read as false, so every file starts unchecked.
     */
    public final SparseBooleanArray checkedStates = new SparseBooleanArray();
    public final FileSelectionListener listener;
    /**
     * May be null, in which case the list shows no rows.
     */
    public TorrentSnapshot torrent;

    public interface FileSelectionListener {
    }

    public static final class FileViewHolder extends RecyclerView.ViewHolder {
        public CheckBox checkBox;
        public TextView sizeView;
        public ImageButton playButton;

        public FileViewHolder(View view) {
            super(view);
            checkBox = (CheckBox) view.findViewById(R.id.fileItem);
            sizeView = (TextView) view.findViewById(R.id.sizeView);
            playButton = (ImageButton) view.findViewById(R.id.playFile);
        }
    }

    public FileListAdapter(FragmentActivity fragmentActivity, FileSelectionListener fileSelectionListener) {
        this.activity = fragmentActivity;
        this.listener = fileSelectionListener;
    }

    @Override
    public final int getItemCount() {
        TorrentSnapshot torrentSnapshot = this.torrent;
        String[] filePaths = null;
        if (torrentSnapshot != null) {
            filePaths = torrentSnapshot.filePaths;
        }
        // A null snapshot and a snapshot without paths both give zero rows.
        if (filePaths == null) {
            return 0;
        }
        return filePaths.length;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        FileViewHolder fileItemViewHolder = (FileViewHolder) viewHolder;
        // filePaths and fileSizes are parallel arrays read by the same index.
        String str = this.torrent.filePaths[i];
        fileItemViewHolder.checkBox.setText(str);
        // The checkbox listener is already attached at this point, but FileCheckListener ignores a
        // value equal to the stored one, so binding does not count as a user change.
        fileItemViewHolder.checkBox.setChecked(this.checkedStates.get(i));
        TextView textView = fileItemViewHolder.sizeView;
        textView.setText(textView.getContext().getString(R.string.size_template, AppUtils.formatSpeed(this.torrent.fileSizes[i], false)));
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // The view type is ignored, and every row uses the same layout. Listeners are attached
        // once per holder and find their row through the holder's adapter position when an event
        // arrives.
        FileViewHolder fileItemViewHolder = new FileViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.fragment_detail_files_adapter, viewGroup, false));
        fileItemViewHolder.playButton.setOnClickListener(new DialogActionClickListener(2, this, fileItemViewHolder));
        fileItemViewHolder.checkBox.setOnCheckedChangeListener(new FileCheckListener(this, fileItemViewHolder));
        return fileItemViewHolder;
    }
}
