/*
 * Click listener bound to a single file; it opens that file using the Activity owned by the
 * adapter that created it.
 */
package tormelin.torrdroid;

import android.view.View;

import java.io.File;

public final class FileOpenClickListener implements View.OnClickListener {
	public final FileListAdapter adapter;
	public final File file;
	
	public FileOpenClickListener(FileListAdapter adapter, File file) {
		this.adapter = adapter;
		this.file = file;
	}
	
	@Override
	public void onClick(View view) {
		AppUtils.openFile(adapter.activity, file);
	}
}
