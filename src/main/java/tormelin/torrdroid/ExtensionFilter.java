/*
 * Keeps folders and files whose lowercased name ends with "." plus the dialog's extension, so that
 * extension must itself be lowercase to match.
 */
package tormelin.torrdroid;

import java.io.File;
import java.io.FileFilter;

public final class ExtensionFilter implements FileFilter {

	public final FileChooserDialog dialog;

	public ExtensionFilter(FileChooserDialog dialog) {
		this.dialog = dialog;
	}
	
	@Override
	public boolean accept(File file) {
		return file.isDirectory() || file.getName().toLowerCase().endsWith("." + dialog.extension);
	}
}
