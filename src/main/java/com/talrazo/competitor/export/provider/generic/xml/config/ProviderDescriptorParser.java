package com.talrazo.competitor.export.provider.generic.xml.config;

import com.talrazo.competitor.export.module.customer.feature.CustomerExporter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads a {@code <name>-provider.xml} descriptor:
 * <pre>
 * &lt;provider type displayname beta&gt;
 *   &lt;connection baseUrl parentPath trustSelfSigned/&gt;
 *   &lt;auth strategy&gt;&lt;param name from value translate/&gt;&lt;/auth&gt;
 *   &lt;session-expiry statusCodes="401,403" bodyContains="a|b"/&gt;
 *   &lt;throttle statusCodes bodyContains maxRetries retryDelay backoff minRequestInterval reactivePacing/&gt;
 *   &lt;rmm apiPortOffset&gt;&lt;detection endpoint field contains/&gt;&lt;customers handler&gt;..feature body..&lt;/customers&gt;&lt;/rmm&gt;
 *   &lt;form&gt;&lt;field api name type placeholder default required&gt;&lt;part api type placeholder default options="a,b"/&gt;&lt;/field&gt;&lt;/form&gt;
 *   &lt;fetch id eager&gt;&lt;throttle/&gt;
 *     &lt;step id endpoint method itemsAt&gt;&lt;forEach ref merge&gt;&lt;filter/&gt;&lt;/forEach&gt;&lt;param/&gt;&lt;throttle/&gt;&lt;/step&gt;
 *   &lt;/fetch&gt;
 *   &lt;module name displayname&gt;
 *     &lt;feature name handler&gt;
 *       &lt;fetch/&gt; (the feature's own fetches, registered with the others)
 *       &lt;items id fetch step type&gt;&lt;filter field op value ref/&gt;&lt;/items&gt;
 *       &lt;type match="a,b|*" model rawJson when="k1,k2"&gt;
 *         &lt;field model from value blankIf noneValue translate fetch-id step-id key item matchBy&gt;
 *           &lt;source&gt;&lt;from&gt;..&lt;/from&gt;&lt;/source&gt; &lt;alt from to/&gt;&lt;/field&gt;
 *         &lt;list model fromPath fromRecords&gt;&lt;filter/&gt;&lt;field/&gt;&lt;list/&gt;&lt;/list&gt;
 *       &lt;/type&gt;
 *     &lt;/feature&gt;
 *   &lt;/module&gt;
 * &lt;/provider&gt;
 * </pre>
 * Every list is non-null (possibly empty); parentPath defaults to "".
 */
public class ProviderDescriptorParser {

    public ProviderDescriptor parse(File xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Element root = factory.newDocumentBuilder().parse(xml).getDocumentElement();
        if (!"provider".equals(root.getTagName())) {
            throw new IllegalArgumentException("root element is not <provider>");
        }
        Element connection = child(root, "connection");
        if (connection == null) {
            throw new IllegalArgumentException("missing <connection>");
        }
        FetchRegistry registry = new FetchRegistry();
        for (Element fetch : children(root, "fetch")) {
            registry.register(fetch(fetch));
        }
        List<ModuleConfig> modules = new ArrayList<>();
        for (Element module : children(root, "module")) {
            List<FeatureConfig> features = new ArrayList<>();
            for (Element feature : children(module, "feature")) {
                features.add(feature(feature, registry, null));
            }
            modules.add(new ModuleConfig(attr(module, "name"), attr(module, "displayname"), features));
        }
        Element auth = child(root, "auth");
        Element expiry = child(root, "session-expiry");
        Element rmm = child(root, "rmm");
        Element form = child(root, "form");
        return new ProviderDescriptor(attr(root, "type"), attr(root, "displayname"), bool(root, "beta", false),
                new ConnectionConfig(attr(connection, "baseUrl"), attr(connection, "parentPath", ""),
                        bool(connection, "trustSelfSigned", false)),
                auth != null ? new AuthConfig(attr(auth, "strategy"), params(auth)) : null,
                expiry != null ? new SessionExpiryConfig(statusCodes(expiry), split(attr(expiry, "bodyContains"), "\\|")) : null,
                throttle(child(root, "throttle")),
                rmm != null ? rmm(rmm, registry) : null,
                modules, registry,
                form != null ? form(form) : null);
    }

    private RmmConfig rmm(Element rmm, FetchRegistry registry) {
        Element detection = child(rmm, "detection");
        Element customers = child(rmm, "customers");
        return new RmmConfig(
                detection != null ? new DetectionConfig(attr(detection, "endpoint"), attr(detection, "field"),
                        attr(detection, "contains")) : null,
                Integer.parseInt(attr(rmm, "apiPortOffset", "0")),
                customers != null ? feature(customers, registry, CustomerExporter.FEATURE_NAME) : null);
    }

    private FeatureConfig feature(Element feature, FetchRegistry registry, String defaultName) {
        List<FetchConfig> ownFetches = new ArrayList<>();
        for (Element fetch : children(feature, "fetch")) {
            FetchConfig own = fetch(fetch);
            ownFetches.add(own);
            registry.register(own);
        }
        List<ItemSource> sources = new ArrayList<>();
        for (Element items : children(feature, "items")) {
            sources.add(new ItemSource(attr(items, "id"), attr(items, "fetch"), attr(items, "step"),
                    attr(items, "type"), filter(child(items, "filter"))));
        }
        List<TypeConfig> types = new ArrayList<>();
        for (Element type : children(feature, "type")) {
            Set<String> match = new LinkedHashSet<>(Arrays.asList(split(attr(type, "match", ""), ",")));
            types.add(new TypeConfig(match, attr(type, "model"), bool(type, "rawJson", false),
                    fields(type), lists(type), Arrays.asList(split(attr(type, "when"), ","))));
        }
        return new FeatureConfig(attr(feature, "name", defaultName), types, attr(feature, "handler"), sources, ownFetches);
    }

    private List<FieldMapping> fields(Element parent) {
        List<FieldMapping> out = new ArrayList<>();
        for (Element field : children(parent, "field")) {
            List<SourceRef> sources = new ArrayList<>();
            if (attr(field, "item") != null) {
                sources.add(SourceRef.fromItemMatch(attr(field, "item"), attr(field, "matchBy"), attr(field, "from")));
            } else if (attr(field, "key") != null) {
                sources.add(SourceRef.fromExplicit(attr(field, "fetch-id"), attr(field, "step-id"), attr(field, "key")));
            } else if (attr(field, "from") != null) {
                sources.add(SourceRef.fromDotted(attr(field, "from")));
            }
            for (Element source : children(field, "source")) {
                List<SourceRef.Candidate> candidates = new ArrayList<>();
                for (Element from : children(source, "from")) {
                    candidates.add(new SourceRef.Candidate(null, null, from.getTextContent().trim(), true));
                }
                sources.add(new SourceRef(candidates));
            }
            Map<String, String> alts = null;
            for (Element alt : children(field, "alt")) {
                if (alts == null) {
                    alts = new LinkedHashMap<>();
                }
                alts.put(attr(alt, "from", ""), attr(alt, "to", ""));
            }
            out.add(new FieldMapping(attr(field, "model"), attr(field, "blankIf"), attr(field, "noneValue"), sources,
                    attr(field, "value"), attr(field, "translate"), alts));
        }
        return out;
    }

    private List<ListFieldMapping> lists(Element parent) {
        List<ListFieldMapping> out = new ArrayList<>();
        for (Element list : children(parent, "list")) {
            out.add(new ListFieldMapping(attr(list, "model"), attr(list, "fromPath"), attr(list, "fromRecords"),
                    fields(list), lists(list), filter(child(list, "filter"))));
        }
        return out;
    }

    private FetchConfig fetch(Element fetch) {
        List<StepConfig> steps = new ArrayList<>();
        for (Element step : children(fetch, "step")) {
            Element forEach = child(step, "forEach");
            steps.add(new StepConfig(attr(step, "id"), attr(step, "endpoint"), attr(step, "method"),
                    attr(step, "itemsAt"),
                    forEach != null ? new ForEachConfig(attr(forEach, "ref"), bool(forEach, "merge", false),
                            filter(child(forEach, "filter"))) : null,
                    params(step), throttle(child(step, "throttle"))));
        }
        return new FetchConfig(attr(fetch, "id"), steps, throttle(child(fetch, "throttle")), bool(fetch, "eager", false));
    }

    private List<ParamMapping> params(Element parent) {
        List<ParamMapping> out = new ArrayList<>();
        for (Element param : children(parent, "param")) {
            out.add(new ParamMapping(attr(param, "name"), attr(param, "from"), attr(param, "value"),
                    attr(param, "translate")));
        }
        return out;
    }

    private FilterConfig filter(Element filter) {
        return filter == null ? null
                : FilterConfig.of(attr(filter, "field"), attr(filter, "op"), attr(filter, "value"), attr(filter, "ref"));
    }

    private ThrottleConfig throttle(Element throttle) {
        if (throttle == null) {
            return null;
        }
        return new ThrottleConfig(statusCodes(throttle), split(attr(throttle, "bodyContains"), "\\|"),
                Integer.parseInt(attr(throttle, "maxRetries", String.valueOf(ThrottleConfig.DEFAULT_MAX_RETRIES))),
                Long.parseLong(attr(throttle, "retryDelay", String.valueOf(ThrottleConfig.DEFAULT_RETRY_DELAY_MILLIS))),
                ThrottleConfig.BackoffStrategy.parse(attr(throttle, "backoff")),
                Long.parseLong(attr(throttle, "minRequestInterval", "0")),
                bool(throttle, "reactivePacing", false));
    }

    private FormConfig form(Element form) {
        List<FormFieldConfig> fields = new ArrayList<>();
        for (Element field : children(form, "field")) {
            List<FormFieldConfig.FieldPart> parts = null;
            for (Element part : children(field, "part")) {
                if (parts == null) {
                    parts = new ArrayList<>();
                }
                parts.add(new FormFieldConfig.FieldPart(attr(part, "api"), attr(part, "type"), attr(part, "placeholder"),
                        attr(part, "default"), Arrays.asList(split(attr(part, "options"), ","))));
            }
            fields.add(new FormFieldConfig(attr(field, "api"), attr(field, "name"), attr(field, "type"),
                    attr(field, "placeholder"), attr(field, "default"), bool(field, "required", false), parts));
        }
        return new FormConfig(fields);
    }

    private Set<Integer> statusCodes(Element e) {
        Set<Integer> codes = new HashSet<>();
        for (String code : split(attr(e, "statusCodes"), ",")) {
            codes.add(Integer.parseInt(code));
        }
        return codes;
    }

    /** Trimmed non-empty parts; none for a null text. */
    private static String[] split(String text, String separator) {
        List<String> parts = new ArrayList<>();
        if (text != null) {
            for (String part : text.split(separator)) {
                if (!part.trim().isEmpty()) {
                    parts.add(part.trim());
                }
            }
        }
        return parts.toArray(new String[0]);
    }

    private static String attr(Element e, String name) {
        return e.hasAttribute(name) ? e.getAttribute(name) : null;
    }

    private static String attr(Element e, String name, String fallback) {
        return e.hasAttribute(name) ? e.getAttribute(name) : fallback;
    }

    private static boolean bool(Element e, String name, boolean fallback) {
        return e.hasAttribute(name) ? Boolean.parseBoolean(e.getAttribute(name).trim()) : fallback;
    }

    private static Element child(Element parent, String tag) {
        List<Element> found = children(parent, tag);
        return found.isEmpty() ? null : found.get(0);
    }

    /** Direct child elements with the tag, in document order. */
    private static List<Element> children(Element parent, String tag) {
        List<Element> out = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE && tag.equals(((Element) n).getTagName())) {
                out.add((Element) n);
            }
        }
        return out;
    }
}
