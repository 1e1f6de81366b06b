/*
 * Android activity that reads altitude, speed, humidity and ground temperature from text fields,
 * runs AtmosphereCalculator and prints the results. Values are held internally in metres, m/s and
 * kelvin. unitMode selects the display factors from ALT_FACT and SPEED_FACT and the temperature
 * unit, and it is saved to shared preferences in onPause and restored in onResume. GPS fixes or
 * the pressure sensor can fill the altitude field (GPS also fills speed) and trigger a new
 * calculation; while either is active the calculate button is hidden. Sensor and location
 * listeners are registered on resume and released on pause.
 */
package com.sylelor.atmosphere;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

import sylelor.utils.PermissionChecker;

public class atmosphere extends Activity  implements LocationListener {

    protected static final double SPEED_METRE = 1.;
    protected static final double SPEED_KPH = 3.6;
    protected static final double SPEED_MPH = 2.236;
    protected static final double SPEED_KNOTS = 1.944012441679627;
    protected static final double SPEED_NAUT_MILES = 1.944012441679627;
    /**
     * Indexed by unitMode; each factor turns m/s into the display unit, for example 10 m/s × 3.6 =
     * 36 km/h.
     */
    public static final double[] SPEED_FACT = {SPEED_METRE, SPEED_KPH, SPEED_MPH, SPEED_KNOTS, SPEED_NAUT_MILES};
    protected static final double Altitude_METRE = 1.;
    protected static final double Altitude_FEET = 3.28084;
    protected static final double Altitude_YARDS = 1.0936132983377078;
    /**
     * Indexed by unitMode: modes 0 and 1 show metres, 2 and 3 show feet. setUnits assigns only 0,
     * 1 or 3 from the radio buttons.
     */
    public static final double[] ALT_FACT = {Altitude_METRE, Altitude_METRE, Altitude_FEET, Altitude_FEET, Altitude_YARDS};
    protected static final String PREFS = "preferences";

    protected EditText AltInput;
    protected EditText SpeedInput;
    protected EditText HumInput;
    protected EditText TempInput;
    protected RadioButton rb0;
    protected RadioButton rb1;
    protected RadioButton rb2;
    protected CheckBox GpsChk;
    protected CheckBox baroChk;
    protected Button calcBtn;
    protected TextView outView;
    /**
     * GroundTemp is in kelvin, Velocity in m/s and Altitude in metres, whatever unit the fields
     * display.
     */
    protected double GroundTemp;
    protected double Velocity;
    protected double Altitude;
    /**
     * Altitude and speed used by the last calculation; onLocationChanged compares new fixes
     * against them.
     */
    protected double calculatedAltitude = 0;
    protected double Humidity;
    protected double calculatedSpeed = 0;
    protected String out, versionName;
    protected long lastPressureMillis = 0;
    /**
     * Pressure events arriving sooner than this many milliseconds after the last handled one are
     * dropped.
     */
    protected int MinBaroUpdateTime = 1000;
    /**
     * Set by the first onChange; from then on a unit change recalculates at once.
     */
    protected boolean calculationDone = false;
    public static int unitMode;
    public static CharSequence[] SPEED_UNIT, ALT_UNIT, TEMP_UNIT;
    protected LocationManager locationManager = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme comes from the launching Intent's "theme" extra when present, otherwise
        // Material or Holo by API level, and must be set before setContentView.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
            setTheme(getIntent().getIntExtra("theme", android.R.style.Theme_Material));
        else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
            setTheme(getIntent().getIntExtra("theme", android.R.style.Theme_Holo));
        configureActionBar(this);
        setContentView(R.layout.main);

        AltInput = findViewById(R.id.AltInput);
        SpeedInput = findViewById(R.id.SpeedInput);
        HumInput = findViewById(R.id.HumInput);
        TempInput = findViewById(R.id.TempInput);
        // This default is read by setUnits in whichever temperature unit the restored unitMode
        // selects.
        TempInput.setText(String.format("%.0f", 15.));
        rb0 = findViewById(R.id.rb0);
        rb1 = findViewById(R.id.rb1);
        rb2 = findViewById(R.id.rb2);
        GpsChk = findViewById(R.id.GpsChk);
        baroChk = findViewById(R.id.baroChk);
        calcBtn = findViewById(R.id.calcBtn);
        outView = findViewById(R.id.outView);
        outView.setText(getString(R.string.StartMsg) + " " + getString(R.string.Copyright));
        SPEED_UNIT = getResources().getTextArray(R.array.speedMode);
        ALT_UNIT = getResources().getTextArray(R.array.altMode);
        TEMP_UNIT = getResources().getTextArray(R.array.tempMode);

