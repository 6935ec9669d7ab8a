/*
 * Feeds the downloads RecyclerView from a list of TorrentSummary items and picks a card for each
 * item's class. TorrentStats gets the download card, FileListTorrent the completed-file card, any
 * other summary the moving card, and an empty list a single placeholder row. updateItem passes the
 * new summary as a payload, so a holder can refresh in place through bindPartial and falls back to
 * a full bind otherwise. Selection is kept as a sorted set of positions, which removeByHash shifts
 * when a row goes away. Card clicks are routed to the DownloadsFragment that the listener must be.
 */
package tormelin.torrdroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import app.ads.BannerAd;
import app.ads.ExitDialogController;
import tormelin.torrdroid.details.TorrentDetailActivity;
import crash.CrashLogger;
import config.AppComponent;
import ipc.TorrentOps;
import base.BaseActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

public final class DownloadListAdapter extends RecyclerView.Adapter {
    /**
     * Static, so it is shared by every adapter and holder. While false, newly created item holders
     * start the shaking hint on their info button. The constructor loads it and the first item tap
     * sets it.
     */
    public static boolean locationTapped;
    public final Activity activity;
    public final ItemViewHolder.ItemActionListener listener;
    public RecyclerView recyclerView;
    /**
     * Positions of the selected rows. A TreeSet keeps them sorted, so removeByHash can take every
     * position from a removed index onward with tailSet.
     */
    public final TreeSet<Integer> selected = new TreeSet<>();
    /**
     * May be empty, in which case getItemCount still reports one row so the placeholder appears.
     */
    public final ArrayList<TorrentSummary> items = new ArrayList<>();

    /**
     * Placeholder row for view type 0. Binding it does nothing, because BaseViewHolder.bind is
     * empty and getItem returns null for position 0 of an empty list.
     */
    public static final class EmptyViewHolder extends BaseViewHolder {
        public TextView emptyText;

