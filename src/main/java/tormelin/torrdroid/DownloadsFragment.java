/*
 * Shows the download service's torrents in a list, binding to the service when the view is created
 * and talking to it through Messenger messages, while ReplyHandler applies the replies to the
 * adapter. Selecting rows drives a contextual action mode whose menu deletes, resumes, pauses or
 * selects all rows. serviceMessenger, serviceBound and pendingActions form the shared connection
 * state: work passed to runWhenBound waits until the first full state list has arrived. When the
 * view is torn down the fragment deregisters from the service and unbinds, and a second unexpected
 * disconnect is raised as a crash.
 */
package tormelin.torrdroid;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayDeque;
import java.util.ArrayList;

import base.BaseActivity;
import config.ConfigStore;
import ipc.TorrentOps;
import crash.CrashLogger;

/**
 * Downloads tab in {@link MainActivity}.
 */
public class DownloadsFragment extends PagedActivity.PageFragment implements DownloadListAdapter.DownloadViewHolder.ItemActionListener {
    /**
     * Created in onCreateView; most handlers below read it without a null check, so they expect
     * the view to exist.
     */
    public DownloadListAdapter adapter;
    /**
     * Non-null only between onCreateActionMode and onDestroyActionMode; updateActionMode uses it
     * to choose between starting and invalidating.
     */
    public ActionMode actionMode;
    public BaseActivity activity;
    /**
     * Set on connect and cleared on disconnect; every sender checks it for null first and skips
     * sending when it is missing.
     */
    public Messenger serviceMessenger;
    public DownloadsHost host;
    /**
     * Becomes true only once the full state list arrives, not on connect, and is cleared in
     * onDestroyView.
     */
    public boolean serviceBound;
    /**
     * Set by the first unexpected disconnect and never cleared here, so any later disconnect
     * throws.
     */
    public boolean reconnecting;
    public MultiSelectCallback multiSelect = new MultiSelectCallback();
    /**
     * Passed as replyTo in each outgoing message, so the service's replies reach ReplyHandler on
     * the Looper of the thread that built this fragment.
     */
    public Messenger replyMessenger = new Messenger(new ReplyHandler());

    /**
     * Actions waiting for the service; they run once its full list has arrived.
     */
    public final ArrayDeque pendingActions = new ArrayDeque<>();

    /**
     * Runs the action now if the fragment is bound, or queues it until it is.
     */
    public final void runWhenBound(Runnable action) {
        if (serviceBound) {
            action.run();
        } else {
            // Queued in arrival order; these wait until MSG_GET_STATE is handled, and with no
            // reply they stay queued.
            pendingActions.offer(action);
        }
    }

    /**
     * Kept in a field so that onServiceDisconnected can rebind and onDestroyView can unbind using
     * the same object.
     */
    public final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            serviceMessenger = new Messenger(binder);
            // Message 1 registers the reply messenger. The fragment counts as bound once the full
            // list it asks for has arrived, so that list cannot drop a row added later.
            TorrentOps.sendMessage(replyMessenger, serviceMessenger, 1, null);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceMessenger = null;
            // A second disconnection is treated as a crash of the service
            if (reconnecting) {
                throw new RuntimeException("DownloadService has crashed");
            }
            reconnecting = true;
            // BIND_AUTO_CREATE creates the service again if it is gone, and the new binder is
            // delivered to this same connection, which re-registers and asks for the full list
            // again.
            activity.bindService(new Intent(activity, DownloadService.class),
                    DownloadsFragment.this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
    };

    @Override
    public final String getScreenName() {
        return "Downloads";
    }

    /**
     * Does nothing before onCreateView has created the adapter.
     */
    public final void refreshSelection(){
        if (adapter != null) {
            adapter.clearSelection();
            updateActionMode();
        }
    }

    public final void showToast(int resId) {
        Toast.makeText(activity, resId, Toast.LENGTH_LONG).show();
    }

    public interface DownloadsHost{
    }