        PackageManager manager = this.getPackageManager();
        versionName = "";
        try {
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            versionName = info.versionName;
            // The label becomes the app name plus the formatted version and build date. If a
            // lookup throws, versionName keeps what it held: empty, or just the raw version.
            versionName = manager.getApplicationLabel(manager.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA)) + String.format(getString(R.string.Version), versionName, getResources().getString(R.string.build_date));
        } catch (PackageManager.NameNotFoundException e) {
            android.util.Log.d("Atmosphere", "Menu: Info: NameNotFoundException");
        }
        outView.append("\n\n" + versionName);


    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences settings = getSharedPreferences(PREFS, MODE_PRIVATE);
        // Mode 2 has no radio button, so none is checked for it and setUnits keeps that mode.
        unitMode = settings.getInt("unitMode", 0);
        switch (unitMode) {
            case 0:
                rb0.setChecked(true);
                break;
            case 1:
                rb1.setChecked(true);
                break;
            case 2:
                break;
            case 3:
                rb2.setChecked(true);
                break;
        }
        // Reads the fields in the restored mode, writes them back, updates the unit labels, and
        // recalculates if a result was already shown.
        setUnits(null);

        SensorManager mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        Sensor pressureSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
        // The barometer option appears only on devices with a pressure sensor, whose readings go
        // to pressureListener.
        if (pressureSensor != null) {
            baroChk.setVisibility(View.VISIBLE);
            mSensorManager.registerListener(pressureListener, pressureSensor, SensorManager.SENSOR_DELAY_NORMAL);
        } else
            baroChk.setVisibility(View.GONE);
        // GPS updates stop in onPause and start again here while the GPS option is checked.
        if (GpsChk.isChecked()) activateGPS();
    }

    @Override
    protected void onPause() {
        super.onPause();
        SharedPreferences.Editor editor = getSharedPreferences(PREFS, MODE_PRIVATE).edit();
        editor.putInt("unitMode", unitMode);
        // commit writes synchronously, so the mode is stored before the activity can be stopped.
        editor.commit();
        SensorManager mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // Sensor and GPS updates stop while the activity is paused; onResume registers them again.
        mSensorManager.unregisterListener(pressureListener);
        if (locationManager != null) locationManager.removeUpdates(this);
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // getCurrentFocus can return null; the resulting exception is swallowed and the keyboard
        // is left as it is.
        try {
            View view = activity.getCurrentFocus();
            if(imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch(Exception e){
        }
    }

    /**
     * tempMode 1 is Celsius and 2 is Fahrenheit; any other value is taken as kelvin. For example,
     * 15 in mode 1 gives 288.15 K.
     */
    protected static double getKelvin(double temp, int tempMode) {
        switch (tempMode) {
            case 1:
                return temp + 273.15;
            case 2:
                return AtmosphereCalculator.farenheitToKelvin(temp);
            default:
                return temp;
        }
    }

    /**
     * Inverse of getKelvin with the same mode numbers.
     */
    protected static double getTemp(double tempKelvin, int tempMode) {
        switch (tempMode) {
            case 1:
                return tempKelvin - 273.15;
            case 2:
                return AtmosphereCalculator.kelvinToFarenheit(tempKelvin);
            default:
                return tempKelvin;
        }
    }

    public void setUnits(View V) {
        // Inputs must be read with the old unitMode before the radio buttons change it. Reading
        // them afterwards would reinterpret the numbers in the new units. The comma is replaced so
        // that both decimal separators parse. A field that does not parse keeps the last value read.
        try {
            Altitude = Double.parseDouble(AltInput.getText().toString().replace(",", ".")) / ALT_FACT[unitMode];
        } catch (NumberFormatException e) {
        }
        try {
            Velocity = Double.parseDouble(SpeedInput.getText().toString().replace(",", ".")) / SPEED_FACT[unitMode];
        } catch (NumberFormatException e) {
        }
        try {
            GroundTemp = getKelvin(Double.parseDouble(TempInput.getText().toString().replace(",", ".")), getTempMode(unitMode));
        } catch (NumberFormatException e) {
        }

        // If no radio button is checked, unitMode keeps its current value.
        if (rb0.isChecked()) unitMode = 0;
        else if (rb1.isChecked()) unitMode = 1;
        else if (rb2.isChecked()) unitMode = 3;

        // Fields are rewritten in the new unit; for example, 1000 m shows as 3281 after switching
        // to mode 3.
        AltInput.setText(String.format("%.0f", Altitude * ALT_FACT[unitMode]));
        SpeedInput.setText(String.format("%.0f", Velocity * SPEED_FACT[unitMode]));
        // Locale.US forces a dot in the temperature. The other two fields use the default locale,
        // whose comma the parsing above accepts.
        TempInput.setText(String.format(java.util.Locale.US, "%.1f", getTemp(GroundTemp, getTempMode(unitMode))));

        TextView ALT_MODE_TV = findViewById(R.id.altTxt);
        ALT_MODE_TV.setText(String.format(getString(R.string.Altitude_withUnit), ALT_UNIT[unitMode]));
        TextView SPEED_MODE_TV = findViewById(R.id.speedTxt);
        SPEED_MODE_TV.setText(String.format(getString(R.string.Speed_withUnit), SPEED_UNIT[unitMode]));
        TextView TEMP_MODE_TV = findViewById(R.id.tempTxt);
        TEMP_MODE_TV.setText(String.format(getString(R.string.Temp_withUnit), TEMP_UNIT[getTempMode(unitMode)]));

        // V is only passed on; onChange does not use it.
        if (calculationDone) onChange(V);
    }

    /**
     * Reads all four fields, converts them to metres, m/s, percent and kelvin, runs
     * AtmosphereCalculator and shows the formatted results. calculationDone is set before parsing,
     * so even a failed attempt counts.
     */
    public void onChange(View V) {
        hideKeyboard(this);
        try {
            calculationDone = true;
            // A field that does not parse throws NumberFormatException, a RuntimeException, so the
            // catch below replaces the output with the error text.
            Altitude = Double.parseDouble(AltInput.getText().toString().replace(",", ".")) / ALT_FACT[unitMode];
            calculatedAltitude = Altitude;
            Velocity = Double.parseDouble(SpeedInput.getText().toString().replace(",", ".")) / SPEED_FACT[unitMode];
            // This is the baseline for the 5 m/s GPS threshold.
            calculatedSpeed = Velocity;
            Humidity = Double.parseDouble(HumInput.getText().toString().replace(",", "."));
            GroundTemp = getKelvin(Double.parseDouble(TempInput.getText().toString().replace(",", ".")), getTempMode(unitMode));

            String errorTxt = "";
            // Out-of-range altitudes are still computed; the warning is only put in front of the
            // results.
            if (Altitude < 0) errorTxt = getString(R.string.ErrorBelow);
            // upper limit: 70000 ft
            else if (Altitude > 21335.99931724802) errorTxt = getString(R.string.ErrorAbove);

            AtmosphereCalculator ac = new AtmosphereCalculator(Altitude, GroundTemp, Velocity, Humidity);

            out = errorTxt;
            out += String.format(getString(R.string.Pressure), ac.ambPress);
            out += String.format(getString(R.string.Density), ac.rho);
            out += String.format(getString(R.string.DensityRatio), ac.sig);
            out += String.format(getString(R.string.Temperature), getTemp(ac.temp_K, getTempMode(unitMode)), TEMP_UNIT[getTempMode(unitMode)]);

            out += String.format(getString(R.string.SSound), ac.speedOfSound * SPEED_FACT[unitMode], SPEED_UNIT[unitMode]);
            out += String.format(getString(R.string.MachNo), ac.machNo);
            out += String.format(getString(R.string.DynPress), ac.dynPressure);
            out += String.format(getString(R.string.VapourPres), ac.vaporPressure);
            // absHumidity is in kg/m³, so multiplying by 1000 shows grams per cubic metre.
            out += String.format(getString(R.string.AbsHum), ac.absHumidity * 1000);
            // The dew point needs a positive humidity, because a zero vapour pressure gives the
            // logarithm of zero in the dew-point formula.
            if (Humidity > 0) {
                out += String.format(getString(R.string.DewPC), getTemp(ac.dewPoint_K, getTempMode(unitMode)), TEMP_UNIT[getTempMode(unitMode)]);
                // Dew point minus air temperature, a difference that reads the same in kelvin and
                // in degrees Celsius.
                out += String.format(getString(R.string.DewPK), ac.dewPoint_K - ac.temp_K);
            } else
                out += getString(R.string.DewPNo);

            out += "\n" + getString(R.string.Copyright);
            outView.setText(out);
        } catch (RuntimeException n) {
            outView.setText(getString(R.string.Error) + getString(R.string.Copyright));
        }
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt each time it is shown; ids 1 and 2 are matched in
        // onOptionsItemSelected.
        menu.clear();
        menu.add(0, 1, 0, getString(R.string.Menu_Info));
        menu.add(0, 2, 0, getString(R.string.Menu_Homepage));
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                Toast.makeText(this, versionName + getString(R.string.ToastCopyright), Toast.LENGTH_LONG).show();
                return true;
            case 2:
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.Homepage)));
                startActivity(i);
                return true;
            // Any other id is also reported as handled.
            default:
                return true;
        }
    }

    @SuppressLint("NewApi")
    public static void configureActionBar(Activity context) {
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                context.getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
                // The icon falls back from activity logo to activity icon to application logo to
                // application icon. Any failure, such as a null action bar, is printed and
                // ignored.
                Drawable icon = context.getPackageManager().getActivityLogo(context.getComponentName());
                if (icon == null) icon = context.getPackageManager().getActivityIcon(context.getComponentName());
                if (icon == null) icon = context.getPackageManager().getApplicationLogo(context.getApplicationInfo());
                if (icon == null) icon = context.getPackageManager().getApplicationIcon(context.getApplicationInfo());
                if (icon != null) context.getActionBar().setIcon(icon);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Keeps GPS and barometer mutually exclusive and hides the calculate button while either of
     * them drives updates. When GPS is unchecked, the waiting suffix is removed from its label.
     */
    protected void setViews() {
        if (GpsChk.isChecked() || baroChk.isChecked()) calcBtn.setVisibility(View.GONE);
        else calcBtn.setVisibility(View.VISIBLE);
        if (GpsChk.isChecked()) baroChk.setChecked(false);
        else GpsChk.setText(getString(R.string.GpsChk));
        if (baroChk.isChecked()) GpsChk.setChecked(false);
    }

    public void onChangeGps(View V) {
        if (GpsChk.isChecked()) {
            // Without permission, PermissionChecker asks for it, and onRequestPermissionsResult
            // starts GPS if it is granted; the box stays checked meanwhile.
            if (PermissionChecker.hasGpsPermission(this)) {
                baroChk.setChecked(false);
                GpsChk.setText(getString(R.string.GpsChk) + getString(R.string.waiting));
                activateGPS();
            } else PermissionChecker.askGpsPermission(this, true);

        } else if (locationManager != null)
            locationManager.removeUpdates(this);

        setViews();
    }

    @SuppressLint("MissingPermission")
    public void activateGPS() {
        locationManager = ((LocationManager) getSystemService(Context.LOCATION_SERVICE));
        if (locationManager != null) {
            try {
                Criteria crit = new Criteria();
                crit.setAccuracy(Criteria.ACCURACY_FINE);
                // Picks the best enabled provider for fine accuracy. Updates come at most every 10
                // ms and only after 100 m of movement. A runtime failure, such as a null provider
                // when none is enabled, is ignored.
                String best = locationManager.getBestProvider(crit, true);
                locationManager.requestLocationUpdates(best, 10, 100, this);
            } catch (RuntimeException r) {
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked before GPS starts.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            activateGPS();
            android.util.Log.d("Atmosphere", "LOCATION_REQUEST permission granted");
        } else {
            android.util.Log.d("Atmosphere", "LOCATION_REQUEST permission denied");
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        GpsChk.setText(getString(R.string.GpsChk));
        if (GpsChk.isChecked()) {
            boolean calc = false;
            // Recalculates only when the altitude differs by more than 20 m from the last computed
            // one, or the speed by more than 5 m/s. For example, a previous 500 m and a fix at 515
            // m with unchanged speed leave the results as they are.
            if ((location.hasAltitude() && Math.abs(location.getAltitude() - calculatedAltitude) > 20) || (location.hasSpeed() && Math.abs(location.getSpeed() - calculatedSpeed) > 5)) {
                if (location.hasAltitude()) {
                    // Written in display units, because onChange reads the field back and divides
                    // by ALT_FACT.
                    AltInput.setText(String.format("%.0f", location.getAltitude() * ALT_FACT[unitMode]));
                    GpsChk.setText(getString(R.string.GpsChk) + String.format(getString(R.string.alt_withUnit), location.getAltitude() * ALT_FACT[unitMode], ALT_UNIT[unitMode]));
                    // The label shows the GPS altitude for 2 seconds. Timer runs on its own
                    // thread, so the reset is posted to the UI thread, and the timer is then
                    // cancelled so that its thread ends.
                    final Timer timer = new Timer();
                    TimerTask t = new TimerTask() {
                        @Override
                        public void run() {
                            atmosphere.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    GpsChk.setText(getString(R.string.GpsChk));
                                }
                            });
                            timer.cancel();
                        }
                    };
                    timer.schedule(t, 2000);
                }
                // GPS speed is in m/s and is scaled to the display unit for the same reason.
                if (location.hasSpeed()) SpeedInput.setText(String.format("%.0f", location.getSpeed() * SPEED_FACT[unitMode]));
                calc = true;
            }
            if (calc) onChange(null);
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        // The listener stays registered while the provider is off, so onProviderEnabled arrives.
    }

    @Override
    @SuppressLint("MissingPermission")
    public void onProviderEnabled(String provider) {

        Criteria crit = new Criteria();
        crit.setAccuracy(Criteria.ACCURACY_FINE);
        // locationManager is assigned in activateGPS, the only place besides this method that
        // registers this listener, so it is set when this callback arrives. Updates are requested
        // again with the provider that is now best.
        String best = locationManager.getBestProvider(crit, true);
        try {

            locationManager.requestLocationUpdates(best, 10, 100, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }


    public void onChangeBaro(View V) {
        // Location fixes may still arrive afterwards; onLocationChanged does nothing while GpsChk
        // is unchecked.
        GpsChk.setChecked(false);
        setViews();
    }

    /**
     * Modes 0 and 1 use Celsius (1) and higher modes Fahrenheit (2), so kelvin (0) is never
     * selected. The result also indexes TEMP_UNIT.
     */
    protected static int getTempMode(int unitMode) {
        return unitMode > 1 ? 2 : 1;
    }

    SensorEventListener pressureListener = new SensorEventListener() {

        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        public void onSensorChanged(SensorEvent event) {
            // lastPressureMillis advances only for valid readings, so after an invalid reading the
            // next event is handled at once.
            if (System.currentTimeMillis() - lastPressureMillis > MinBaroUpdateTime) {
                // A pressure below 0.1 hPa is treated as no usable sensor, and the option is
                // hidden.
                if (event.values[0] < 0.1) baroChk.setVisibility(View.GONE);
                else {
                    baroChk.setVisibility(View.VISIBLE);
                    // Altitude from pressure, using the current GroundTemp. The label updates on
                    // every handled reading, but the altitude field and the calculation change
                    // only while the barometer option is checked.
                    double baroAltitude = AtmosphereCalculator.iterateAlt_m(event.values[0], GroundTemp);
                    baroChk.setText(String.format(getString(R.string.baroChk) + getString(R.string.barometer) + getString(R.string.alt_withUnit), event.values[0], ALT_FACT[unitMode] * baroAltitude, ALT_UNIT[unitMode]));
                    lastPressureMillis = System.currentTimeMillis();
                    if (baroChk.isChecked()) {
                        AltInput.setText(String.format("%.0f", baroAltitude * ALT_FACT[unitMode]));
                        onChange(null);
                    }
                }
            }
        }
    };

}