        public EmptyViewHolder(View view) {
            super(view);
            this.emptyText = (TextView) view.findViewById(android.R.id.empty);
            this.emptyText.setText(R.string.no_downloads);
            this.emptyText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Card for view type 2. Its delete button is sent to the shared onClick, and its embedded
     * ListView shows the files of the bound FileListTorrent.
     */
    public static final class CompleteViewHolder extends ItemViewHolder {
        public Activity activity;
        public ListView torrentList;

        public CompleteViewHolder(View view, ItemViewHolder.ItemActionListener itemActionListener, Activity activity) {
            super(view, itemActionListener);
            this.activity = activity;
            this.torrentList = (ListView) view.findViewById(R.id.list);
            ((ImageButton) view.findViewById(R.id.delete)).setOnClickListener(this);
            this.torrentList.setOnTouchListener(new ListTouchListener());
        }

        /**
         * There is no bindPartial override, so every payload update falls back to this full bind
         * and builds a new file adapter.
         */
        @Override
        public void bind(TorrentSummary summary) {
            this.item = summary;
            this.titleView.setText(summary.name);
            // The summary must be a FileListTorrent, or this cast throws.
            this.torrentList.setAdapter(new FileListAdapter(((FileListTorrent) summary).files, this.activity));
        }
    }

    /**
     * Card for view type 3, used for summaries that are neither TorrentStats nor FileListTorrent.
     * bind casts them to ParcelableItem, showing its title as the path and its rating as the
     * progress.
     */
    public static final class MovingViewHolder extends ItemViewHolder {
        public ImageButton cancelMoveButton;
        public ProgressBar moveProgress;
        public TextView pathView;
        public TextView progressText;

        public MovingViewHolder(View view, ItemViewHolder.ItemActionListener itemActionListener) {
            super(view, itemActionListener);
            TextView subtitleView = (TextView) view.findViewById(R.id.subtitleView);

            this.moveProgress = (ProgressBar) view.findViewById(R.id.progressMove);
            this.cancelMoveButton = (ImageButton) view.findViewById(R.id.cancelMove);
            this.pathView = (TextView) view.findViewById(R.id.pathView);
            this.progressText = (TextView) view.findViewById(R.id.progressText);
            this.cancelMoveButton.setOnClickListener(this);
        }

        @Override
        public boolean bindPartial(Object payload) {
            // A payload of any other type returns false, and the adapter then does a full bind of
            // the position.
            if (!(payload instanceof ParcelableItem)) {
                return false;
            }
            bind((ParcelableItem) payload);
            return true;
        }

        @Override
        public void bind(TorrentSummary torrentSummary) {
            this.item = torrentSummary;
            this.titleView.setText(torrentSummary.name);
            ParcelableItem parcelableItem = (ParcelableItem) torrentSummary;
            this.pathView.setText(parcelableItem.title);
            // rating is a fraction scaled to whole percent with truncation: 0.42 gives 42, and
            // 0.999 gives 99.
            int percent = (int) (parcelableItem.rating * 100.0f);
            // A flagged item has no known progress. The percent text is removed and the bar spins.
            if (parcelableItem.flagged) {
                this.progressText.setVisibility(View.GONE);
                this.moveProgress.setIndeterminate(true);
            } else {
                this.progressText.setVisibility(View.VISIBLE);
                this.progressText.setText(this.progressText.getContext().getString(R.string.progress_percent, Integer.valueOf(percent)));
                this.moveProgress.setIndeterminate(false);
                this.moveProgress.setProgress(percent);
            }
        }
    }

    /**
     * Default behaviour for holders that don't override it: bind does nothing, and bindPartial
     * reports that the payload was not applied, which makes onBindViewHolder do a full bind.
     */
    public static class BaseViewHolder extends RecyclerView.ViewHolder {
        public void bind(TorrentSummary torrentSummary) {
        }

        public boolean bindPartial(Object payload) {
            return false;
        }

        public BaseViewHolder(View view) {
            super(view);
        }
    }

    /**
     * Compares two summary lists. One check uses equals on the whole summary and the other only
     * the hash. The same torrent with changed figures therefore matches by hash but not by equals.
     * getNewListSize counts the new list and getOldListSize the old one.
     */
    public static final class DownloadDiffCallback extends DiffUtil.Callback {
        public List<TorrentSummary> newItems;
        public List<TorrentSummary> oldItems;

        /**
         * Both lists are kept by reference, not copied, so they must stay unchanged until the diff
         * has been calculated.
         */
        public DownloadDiffCallback(ArrayList<TorrentSummary> oldList, ArrayList<TorrentSummary> newList) {
            this.oldItems = oldList;
            this.newItems = newList;
        }

        @Override
        public int getNewListSize() {
            return this.newItems.size();
        }

        @Override
        public int getOldListSize() {
            return this.oldItems.size();
        }

        @Override
        public boolean areContentsTheSame(int oldPosition, int newPosition) {
            return this.oldItems.get(oldPosition).equals(this.newItems.get(newPosition));
        }

        @Override
        public boolean areItemsTheSame(int oldPosition, int newPosition) {
            return this.oldItems.get(oldPosition).hash.equals(this.newItems.get(newPosition).hash);
        }
    }

    /**
     * Card for a TorrentStats item, view type 1. onCreateViewHolder also uses it for any unknown type.
     */
    public static final class DownloadViewHolder extends ItemViewHolder {
        public ImageButton deleteButton;
        public ProgressBar downProgressBar;
        public TextView downSpeedView;
        public TextView downloadedView;
        public ImageButton pauseButton;
        public TextView sizeView;
        public TextView timeLeftView;
        public ProgressBar upProgressBar;
        public TextView upSpeedView;
        public TextView uploadedView;

        public DownloadViewHolder(View view, ItemViewHolder.ItemActionListener itemActionListener) {
            super(view, itemActionListener);
            this.sizeView = (TextView) view.findViewById(R.id.size);
            this.downSpeedView = (TextView) view.findViewById(R.id.downloadSpeed);
            this.upSpeedView = (TextView) view.findViewById(R.id.uploadSpeed);
            this.downloadedView = (TextView) view.findViewById(R.id.downloaded);
            this.uploadedView = (TextView) view.findViewById(R.id.uploaded);
            this.pauseButton = (ImageButton) view.findViewById(R.id.pause);
            this.deleteButton = (ImageButton) view.findViewById(R.id.delete);
            this.downProgressBar = (ProgressBar) view.findViewById(R.id.downProgress);
            this.upProgressBar = (ProgressBar) view.findViewById(R.id.upProgress);
            this.timeLeftView = (TextView) view.findViewById(R.id.timeLeft);
            this.pauseButton.setOnClickListener(this);
            this.deleteButton.setOnClickListener(this);
            this.sizeView.setTypeface(Typeface.SANS_SERIF, Typeface.ITALIC);
        }

        @Override
        public boolean bindPartial(Object payload) {
            if (!(payload instanceof TorrentStats)) {
                return false;
            }
            TorrentStats torrentStats = (TorrentStats) payload;
            // The cast assumes the holder is already bound to a TorrentStats item.
            if (!torrentStats.started || !((TorrentStats) this.item).started) {
                return false;
            }
            bind(torrentStats);
            return true;
        }

        @Override
        public void bind(TorrentSummary torrentSummary) {
            this.item = torrentSummary;
            this.titleView.setText(torrentSummary.name);
            TorrentStats torrentStats = (TorrentStats) torrentSummary;
            Context context = this.itemView.getContext();
            this.timeLeftView.setText(context.getString(R.string.timeLeft, AppUtils.formatDuration(torrentStats.timeLeft)));
            this.downloadedView.setText(AppUtils.formatSize(torrentStats.downloaded));
            this.uploadedView.setText(AppUtils.formatSize(torrentStats.uploaded));
            // Both values are fractions scaled by 100, so a progress of 0.5 sets the bar to 50.
            // The ratio can exceed 1.0, giving values above 100.
            this.downProgressBar.setProgress((int) (torrentStats.progress * 100.0f));
            this.upProgressBar.setProgress((int) (torrentStats.ratio * 100.0f));
            // The status chooses the speed line. Status 6 while started shows the seeding title
            // followed by an ellipsis. Status 6 while stopped, or status 2, shows the complete
            // text. Status 7 shows the checking-files text. Any other status shows the formatted
            // download rate.
            int status = torrentStats.status;
            if (status == 6 && torrentStats.started) {
                this.downSpeedView.setText(String.format(Locale.getDefault(), "%s%s", context.getString(R.string.dl_speed_format, context.getString(R.string.pref_title_seeding)), "…"));
            } else if (status == 6 || status == 2) {
                this.downSpeedView.setText(context.getString(R.string.dl_speed_format, context.getString(R.string.complete)));
            } else if (status == 7) {
                this.downSpeedView.setText(context.getString(R.string.checking_files));
            } else {
                this.downSpeedView.setText(context.getString(R.string.dl_speed_format, AppUtils.formatRate(torrentStats.downloadRate)));
            }
            this.upSpeedView.setText(context.getString(R.string.ul_speed_format, AppUtils.formatRate(torrentStats.uploadRate)));
            // A total size of zero or less shows collectingMeta when started and metaPending when
            // stopped, instead of a formatted size.
            if (torrentStats.totalSize > 0) {
                this.sizeView.setText(context.getString(R.string.size_template, AppUtils.formatSize(torrentStats.totalSize)));
            } else {
                this.sizeView.setText(torrentStats.started ? R.string.collectingMeta : R.string.metaPending);
            }
            // only swap the button icon when the state shown by it has changed
            TorrentStats previousStats = (TorrentStats) this.pauseButton.getTag();
            if (previousStats == null || previousStats.started != torrentStats.started || previousStats.status != torrentStats.status) {
                int currentStatus = torrentStats.status;
                // Order matters here. Status 7 takes priority over started, and status 5 is only
                // checked when stopped. For example, a started item with status 5 shows the pause
                // icon.
                if (currentStatus == 7) {
                    this.pauseButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_pan_tool_white_24dp));
                } else if (torrentStats.started) {
                    this.pauseButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_pause_white_24dp));
                } else if (currentStatus == 5) {
                    this.pauseButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_remove_from_queue_white_24dp));
                } else {
                    this.pauseButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_play_arrow_white_24dp));
                }
            }
            // The tag is stored only after the comparison, so the next bind compares against these
            // stats.
            this.pauseButton.setTag(torrentStats);
        }
    }

    /**
     * Base for the three item cards. It wires up the title and info button, and sends clicks and
     * long clicks from the card, the info button and any child button a subclass registers to one
     * onClick, which dispatches on the view id.
     */
    public static class ItemViewHolder extends BaseViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public ImageButton infoButton;
        public ItemActionListener listener;
        public TorrentSummary item;
        public TextView titleView;

        public ItemViewHolder(View view, ItemActionListener itemActionListener) {
            super(view);
            this.titleView = (TextView) view.findViewById(R.id.title);
            this.infoButton = (ImageButton) view.findViewById(R.id.infoButton);
            this.infoButton.setOnClickListener(this);
            this.infoButton.setOnLongClickListener(this);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
            this.listener = itemActionListener;
            // The hint animation starts only when the holder is created, so it depends on the
            // flag's value at that moment.
            if (!locationTapped) {
                this.infoButton.startAnimation(AnimationUtils.loadAnimation(view.getContext(), R.anim.vibrate));
            }
        }

        @Override // android.view.View.OnClickListener
        public final void onClick(View view) {
            // Each branch casts the listener to DownloadsFragment and acts on the hash of the item
            // currently bound to this holder.
            int id = view.getId();
            if (id == R.id.delete) {
                DownloadsFragment fragment = (DownloadsFragment) this.listener;
                String hash = this.item.hash;
                View dialogView = View.inflate(fragment.activity, R.layout.checkbox, null);
                // The CheckBox itself is handed to DeleteConfirmListener, not its checked state at
                // this point.
                CheckBox deleteFilesBox = (CheckBox) dialogView.findViewById(R.id.checkbox);
                deleteFilesBox.setText(R.string.deleteAll);
                AlertDialog.Builder builder = new AlertDialog.Builder(fragment.activity);
                builder.setMessage(R.string.confirmDelete);
                builder.setView(dialogView);
                builder.setPositiveButton(R.string.yes, new DeleteConfirmListener(fragment, hash, deleteFilesBox));
                builder.setNegativeButton(R.string.no, null);
                builder.show();
            } else if (id == R.id.pause) {
                DownloadsFragment fragment = (DownloadsFragment) this.listener;
                String hash = this.item.hash;
                // Pause/resume and cancel-move only send a request with the hash through the
                // fragment's messengers. Nothing in the card changes here.
                TorrentOps.pauseResume(fragment.serviceMessenger, fragment.replyMessenger, hash);
            } else if (id == R.id.cancelMove) {
                DownloadsFragment fragment = (DownloadsFragment) this.listener;
                String hash = this.item.hash;
                TorrentOps.cancelMove(fragment.replyMessenger, fragment.serviceMessenger, hash);
            } else {
                // Any other id, which means the card itself or the info button, opens the detail
                // screen when no action mode is active. Otherwise it toggles the item's selection.
                DownloadsFragment fragment = (DownloadsFragment) this.listener;
                String hash = this.item.hash;
                if (fragment.actionMode == null) {
                    DownloadsFragment.DownloadsHost callbacks = fragment.host;
                    if (callbacks != null) {
                        // The host is cast to MainActivity, and its banner ad, if there is one, is
                        // paused before the detail screen starts.
                        ExitDialogController exitDialogController = ((MainActivity) callbacks).adManager;
                        if (exitDialogController != null) {
                            BannerAd banner = exitDialogController.banner;
                            if (banner != null) {
                                banner.onPause();
                            }
                        }
                    }
                    Intent intent = new Intent(fragment.activity, TorrentDetailActivity.class);
                    intent.putExtra("infoHash", hash);
                    // Request code 6 tags this launch for the fragment's result handling.
                    fragment.startActivityForResult(intent, 6);
                    DownloadListAdapter adapter = fragment.adapter;
                    // the first tap on an item stops the info button hint animation for good
                    if (!DownloadListAdapter.locationTapped) {
                        DownloadListAdapter.locationTapped = true;
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(adapter.activity).edit();
                        editor.putBoolean("location_tapped", true);
                        editor.apply();
                        // The refresh is posted 500 ms later on the current thread's looper, and
                        // then rebinds every row.
                        new Handler().postDelayed(adapter::notifyDataSetChanged, 500L);
                    }
                } else {
                    fragment.toggleSelection(hash);
                }
            }
        }

        @Override // android.view.View.OnLongClickListener
        public final boolean onLongClick(View view) {
            ((DownloadsFragment) this.listener).toggleSelection(this.item.hash);
            return true;
        }

        /**
         * The interface has no methods. The holders reach the fragment by casting the listener to
         * DownloadsFragment.
         */
        public interface ItemActionListener {
        }
    }

    public DownloadListAdapter(BaseActivity baseActivity, ItemViewHolder.ItemActionListener itemActionListener) {
        this.activity = baseActivity;
        this.listener = itemActionListener;
        // Each new adapter reloads the static flag. It is true if an item was tapped before or the
        // app config sets hideVibrationDetails.
        locationTapped = PreferenceManager.getDefaultSharedPreferences(baseActivity).getBoolean("location_tapped", false) || AppComponent.instance.config.getBoolean("hideVibrationDetails");
    }

    @Override
    public int getItemCount() {
        // At least one row is always reported, so an empty list shows the placeholder.
        return Math.max(this.items.size(), 1);
    }

    @Override
    public int getItemViewType(int position) {
        if (this.items.isEmpty()) {
            return 0;
        }
        TorrentSummary item = getItem(position);
        if (item instanceof TorrentStats) {
            return 1;
        }
        return item instanceof FileListTorrent ? 2 : 3;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((BaseViewHolder) holder).bind(getItem(position));
        // Selection is looked up by position, so the set must be kept in step with removals, as
        // removeByHash does.
        boolean isSelected = this.selected.contains(position);
        holder.itemView.setSelected(isSelected);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
        BaseViewHolder baseViewHolder = (BaseViewHolder) holder;
        // Only the last payload is used, so when several updates are merged before a bind, the
        // newest summary wins. An empty payload list, or a payload the holder refuses, leads to a
        // full bind.
        if (payloads.isEmpty() || !baseViewHolder.bindPartial(payloads.get(payloads.size() - 1))) {
            onBindViewHolder(baseViewHolder, position);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        if (viewType == 0) {
            return new EmptyViewHolder(layoutInflater.inflate(R.layout.expandable_list_view, parent, false));
        }
        if (viewType != 2) {
            // Any type other than 0, 2 and 3 gets the download card.
            return viewType != 3 ? new DownloadViewHolder(layoutInflater.inflate(R.layout.card_view_downloads, parent, false), this.listener) : new MovingViewHolder(layoutInflater.inflate(R.layout.card_view_download_moving, parent, false), this.listener);
        }
        return new CompleteViewHolder(layoutInflater.inflate(R.layout.card_view_download_complete, parent, false), this.listener, this.activity);
    }

    public void clearSelection() {
        if (this.selected.isEmpty()) {
            return;
        }
        // Each selected row is notified with a null payload, so it gets a full bind. The set is
        // cleared only after the loop, since it can't change while being iterated. The rebinds run
        // later and by then find no selection.
        Iterator<Integer> it = this.selected.iterator();
        while (it.hasNext()) {
            notifyItemRangeChanged(it.next().intValue(), 1, null);
        }
        this.selected.clear();
    }

    // rebinds every row, so the rows show the current selection
    public void updateSelection() {
        notifyDataSetChanged();
    }

    public boolean removeByHash(String hash) {
        // A missing hash is logged and reported by returning false, leaving the list and the
        // selection untouched.
        int index = indexOfHash(hash);
        if (index < 0) {
            CrashLogger.getInstance().log("No item found for hash " + hash);
            return false;
        }
        this.items.remove(index);
        // selected positions after the removed item move up by one
        if ((this.selected.size() > 0 ? 1 : 0) != 0) {
            // Example: with selected {1, 3, 5} and index 3 removed, the tail {3, 5} is taken out,
            // leaving {1}. Position 3 is dropped and 5 becomes 4, giving {1, 4}.
            TreeSet<Integer> treeSet = new TreeSet<>(this.selected.tailSet(Integer.valueOf(index)));
            this.selected.removeAll(treeSet);
            treeSet.remove(Integer.valueOf(index));
            Iterator<Integer> it = treeSet.iterator();
            while (it.hasNext()) {
                this.selected.add(Integer.valueOf(it.next().intValue() - 1));
            }
        }
        notifyItemRangeRemoved(index, 1);
        return true;
    }

    public TorrentSummary getItem(int position) {
        // Out-of-range positions, including position 0 of an empty list, return null rather than
        // throwing.
        if (position >= this.items.size() || position < 0) {
            return null;
        }
        return this.items.get(position);
    }

    public int indexOfHash(String hash) {
        // A linear scan that returns the first position whose hash matches, or -1 when none does.
        for (int index = 0; index < this.items.size(); index++) {
            if (this.items.get(index).hash.equals(hash)) {
                return index;
            }
        }
        return -1;
    }

    public ArrayList<String> getSelectedHashes() {
        ArrayList<String> hashes = new ArrayList<>();
        Iterator<Integer> it = this.selected.iterator();
        while (it.hasNext()) {
            // Hashes come out in ascending position order, because the set is sorted.
            hashes.add(getItem(it.next().intValue()).hash);
        }
        return hashes;
    }

    public void updateItem(TorrentSummary torrentSummary) {
        // A hash not in the list is ignored, and so is the missing state of a removed torrent. A
        // known one keeps its position and is replaced there.
        int index = torrentSummary == null ? -1 : indexOfHash(torrentSummary.hash);
        if (index < 0) {
            return;
        }
        this.items.set(index, torrentSummary);
        // The new summary is passed as the payload, so the holder can try bindPartial before a
        // full bind.
        notifyItemRangeChanged(index, 1, torrentSummary);
    }
}
