/*
 * Forwards a view tap to the GdprHelper it holds, which shows that helper's dialog.
 */
package tormelin.torrdroid;

import android.view.View;

public final class FolderClickListener implements View.OnClickListener {

	public final GdprHelper helper;
	
	public FolderClickListener(GdprHelper helper) {
		this.helper = helper;
	}

	@Override
	public void onClick(View v) {
		helper.showDialog();
	}
}
