/*
 * Turns recorded selector lists (JSON arrays of strings) into locators for the generated flow
 * script. forElement picks one primary strategy and joins every usable alternative into a
 * candidates string; forFrame picks one strategy for entering a frame; frameKey gives the key used
 * to compare frames. Selectors are sorted by regex into bare id selectors, absolute CSS paths
 * starting at html, and attribute selectors. Ids that look generated are pushed behind more stable
 * options, and absolute paths become indexed XPath when every step is a plain tag or
 * tag:nth-of-type(n). The class keeps no mutable state.
 */
package com.talrazo.competitor.export.provider.solarwinds.synthetic;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Resolves locators for SolarWinds User Paths.
 *
 * <p>Builds one primary locator plus fallback candidates from the recorded selectors. Dynamic DOM IDs
 * are kept out of the primary locator unless there is no better option, and XPath alternatives are
 * added where they can be derived.</p>
 */
final class SolarWindsLocatorBuilder {

    /**
     * The candidates string starts with SEP, and SEP follows each "by=value" entry, as in
     * "#SEP#id=login#SEP#css=html > body#SEP#". XPSEP follows each XPath inside the single xpath
     * entry.
     */
    static final String SEP = "#SEP#";
    static final String XPSEP = "#XPATH#";

    /**
     * Display names are cut to 25 characters; a text XPath is only built for normalized text
     * shorter than 30 characters.
     */
    private static final int DISPLAY_NAME_MAX_LENGTH = 25;
    private static final int CONTAINS_TEXT_MAX_LENGTH = 30;

    /**
     * Matches only a bare id such as "#user_name" and captures it without the '#'; "div#x" and
     * "#1abc" do not match.
     */
    private static final Pattern ID_SELECTOR = Pattern.compile("^#([A-Za-z_][\\w:.-]*)$");
    /**
     * "li:nth-of-type(3)" gives tag "li" and index "3"; the tag group is optional, so it may be
     * null.
     */
    private static final Pattern NTH_OF_TYPE = Pattern.compile("^([A-Za-z][\\w-]*)?:nth-of-type\\((\\d+)\\)$");
    private static final Pattern PLAIN_TAG = Pattern.compile("^[A-Za-z][\\w-]*$");
    /**
     * input[name='q'] gives tag "input", attribute "name" and value "q"; quotes are optional, and
     * the value cannot contain quotes or ']'.
     */
    private static final Pattern ATTR_SELECTOR = Pattern.compile("^([A-Za-z][\\w-]*)?\\[([\\w-]+)=[\"']?([^\"'\\]]*)[\"']?\\]$");

    /**
     * UUID_LIKE is used with find, so a UUID anywhere in the id counts; the other two must match
     * the whole id: 16 or more hex characters, or 4 or more digits.
     */
    private static final Pattern UUID_LIKE = Pattern.compile("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");
    private static final Pattern LONG_HEX = Pattern.compile("^[0-9a-fA-F]{16,}$");
    private static final Pattern ONLY_DIGITS = Pattern.compile("^\\d{4,}$");

    private static final Set<String> VALUE_LABEL_TAGS =
            new LinkedHashSet<>(Arrays.asList("input", "button", "option"));
    private static final Set<String> TEXTLESS_TAGS =
            new LinkedHashSet<>(Arrays.asList("img", "br", "hr", "meta", "link", "area", "base", "col",
                    "embed", "source", "track", "wbr", "param", "iframe", "select"));

    private SolarWindsLocatorBuilder() {
    }

    /**
     * by is the strategy suffix, "id" or "css", that callers append to a command name; candidates
     * holds the SEP-delimited alternatives.
     */
    static final class Locator {
        final String by;
        final String value;
        final String displayName;
        final String candidates;

        private Locator(String by, String value, String displayName, String candidates) {
            this.by = by;
            this.value = value;
            this.displayName = displayName;
            this.candidates = candidates;
        }
    }

    /**
     * by is "id", "name" or "index"; for "index" the value is a zero-based number as a string.
     */
    static final class FrameLocator {
        final String by;
        final String value;

        private FrameLocator(String by, String value) {
            this.by = by;
            this.value = value;
        }
    }

