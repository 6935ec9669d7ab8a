/*
 * Closes the dialog whose button was pressed; kind is stored, but every value, 0 or otherwise,
 * leads to the same dismiss.
 */
package tormelin.torrdroid;

import android.content.DialogInterface;

public final class DismissClickListener implements DialogInterface.OnClickListener {

	public final int kind;
	public DismissClickListener(int kind) {
		this.kind = kind;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		switch (kind) {
			case 0:
				dialog.dismiss();
				break;
			default:
				dialog.dismiss();
				break;
		}
	}
}
