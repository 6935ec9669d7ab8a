/*
 * Preference for a storage path whose default comes from AppUtils.getWritableDir and whose summary
 * always shows the current path.
 */
package tormelin.torrdroid;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;

public class StoragePreference extends Preference {

    public StoragePreference(final Context context) {
        super(context);
    }

    public StoragePreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public Object onGetDefaultValue(final TypedArray a, final int index) {
        return AppUtils.getWritableDir(getContext());
    }

    @Override
    public void onSetInitialValue(final boolean restoreValue, final Object defaultObject) {
        // On restore, the summary shows the persisted string. Otherwise the default is written to
        // storage first, so later reads find it, and then it is shown.
        if (restoreValue) {
            super.onSetInitialValue(restoreValue, defaultObject);
            setSummary(this.getPersistedString(null));
        } else {
            String default_ = String.valueOf(defaultObject);
            persistString(default_);
            setSummary(default_);
        }
    }
}
