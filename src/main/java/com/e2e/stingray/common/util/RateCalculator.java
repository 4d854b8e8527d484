package com.e2e.stingray.common.util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Rate Calculator implementation: Provides different rate calculation methods
 */
public class RateCalculator {

    // 32bit uint is 4294967296
    private static final long WRAP32COUNTER = 4294967296L;
    // Use 75% threshold for resize
    private static final float DEFAULT_LOAD_FACTOR = 0.75f;

    private static final int DEFAULT_INITIAL_SIZE = 1024;

    private final ReadWriteLock valuesMapLock = new ReentrantReadWriteLock();

    /**
     * Entries are never removed here, so there is one per key ever seen.
     */
    private final Map<String, ValueWithTime> valuesMap = new HashMap<>(DEFAULT_INITIAL_SIZE, DEFAULT_LOAD_FACTOR);

    /**
     * Stored per key and updated in place by the public methods after lookup.
     */
    private static class ValueWithTime {

        private double value;
        private long time;

        ValueWithTime(double value, long time) {
            this.value = value;
            this.time = time;
        }
    }

    public Double getRate(final String key, final double value, final long time) {
        if (key == null) {
            throw new IllegalArgumentException("Cannot determine rate as series name is null");
        }

        final ValueWithTime prevValueWithTime = getPreviousValue(key, value, time);
        if (prevValueWithTime == null) {
            return null;
        }

        final long prevTime = prevValueWithTime.time;

        // Only getRate rejects timestamps that go backwards; the other methods accept them and
        // replace the stored sample.
        if (time < prevTime) {
            throw new IllegalArgumentException("Invalid current time reported, time at which rate value was reported (" + time + ")"
                    + " for series " + key + " cannot be less than the previously reported time (" + prevTime + ")");
        }

        final Double rate;
        // With an equal timestamp the result is 0.0 and the stored sample is left unchanged.
        if (time != prevTime) {
            rate = calculateRateForWrappingIntCounter(value, prevValueWithTime.value, time - prevTime);
            prevValueWithTime.value = value;
            prevValueWithTime.time = time;
        } else {
            rate = 0.0;
        }
        return validateMetric(rate);
    }

    /**
     * Calculates the difference between two consecutive values that are supposed to increase. A decrease is treated
     * as a counter reset. Does not take time into account.
     *
     * NOTE: When a counter reset is detected, null is returned (such sample should be ignored).
     *
     * @param key to distinguish series of data for which rate is being calculated
     * @param value real value
     * @param time at which the value was reported
     * @return difference between two consecutive values in case it is not negative, otherwise null
     */
    public Double getDiff(final String key, final double value, final long time) {
        if (key == null) {
            throw new IllegalArgumentException("Cannot determine rate as series name is null");
        }

        final ValueWithTime prevValueWithTime = getPreviousValue(key, value, time);
        if (prevValueWithTime == null) {
            return null;
        }

        final long prevTime = prevValueWithTime.time;

        final Double rate;
        if (time != prevTime) {
            // After a decrease the result is null, yet the new value still becomes the baseline
            // for the next call.
            rate = (prevValueWithTime.value <= value) ? (value - prevValueWithTime.value) : null;
            prevValueWithTime.value = value;
            prevValueWithTime.time = time;
        } else {
            rate = 0.0;
        }
        return validateMetric(rate);
    }

    /**
     * Returns the signed difference, so decreases give negative results.
     */
    public Double getDiffValue(final String key, final double value, final long time) {
        if (key == null) {
            throw new IllegalArgumentException("Cannot determine rate as series name is null");
        }

        final ValueWithTime prevValueWithTime = getPreviousValue(key, value, time);
        if (prevValueWithTime == null) {
            return null;
        }

        final long prevTime = prevValueWithTime.time;

        final Double diff;
        if (time != prevTime) {
            diff = value - prevValueWithTime.value;
            prevValueWithTime.value = value;
            prevValueWithTime.time = time;
        } else {
            diff = 0.0;
        }

        return validateMetric(diff);
    }

    public Double getDiffValue(final String key, final double value, final long time, final long minDiffTime) {
        if (key == null) {
            throw new IllegalArgumentException("Cannot determine rate as series name is null");
        }

        final ValueWithTime prevValueWithTime = getPreviousValue(key, value, time);
        if (prevValueWithTime == null) {
            return null;
        }

        final long prevTime = prevValueWithTime.time;

        final Double diff;
        if (time != prevTime) {
            // The minimum applies to the previous sample's time. When it is older, the result is
            // null but the sample is still replaced.
            diff = (prevTime >= minDiffTime) ? (value - prevValueWithTime.value) : null;
            prevValueWithTime.value = value;
            prevValueWithTime.time = time;
        } else {
            diff = 0.0;
        }
        return validateMetric(diff);
    }

    private ValueWithTime getPreviousValue(final String key, final double value, final long time) {
        ValueWithTime prevValueWithTime = getValueWithReadLock(key);
        if (prevValueWithTime == null) {
            valuesMapLock.writeLock().lock();
            try {
                // Check again under the write lock, because another thread may have added the key
                // after the read lock was released. Without this, the first stored sample could be
                // overwritten.
                prevValueWithTime = valuesMap.get(key);
                if (prevValueWithTime == null) {
                    // The first sample for a key only becomes the baseline, so every public method
                    // returns null for it.
                    valuesMap.put(key, new ValueWithTime(value,time));
                    return null;
                }
            } finally {
                valuesMapLock.writeLock().unlock();
            }
        }
        return prevValueWithTime;
    }

    private Double validateMetric(final Double value) {
        // NaN and Inf checks - return null in such case.
        return (value == null || value.isNaN() || value.isInfinite()) ? null : value;
    }

    private ValueWithTime getValueWithReadLock(final String seriesName) {
        valuesMapLock.readLock().lock();
        try {
            return valuesMap.get(seriesName);
        } finally {
            valuesMapLock.readLock().unlock();
        }
    }

    private Double calculateRateForWrappingIntCounter(double counterValue, double prevCounterValue, final long timeDiffMillis) {
        // Since it is an unsigned counter value, reduce the increase calculation errors resulting from counter wrap
        if (prevCounterValue > counterValue) {
            // Any decrease is treated as exactly one wrap of a 32-bit unsigned counter. A reset to
            // a lower value is counted the same way.
            counterValue += WRAP32COUNTER;
        }
        // The result is per second because the time difference is in milliseconds. For example,
        // prev 4294967000, current 200 and 1000 ms give 200 + 4294967296 - 4294967000 = 496 per
        // second.
        return timeDiffMillis == 0L ? 0.0 : ((counterValue - prevCounterValue) * 1000) / timeDiffMillis;
    }

}
