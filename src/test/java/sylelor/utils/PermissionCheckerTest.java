/*
 * Grants fine location on the application shadow, opens a plain activity and checks that
 * PermissionChecker reports the permission as held and asks again only when the second argument is
 * true, with request code 11.
 */
package sylelor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The granted answers; the app's GPS test takes the not-granted path. */
@RunWith(RobolectricTestRunner.class)
public class PermissionCheckerTest {

    @Test
    public void grantedAsksOnlyWhenToldTo() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Activity activity = Robolectric.setupActivity(Activity.class);
        assertTrue(PermissionChecker.hasGpsPermission(activity));
        // With false and the permission held, it returns true without any request, so the last
        // requested permission stays null.
        assertTrue(PermissionChecker.askGpsPermission(activity, false));
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertTrue(PermissionChecker.askGpsPermission(activity, true));
        assertEquals(11, shadowOf(activity).getLastRequestedPermission().requestCode);
    }
}
