/*
 * Tests ApkChecker.isMissingApks against package data that Robolectric's shadow package manager
 * holds. Nothing is missing while the manifest does not require splits. APKs count as missing once
 * the splits-required meta-data is true and no split is installed, and nothing is missing again
 * once one split name is present.
 */
package splits;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ApkCheckerTest {

    private static boolean check(Application app) {
        return new ApkChecker(app, Runtime.getRuntime(),
                new PackageSource(app, app.getPackageManager()), new AtomicReference<>(null)).isMissingApks();
    }

    @Test
    public void requiredSplitsMustBeInstalled() {
        Application app = RuntimeEnvironment.getApplication();
        // the manifest does not require splits
        assertFalse(check(app));

        // This is the shadow's own mutable PackageInfo, which PackageSource reads, so each edit
        // changes what the next check sees.
        PackageInfo info = Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        Bundle metaData = new Bundle();
        metaData.putBoolean("com.android.vending.splits.required", true);
        info.applicationInfo.metaData = metaData;
        assertTrue(check(app));

        info.splitNames = new String[] {"config.arm64_v8a"};
        assertFalse(check(app));
    }
}
