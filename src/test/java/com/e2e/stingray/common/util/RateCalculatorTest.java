package com.e2e.stingray.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/**
 * Feeds RateCalculator samples under string keys and checks the results. Each key keeps its last
 * sample; the first sample for a key gives null, and each later sample is compared with the one
 * before it.
 */
class RateCalculatorTest {
    private final RateCalculator calculator = new RateCalculator();

    @Test
    void ratePerSecond() {
        assertNull(calculator.getRate("k", 100, 1000));
        // (600 - 100) over (2000 - 1000) ms gives 500 per second.
        assertEquals(500.0, calculator.getRate("k", 600, 2000));
        // The same time as the previous sample gives 0.0 instead of a division by zero.
        assertEquals(0.0, calculator.getRate("k", 900, 2000));
        // A time earlier than the last sample throws, and so does a null key.
        assertThrows(IllegalArgumentException.class, () -> calculator.getRate("k", 700, 1500));
        assertThrows(IllegalArgumentException.class, () -> calculator.getRate(null, 700, 3000));
    }

    @Test
    void rateAcross32BitWrap() {
        assertNull(calculator.getRate("w", 4294967000d, 0));
        // The counter wrapped at 2^32 = 4294967296: 4294967296 - 4294967000 + 200 = 496 over one
        // second gives 496.
        assertEquals(496.0, calculator.getRate("w", 200, 1000));
    }

    @Test
    void diffTreatsDecreaseAsReset() {
        assertNull(calculator.getDiff("d", 10, 1000));
        assertEquals(5.0, calculator.getDiff("d", 15, 2000));
        // A value below the previous one is taken as a counter reset and gives null; the next step
        // shows that this sample still becomes the new base, since 7 - 3 = 4.
        assertNull(calculator.getDiff("d", 3, 3000));
        assertEquals(4.0, calculator.getDiff("d", 7, 4000));
    }

    @Test
    void diffValueIsSignedAndHonoursMinimumTime() {
        assertNull(calculator.getDiffValue("s", 10, 1000));
        // getDiffValue keeps the sign: 4 - 10 = -6.
        assertEquals(-6.0, calculator.getDiffValue("s", 4, 2000));

        assertNull(calculator.getDiffValue("m", 10, 1000, 0));
        assertEquals(5.0, calculator.getDiffValue("m", 15, 2000, 1000));
        // 1000 ms have passed, which is under the minimum of 2500, so the result is null; the
        // sample is still stored, because the next step gives 30 - 20 = 10.
        assertNull(calculator.getDiffValue("m", 20, 3000, 2500));
        assertEquals(10.0, calculator.getDiffValue("m", 30, 4000, 0));
    }
}
