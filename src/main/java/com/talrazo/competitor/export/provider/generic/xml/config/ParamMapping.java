package com.talrazo.competitor.export.provider.generic.xml.config;

import com.talrazo.competitor.export.provider.generic.xml.util.StaticTranslator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Resolves a named parameter from one or more sources with first-non-empty
 * fallback and optional static translation.
 *
 * Example fromSpec values:
 *   "config:domainApiKey|@responseKey" -- try config first, then @responseKey
 *   "parent:name|item:id"              -- try parent.name, then item.id
 */
public class ParamMapping {

    /**
     * Resolves a dotted step path (a bare token containing a '.') to its value.
     */
    public interface StepPathResolver {
        /** @return the field value, or {@code null} if the path is invalid or unresolved */
        String resolve(String threePartPath);
    }

    /**
     * Resolves grouped tokens of the form {@code ${fetchId.stepId.field[cond1&cond2]}}
     * into a single string built from the matching records' fields.
     *
     * <p>Conditions are &amp;-separated. Each condition is either
     * {@code field=literal} (literal value), {@code field=$parentField} (resolved
     * against the parent fields before the resolver is called, so this never reaches
     * an interface impl), or {@code field^=prefix} (prefix match such as
     * {@code start^=/SITE/ABC}).</p>
     *
     * <p>A {@code null} or empty result leaves the placeholder in place.</p>
     */
    public interface GroupedFieldResolver {
        /**
         * Conditions arrive with parent references already replaced by concrete values, so every
         * value is compared as given. Returning null or "" keeps the ${...} placeholder.
         */
        String resolveArray(String fetchId, String stepId, String field, List<FieldCondition> conditions);
    }

    /**
     * Single condition inside a grouped token's {@code [...]} block. Tagged so
     * the resolver can apply exact-equality or prefix matching per record.
     */
    public static final class FieldCondition {
        public enum Op { EQ, STARTS_WITH }
        private final String field;
        private final Op op;
        /** When true, {@link #value} was resolved from a parent field while parsing the token. */
        private final boolean parentRef;
        private final String value;
        public FieldCondition(String field, Op op, boolean parentRef, String value) {
            this.field = field;
            this.op = op;
            this.parentRef = parentRef;
            this.value = value;
        }
        public String getField()    { return field; }
        public Op getOp()           { return op; }
        public boolean isParentRef(){ return parentRef; }
        public String getValue()    { return value; }
        /**
         * A null record value never matches. EQ is exact and case-sensitive, and STARTS_WITH
         * matches when the value is a prefix, including an equal string.
         */
        public boolean test(String recordValue) {
            if (recordValue == null) return false;
            switch (op) {
                case EQ:          return recordValue.equals(value);
                case STARTS_WITH: return recordValue.startsWith(value);
                default:          return false;
            }
        }
    }

    public static final String SOURCE_CONFIG = "config";
    public static final String SOURCE_ITEM = "item";
    public static final String SOURCE_PARENT = "parent";
    public static final String TOKEN_RESPONSE_KEY = "@responseKey";

    private final String name;
    private final String fromSpec;
    private final String literalValue;
    private final String translate;

    public ParamMapping(String name, String fromSpec, String literalValue, String translate) {
        this.name = name;
        this.fromSpec = fromSpec;
        this.literalValue = literalValue;
        this.translate = translate;
    }

    public String getName() {
        return name;
    }

    /**
     * Resolve using config, parent fields, and a @responseKey value.
     * Spaces around pipe-separated tokens are trimmed.
     */
    public String resolve(Map<String, String> connectionParams,
                          Map<String, String> parentFields,
                          String responseKey) {
        return resolve(connectionParams, parentFields, responseKey, null);
    }

    /**
     * Resolve with a {@link StepPathResolver} so that dotted paths like
     * {@code fetchId.stepId.fieldName} are handed to the supplied resolver.
     */
    public String resolve(Map<String, String> connectionParams,
                          Map<String, String> parentFields,
                          String responseKey,
                          StepPathResolver stepPathResolver) {
        return resolve(connectionParams, parentFields, responseKey, stepPathResolver, null);
    }

