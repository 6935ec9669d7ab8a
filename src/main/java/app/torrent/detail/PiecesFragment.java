/*
 * Holds the piece map and pieces-count views for a torrent. It binds them but writes nothing into
 * them; the views, snapshot and host are reachable through public fields.
 */
package app.torrent.detail;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import base.BaseActivity;
import tormelin.torrdroid.R;
import tormelin.torrdroid.TorrentSnapshot;
import tormelin.torrdroid.details.PiecesView;

public class PiecesFragment extends Fragment {
    public BaseActivity activity;
    public DetailHost host;
    public PiecesView pieceMap;
    public TextView piecesCountView;
    public TorrentSnapshot torrent;

    @Override
    public final void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // The cast requires the activity to be a BaseActivity.
        BaseActivity baseActivity = (BaseActivity) getActivity();
        this.activity = baseActivity;
        // host is only assigned, never reset, so an activity that is not a host leaves the earlier
        // value.
        if (baseActivity instanceof DetailHost) {
            this.host = (DetailHost) baseActivity;
        }
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // onCreateView runs before onActivityCreated, so activity is filled here on first creation
        // and again after onDestroyView has cleared it.
        if (this.activity == null) {
            this.activity = (BaseActivity) getActivity();
        }
        View inflate = layoutInflater.inflate(R.layout.fragment_detail_pieces, viewGroup, false);
        this.pieceMap = (PiecesView) inflate.findViewById(R.id.piece_map);
        this.piecesCountView = (TextView) inflate.findViewById(R.id.pieces_count);
        return inflate;
    }

    @Override
    public final void onDestroyView() {
        this.activity = null;
        this.pieceMap = null;
        this.piecesCountView = null;
        super.onDestroyView();
    }
}
