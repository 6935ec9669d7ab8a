/*
 * Keeps folders and files whose lowercased extension maps through MimeTypeMap to the dialog's MIME
 * type; unmapped extensions yield null and fail the match.
 */
package tormelin.torrdroid;

import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileFilter;

public final class DirectoryOrMimeFilter implements FileFilter {

	public final FileChooserDialog dialog;

	public DirectoryOrMimeFilter(FileChooserDialog dialog) {
		this.dialog = dialog;
	}
	
	@Override
	public boolean accept(File file) {
		return file.isDirectory() || dialog.mimeType.equals(MimeTypeMap.getSingleton().getMimeTypeFromExtension(AppUtils.getExtension(file.getName().toLowerCase())));
	}
}