    /**
     * Resolve with both step-path and grouped-token resolvers wired in.
     * The grouped resolver is consulted only when {@code ${...[...]}} tokens
     * appear inside a literal.
     */
    public String resolve(Map<String, String> connectionParams,
                          Map<String, String> parentFields,
                          String responseKey,
                          StepPathResolver stepPathResolver,
                          GroupedFieldResolver groupedFieldResolver) {
        // The mapping's own translate runs on the finished raw value, so it also covers a literal
        // after its placeholders have been filled in.
        return applyTranslate(resolveRaw(connectionParams, parentFields, responseKey, stepPathResolver, groupedFieldResolver));
    }

    /**
     * Resolves without applying the mapping's own {@code translate}. When a
     * literal is set, any {@code ${fieldName}} tokens inside it are substituted
     * from parent fields and config params.
     */
    private String resolveRaw(Map<String, String> connectionParams,
                       Map<String, String> parentFields,
                       String responseKey,
                       StepPathResolver stepPathResolver,
                       GroupedFieldResolver groupedFieldResolver) {
        // A literal takes precedence over fromSpec even when both are set. An empty literal is
        // returned as "" and never falls back to fromSpec.
        if (literalValue != null) {
            return interpolatePlaceholders(literalValue, parentFields, connectionParams, groupedFieldResolver);
        }
        if (fromSpec == null) {
            return null;
        }
        // Candidates are tried left to right. A candidate that yields null or "" is skipped. If
        // every candidate is empty, the result is null, never "".
        final String[] candidates = fromSpec.split("\\|");
        for (String spec : candidates) {
            final String trimmed = spec.trim();
            final String value = resolveOne(trimmed, connectionParams, parentFields, responseKey, stepPathResolver);
            if (value != null && !value.isEmpty()) {
                return value;
            }
        }
        return null;
    }

    /**
     * Replaces {@code ${fieldName}} placeholders in a literal value with values
     * pulled from the parent fields first, then from config params. Unknown
     * placeholders are left as-is (so misconfigured templates are visible
     * rather than silently dropped).
     */
    static String interpolatePlaceholders(String template,
                                          Map<String, String> parentFields,
                                          Map<String, String> connectionParams) {
        return interpolatePlaceholders(template, parentFields, connectionParams, null);
    }

    static String interpolatePlaceholders(String template,
                                          Map<String, String> parentFields,
                                          Map<String, String> connectionParams,
                                          GroupedFieldResolver groupedFieldResolver) {
        if (template == null || !template.contains("${")) {
            return template;
        }
        final StringBuilder sb = new StringBuilder(template.length());
        int i = 0;
        while (i < template.length()) {
            final int start = template.indexOf("${", i);
            if (start < 0) {
                sb.append(template, i, template.length());
                break;
            }
            sb.append(template, i, start);
            // The token ends at the first '}' after "${", so nested braces are not supported. An
            // unterminated "${" is copied through verbatim.
            final int end = template.indexOf('}', start + 2);
            if (end < 0) {
                sb.append(template, start, template.length());
                break;
            }
            final String token = template.substring(start + 2, end);
            // Grouped resolution is tried first. If it returns null, the flat lookup below runs on
            // the same token text, and for a grouped token it normally misses and re-emits the
            // placeholder.
            final String groupedValue = groupedFieldResolver != null
                ? tryResolveGroupedToken(token, parentFields, groupedFieldResolver)
                : null;
            if (groupedValue != null) {
                sb.append(groupedValue);
            } else {
                String key = token;
                String value = null;
                if (parentFields != null) value = parentFields.get(key);
                // An empty parent value is treated as absent, so config is consulted next.
                // Example: parent name="" with config name="x" yields "x".
                if ((value == null || value.isEmpty()) && connectionParams != null) {
                    value = connectionParams.get(key);
                }
                if (value != null && !value.isEmpty()) {
                    sb.append(value);
                } else {
                    sb.append("${").append(key).append('}');
                }
            }
            // Scanning resumes after '}', so substituted text is never rescanned. A value that
            // itself contains "${" is emitted literally.
            i = end + 1;
        }
        return sb.toString();
    }

