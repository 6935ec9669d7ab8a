/*
 * When a dialog button is pressed, asks the system for write access to external storage; the
 * result comes back to MainActivity under request code 1.
 */
package tormelin.torrdroid;

import android.content.DialogInterface;

import androidx.core.app.ActivityCompat;

public final class StoragePermissionClickListener implements DialogInterface.OnClickListener {

	public final MainActivity activity;
	
	public StoragePermissionClickListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		ActivityCompat.requestPermissions(activity, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
	}
}
