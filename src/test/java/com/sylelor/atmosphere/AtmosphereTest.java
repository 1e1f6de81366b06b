/*
 * Drives the atmosphere activity under Robolectric as a user would: each test opens it, fills the
 * four input fields or simulates GPS fixes and pressure-sensor events, then reads the output view,
 * the labels and the visibility of the controls. The helpers open, text and type wrap the common
 * steps, and fix pushes one location and lets the main looper run. The tests cover the start
 * screen, the calculated lines, range warnings and parse errors, unit switching and its restore
 * after recreation, the permission request, GPS and barometer updates, and the menu.
 */
package com.sylelor.atmosphere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The app's jobs, driven on the real screen as a user would. */
@RunWith(RobolectricTestRunner.class)
public class AtmosphereTest {

    /**
     * Robolectric's application, used to build intents and, through its shadow, to grant
     * permissions and reach system services.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private static atmosphere open() {
        // setup() takes the activity through create, start and resume, so its views and listeners
        // exist before a test touches them.
        return Robolectric.buildActivity(atmosphere.class).setup().get();
    }

    private static String text(atmosphere a, int id) {
        // The cast works for plain labels, the EditText inputs and the GPS and barometer check
        // boxes, since all of them extend TextView.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * The fields are set in the order altitude, speed, humidity, ground temperature; the tests
     * then click Calculate or call onChange to get a result.
     */
    private static void type(atmosphere a, String alt, String speed, String hum, String temp) {
        a.AltInput.setText(alt);
        a.SpeedInput.setText(speed);
        a.HumInput.setText(hum);
        a.TempInput.setText(temp);
    }

    @Test
    public void opensWithStartMessageVersionAndThemeFromExtra() {
        atmosphere a = open();
        // Before any calculation the output view holds the start message, then a blank line and
        // the version.
        assertEquals("Enter altitude, speed, humidity and ground temperature, then tap Calculate. © Sylelor\n\n"
                + "Atmosphere Version 1.0 (2026-12-15)", text(a, R.id.outView));
        assertEquals("Altitude (m)", text(a, R.id.altTxt));
        assertEquals("Ground temperature (°C)", text(a, R.id.tempTxt));
        assertEquals(View.VISIBLE, a.calcBtn.getVisibility());
        // No pressure sensor on this phone.
        assertEquals(View.GONE, a.baroChk.getVisibility());

        // The theme extra carries a style resource id, and the activity must apply it, as
        // getThemeResId shows.
        Intent intent = new Intent(app, atmosphere.class).putExtra("theme", android.R.style.Theme_Holo_Light);
        atmosphere holo = Robolectric.buildActivity(atmosphere.class, intent).setup().get();
        assertEquals(android.R.style.Theme_Holo_Light, holo.getThemeResId());
    }

    @Test
    public void calculateShowsTheStandardAtmosphere() {
        atmosphere a = open();
        type(a, "1000", "100", "50", "15");
        a.calcBtn.performClick();
        String out = text(a, R.id.outView);
        // ISA at 1000 m: 898.75 hPa, 8.5 °C, speed of sound 336.4 m/s.
        assertTrue(out, out.startsWith("Pressure: 898.75 hPa\n"));
        // Humid air is lighter than the dry 1.1117 kg/m³: saturation at 8.5 °C is 11.1 hPa.
        assertTrue(out, out.contains("Density: 1.1090 kg/m³\n"));
        // 5.55 hPa is 50 % of the 11.1 hPa saturation pressure at 8.5 °C.
        assertTrue(out, out.contains("Vapour pressure: 5.55 hPa\n"));
        assertTrue(out, out.contains("Temperature: 8.5 °C\n"));
        assertTrue(out, out.contains("Speed of sound: 336.4 m/s\n"));
        // 0.297 is the speed field's 100 divided by the 336.4 m/s speed of sound.
        assertTrue(out, out.contains("Mach number: 0.297\n"));
        // Magnus formula: 50 % at 8.5 °C condenses at -1.3 °C.
        assertTrue(out, out.contains("Dew point: -1.3 °C\n"));
        assertTrue(out, out.endsWith("\n© Sylelor"));
    }

