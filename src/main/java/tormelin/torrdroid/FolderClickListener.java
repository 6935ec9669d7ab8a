package tormelin.torrdroid;

import android.view.View;

/**
 * Any click opens the helper's dialog. The clicked view is ignored.
 */
public final class FolderClickListener implements View.OnClickListener {

	public final GdprHelper h;
	
	public FolderClickListener(GdprHelper h) {
		this.h = h;
	}

	@Override
	public void onClick(View v) {
		h.showDialog();
	}
}
