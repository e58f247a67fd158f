/*
 * Turns a configured class name into an instance of a required handler type by reflection.
 * instantiate loads and initialises the class through the loader of the expected type and rejects
 * classes that don't implement it. It then walks the Candidate list in order and calls the first
 * public constructor whose parameter types match exactly. Every failure ends in a
 * HandlerInstantiationException that has already been written to CompetitorExportLog.
 */
package com.talrazo.competitor.export.provider.generic.xml.reflect;

import com.talrazo.competitor.export.engine.CompetitorExportLog;

import java.lang.reflect.Constructor;

/**
 * Provider-side handler instantiation.
 *
 * <p>Tries an ordered list of {@link Candidate constructor signatures} and invokes the first public
 * constructor that exists on the handler class. A caller lists only the signatures its handler
 * family supports, most-specific first.
 *
 * <p>Every failure is converged into a single {@link HandlerInstantiationException} with a
 * diagnostic log, so callers wire by role without a try/catch per handler.
 */
public final class HandlerInstantiator {

    private HandlerInstantiator() {
        // utility - not instantiable
    }

    /**
     * Raised when no accepted constructor signature matches or construction fails for any reason.
     */
    public static final class HandlerInstantiationException extends RuntimeException {
        public HandlerInstantiationException(String message) {
            super(message);
        }

        public HandlerInstantiationException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * A constructor signature the caller's handler family supports. The {@code paramTypes} and
     * matching {@code args} are passed to {@code Class#getConstructor(Class[])} and
     * {@code Constructor#newInstance(Object[])}.
     */
    public static final class Candidate {
        /**
         * Held by reference, not copied, and matched exactly by getConstructor, so a candidate
         * listing Object.class does not match a constructor taking String.
         */
        private final Class<?>[] paramTypes;
        /**
         * Must line up with paramTypes in count and type, or newInstance throws
         * IllegalArgumentException, which the outer catch wraps.
         */
        private final Object[] args;

        public Candidate(Class<?>[] paramTypes, Object[] args) {
            this.paramTypes = paramTypes;
            this.args = args;
        }
    }

    /**
     * Loads {@code fqcn} (initialising it, so {@code static {...}} blocks run before the handler's
     * constructor) and instantiates it via the first {@link Candidate} whose public constructor is
     * declared. Any error is logged and thrown.
     *
     * @param fqcn       fully-qualified handler class name
     * @param expected   the type the handler must implement (defends against a bad config pointing
     *                   at an arbitrary class)
     * @param candidates ordered constructor signatures the caller's handler family supports,
     *                   preferred first; the first declared on the handler wins
     * @return a handler instance, type-checked against {@code expected}
     * @throws HandlerInstantiationException if the class is missing, doesn't implement
     *                                       {@code expected}, no candidate matches, or the
     *                                       constructor throws
     */
    public static <T> T instantiate(String fqcn, Class<T> expected, Candidate... candidates) {
        try {
            // initialize=true: run static {} blocks before the ctor call
            Class<?> reporterClz = Class.forName(fqcn, true, expected.getClassLoader());
            // Checked before any constructor runs, so a wrong class never has its constructor
            // called, although its static initialiser has already run.
            if (!expected.isAssignableFrom(reporterClz)) {
                throw new HandlerInstantiationException("Handler " + fqcn + " is not a " + expected
                            .getName());
            }

            // Order picks the winner: with candidates (Config, Log) then (), a handler declaring
            // both gets the two-argument constructor. An empty list falls straight through to the
            // no-match exception.
            for (Candidate candidate : candidates) {
                Constructor<?> ctor;
                try {
                    ctor = reporterClz.getConstructor(candidate.paramTypes);
                } catch (NoSuchMethodException noThisSignature) {
                    continue; // handler doesn't declare this signature - try the next
                }
                // The first matching signature is final: if its constructor throws, the failure is
                // wrapped below and later candidates are not tried. The cast cannot fail after the
                // isAssignableFrom check.
                return expected.cast(ctor.newInstance(candidate.args));
            }

            throw new HandlerInstantiationException("No matching constructor for handler " + fqcn);
        } catch (HandlerInstantiationException e) {
            // Rethrown unwrapped, so the specific reason stays the message and is logged only
            // once.
            CompetitorExportLog.log("HandlerInstantiator", String.valueOf(e.getMessage()));
            throw e;
        } catch (Exception e) {
            CompetitorExportLog.log("HandlerInstantiator", "Failed to instantiate handler " + fqcn
                        + ": " + e.getMessage());
            // For a constructor failure the cause is an InvocationTargetException, whose own cause
            // holds the handler's exception.
            throw new HandlerInstantiationException("Failed to instantiate handler " + fqcn, e);
        }
    }
}
