/*
 * Checks that PackageChecker, built on the test Application, answers permission, package,
 * instant-app and uid questions about the app's own package. Each case first changes Robolectric's
 * shadow state, such as granting CAMERA or setting the instant flag, then reads the answer through
 * the checker.
 */
package app.packages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Process;

import com.ralvonex.retail.ballyrewards.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PackageCheckerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final PackageChecker checker = new PackageChecker(app);
    private final String pkg = app.getPackageName();

    @Test
    public void permissionAndPackageLookups() throws PackageManager.NameNotFoundException {
        assertEquals(PackageManager.PERMISSION_DENIED, checker.checkCallingOrSelfPermission(Manifest.permission.CAMERA));
        // Granting through the shadow turns the same call from denied to granted, so the checker
        // reads the current permission state.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        assertEquals(PackageManager.PERMISSION_GRANTED, checker.checkCallingOrSelfPermission(Manifest.permission.CAMERA));

        assertEquals(pkg, checker.getApplicationInfo(pkg, 0).packageName);
        // The label equals the app_name string resource.
        assertEquals(app.getString(R.string.app_name), checker.getApplicationLabel(pkg).toString());
        assertEquals(pkg, checker.getPackageInfo(pkg, 0).packageName);
    }

    @Test
    public void instantAppAnswerForOwnProcess() {
        // Setting PRIVATE_FLAG_INSTANT on the package's stored info makes the own process count as
        // an instant app.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(pkg).applicationInfo.privateFlags
                |= ApplicationInfo.PRIVATE_FLAG_INSTANT;
        assertTrue(checker.isCallerInstantApp());
    }

    @Test
    public void packageOwnershipByUid() {
        assertTrue(checker.isPackageOwnedByUid(Process.myUid(), pkg));
        // Another uid, here one above the app's own, does not own the package.
        assertFalse(checker.isPackageOwnedByUid(Process.myUid() + 1, pkg));
    }
}
