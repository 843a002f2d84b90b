/*
 * Checks that CalculatorOfCost splits a free sum evenly over the days, calling updateDailyRates,
 * setFreeSum and calculateDailyRates in the order rates() uses.
 */
package ru.garlanix.firstteam.calendar;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class CalculatorOfCostTest {

    /**
     * The result has one rate per day given, each the sum over the days to the nearest cent: 3000
     * / 31 = 96.77, 1000 / 30 = 33.33, 2000 / 30 = 66.67.
     */
    private static double[] rates(double freeSum, int days) {
        CalculatorOfCost calculator = new CalculatorOfCost(28);
        calculator.updateDailyRates(days);
        calculator.setFreeSum(freeSum);
        calculator.calculateDailyRates();
        return calculator.getDailyRates();
    }

    private static double[] filled(int days, double value) {
        double[] expected = new double[days];
        Arrays.fill(expected, value);
        return expected;
    }

    @Test
    void freeSumIsSplitEvenlyAndRoundedToCents() {
        assertArrayEquals(filled(31, 96.77), rates(3000, 31));
        assertArrayEquals(filled(30, 33.33), rates(1000, 30));
        assertArrayEquals(filled(30, 66.67), rates(2000, 30));
    }

    @Test
    void zeroFreeSumLeavesEveryRateAtZero() {
        assertArrayEquals(filled(31, 0), rates(0, 31));
    }
}
