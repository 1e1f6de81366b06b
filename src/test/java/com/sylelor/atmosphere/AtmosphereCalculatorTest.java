package com.sylelor.atmosphere;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The standard-atmosphere model against ISA table values. */
public class AtmosphereCalculatorTest {

    @Test
    public void aboveTheTropopauseTheTemperatureStaysAndPressureFallsExponentially() {
        AtmosphereCalculator ac = new AtmosphereCalculator(15000, 288.15, 100, 0);
        assertEquals(216.65, ac.temp_K, 1e-9);
        // 226.32 hPa * exp(-g * 4000 m / (R * 216.65 K)), g taken at 15 km (9.76 m/s²): 120.80 hPa.
        assertEquals(120.80, ac.ambPress, 0.02);
        assertEquals(0.1942, ac.rho, 0.0005);
        assertEquals(100 / 295.07, ac.machNo, 0.001);
    }

    @Test
    public void humidAirIsLighterThanDryAir() {
        AtmosphereCalculator ac = new AtmosphereCalculator(0, 288.15, 0, 100);
        // Saturation over water at 15 °C is 17.05 hPa; R rises to about 288.9 J/(kg K), so the
        // density falls below the dry 1.225 kg/m³.
        assertEquals(17.05, ac.vaporPressure, 0.02);
        assertEquals(1.2172, ac.rho, 0.0005);
        assertEquals(288.15, ac.dewPoint_K, 0.05);
    }

    @Test
    public void pressureGivesBackTheAltitude() {
        assertEquals(0, AtmosphereCalculator.pressureToAlt_m(1013.25), 1e-9);
        // ISA: 500 hPa at 5574 m.
        double altitude = AtmosphereCalculator.iterateAlt_m(500, 288.15);
        assertEquals(5574, altitude, 2);
        assertEquals(500, AtmosphereCalculator.altToPressureHP(altitude, 288.15), 0.005);
    }
}
