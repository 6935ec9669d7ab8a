/*
 * Shows search results in a list, using its own copy of the result collection. getView inflates a
 * row only when none is recycled and caches the row's views in a ResultViewHolder stored as the
 * view's tag. On reuse it rebinds only the item and its texts. The holder is also the download
 * button's click listener. onClick reaches a HistoryFragment through the callback, starts a
 * DeactivateTorrentTask for the bound item and cancels a notification. The callback passed in must
 * be a SearchHistoryAdapter.SearchCardHolder whose listener is a HistoryFragment, because onClick
 * casts both.
 */
package tormelin.torrdroid;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;

public final class SearchResultsAdapter extends BaseAdapter{

    /**
     * addAll copies the references at construction, so later changes to the passed collection do
     * not show up in the list.
     */
    public final ArrayList<TorrentItem> items = new ArrayList<>();
    public final ListItem searchItem;
    public Activity activity;
    public ResultViewHolder.ResultCallback callback;

    public SearchResultsAdapter(Collection<TorrentItem> results, Activity activity, ListItem searchItem,
                                ResultViewHolder.ResultCallback callback){
        this.activity = activity;
        items.addAll(results);
        this.searchItem = searchItem;
        this.callback = callback;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so ids stay the same only while the list keeps its order.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final ResultViewHolder holder;
        // Only a newly inflated row gets a holder, click listener, callback and searchItem; a
        // recycled row keeps the ones set when it was inflated.
        if(convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_result_item, parent, false);

            holder = new ResultViewHolder();
            holder.downloadButton = convertView.findViewById(R.id.downloadButton);
            holder.nameView = convertView.findViewById(R.id.torrentName);
            holder.sizeView = convertView.findViewById(R.id.torrentSize);
            holder.callback = callback;
            holder.searchItem = searchItem;
            
            holder.downloadButton.setOnClickListener(holder);
            convertView.setTag(holder);
        } else {
            holder = (ResultViewHolder) convertView.getTag();
        }

        // The item is reassigned on every bind, so a click acts on the row shown now and not on
        // the item the row was first inflated for.
        holder.item = (TorrentItem) getItem(position);
        holder.nameView.setText(holder.item.name);
        // A size of 0 or below shows "N/A"; only positive sizes are passed to
        // AppUtils.formatSpeed.
        holder.sizeView.setText(holder.item.size > 0 ? AppUtils.formatSpeed(holder.item.size, false) : "N/A");


        return convertView;
    }

    public static final class ResultViewHolder implements View.OnClickListener{

        public TextView nameView;
        public TextView sizeView;
        public ImageButton downloadButton;
        public ResultCallback callback;
        public ListItem searchItem;
        public TorrentItem item;

        @Override
        public void onClick(View v) {
            TorrentItem torrent = item;
            // Throws ClassCastException if the adapter was given any other ResultCallback
            // implementation.
            SearchHistoryAdapter.SearchCardHolder cardHolder =
                    (SearchHistoryAdapter.SearchCardHolder) this.callback;
            SearchHistoryAdapter.SearchCardHolder.Listener listener = cardHolder.listener;
            // The card's selection is reset before the task is built, so it is cleared even if the
            // steps below throw.
            cardHolder.resetSelection();
            HistoryFragment fragment = (HistoryFragment) listener;
            // A priority of exactly 4 becomes the task's execute argument; any other value passes
            // false.
            boolean hasPriority = torrent.priority == 4;

            // The record's path is parsed into a Uri, and the fragment's host must be a
            // base.BaseActivity or this cast throws.
            DeactivateTorrentTask validator = new DeactivateTorrentTask(Uri.parse(torrent.path), (base.BaseActivity) fragment.host,
                    fragment, searchItem, torrent.source);

            validator.execute(hasPriority);

            // Dismiss the pending download notification
            ((NotificationManager)fragment.host.getSystemService(Context.NOTIFICATION_SERVICE)).
                    cancel(1180279985);
        }

        /**
         * Declares no methods; it only types the callback field, whose object onClick casts to a
         * concrete class.
         */
        public interface ResultCallback {
        }
    }
}
