/*
 * Describes one fetch: an id, an ordered list of steps, an optional throttle and an eager flag.
 * The shorter constructors chain to the full one, defaulting the throttle to null and eager to
 * false.
 */
package com.talrazo.competitor.export.provider.generic.xml.config;

import java.util.List;

public class FetchConfig {

    private final String id;
    private final List<StepConfig> steps;
    private final ThrottleConfig throttle;
    private final boolean eager;

    public FetchConfig(String id, List<StepConfig> steps) {
        this(id, steps, null, false);
    }

    public FetchConfig(String id, List<StepConfig> steps, ThrottleConfig throttle) {
        this(id, steps, throttle, false);
    }

    public FetchConfig(String id, List<StepConfig> steps, ThrottleConfig throttle, boolean eager) {
        this.id = id;
        this.steps = steps;
        this.throttle = throttle;
        this.eager = eager;
    }

    public String getId() {
        return id;
    }

    public List<StepConfig> getSteps() {
        return steps;
    }

    /**
     * A null stepId returns null without scanning.
     */
    public StepConfig getStep(String stepId) {
        if (stepId == null) {
            return null;
        }
        // Linear scan that returns the first step whose id equals stepId, so the earliest of any
        // duplicate ids wins. The steps list must not be null, or the loop throws.
        for (StepConfig step : steps) {
            if (stepId.equals(step.getId())) {
                return step;
            }
        }
        return null;
    }

    public boolean hasStep(String stepId) {
        return getStep(stepId) != null;
    }

    public ThrottleConfig getThrottle() {
        return throttle;
    }

    public boolean isEager() {
        return eager;
    }

}
