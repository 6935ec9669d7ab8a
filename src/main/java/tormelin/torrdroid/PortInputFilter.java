/*
 * Accepts an edit only if the text it would produce parses as an integer from 0 to 57010; for
 * example 570 passes, but 60000 or 5a is refused.
 */
package tormelin.torrdroid;

import android.text.InputFilter;
import android.text.Spanned;

public final class PortInputFilter implements InputFilter {
    @Override
    public final CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        try
        {
            int input = Integer.parseInt(dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length()));
            if (input >= 0 && input <= 57010) return null;
        }
        catch (NumberFormatException ignored) {}
        return "";
    }
}
