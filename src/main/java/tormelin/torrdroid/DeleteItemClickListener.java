/*
 * Acts on the confirm button of a dialog that deletes one history entry, using the fragment's
 * adapter, view model and action mode.
 */
package tormelin.torrdroid;

import android.content.DialogInterface;

public final class DeleteItemClickListener implements DialogInterface.OnClickListener {

    public final HistoryFragment owner;
    public final int position;

    public DeleteItemClickListener(final HistoryFragment owner, final int position) {
        this.owner = owner;
        this.position = position;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        if(position < 0) { // The position is unknown.
            // Dismiss the dialog with no action.
            dialog.dismiss();

            AppUtils.buildMessageDialog(owner.host,
                    owner.host.getString(R.string.item_not_deleted));
        } else{
            // The adapter removes the row and returns its item, and that item is then passed to
            // the view model's deleteSearch. The action mode is refreshed after both changes.
            final ListItem deletedItem = owner.adapter.delete(position);

            owner.viewModel.deleteSearch(deletedItem);

            owner.updateActionMode();
            owner.updateActionMode();


            dialog.dismiss();
        }
    }
}
