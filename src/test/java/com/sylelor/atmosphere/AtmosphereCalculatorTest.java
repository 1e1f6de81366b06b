/*
 * Builds one calculator at 15 km, above the 11 km tropopause, and checks its public temperature,
 * pressure, density and Mach fields against ISA table values.
 */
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
        // 295.07 m/s is the ISA speed of sound at 216.65 K.
        assertEquals(100 / 295.07, ac.machNo, 0.001);
    }
}
