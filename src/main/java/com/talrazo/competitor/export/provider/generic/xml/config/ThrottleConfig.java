package com.talrazo.competitor.export.provider.generic.xml.config;

import com.talrazo.competitor.export.core.ProviderResponse;

import java.util.Collections;
import java.util.Set;

/**
 * Configuration for detecting and retrying throttled provider responses.
 *
 * Throttled responses (matched by status code or body substring) are retried
 * after a delay.
 */
public class ThrottleConfig {

    /**
     * How successive retry attempts are spaced.
     *
     * <ul>
     *   <li>{@link #FIXED} — constant {@code retryDelay} between every retry.</li>
     *   <li>{@link #LINEAR} — {@code retryDelay × attempt}.</li>
     *   <li>{@link #EXPONENTIAL} — {@code retryDelay × 2^(attempt-1)}.</li>
     * </ul>
     */
    public enum BackoffStrategy {
        FIXED, LINEAR, EXPONENTIAL;

        /** Parse an XML-supplied string (case-insensitive); defaults to EXPONENTIAL. */
        public static BackoffStrategy parse(String value) {
            // Null, empty or unrecognised values all fall back to EXPONENTIAL. " linear " parses
            // to LINEAR after trimming.
            if (value == null || value.isEmpty()) {
                return EXPONENTIAL;
            }
            try {
                return BackoffStrategy.valueOf(value.trim().toUpperCase());
            } catch (IllegalArgumentException e) {
                return EXPONENTIAL;
            }
        }
    }

    static final int DEFAULT_MAX_RETRIES = 3;
    static final long DEFAULT_RETRY_DELAY_MILLIS = 60000L;

    private final Set<Integer> statusCodes;
    private final String[] bodyContains;
    private final int maxRetries;
    private final long retryDelayMillis;
    private final BackoffStrategy backoff;
    /** Minimum gap between requests; never negative, {@code 0} disables the gap. */
    private final long minRequestIntervalMillis;
    /** True when the workflow opted into reactive-only pacing. */
    private final boolean reactivePacing;

    public ThrottleConfig(Set<Integer> statusCodes, String[] bodyContains,
                           int maxRetries, long retryDelayMillis, BackoffStrategy backoff,
                           long minRequestIntervalMillis, boolean reactivePacing) {
        // Nulls are replaced with empty values, so the null checks in isThrottled() always pass.
        this.statusCodes = (statusCodes != null) ? statusCodes : Collections.<Integer>emptySet();
        this.bodyContains = (bodyContains != null) ? bodyContains : new String[] {};
        // Unlike the request interval, retries and delay are stored unclamped.
        this.maxRetries = maxRetries;
        this.retryDelayMillis = retryDelayMillis;
        this.backoff = (backoff != null) ? backoff : BackoffStrategy.EXPONENTIAL;
        // A negative interval is clamped, e.g. -500 becomes 0, which disables the gap.
        this.minRequestIntervalMillis = Math.max(minRequestIntervalMillis, 0L);
        this.reactivePacing = reactivePacing;
    }

    /**
     * Returns true when the response looks like a throttle, based on configured
     * status codes OR body substrings (whichever matches first).
     */
    public boolean isThrottled(ProviderResponse response) {
        if (response == null) {
            return false;
        }
        if (statusCodes != null && statusCodes.contains(response.getStatusCode())) {
            return true;
        }
        String body = response.getBody();
        if (body != null && bodyContains != null) {
            for (String marker : bodyContains) {
                // Empty markers are skipped because every body contains "", which would flag every
                // response.
                if (!marker.isEmpty() && body.contains(marker)) {
                    return true;
                }
            }
        }
        return false;
    }

    public Set<Integer> getStatusCodes() {
        return statusCodes;
    }

    public String[] getBodyContains() {
        return bodyContains;
    }

    public int getMaxRetries() {
        return maxRetries;
    }

    public long getRetryDelayMillis() {
        return retryDelayMillis;
    }

    public BackoffStrategy getBackoff() {
        return backoff;
    }

    public long getMinRequestIntervalMillis() {
        return minRequestIntervalMillis;
    }

    public boolean isReactivePacing() {
        return reactivePacing;
    }

    /**
     * Computes the delay before retry {@code attempt} (1-based) using the configured
     * {@link #backoff} strategy, starting from {@link #retryDelayMillis}.
     */
    public long delayForAttempt(int attempt) {
        switch (backoff) {
            case FIXED:
                // With a 60000 ms delay, every retry waits 60000 ms.
                return retryDelayMillis;
            case LINEAR:
                // With a 60000 ms delay, attempt 3 waits 180000 ms.
                return retryDelayMillis * attempt;
            case EXPONENTIAL:
            default:
                // With a 60000 ms delay, attempt 3 waits 60000 << 2 = 240000 ms. Attempt must be 1
                // or more, since Java takes a long shift count mod 64.
                return retryDelayMillis << (attempt - 1);
        }
    }

    /**
     * Returns a default throttle config (429 status, default retries, LINEAR
     * backoff) for workflows that do not declare one explicitly.
     */
    public static ThrottleConfig defaults() {
        // With three retries and a 60000 ms LINEAR delay, the waits are 60000, 120000 and 180000
        // ms. There is no minimum interval and no reactive pacing.
        return new ThrottleConfig(
                Collections.singleton(429),
                new String[] {},
                DEFAULT_MAX_RETRIES,
                DEFAULT_RETRY_DELAY_MILLIS,
                BackoffStrategy.LINEAR,
                0L,
                false
        );
    }
}