    /**
     * Tries to recognise a grouped-field token of the form
     * {@code fetchId.stepId.field[cond1&cond2]} (optionally followed by a
     * {@code |translator}). Returns the resolved value when matched,
     * or {@code null} when the token isn't a grouped token or resolves to
     * nothing — letting the caller fall back to the flat parent-field
     * interpolation, which will leave the original {@code ${...}} placeholder
     * in place if unresolved.
     *
     * <p>Conditions whose RHS starts with {@code $} are resolved against
     * {@code parentFields} here, so the resolver layer only ever sees
     * literal-matched and prefix-matched predicates.</p>
     */
    private static String tryResolveGroupedToken(String token,
                                                 Map<String, String> parentFields,
                                                 GroupedFieldResolver resolver) {
        final int bracketOpen = token.indexOf('[');
        // Requires a non-empty path before '[', so "${[a=b]}" is not a grouped token.
        if (bracketOpen <= 0) return null; // no '[' or empty prefix → not a grouped token
        final int bracketClose = token.indexOf(']', bracketOpen + 1);
        if (bracketClose < 0) return null;
        // Optional |translator after the closing ']'
        String inlineTranslator = null;
        // The pipe search starts after ']', so a '|' inside the condition block is never taken as
        // a translator. Any text between ']' and '|' is not read.
        final int pipeAfterBracket = token.indexOf('|', bracketClose + 1);
        if (pipeAfterBracket > bracketClose) {
            inlineTranslator = token.substring(pipeAfterBracket + 1).trim();
            if (inlineTranslator.isEmpty()) inlineTranslator = null;
        }
        final String dottedPath = token.substring(0, bracketOpen);
        // The limit of 3 keeps further dots in the field. Example: "f.s.a.b[x=1]" gives fetchId
        // "f", stepId "s", field "a.b".
        final String[] pathParts = dottedPath.split("\\.", 3);
        if (pathParts.length < 3) return null;
        final String fetchId = pathParts[0];
        final String stepId  = pathParts[1];
        final String field   = pathParts[2];
        if (fetchId.isEmpty() || stepId.isEmpty() || field.isEmpty()) return null;

        final String conditionBlock = token.substring(bracketOpen + 1, bracketClose).trim();
        if (conditionBlock.isEmpty()) return null;
        final List<FieldCondition> conditions = parseConditions(conditionBlock, parentFields);
        if (conditions == null) return null; // malformed condition or unresolved parent ref
        // An empty joined result is mapped to null so the caller keeps the placeholder.
        final String joined = resolver.resolveArray(fetchId, stepId, field, conditions);
        if (joined == null || joined.isEmpty()) return null;
        // This inline translator applies only to this token's value. The mapping-level translate
        // still runs later on the whole interpolated literal.
        return inlineTranslator != null
            ? StaticTranslator.translate(inlineTranslator, joined)
            : joined;
    }

