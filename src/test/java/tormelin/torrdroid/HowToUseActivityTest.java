/*
 * Checks under Robolectric that the help screen, once created, started and resumed, shows the
 * about string in its textOnly view and that the view has a typeface set.
 */
package tormelin.torrdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HowToUseActivityTest {

    @Test
    public void showsTheHelpTextInTheBundledFont() {
        HowToUseActivity activity = Robolectric.buildActivity(HowToUseActivity.class).setup().get();
        TextView text = activity.findViewById(R.id.textOnly);
        assertEquals(activity.getString(R.string.about), text.getText().toString());
        assertNotNull(text.getTypeface());
    }
}
