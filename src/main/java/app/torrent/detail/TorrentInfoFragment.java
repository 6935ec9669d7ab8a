/*
 * Shows and edits one torrent's settings: name, download path, move progress, sequential mode,
 * rate limits and info hash. The torrent snapshot is the baseline: each edit listener compares the
 * field's current value with it and calls notifyHost, which reports onTorrentChanged, only when
 * they differ, while cancel-move reports onSettingChanged instead. onCreateView binds the views
 * and attaches the watchers, onActivityCreated then resolves the host, and onDestroyView detaches
 * the watchers and drops the views and the host.
 */
package app.torrent.detail;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import tormelin.torrdroid.R;
import tormelin.torrdroid.TorrentSnapshot;

public class TorrentInfoFragment extends Fragment implements View.OnFocusChangeListener {
    public static final int moveRequestCode = 0;
    public CheckBox sequentialCheck;
    public TextView freeSpaceView;
    public ImageButton cancelMoveButton;
    public ImageButton folderButton;
    public EditText downloadLimitEdit;
    public EditText uploadLimitEdit;
    public TextView moveStatusView;
    public ProgressBar moveProgress;
    public View movingLayout;
    public TextView movePathView;
    public TextView pathView;
    public EditText nameEdit;
    /**
     * Kept so that onDestroyView can detach the same watcher instances.
     */
    public TextWatcher nameWatcher;
    public TextWatcher downloadLimitWatcher;
    public TextWatcher uploadLimitWatcher;

    public DetailHost host;
    public TextView fileCountView;
    /**
     * When non-null, getDisplayName returns it instead of any path.
     */
    public String customName;
    public TextView sizeView;
    public TextView hashView;
    /**
     * The baseline snapshot that edits are compared against. The watchers check it for null, but
     * onFocusChange, getDisplayName and updateMoveStatus read it directly.
     */
    public TorrentSnapshot torrent;

    /**
     * Returns customName first, then movePath, then savePath. torrent must be set whenever
     * customName is null.
     */
    public final String getDisplayName() {
        String customName = this.customName;
        if (customName != null) {
            return customName;
        }
        TorrentSnapshot torrentSnapshot = this.torrent;
        // Only null is tested, so an empty movePath is returned as is rather than falling through
        // to savePath.
        String movePath = torrentSnapshot.movePath;
        if (movePath != null) {
            return movePath;
        }
        return torrentSnapshot.savePath;
    }

    /**
     * The move panel is shown only while movePath is non-empty, and movePath is displayed as the
     * move path.
     */
    public final void updateMoveStatus() {
        if (!TextUtils.isEmpty(this.torrent.movePath)) {
            this.movingLayout.setVisibility(View.VISIBLE);
            this.movePathView.setText(this.torrent.movePath);
            // A new listener is installed on every call, replacing the previous one.
            this.cancelMoveButton.setOnClickListener(new CancelMoveClickListener(this));
            // Only status 4 shows move progress. Any other status with a movePath shows the
            // move_not_started text.
            if (this.torrent.status == 4) {
                // With movePending set, the bar turns indeterminate and the percent text is hidden.
                if (this.torrent.movePending) {
                    this.moveStatusView.setVisibility(View.GONE);
                    this.moveProgress.setIndeterminate(true);
                    return;
                }
                // progress holds the move progress as a fraction and is truncated, not rounded: 0.379f gives 37.
                int percent = (int) (this.torrent.progress * 100.0f);
                this.moveProgress.setIndeterminate(false);
                this.moveStatusView.setVisibility(View.VISIBLE);
                this.moveProgress.setProgress(percent);
                this.moveStatusView.setText(getString(R.string.progress_percent, Integer.valueOf(percent)));
                return;
            }
            this.moveProgress.setIndeterminate(false);
            this.moveStatusView.setText(R.string.move_not_started);
            return;
        }
        // Only the outer layout is hidden; the inner views keep whatever state they were last
        // given.
        this.movingLayout.setVisibility(View.GONE);
    }

    /**
     * Does nothing while host is null, which is the case before onActivityCreated and after
     * onDestroyView.
     */
    public final void notifyHost() {
        DetailHost detailHost = this.host;
        if (detailHost != null) {
            detailHost.onTorrentChanged();
        }
    }

