/*
 * Hosts the file list. onCreateView inflates the layout and binds the list and the two select
 * buttons, and onActivityCreated, which runs after it, builds the adapter and wires the buttons.
 * The fragment serves as the adapter's selection listener, and the checkbox and button listeners
 * keep its selected array in step with the adapter and notify the host.
 */
package app.torrent.detail;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import tormelin.torrdroid.R;

public class FileListFragment extends Fragment implements FileListAdapter.FileSelectionListener {
    public FileListAdapter adapter;
    public RecyclerView fileList;
    public DetailHost host;
    public Button selectAllButton;
    public Button selectNoneButton;
    /**
     * Indexed by adapter position, like checkedStates. It is not cleared in onDestroyView.
     */
    public boolean[] selected;

    @Override
    public final void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity instanceof DetailHost) {
            this.host = (DetailHost) fragmentActivity;
        } else {
            // A null host makes the selection listeners skip their callback.
            this.host = null;
        }
        this.adapter = new FileListAdapter(fragmentActivity, this);
        this.fileList.setLayoutManager(new LinearLayoutManager(fragmentActivity));
        this.fileList.setAdapter(this.adapter);
        this.selectAllButton.setOnClickListener(new SelectAllListener(this));
        this.selectNoneButton.setOnClickListener(new SelectNoneListener(this));
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(R.layout.fragment_detail_files, viewGroup, false);
        this.fileList = (RecyclerView) inflate.findViewById(R.id.file_list);
        this.selectAllButton = (Button) inflate.findViewById(R.id.select_all);
        this.selectNoneButton = (Button) inflate.findViewById(R.id.select_none);
        return inflate;
    }

    @Override
    public final void onDestroyView() {
        // The adapter is nulled along with the views, so the select listeners must not fire after
        // this point.
        this.adapter = null;
        this.host = null;
        this.fileList = null;
        this.selectAllButton = null;
        this.selectNoneButton = null;
        super.onDestroyView();
    }
}