    static Locator forElement(JsonNode selectors, String content, String tag, String attrTitle) {
        List<String> values = textValues(selectors);
        String idSelector = null;
        String cssSelector = null;
        // The first non-blank selector of any form, or "" when there are none; it is used when
        // neither an id nor an absolute path was found.
        String fallbackCss = values.isEmpty() ? "" : values.get(0);

        // Only the first id selector and the first absolute CSS path are kept. A value that
        // matches as an id is never also tested as a path.
        for (String value : values) {
            Matcher id = ID_SELECTOR.matcher(value);
            if (idSelector == null && id.matches()) {
                idSelector = id.group(1);
            } else if (cssSelector == null && isAbsoluteCssPath(value)) {
                cssSelector = value;
            }
        }

        boolean dynamicId = idSelector != null && isDynamicIdentifier(idSelector);
        String xpathPathSelector = cssSelector != null ? cssPathToXPath(cssSelector) : null;
        String displayName = buildDisplayName(content, attrTitle);

        String primaryBy;
        String primaryValue;
        // Precedence is stable id, absolute CSS path, generated id, then the raw first selector.
        // With ["#a1b2c3d4-0000-0000-0000-000000000000", "html > body > div:nth-of-type(2)"], the
        // id counts as dynamic, so the primary is css with the path.
        if (idSelector != null && !dynamicId) {
            primaryBy = "id";
            primaryValue = idSelector;
        } else if (cssSelector != null) {
            primaryBy = "css";
            primaryValue = cssSelector;
        } else if (idSelector != null) {
            primaryBy = "id";
            primaryValue = idSelector;
        } else {
            primaryBy = "css";
            primaryValue = fallbackCss;
        }

        // Entries are appended in the order id, name, css, linktext (anchors only), xpath; a
        // generated id still appears as an id candidate.
        StringBuilder candidates = new StringBuilder(SEP);
        if (idSelector != null) {
            append(candidates, "id", idSelector);
        }

        String name = attributeFromSelectors(values, "name");
        if (name != null) {
            append(candidates, "name", name);
        }

        String fullCss = cssSelector != null ? cssSelector : fallbackCss;
        if (!fullCss.isEmpty()) {
            append(candidates, "css", fullCss);
        }
        // linktext uses the display name, which may be truncated to 25 characters.
        if ("a".equalsIgnoreCase(tag) && !displayName.isEmpty()) {
            append(candidates, "linktext", displayName);
        }

        // The LinkedHashSet keeps insertion order (id XPath, label XPath, indexed path XPath) and
        // drops duplicates.
        Set<String> xpaths = new LinkedHashSet<>();
        if (idSelector != null && !dynamicId) {
            xpaths.add("//*[@id=\"" + idSelector + "\"]");
        }
        String textXPath = labelXPath(tag, content);
        if (textXPath != null) {
            xpaths.add(textXPath);
        }
        if (xpathPathSelector != null) {
            xpaths.add(xpathPathSelector);
        }
        if (!xpaths.isEmpty()) {
            StringBuilder joined = new StringBuilder();
            for (String xpath : xpaths) {
                joined.append(xpath).append(XPSEP);
            }
            append(candidates, "xpath", joined.toString());
        }

        return new Locator(primaryBy, primaryValue, displayName, candidates.toString());
    }

    /**
     * Precedence is stable id, name attribute, generated id, then position. The position comes
     * from the last step of the first absolute path, made zero-based: "html > body >
     * iframe:nth-of-type(2)" gives index "1".
     */
    static FrameLocator forFrame(JsonNode selectors) {
        List<String> values = textValues(selectors);
        String idSelector = null;
        String nameSelector = null;
        int framePosition = -1;

        for (String value : values) {
            Matcher id = ID_SELECTOR.matcher(value);
            if (idSelector == null && id.matches()) {
                idSelector = id.group(1);
            } else if (isAbsoluteCssPath(value)) {
                if (framePosition < 0) {
                    framePosition = frameIndexFromPath(value);
                }
            } else {
                Matcher attr = ATTR_SELECTOR.matcher(value);
                if (attr.matches() && nameSelector == null && "name".equalsIgnoreCase(attr.group(2))) {
                    nameSelector = attr.group(3);
                }
            }
        }

        boolean dynamicId = idSelector != null && isDynamicIdentifier(idSelector);
        if (idSelector != null && !dynamicId) {
            return new FrameLocator("id", idSelector);
        }
        if (nameSelector != null) {
            return new FrameLocator("name", nameSelector);
        }
        if (idSelector != null) {
            return new FrameLocator("id", idSelector);
        }
        // Math.max turns -1 (no absolute path) and the -1 from nth-of-type(0) into index 0.
        return new FrameLocator("index", String.valueOf(Math.max(framePosition, 0)));
    }

    /**
     * The first non-blank selector, or "" when there is none; the exporter compares frames by this
     * key.
     */
    static String frameKey(JsonNode selectors) {
        List<String> values = textValues(selectors);
        return values.isEmpty() ? "" : values.get(0);
    }

