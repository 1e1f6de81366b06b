/*
 * Checks and requests fine location permission, treating devices below API 23 as granted since
 * they grant permissions at install time; askGpsPermission's request result arrives later in the
 * activity callback under code 11.
 */
package sylelor.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

public class PermissionChecker {

    public static String TAG = "PermissionChecker";

    public static boolean hasGpsPermission(Context context) {

        boolean has = true;

        // Below API 23 the default true stands.
        if (Build.VERSION.SDK_INT >= 23){

            has = (ContextCompat.checkSelfPermission(context,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);

        }

        return has;
    }

    public static boolean askGpsPermission(Activity activity,boolean askEvenIfGranted) {

        if (Build.VERSION.SDK_INT >= 23){

            // The API 23 guard keeps Activity.checkSelfPermission, added in that level, off older
            // devices.
            if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {

                Log.d(TAG, " ACCESS_FINE_LOCATION Permission is granted");
                if(askEvenIfGranted){
                    // Uses the same code 11, so the callback cannot tell this from a first
                    // request.
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, },11);
                }

                return true;


            } else {

                Log.d(TAG, " ACCESS_FINE_LOCATION Permission not granted, ask for permission");
                // The request runs asynchronously, so false means not yet granted rather than
                // denied.
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, },11);

                return false;

            }
        } else {

            return true;

        }

    }


}
