/*
 * Holds the text views of the status tab: downloading, uploaded, ETA, pieces, speed, seeds,
 * leechers and share ratio. onCreateView inflates the layout and binds them, and onActivityCreated
 * then records the activity and, if it implements DetailHost, the host. It writes no text itself;
 * the views, snapshot and host are exposed as public fields.
 */
package app.torrent.detail;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import tormelin.torrdroid.R;
import tormelin.torrdroid.TorrentSnapshot;

public class TorrentStatusFragment extends Fragment {
    public FragmentActivity activity;
    public TextView downloadingView;
    public TextView etaView;
    public DetailHost host;
    public TextView leechersView;
    public TextView piecesView;
    public TextView seedsView;
    public TextView shareRatioView;
    public TextView speedView;
    public TorrentSnapshot torrent;
    public TextView uploadedView;

    @Override
    public final void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        FragmentActivity fragmentActivity = getActivity();
        this.activity = fragmentActivity;
        if (fragmentActivity instanceof DetailHost) {
            // host is only set here, never reset, so an activity that is not a DetailHost keeps
            // the earlier value, which is null at first.
            this.host = (DetailHost) fragmentActivity;
        }
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(R.layout.fragment_detail_status, viewGroup, false);
        this.downloadingView = (TextView) inflate.findViewById(R.id.torrent_state_downloading);
        this.uploadedView = (TextView) inflate.findViewById(R.id.torrent_state_uploaded);
        this.etaView = (TextView) inflate.findViewById(R.id.torrent_state_ETA);
        this.piecesView = (TextView) inflate.findViewById(R.id.torrent_state_pieces);
        this.speedView = (TextView) inflate.findViewById(R.id.torrent_state_speed);
        this.seedsView = (TextView) inflate.findViewById(R.id.torrent_state_seeds);
        this.leechersView = (TextView) inflate.findViewById(R.id.torrent_state_leechers);
        this.shareRatioView = (TextView) inflate.findViewById(R.id.torrent_state_share_ratio);
        return inflate;
    }

    @Override
    public final void onDestroyView() {
        // Only activity and the views are cleared, so host and torrent outlive the view. Any code
        // filling these views must check them for null after this point.
        this.activity = null;
        this.downloadingView = null;
        this.uploadedView = null;
        this.etaView = null;
        this.piecesView = null;
        this.speedView = null;
        this.seedsView = null;
        this.leechersView = null;
        this.shareRatioView = null;
        super.onDestroyView();
    }
}