    /**
     * All-or-nothing: one unsupported step gives null. "html > body > div:nth-of-type(2) > span"
     * becomes "/html[1]/body[1]/div[2]/span[1]", while "html > > body" and ":nth-of-type(2)"
     * without a tag give null.
     */
    static String cssPathToXPath(String cssPath) {
        if (cssPath == null || !isAbsoluteCssPath(cssPath)) {
            return null;
        }
        StringBuilder xpath = new StringBuilder();
        for (String rawToken : cssPath.split(">")) {
            String token = rawToken.trim();
            if (token.isEmpty()) {
                return null;
            }
            Matcher nth = NTH_OF_TYPE.matcher(token);
            if (nth.matches()) {
                String tag = nth.group(1);
                if (tag == null || tag.isEmpty()) {
                    return null;
                }
                xpath.append('/').append(tag).append('[').append(nth.group(2)).append(']');
            } else if (PLAIN_TAG.matcher(token).matches()) {
                // A plain tag maps to index [1], the first child with that tag.
                xpath.append('/').append(token).append("[1]");
            } else {
                return null;
            }
        }
        return xpath.length() == 0 ? null : xpath.toString();
    }

    /**
     * Null or empty counts as dynamic. "row-" followed by a UUID, and "12345", are dynamic; "123"
     * and "a1234" are not.
     */
    static boolean isDynamicIdentifier(String identifier) {
        if (identifier == null || identifier.isEmpty()) {
            return true;
        }
        return UUID_LIKE.matcher(identifier).find()
                || LONG_HEX.matcher(identifier).matches()
                || ONLY_DIGITS.matcher(identifier).matches();
    }

    private static String labelXPath(String tag, String content) {
        if (tag == null || tag.isEmpty() || content == null) {
            return null;
        }
        String normalizedTag = tag.toLowerCase();
        if (!PLAIN_TAG.matcher(normalizedTag).matches() || TEXTLESS_TAGS.contains(normalizedTag)) {
            return null;
        }
        String text = normalizeText(content);
        if (text.isEmpty() || text.length() >= CONTAINS_TEXT_MAX_LENGTH) {
            return null;
        }
        if (text.indexOf('\'') >= 0 || text.indexOf('"') >= 0) {
            return null;
        }
        if (VALUE_LABEL_TAGS.contains(normalizedTag)) {
            return "//" + normalizedTag + "[@value='" + text + "']";
        }
        return "//" + normalizedTag + "[contains(text(),'" + text + "')]";
    }

    /**
     * Returns the value of the first attribute selector whose attribute name matches
     * case-insensitively and whose value is non-empty; the tag part is ignored.
     */
    private static String attributeFromSelectors(List<String> selectors, String attribute) {
        for (String selector : selectors) {
            Matcher matcher = ATTR_SELECTOR.matcher(selector);
            if (matcher.matches() && attribute.equalsIgnoreCase(matcher.group(2))) {
                String value = matcher.group(3);
                if (value != null && !value.isEmpty()) {
                    return value;
                }
            }
        }
        return null;
    }

    /**
     * Whitespace is collapsed first. An empty content falls back to the title, and the result is
     * cut to 25 characters. It is never null, but may be "".
     */
    private static String buildDisplayName(String content, String attrTitle) {
        String name = normalizeText(content);
        if (name.isEmpty()) {
            name = normalizeText(attrTitle);
        }
        if (name.length() > DISPLAY_NAME_MAX_LENGTH) {
            name = name.substring(0, DISPLAY_NAME_MAX_LENGTH);
        }
        return name;
    }

    /**
     * Only the last step counts: "html > body > iframe" gives 0 and "... > iframe:nth-of-type(3)"
     * gives 2.
     */
    private static int frameIndexFromPath(String cssPath) {
        String[] parts = cssPath.split(">");
        String lastToken = parts[parts.length - 1].trim();
        Matcher nth = NTH_OF_TYPE.matcher(lastToken);
        if (nth.matches()) {
            return Integer.parseInt(nth.group(2)) - 1;
        }
        return 0;
    }

    private static boolean isAbsoluteCssPath(String value) {
        // The prefix must match exactly: "HTML > body" and "html  > body" with two spaces are not
        // absolute.
        return value != null && (value.startsWith("html >") || value.startsWith("html>"));
    }

    private static void append(StringBuilder builder, String name, String value) {
        builder.append(name).append('=').append(value).append(SEP);
    }

    /**
     * Null becomes ""; every run of whitespace, line breaks included, becomes one space, and the
     * ends are trimmed.
     */
    private static String normalizeText(String raw) {
        if (raw == null) {
            return "";
        }
        return raw.replaceAll("[\\r\\n]+", " ").replaceAll("\\s+", " ").trim();
    }

    /**
     * A null or non-array node gives an empty list; each element's text is trimmed, and blanks are
     * dropped.
     */
    private static List<String> textValues(JsonNode arrayNode) {
        List<String> result = new ArrayList<>();
        if (arrayNode == null || !arrayNode.isArray()) {
            return result;
        }
        for (JsonNode value : arrayNode) {
            String text = value.asText("").trim();
            if (!text.isEmpty()) {
                result.add(text);
            }
        }
        return result;
    }
}
