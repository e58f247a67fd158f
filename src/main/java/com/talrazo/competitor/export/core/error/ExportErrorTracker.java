package com.talrazo.competitor.export.core.error;

import com.talrazo.competitor.export.model.ExportError;

/**
 * The per-export error slot of one {@link com.talrazo.competitor.export.core.ProviderAPIClient}.
 *
 * <p>Once an export run returns no resources, the engine reads the classified
 * {@link #getError() error} from the provider client's tracker.
 */
public class ExportErrorTracker {

    /**
     * volatile so the unlocked fast-path read in record, and reads in getError and hasError, see
     * the latest write.
     */
    private volatile ExportError error;

    /**
     * Record the failure, keeping the first one seen.
     *
     * @param target the URL / endpoint that failed
     * @param detail short human-readable reason (no credentials or secrets)
     */
    public void record(int errorCode, String target, String detail) {
        // Unclassified code 0 is dropped. Once an error is set, later failures are ignored until
        // clear().
        if (errorCode == 0 || error != null) {
            return;
        }
        synchronized (this) {
            // Re-checked under the lock so that, of two racing first failures, only one is kept.
            if (error == null) {
                error = new ExportError(errorCode, target, detail);
            }
        }
    }

    public ExportError getError() {
        return error;
    }

    public boolean hasError() {
        return error != null;
    }

    /** Reset to empty. */
    public synchronized void clear() {
        error = null;
    }
}