    @Override
    public final void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        FragmentActivity fragmentActivity = getActivity();
        // An activity that is not a DetailHost leaves the fragment with no host, so edits are
        // never reported.
        if (fragmentActivity instanceof DetailHost) {
            this.host = (DetailHost) fragmentActivity;
        } else {
            this.host = null;
        }
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // onCreateView only binds views and listeners; no view is filled with torrent data here.
        View inflate = layoutInflater.inflate(R.layout.fragment_detail_info, viewGroup, false);
        this.nameEdit = (EditText) inflate.findViewById(R.id.torrent_name);
        this.pathView = (TextView) inflate.findViewById(R.id.download_path);
        this.movingLayout = inflate.findViewById(R.id.moving_view_layout);
        this.moveProgress = (ProgressBar) inflate.findViewById(R.id.progressMove);
        this.moveStatusView = (TextView) inflate.findViewById(R.id.progressText);
        this.movePathView = (TextView) inflate.findViewById(R.id.pathView);
        this.cancelMoveButton = (ImageButton) inflate.findViewById(R.id.cancelMove);
        this.sequentialCheck = (CheckBox) inflate.findViewById(R.id.sequential_download);
        this.sizeView = (TextView) inflate.findViewById(R.id.torrent_size);
        this.freeSpaceView = (TextView) inflate.findViewById(R.id.free_space);
        this.folderButton = (ImageButton) inflate.findViewById(R.id.folder_chooser_button);
        this.fileCountView = (TextView) inflate.findViewById(R.id.torrent_file_count);
        this.downloadLimitEdit = (EditText) inflate.findViewById(R.id.download_rate_limit);
        this.uploadLimitEdit = (EditText) inflate.findViewById(R.id.upload_rate_limit);
        TextView textView = (TextView) inflate.findViewById(R.id.torrent_hash_sum);
        this.hashView = textView;
        // The hash view's text is what HashCopyListener copies on a long press.
        textView.setOnLongClickListener(new HashCopyListener(this));
        TextWatcher nameTextWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Runs after every edit. While the text differs from the snapshot's name, each
                // keystroke notifies again, and typing back to the original name sends nothing.
                if (TorrentInfoFragment.this.torrent != null && !TorrentInfoFragment.this.nameEdit.getText().toString().equals(TorrentInfoFragment.this.torrent.name)) {
                    TorrentInfoFragment.this.notifyHost();
                }
            }
        };
        this.nameWatcher = nameTextWatcher;
        this.nameEdit.addTextChangedListener(nameTextWatcher);
        this.sequentialCheck.setOnCheckedChangeListener(new SequentialToggleListener(this));
        this.folderButton.setOnClickListener(new MoveToClickListener(this));
        TextWatcher downloadLimitTextWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Without a snapshot there is nothing to compare against, so edits made before
                // torrent is set are not reported.
                if (TorrentInfoFragment.this.torrent != null) {
                    try {
                        // The field holds KiB: "50" becomes 50 * 1024 = 51200 bytes. The product
                        // is formed in int before it is widened to long.
                        long limitBytes = (long) (Integer.parseInt(TorrentInfoFragment.this.downloadLimitEdit.getText().toString()) * 1024);
                        TorrentInfoFragment torrentInfoFragment = TorrentInfoFragment.this;
                        if (limitBytes != torrentInfoFragment.torrent.downloadLimit) {
                            torrentInfoFragment.notifyHost();
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        this.downloadLimitWatcher = downloadLimitTextWatcher;
        this.downloadLimitEdit.addTextChangedListener(downloadLimitTextWatcher);
        TextWatcher uploadLimitTextWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (TorrentInfoFragment.this.torrent != null) {
                    try {
                        // Same KiB-to-bytes rule and int range as the download field, compared
                        // against uploadLimit.
                        long limitBytes = (long) (Integer.parseInt(TorrentInfoFragment.this.uploadLimitEdit.getText().toString()) * 1024);
                        TorrentInfoFragment torrentInfoFragment = TorrentInfoFragment.this;
                        if (limitBytes != torrentInfoFragment.torrent.uploadLimit) {
                            torrentInfoFragment.notifyHost();
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        this.uploadLimitWatcher = uploadLimitTextWatcher;
        this.uploadLimitEdit.addTextChangedListener(uploadLimitTextWatcher);
        return inflate;
    }

    @Override
    public final void onDestroyView() {
        // Each watcher is removed before its field is nulled, since removal needs the EditText
        // reference.
        this.nameEdit.removeTextChangedListener(this.nameWatcher);
        this.nameEdit = null;
        this.pathView = null;
        this.movingLayout = null;
        this.moveProgress = null;
        this.moveStatusView = null;
        this.movePathView = null;
        this.cancelMoveButton = null;
        this.sequentialCheck = null;
        this.sizeView = null;
        this.freeSpaceView = null;
        this.folderButton = null;
        this.fileCountView = null;
        this.downloadLimitEdit.removeTextChangedListener(this.downloadLimitWatcher);
        this.downloadLimitEdit = null;
        this.uploadLimitEdit.removeTextChangedListener(this.uploadLimitWatcher);
        this.uploadLimitEdit = null;
        this.hashView = null;
        // With host null, later notifyHost calls do nothing. torrent and customName are kept.
        this.host = null;
        super.onDestroyView();
    }

    @Override // android.view.View.OnFocusChangeListener
    public final void onFocusChange(View view, boolean hasFocus) {
        // Views are matched by identity, and hasFocus is ignored, so both gaining and losing focus
        // re-run the same comparison the watchers make.
        if (view == this.nameEdit) {
            // Unlike the watchers, this reads torrent without a null check, so a snapshot must be
            // set before any focus change.
            if (!this.nameEdit.getText().toString().equals(this.torrent.name)) {
                notifyHost();
            }
        } else if (view == this.downloadLimitEdit) {
            try {
                // Uses the same KiB conversion as the download watcher: "8" becomes 8192 and is
                // compared with downloadLimit. Unparsable text is logged and ignored.
                if (((long) (Integer.parseInt(this.downloadLimitEdit.getText().toString()) * 1024)) != this.torrent.downloadLimit) {
                    notifyHost();
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        } else if (view == this.uploadLimitEdit) {
            try {
                if (((long) (Integer.parseInt(this.uploadLimitEdit.getText().toString()) * 1024)) != this.torrent.uploadLimit) {
                    notifyHost();
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }
}
