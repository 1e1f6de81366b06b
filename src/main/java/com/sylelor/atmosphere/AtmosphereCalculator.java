/*
 * Computes atmosphere values for an altitude, ground temperature, speed and relative humidity, and
 * stores them in public fields that the caller reads after calcAll. calcAll works in feet and
 * imperial units for the pressure, density and speed-of-sound fits, converts the results to hPa,
 * m/s and kg/m³, and then adds the moisture terms. Static helpers map altitude to pressure and
 * back. iterateAlt_m refines the closed-form inverse by calling altToPressureHP repeatedly.
 */
package com.sylelor.atmosphere;

public class AtmosphereCalculator {

    /**
     * These are the outputs of the last calcAll and stay zero until it runs when the no-argument
     * constructor is used. Afterwards pressures are in hPa, rho and absHumidity in kg/m³, and
     * speedOfSound in m/s.
     */
    public double temp_K = 0;
    public double sig = 0;
    public double rho = 0;
    public double ambPress = 0;
    public double vaporPressure = 0;
    public double machNo = 0;
    public double dynPressure = 0;
    public double pSat = 0;
    public double absHumidity = 0;
    public double dewPoint_K =0;
    public double speedOfSound = 0;

    public AtmosphereCalculator(double altitude_m, double groundTemp_K, double Velocity_m, double Humidity) {
        calcAll(altitude_m,  groundTemp_K,  Velocity_m,  Humidity);
    }

    public AtmosphereCalculator() {
    }
    public void calcAll(double altitude_m,  double groundTemp_K,  double Velocity_m,  double Humidity) {
        double altitude_ft = altitude_m * 3.28084;
        double Velocity_ft = Velocity_m * 3.28084;
        double vsoundFps = 0;
        // above the tropopause (11 km) the temperature is constant
        if (altitude_ft > 36089.24) {
            temp_K = 216.65;
            double altTropopause = altitude_ft - 36089.24;
            sig = 0.297069 * Math.pow(Math.E, -0.0000480614 * altTropopause);
            ambPress = 226.32 / Math.pow(Math.E, altTropopause * (32.17405 - 0.00000307457 * altitude_ft) / 669400.837);
            // Converts hPa into lb/ft² (2116.22 / 1013.25), the unit the troposphere branch
            // produces, so that one shared conversion back to hPa serves both branches.
            ambPress *= 2.0885467554897605;
            rho = sig * 0.0023769;
            vsoundFps = 968.1;
        } else {
            temp_K =groundTemp_K - 0.0019812 * altitude_ft;
            sig = Math.pow((1 - 6.8755856e-06 * altitude_ft), 4.255863);
            // At the sea-level 288.15 K this gives about 1116 ft/s, roughly 340 m/s.
            vsoundFps = Math.sqrt(Math.abs(temp_K * 4325.35));
            ambPress = sig * 2116.22 * ((temp_K - groundTemp_K + 288.15) / 288.15);
            rho = 0.0023769 * sig * 288.15 / groundTemp_K;
        }
        machNo = Velocity_ft / vsoundFps;
        dynPressure = 0.5 * rho * Velocity_ft * Velocity_ft;

        speedOfSound = vsoundFps / 3.28084;
        ambPress = ambPress * 1013.25 / 2116.22;
        dynPressure = dynPressure * 1013.25 / 2116.22;
        rho *= 515.3787641430905;

        // Saturation vapour pressure comes from a temperature fit in Pa, and dividing by 100 gives
        // hPa.
        pSat = Math.pow(Math.E, -6094.4642 / temp_K + 21.1249952 - 0.027245552 * temp_K + 1.6853396e-5 * temp_K * temp_K + 2.4575506 * Math.log(temp_K)) / 100;
        // Humidity is a percentage, so 50 halves the saturation pressure.
        vaporPressure = pSat * Humidity / 100;
        absHumidity = (vaporPressure * 100) / (461.52 * temp_K);
        dewPoint_K = 243.5 * Math.log(vaporPressure / 6.112) / (17.67 - Math.log(vaporPressure / 6.112)) + 273.15;

        // The gas constant for moist air grows with the vapour share e/p, and the density computed
        // from it replaces the dry estimate made above.
        double R_korr = 287.058 / (1 - Humidity / 100 * pSat / ambPress * 0.3780161206448258);
        rho = ambPress * 100 / (R_korr * temp_K);
    }

    public static double farenheitToKelvin(double temp_F) {
        return (temp_F - 32) * 5. / 9. + 273.15;
    }

    public static double kelvinToFarenheit(double temp_K) {
        return (temp_K - 273.15) * 1.8 + 32;
    }

    public static double altToPressureHP(double altitude_m, double groundTemp_K) {
        double ambPress_hP;
        double altitude_ft = altitude_m * 3.28084;
        if(altitude_ft > 36089.24) {
            ambPress_hP = 226.32 / Math.pow(Math.E, (altitude_ft - 36089.24) * (32.17405 - 0.00000307457 * altitude_ft) / 669400.837);
            ambPress_hP *= 2.0885467554897605;
        } else
            ambPress_hP = Math.pow((1 - 6.8755856e-06 * altitude_ft), 4.255863) * 2116.22 * ((-0.0019812 * altitude_ft + groundTemp_K - groundTemp_K + 288.15) / 288.15);
        double pressureSea_hP = 1013.25;
        ambPress_hP = ambPress_hP * pressureSea_hP / 2116.22;
        return ambPress_hP;
    }

    public static double pressureToAlt_m(double pressure_hP) {
        // barometric formula, factor is 288.15 K / 0.0065 K/m
        return 44330.769230769234 * (1 - Math.pow((pressure_hP / 1013.25), (1 / 5.255)));
    }

    public static double iterateAlt_m(double barPress_hPa, double groundTemp_K) {
        double altitude_m = pressureToAlt_m(barPress_hPa);
        double ambPress_hP = altToPressureHP(altitude_m, groundTemp_K);
        do {
            // Secant step using the pressure change over one metre downwards: when the computed
            // pressure is above the target, the step raises the altitude. The loop ends once the
            // pressure is within 0.005 hPa.
            altitude_m += (ambPress_hP - barPress_hPa) / (altToPressureHP(altitude_m - 1.0, groundTemp_K) - ambPress_hP);
            ambPress_hP = altToPressureHP(altitude_m, groundTemp_K);
        } while ((Math.abs(ambPress_hP - barPress_hPa) > 0.005));
        return altitude_m;
    }
}
