package com.talrazo.competitor.export.provider.generic.xml.config;

import java.util.ArrayList;
import java.util.List;

/**
 * A reference to a value produced by a previous fetch step.
 * <p>
 * A SourceRef carries an ORDERED list of {@link Candidate}s. At template
 * resolution time the sources are tried in order; the first that yields a
 * non-empty value wins.
 * <ul>
 *   <li><b>Single candidate</b> — classic {@code from="id.a.b"} or
 *       {@code from="id..keyPath"}.</li>
 *   <li><b>Multiple candidates</b> — {@code from="a|b|c"} or a
 *       {@code <source>} block with several {@code <from>} children. This
 *       covers both "preferred key, fallback to another" and "field renamed
 *       across API versions".</li>
 *   <li><b>Item-match</b> — {@code item="featureName.itemsId"
 *       matchBy="idPath" from="expr"}. Resolves {@code from} against the
 *       feature-step response, then finds the matching item in source
 *       {@code featureName}'s fetch result whose {@code idPath} equals the
 *       resolved id. Enables cross-source linking between steps.</li>
 * </ul>
 */
public class SourceRef {

    /**
     * One way to obtain a value: either a dotted path evaluated against the
     * workflow data model (id.path), or an explicit (fetchId, stepId, keyPath)
     * triple. Dotted candidates carry only {@code keyPath}; explicit ones carry
     * the whole triple.
     */
    public static class Candidate {
        private final String fetchId;
        private final String stepId;
        private final String keyPath;
        /** true for dotted/compact refs (id.a.b), false for explicit key refs. */
        private final boolean dottedResolvable;

        public Candidate(String fetchId, String stepId, String keyPath, boolean dottedResolvable) {
            this.fetchId = fetchId;
            this.stepId = stepId;
            this.keyPath = keyPath;
            this.dottedResolvable = dottedResolvable;
        }

        public String getFetchId()           { return fetchId; }
        public String getStepId()            { return stepId; }
        public String getKeyPath()           { return keyPath; }
        public boolean isDottedResolvable()  { return dottedResolvable; }
    }

    private final List<Candidate> candidates;

    /** When set, this ref resolves an item rather than a source candidate. */
    private final String item;
    /** Key path on the per-item object used to match the resolved id. */
    private final String matchBy;

    public SourceRef(List<Candidate> candidates) {
        // This constructor never sets item, so only fromItemMatch produces refs where
        // isItemMatch() is true.
        this(candidates, null, null);
    }

    private SourceRef(List<Candidate> candidates, String item, String matchBy) {
        this.candidates = candidates;
        this.item = item;
        this.matchBy = matchBy;
    }

    public List<Candidate> getCandidates() { return candidates; }

    /** @return true when this ref resolves an item by id match. */
    public boolean isItemMatch() { return item != null; }
    public String getItem()      { return item; }
    public String getMatchBy()   { return matchBy; }

    /** The feature key in the item spec (the part before the dot). */
    public String featureName() {
        if (item == null) {
            return null;
        }
        int dot = item.indexOf('.');
        // "agent.data" gives "agent". With no dot, or a dot at index 0, the whole item is
        // returned, so ".data" gives ".data".
        return dot > 0 ? item.substring(0, dot) : item;
    }

    /** The items id in the item spec (the part after the dot). */
    public String itemsId() {
        if (item == null) {
            return null;
        }
        int dot = item.indexOf('.');
        // Splits at the first dot, so "a.b.c" gives "b.c". "agent", "agent." and ".data" all give
        // null.
        return (dot > 0 && dot < item.length() - 1) ? item.substring(dot + 1) : null;
    }

    /**
     * Build a SourceRef from a dotted/compact/pipe from spec. Each
     * pipe-separated expression becomes a dotted-resolvable Candidate.
     */
    public static SourceRef fromDotted(String fromSpec) {
        List<Candidate> candidates = new ArrayList<Candidate>();
        for (String expr : splitPipe(fromSpec)) {
            // Dotted candidates leave fetchId and stepId null, and keyPath holds the whole
            // expression, e.g. "id.a.b".
            candidates.add(new Candidate(null, null, expr, true));
        }
        return new SourceRef(candidates);
    }

    /**
     * Build a SourceRef from XML attributes (fetch-id + step-id + key). Each
     * pipe-separated key becomes an explicit Candidate.
     */
    public static SourceRef fromExplicit(String fetchId, String stepId, String keySpec) {
        List<Candidate> candidates = new ArrayList<Candidate>();
        for (String key : splitPipe(keySpec)) {
            // Every key shares the same fetchId and stepId, so "a | b" gives two candidates with
            // keys "a" and "b".
            candidates.add(new Candidate(fetchId, stepId, key, false));
        }
        return new SourceRef(candidates);
    }

    /**
     * Build an item-match SourceRef. {@code item} encodes feature + items id
     * (dot form, e.g. {@code agent.data}); {@code matchBy} is the path on
     * the per-item object whose value must equal the resolved {@code from}.
     */
    public static SourceRef fromItemMatch(String item, String matchBy, String fromSpec) {
        List<Candidate> candidates = new ArrayList<Candidate>();
        for (String expr : splitPipe(fromSpec)) {
            candidates.add(new Candidate(null, null, expr, true));
        }
        // With a null or blank fromSpec the candidate list is empty, but the ref is still an item
        // match.
        return new SourceRef(candidates, item, matchBy);
    }

    /** Split a value by '|', trimming whitespace and dropping empty parts. */
    private static List<String> splitPipe(String spec) {
        List<String> parts = new ArrayList<String>();
        if (spec == null || spec.isEmpty()) {
            return parts;
        }
        // The pipe is escaped because split takes a regex. "a||b " gives [a, b], and an all-blank
        // spec gives an empty list.
        for (String part : spec.split("\\|")) {
            String trimmed = part.trim();
            if (!trimmed.isEmpty()) {
                parts.add(trimmed);
            }
        }
        return parts;
    }
}