    /**
     * Parses the &amp;-separated condition block inside a grouped token.
     * {@code field=literal} stays literal; {@code field=$parentField} is
     * resolved here against {@code parentFields} and emitted as an EQ
     * predicate. Returns {@code null} when a condition is malformed or a
     * parent reference cannot be resolved (so the caller falls back to
     * leaving the placeholder intact).
     */
    private static List<FieldCondition> parseConditions(String conditionBlock,
                                                        Map<String, String> parentFields) {
        final List<FieldCondition> result = new ArrayList<>();
        // Conditions are split on every '&', so a literal or prefix value cannot contain '&'.
        // Blank parts such as "a=1&&b=2" are skipped.
        for (String part : conditionBlock.split("&")) {
            final String trimmed = part.trim();
            if (trimmed.isEmpty()) continue;
            // Check `^=` first — `=` would otherwise match the `=` inside `^=`
            // and corrupt the parse.
            int opIdx = trimmed.indexOf("^=");
            if (opIdx > 0) {
                final String condField = trimmed.substring(0, opIdx).trim();
                final String condLiteral = trimmed.substring(opIdx + 2).trim();
                if (condField.isEmpty() || condLiteral.isEmpty()) return null;
                result.add(new FieldCondition(condField, FieldCondition.Op.STARTS_WITH, false, condLiteral));
                continue;
            }
            opIdx = trimmed.indexOf('=');
            // An '=' at the start or end makes the whole block malformed, and one bad condition
            // discards all of them.
            if (opIdx <= 0 || opIdx == trimmed.length() - 1) return null;
            final String condField = trimmed.substring(0, opIdx).trim();
            final String rhsRaw = trimmed.substring(opIdx + 1).trim();
            if (condField.isEmpty() || rhsRaw.isEmpty()) return null;
            // A "$" right-hand side names a parent field and is fixed here. Example: "site=$name"
            // with parent name="web1" becomes EQ site "web1" with parentRef true. A missing or
            // empty parent value abandons the token.
            if (rhsRaw.startsWith("$")) {
                final String parentKey = rhsRaw.substring(1);
                final String resolvedValue = parentFields != null ? parentFields.get(parentKey) : null;
                if (resolvedValue == null || resolvedValue.isEmpty()) return null;
                result.add(new FieldCondition(condField, FieldCondition.Op.EQ, true, resolvedValue));
            } else {
                result.add(new FieldCondition(condField, FieldCondition.Op.EQ, false, rhsRaw));
            }
        }
        // A block containing only separators, such as "&", yields no conditions and counts as
        // malformed.
        return result.isEmpty() ? null : result;
    }

    private String applyTranslate(String value) {
        // Null stays null, so an unresolved mapping is never passed to the translator.
        if (translate != null && value != null) {
            return StaticTranslator.translate(translate, value);
        }
        return value;
    }

    private String resolveOne(String candidate,
                              Map<String, String> connectionParams,
                              Map<String, String> parentFields,
                              String responseKey,
                              StepPathResolver stepPathResolver) {
        // Matched before colon parsing. A null or empty response key lets the next candidate be
        // tried.
        if (TOKEN_RESPONSE_KEY.equals(candidate)) {
            return responseKey;
        }
        // Splits at the first colon only, so the key may contain colons. Example: "config:a:b"
        // reads config key "a:b".
        final int colon = candidate.indexOf(':');
        if (colon < 0) {
            // Bare token: a dotted path (e.g. "fetchId.stepId.fieldName") goes
            // to the step-path resolver when one is configured; otherwise it is
            // treated as a parent field name.
            if (stepPathResolver != null && candidate.indexOf('.') > 0) {
                return stepPathResolver.resolve(candidate);
            }
            return parentFields != null ? parentFields.get(candidate) : null;
        }
        final String source = candidate.substring(0, colon);
        final String key = candidate.substring(colon + 1);
        if (SOURCE_CONFIG.equals(source)) {
            return connectionParams != null ? connectionParams.get(key) : null;
        }
        // `parent:` is a synonym for `item:`; both read from the parent fields.
        if (SOURCE_ITEM.equals(source) || SOURCE_PARENT.equals(source)) {
            return parentFields != null ? parentFields.get(key) : null;
        }
        // An unknown source prefix yields null, which moves on to the next candidate.
        return null;
    }

    /**
     * Resolve all params in a list and return the value matching the given mapping name.
     */
    public static String resolveAll(List<ParamMapping> params,
                                    Map<String, String> connectionParams,
                                    Map<String, String> parentFields,
                                    String responseKey,
                                    String name) {
        // The first mapping with the given name wins. This path uses the three-argument resolve,
        // so dotted bare tokens are read as parent fields and grouped tokens stay as placeholders.
        for (ParamMapping p : params) {
            if (p.getName().equals(name)) {
                return p.resolve(connectionParams, parentFields, responseKey);
            }
        }
        return null;
    }
}