    @Test
    public void calculateWarnsOutOfRangeAndRejectsUnreadableFields() {
        atmosphere a = open();
        // -10 m is below the range and humidity 0 has no dew point; "15,5" with a comma must still
        // parse, since the output starts with a warning, not the error.
        type(a, "-10", "0", "0", "15,5");
        // onChange runs the same calculation as the button; passing null works because the view
        // argument is not needed for it.
        a.onChange(null);
        assertTrue(text(a, R.id.outView).startsWith("Warning: altitude below 0 m"));
        assertTrue(text(a, R.id.outView).contains("Dew point: none at humidity 0\n"));
        // 21400 m is about 70210 ft, just over the 70000 ft limit.
        a.AltInput.setText("21400");
        a.onChange(null);
        assertTrue(text(a, R.id.outView).startsWith("Warning: altitude above 70000 ft"));
        a.HumInput.setText("x");
        a.onChange(null);
        assertEquals("Error: enter a number in every field.\n\n© Sylelor", text(a, R.id.outView));
    }

    @Test
    public void unitsConvertFieldsRecalculateAndAreRestored() {
        ActivityController<atmosphere> controller = Robolectric.buildActivity(atmosphere.class).setup();
        atmosphere a = controller.get();
        type(a, "1000", "100", "0", "15");
        a.calcBtn.performClick();
        // rb2 switches to the other units and converts the fields: 1000 m gives 3281 ft and 15 °C
        // gives 59.0 °F; the result is recalculated, so 8.5 °C shows as 47.3 °F.
        a.rb2.performClick();
        assertEquals("3281", text(a, R.id.AltInput));
        assertEquals("194", text(a, R.id.SpeedInput));
        assertEquals("59.0", text(a, R.id.TempInput));
        assertEquals("Speed (kn)", text(a, R.id.speedTxt));
        assertTrue(text(a, R.id.outView).contains("Temperature: 47.3 °F\n"));
        // An emptied field keeps the last value read.
        a.AltInput.setText("");
        // Switching back converts from the values last read, so the emptied altitude returns as
        // 1000, and 194 kn gives 359 km/h.
        a.rb1.performClick();
        assertEquals("1000", text(a, R.id.AltInput));
        assertEquals("359", text(a, R.id.SpeedInput));
        // Destroying the first activity lets the next one start from the saved unit choice.
        controller.pause().stop().destroy();

        atmosphere reopened = open();
        assertTrue(reopened.rb1.isChecked());
        assertEquals("Speed (km/h)", text(reopened, R.id.speedTxt));
    }

