/*
 * Feeds single keystrokes to PortInputFilter as an EditText would, appending at the end of the
 * field's current text.
 */
package tormelin.torrdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.text.SpannedString;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PortInputFilterTest {

    /**
     * Under Android's InputFilter contract a null result keeps the typed text as it is, and an
     * empty string throws the keystroke away.
     */
    private CharSequence type(String field, String typed) {
        return new PortInputFilter().filter(typed, 0, typed.length(), new SpannedString(field), field.length(), field.length());
    }

    @Test
    public void keepsPortsUpToTheLimitAndDropsTheRest() {
        assertNull(type("80", "8"));
        assertNull(type("5701", "0"));
        // 57010 passes but 57011 is refused, so the filter's upper limit lies between those two
        // values.
        assertEquals("", type("5701", "1"));
        assertEquals("", type("80", "x"));
        assertEquals("", type("99999999", "9"));
        // typing over the whole field checks the new text alone
        assertNull(new PortInputFilter().filter("9", 0, 1, new SpannedString("8080"), 0, 4));
    }
}