    /**
     * @param hash       torrent's infohash
     */
    public final void toggleSelection(String hash) {
        // The selection stores positions, so the hash is first turned into its current index.
        // findViewHolderForAdapterPosition gives null for rows not on screen, so only visible rows
        // get their highlight changed here.
        int hashIndex = adapter.indexOfHash(hash);
        if (!adapter.selected.contains(hashIndex)) {
            if (!adapter.selected.contains(hashIndex)) {
                adapter.selected.add(hashIndex);
                RecyclerView.ViewHolder holder = adapter.recyclerView.findViewHolderForAdapterPosition(hashIndex);
                if (holder != null) {
                    ((DownloadListAdapter.BaseViewHolder) holder).itemView.setSelected(true);
                }
            }
        } else {
            if (adapter.selected.remove(hashIndex)) {
                RecyclerView.ViewHolder holder = adapter.recyclerView.findViewHolderForAdapterPosition(hashIndex);
                if (holder != null) {
                    ((DownloadListAdapter.BaseViewHolder) holder).itemView.setSelected(false);
                }
            }
        }

        // Starts, refreshes or, through onPrepareActionMode, ends the action mode to match the new
        // selection count.
        updateActionMode();
    }

    /**
     * Starts the action mode on the first selection; while it runs, it is invalidated instead.
     * actionMode is set in onCreateActionMode.
     */
    public final void updateActionMode() {
        if (actionMode == null) {
            if (adapter.selected.size() > 0) {
                // Starting the mode calls back into onCreateActionMode, which records actionMode,
                // so the next change invalidates instead of starting again.
                activity.getDelegate().startSupportActionMode(multiSelect);
            }
        } else
            actionMode.invalidate();
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Keeps the reference from onCreateView when one is already set.
        if (activity == null)
            activity = (BaseActivity) getActivity();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 6:
                // For request 6, result 50 with a non-empty infohash removes that torrent's row;
                // result 2 shows the error_details toast and logs an error_opening_detail event
                // and exception.
                if (resultCode == 50 && data != null) {
                    String hash = data.getStringExtra("infoHash");
                    if (!TextUtils.isEmpty(hash))
                        adapter.removeByHash(hash);
                } else if (resultCode == 2) {
                    showToast(R.string.error_details);
                    String hash = data.getStringExtra("infoHash");
                    Bundle extra = new Bundle();
                    extra.putString("infohash", hash);
                    FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(activity);
                    analytics.logEvent("error_opening_detail", extra);
                    CrashLogger.getInstance().recordException(new Exception("error opening detail"));
                }

                // After any result for request 6, the host is cast to MainActivity and its banner
                // refreshed, provided the host, ad manager and banner all exist.
                if (host != null) {
                    MainActivity mainActivity = (MainActivity) host;
                    if (mainActivity.adManager != null){
                        if (mainActivity.adManager.banner != null) {
                            mainActivity.adManager.banner.refresh();
                        }
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        activity = (BaseActivity) getActivity();
        RecyclerView view = (RecyclerView) inflater.inflate(R.layout.recycler_view, parent, false);
        view.setLayoutManager(new LinearLayoutManager(activity));
        int topPadding = AppUtils.dpToPx(activity, 16.0F);
        int bottomPadding = AppUtils.dpToPx(activity, 64.0F);
        view.setPadding(0, topPadding, 0, bottomPadding);
        // MSG_GET_STATE fills this adapter, so it is created before binding starts.
        view.setAdapter(adapter = new DownloadListAdapter(activity, this));
        // Each onCreateView binds and onDestroyView unbinds, so the binding lasts as long as the
        // view.
        activity.bindService(new Intent(activity, DownloadService.class),
                serviceConnection, Context.BIND_AUTO_CREATE);
        return view;
    }

    @Override
    public final void onDestroyView() {
        Messenger replyMessenger = this.replyMessenger;
        Messenger serviceMessenger = this.serviceMessenger;
        // The remove-client message goes out only while connected. Unbinding and clearing
        // serviceBound happen either way.
        if (replyMessenger != null && serviceMessenger != null) {
            Message msg = Message.obtain();
            msg.what = DownloadService.MSG_REMOVE_CLIENT;
            msg.replyTo = replyMessenger;
            try {
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        activity.unbindService(serviceConnection);
        // Cleared so that later runWhenBound calls queue again until a new full list arrives.
        serviceBound = false;
        super.onDestroyView();
    }

    @Override
    public final void onDeselected() {
        // Leaving the tab empties the selection, which then finishes the action mode through
        // onPrepareActionMode.
        refreshSelection();
    }

    public final class MultiSelectCallback implements ActionMode.Callback {
        @Override
        public final boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.deleteAll:
                    // The check box holds the "delete files" choice; ActionDialogListener with
                    // code 0 reads it when Yes is pressed, and No only closes the dialog.
                    View deleteFiles = View.inflate(activity, R.layout.checkbox, null);
                    CheckBox checkBox = (CheckBox) deleteFiles.findViewById(R.id.checkbox);
                    checkBox.setText(R.string.deleteAll);
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(R.string.confirmDelete);
                    builder.setView(deleteFiles);
                    builder.setPositiveButton(R.string.yes, new ActionDialogListener(DownloadsFragment.this, checkBox, 0));
                    builder.setNegativeButton(R.string.no, null);
                    builder.show();
                    return true;
                case R.id.resume:
                    // Resume and pause send the selected hashes only while connected. The selection
                    // is cleared either way.
                    ArrayList<String> hashes = adapter.getSelectedHashes();
                    Messenger replyMessenger = DownloadsFragment.this.replyMessenger;
                    Messenger serviceMessenger = DownloadsFragment.this.serviceMessenger;
                    if (replyMessenger != null && serviceMessenger != null) {
                        Message msg = Message.obtain();
                        msg.what = DownloadService.MSG_RESUME_ALL;
                        Bundle data = new Bundle();
                        data.putStringArrayList("hashes", hashes);
                        msg.setData(data);
                        msg.replyTo = replyMessenger;
                        try {
                            serviceMessenger.send(msg);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    refreshSelection();
                    return true;
                case R.id.pause:
                    // Same steps as resume, but sent with MSG_CHANGE_PRIORITY as the message code.
                    ArrayList<String> hashes1 = adapter.getSelectedHashes();
                    Messenger replyMessenger1 = DownloadsFragment.this.replyMessenger;
                    Messenger serviceMessenger1 = DownloadsFragment.this.serviceMessenger;
                    if (replyMessenger1 != null && serviceMessenger1 != null) {
                        Message msg = Message.obtain();
                        msg.what = DownloadService.MSG_CHANGE_PRIORITY;
                        Bundle data = new Bundle();
                        data.putStringArrayList("hashes", hashes1);
                        msg.setData(data);
                        msg.replyTo = replyMessenger1;
                        try {
                            serviceMessenger1.send(msg);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    refreshSelection();
                    return true;
                case R.id.selectAll:
                    // Skipped when the list is empty or the counts already match; otherwise each
                    // position from 0 to size - 1 is added, so 3 items give positions 0, 1 and 2.
                    if (!adapter.items.isEmpty() && adapter.items.size() != adapter.selected.size()) {
                        for (int index = 0; index < adapter.items.size(); index++) {
                            adapter.selected.add(index);
                        }

                        adapter.updateSelection();
                    }

                    // Called even when nothing was added, so the title or the mode itself stays
                    // current.
                    updateActionMode();
                    return true;
            }
            return false;
        }

        @Override
        public final boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // The menu is inflated once here, and this is where actionMode is recorded, so
            // updateActionMode invalidates only after this has run.
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.menu_multi_select_downloads, menu);
            DownloadsFragment.this.actionMode = mode;
            return true;
        }

        @Override
        public final boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // The title shows the count through items_selected; an empty selection finishes the
            // mode from here, which is how emptying the selection closes it.
            if (adapter.selected.size() > 0)
                mode.setTitle(activity.getString(R.string.items_selected, adapter.selected.size()));
            else
                mode.finish();
            return true;
        }

        @Override
        public final void onDestroyActionMode(ActionMode mode) {
            // Clearing the field lets the next selection start a new mode, and the selection is
            // dropped however the mode ended.
            DownloadsFragment.this.actionMode = null;
            adapter.clearSelection();
        }
    }

    /**
     * Handles replies from the {@link DownloadService}.
     */
    public final class ReplyHandler extends Handler {
        /**
         * The prompt listeners reach the fragment through this field.
         */
        final DownloadsFragment fragment = DownloadsFragment.this;

        @Override
        public final void handleMessage(Message msg) {
            TorrentSummary parcelable;
            ArrayList<TorrentSummary> list;
            Bundle data;
            // Toasts and the seeding dialog appear only while the fragment is at least STARTED;
            // the adapter is updated regardless.
            Lifecycle.State state = Lifecycle.State.STARTED;
            if ((data = msg.getData()) != null)
                data.setClassLoader(TorrentSummary.class.getClassLoader());
            switch (msg.what) {
                case DownloadService.MSG_STOP_ALL:
                    activity.finish();
                    break;
                case TorrentOps.MSG_PAUSE_RESUME:
                    parcelable = data.getParcelable("state");
                    adapter.updateItem(parcelable);
                    if (!getLifecycle().getCurrentState().isAtLeast(state))
                        break;
                    // arg1 picks the toast; codes that are not listed show none.
                    switch (msg.arg1) {
                        case 1:
                            showToast(R.string.torrent_started);
                            break;
                        case 2:
                            showToast(R.string.queued_message);
                            break;
                        case 3:
                            showToast(R.string.queue_is_full);
                            break;
                        case 4:
                            showToast(R.string.message_stopped_wifi);
                        case 6:
                            showToast(R.string.torrent_stopped);
                            break;
                        case 5:
                            showToast(R.string.torrent_start_fail);
                            break;
                        case 7:
                            showToast(R.string.toast_wait);
                            break;
                        case 13:
                            showToast(R.string.no_free_space);
                            break;
                        case 14:
                            // Code 14 asks about seeding: Yes goes to SeedingPromptListener with
                            // this torrent's state, No to SeedingPromptNoListener.
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setMessage(R.string.seeding_prompt);
                            builder.setPositiveButton(R.string.yes, new SeedingPromptListener(this, parcelable));
                            builder.setNegativeButton(R.string.no, new SeedingPromptNoListener(this));
                            builder.show();
                            break;
                    }
                    break;
                case TorrentOps.MSG_GET_STATE:
                    list = data.getParcelableArrayList("states");
                    // The full list replaces whatever the adapter held, so rows from before a
                    // reconnect do not remain.
                    adapter.items.clear();
                    adapter.items.addAll(list);
                    adapter.updateSelection();
                    // Queued actions then run in queue order, and each is removed as it runs.
                    serviceBound = true;
                    while (!pendingActions.isEmpty()) {
                        ((Runnable) pendingActions.poll()).run();
                    }
                    break;
                case TorrentOps.MSG_SEND_STATE:
                    parcelable = data.getParcelable("state");
                    adapter.updateItem(parcelable);
                    break;
                case TorrentOps.MSG_DOWNLOAD_COMPLETE: {
                    // On completion, the rating prompt is posted on MainActivity's handler after
                    // ConfigStore.adDelayMillis; with no host, nothing happens.
                    if (host != null) {
                        MainActivity activity = (MainActivity) host;
                        activity.handler.postDelayed(activity::showRatingPrompt, ConfigStore.adDelayMillis);
                    }
                    break;
                }
                // Same lifecycle rule as MSG_PAUSE_RESUME, but with its own arg1 codes.
                case TorrentOps.MSG_SEEDS_CHANGED:
                    parcelable = data.getParcelable("state");
                    adapter.updateItem(parcelable);
                    if (!getLifecycle().getCurrentState().isAtLeast(state))
                        break;
                    // Codes other than the six listed show no toast.
                    switch (msg.arg1) {
                        case 4:
                            showToast(R.string.queued_message);
                            break;
                        case 5:
                            showToast(R.string.queue_is_full);
                            break;
                        case 7:
                            showToast(R.string.torrent_start_fail_NFS);
                            break;
                        case 8:
                            showToast(R.string.bad_file);
                            break;
                        case 10:
                            showToast(R.string.torrent_start_fail);
                            break;
                        case 13:
                            showToast(R.string.toast_invalid_torrent);
                            break;
                    }
                    break;
            }
        }
    }
}
