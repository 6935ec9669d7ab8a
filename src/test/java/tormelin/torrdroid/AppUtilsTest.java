/*
 * Tests AppUtils helpers. compressToHex converts a base32 info hash and passes "" and null
 * through, and parseCount reads grouped digits and gives 0 for empty or non-numeric text.
 * formatDuration renders seconds, and formatSpeed renders bytes with or without a per-second
 * suffix.
 */
package tormelin.torrdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    @Test
    public void base32InfoHashBecomesHex() {
        // a magnet's 32-character btih names the same 20 bytes as the 40-character hex form
        assertEquals("6162636465666768696a6b6c6d6e6f7071727374",
                AppUtils.compressToHex("MFRGGZDFMZTWQ2LKNNWG23TPOBYXE43U"));
        assertEquals("", AppUtils.compressToHex(""));
        assertNull(AppUtils.compressToHex(null));
    }

    @Test
    public void countsFromSettingsAndSitesParseOrGiveZero() {
        assertEquals(1234, AppUtils.parseCount("1,234"));
        assertEquals(0, AppUtils.parseCount(""));
        assertEquals(0, AppUtils.parseCount("n/a"));
    }

    @Test
    public void durationsAndSizesRead() {
        // 90061 s is 86400 + 3600 + 60 + 1, that is 1d 1h 1m 1s, and only the two largest units
        // appear.
        assertEquals("1d 1h", AppUtils.formatDuration(90061));
        assertEquals("5m 3s", AppUtils.formatDuration(303));
        assertEquals("1.5KB/s", AppUtils.formatSpeed(1536, true));
        assertEquals("1.5KB", AppUtils.formatSpeed(1536, false));
    }
}