    /**
     * The fix is stamped with the current elapsed realtime; simulateLocation hands it to the
     * registered listeners, and idling the main looper for a second runs the callbacks and moves
     * the clock on, so fixes arrive a second apart.
     */
    private static void fix(atmosphere a, double latitude, double altitude, float speed) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setAltitude(altitude);
        location.setSpeed(speed);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(a.getSystemService(LocationManager.class)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void gpsAsksForPermissionThenFillsTheFields() {
        atmosphere a = open();
        // Without the permission the tick asks for it with request code 11 and hides Calculate
        // while GPS is on.
        a.GpsChk.performClick();
        assertEquals(11, shadowOf(a).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(View.GONE, a.calcBtn.getVisibility());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Robolectric does not answer the request itself, so the test grants on the shadow and
        // then calls the callback by hand.
        a.onRequestPermissionsResult(11, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        fix(a, 0, 500, 50);
        assertEquals("500", text(a, R.id.AltInput));
        assertEquals("50", text(a, R.id.SpeedInput));
        assertEquals("GPS 500 m", text(a, R.id.GpsChk));
        // 954.6 hPa is the ISA pressure at 500 m, so the GPS altitude fed the calculation.
        assertTrue(text(a, R.id.outView).startsWith("Pressure: 954.6"));
    }

    @Test
    public void gpsIgnoresSmallChangesAndStopsWhenUnticked() {
        // Granted before the screen opens, so ticking starts updates at once without a request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<atmosphere> controller = Robolectric.buildActivity(atmosphere.class).setup();
        atmosphere a = controller.get();
        LocationManager gps = a.getSystemService(LocationManager.class);
        a.GpsChk.performClick();
        assertEquals("GPS (waiting for a fix)", text(a, R.id.GpsChk));
        fix(a, 0, 500, 50);
        // 1.1 km and 1 s on, past the 100 m and 10 ms that the updates ask for.
        fix(a, 0.01, 515, 54);
        // The fields keep 500 and 50, so a 15 m and 4 change in altitude and speed is not applied.
        assertEquals("500", text(a, R.id.AltInput));
        assertEquals("50", text(a, R.id.SpeedInput));

        // The provider goes off and on again, then the screen leaves and comes back.
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        fix(a, 0.02, 600, 50);
        // Updates still arrive after the provider was switched off and on.
        assertEquals("600", text(a, R.id.AltInput));
        controller.pause();
        // Pausing removes the location listener, and resume registers it again, as the 700 m fix
        // shows.
        assertTrue(shadowOf(gps).getLocationUpdateListeners().isEmpty());
        controller.resume();
        fix(a, 0.03, 700, 50);
        assertEquals("700", text(a, R.id.AltInput));

        a.GpsChk.performClick();
        // Unticking stops the updates and brings Calculate back.
        assertTrue(shadowOf(gps).getLocationUpdateListeners().isEmpty());
        assertEquals(View.VISIBLE, a.calcBtn.getVisibility());
    }

    @Test
    public void barometerShowsReadingsAtMostOnceASecondAndFillsAltitudeWhenTicked() {
        SensorManager sensors = app.getSystemService(SensorManager.class);
        Sensor pressure = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
        // The sensor is added before the activity opens, so the barometer box is shown.
        shadowOf(sensors).addSensor(pressure);
        atmosphere a = open();
        assertEquals(View.VISIBLE, a.baroChk.getVisibility());
        a.baroChk.performClick();
        assertEquals(View.GONE, a.calcBtn.getVisibility());

        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(pressure, new float[]{0.05f}).build());
        // A reading of 0.05 hPa hides the box; the next sane reading shows it again.
        assertEquals(View.GONE, a.baroChk.getVisibility());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(pressure, new float[]{898.75f}).build());
        assertEquals(View.VISIBLE, a.baroChk.getVisibility());
        // 898.75 hPa is the ISA pressure at 1000 m, so the ticked box fills the altitude with
        // 1000.
        assertEquals("Barometer: 898.8 hPa, 1000 m", text(a, R.id.baroChk));
        assertEquals("1000", text(a, R.id.AltInput));
        assertTrue(text(a, R.id.outView).startsWith("Pressure: 898.7"));

        // Sent at once, with no time passed, this 500 hPa reading falls inside the same second and
        // leaves the altitude at 1000.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(pressure, new float[]{500f}).build());
        assertEquals("1000", text(a, R.id.AltInput));
    }

    @Test
    public void infoMenuShowsToastAndHomepageOpensBrowser() {
        atmosphere a = open();
        // Menu item 1 shows the version toast and starts nothing; item 2 opens the homepage in a
        // browser through ACTION_VIEW.
        shadowOf(a).clickMenuItem(1);
        assertEquals("Atmosphere Version 1.0 (2026-12-15)\n© Sylelor", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());

        shadowOf(a).clickMenuItem(2);
        Intent browser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.example.com/", browser.getDataString());
    }
}
