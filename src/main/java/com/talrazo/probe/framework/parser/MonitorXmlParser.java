package com.talrazo.probe.framework.parser;

import com.talrazo.probe.framework.constants.FrameworkConstants;
import com.talrazo.probe.framework.model.ChildMOType;
import com.talrazo.probe.framework.model.ChildResourceType;
import com.talrazo.probe.framework.model.DefaultApiAttributes;
import com.talrazo.probe.framework.model.DerivedValue;
import com.talrazo.probe.framework.model.Endpoint;
import com.talrazo.probe.framework.model.Header;
import com.talrazo.probe.framework.model.Metric;
import com.talrazo.probe.framework.model.MonitorDefinition;
import com.talrazo.probe.framework.model.PayLoad;
import com.talrazo.probe.framework.model.ResponseBody;
import com.talrazo.probe.framework.model.ResponseHeader;
import com.talrazo.probe.framework.model.RootDcNode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads a monitor-definition XML file (root element monitor) into a MonitorDefinition.
 * Attributes left out keep the model defaults; booleans are "true"/"false".
 * Accepts what MonitorXmlSerializer writes (endpoint header "Value" as well as "value").
 */
public class MonitorXmlParser {

    public MonitorDefinition parse(File file) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Element monitor = dbf.newDocumentBuilder().parse(file).getDocumentElement();
        if (!"monitor".equals(monitor.getNodeName())) {
            throw new Exception("Not a monitor definition: root element " + monitor.getNodeName() + " in " + file);
        }
        MonitorDefinition def = new MonitorDefinition()
                .setType(attr(monitor, "type"))
                .setShortType(attr(monitor, "shortType"))
                .setGroupName(attr(monitor, "groupName"))
                .setMonitorType(attr(monitor, "monitorType"))
                .setLoginApi(attr(monitor, "loginApi"))
                .setConnectionPoolName(attr(monitor, "connectionPoolName"));

        for (Element el : children(monitor, FrameworkConstants.TAG_ROOT_DC_NODE)) {
            RootDcNode root = new RootDcNode(attr(el, "name")).setEndpoint(attr(el, "endpoint")).setOrderId(intAttr(el, "orderId"));
            for (Element m : children(el, FrameworkConstants.TAG_METRIC)) root.addMetric(metric(m));
            def.setRootDcNode(root);
        }
        for (Element el : children(monitor, FrameworkConstants.TAG_CHILD_RESOURCE_TYPE)) {
            ChildResourceType crt = new ChildResourceType(attr(el, "name")).setEndpoint(attr(el, "endpoint"))
                    .setOrderId(intAttr(el, "orderId")).setMultipleEntries(boolAttr(el, "multipleEntries"))
                    .setReused(boolAttr(el, "isReused")).setCondition(attr(el, "condition"));
            for (Element m : children(el, FrameworkConstants.TAG_METRIC)) crt.addMetric(metric(m));
            def.addChildResourceType(crt);
        }
        for (Element el : children(monitor, FrameworkConstants.TAG_CHILD_MO_TYPE)) {
            ChildMOType cmt = new ChildMOType(attr(el, "name")).setEndpoint(attr(el, "endpoint"))
                    .setOrderId(intAttr(el, "orderId")).setMultipleEntries(boolAttr(el, "multipleEntries"))
                    .setReused(boolAttr(el, "isReused"));
            for (Element m : children(el, FrameworkConstants.TAG_METRIC)) cmt.addMetric(metric(m));
            def.addChildMOType(cmt);
        }
        for (Element el : children(monitor, FrameworkConstants.TAG_DEFAULT_API_ATTRS)) {
            DefaultApiAttributes attrs = def.getDefaultApiAttributes();
            for (Element h : children(el, FrameworkConstants.TAG_HEADER)) attrs.addHeader(header(h));
        }
        for (Element el : children(monitor, FrameworkConstants.TAG_ENDPOINT)) {
            def.addEndpoint(endpoint(el));
        }
        return def;
    }

    private Endpoint endpoint(Element el) {
        Endpoint ep = new Endpoint(attr(el, "name")).setPath(attr(el, "path")).setMethod(attr(el, "method"))
                .setBaseUrl(attr(el, "baseUrl")).setResponseType(attr(el, "responseType"))
                .setPaginationType(attr(el, "paginationType")).setAuthType(attr(el, "authType"))
                .setBaseUrlParams(attr(el, "baseUrlParams")).setPathParams(attr(el, "pathParams"))
                .setRowParams(attr(el, "rowParams")).setResponseCode(boolAttr(el, "responseCode"));
        for (Element h : children(el, FrameworkConstants.TAG_HEADER)) ep.addHeader(header(h));
        for (Element h : children(el, FrameworkConstants.TAG_RESPONSE_HEADER)) {
            ep.addResponseHeader(new ResponseHeader(attr(h, "key"), boolAttr(h, "updateDefaultApiAttributes"))
                    .setUpdateDefaultApiAttributeKey(attr(h, "updateDefaultApiAttributeKey")));
        }
        for (Element b : children(el, FrameworkConstants.TAG_RESPONSE_BODY)) {
            ResponseBody rb = new ResponseBody(attr(b, "key"), boolAttr(b, "updateDefaultApiAttributes"))
                    .setUpdateDefaultApiAttributeKey(attr(b, "updateDefaultApiAttributeKey"));
            if (b.hasAttribute("prefix")) rb.setPrefix(b.getAttribute("prefix"));
            ep.addResponseBody(rb);
        }
        for (Element p : children(el, FrameworkConstants.TAG_PAYLOAD)) {
            ep.addPayLoad(new PayLoad().setKey(attr(p, "key")).setSource(attr(p, "source"))
                    .setKeyToFetchFromResponse(attr(p, "keyToFetchFromResponse")).setEncryption(attr(p, "encryption"))
                    .setValue(attr(p, "value")).setParent(attr(p, "parent")));
        }
        return ep;
    }

    private Header header(Element h) {
        String value = h.hasAttribute("value") ? h.getAttribute("value") : attr(h, "Value");
        return new Header().setKey(attr(h, "key")).setValue(value).setValueParams(attr(h, "valueParams"))
                .setLoadFrom(attr(h, "loadFrom")).setMandatory(boolAttr(h, "mandatory"));
    }

    private Metric metric(Element el) {
        Metric m = new Metric(attr(el, "name")).setDatatype(attr(el, "datatype")).setSource(attr(el, "source"))
                .setKeyToFetchFromResponse(attr(el, "keyToFetchFromResponse")).setDefaultValue(attr(el, "default"))
                .setMandatory(boolAttr(el, "mandatory")).setTemplate(attr(el, "template"))
                .setHidden(boolAttr(el, "hidden")).setCdata(attr(el, "cdata")).setCdataLang(attr(el, "cdataLang"))
                .setCdataName(attr(el, "cdataName")).setExpressionToUpdate(attr(el, "expressionToUpdate"));
        String id = attr(el, "id");
        if (id != null) m.setId(Integer.valueOf(id.trim()));
        String params = attr(el, "templateParams");
        if (params != null) {
            for (String p : params.split(",")) m.addTemplateParam(p.trim());
        }
        for (Element c : children(el, FrameworkConstants.TAG_CDATA)) m.setCdata(c.getTextContent().trim());
        for (Element d : children(el, FrameworkConstants.TAG_DERIVED_VALUES)) {
            m.addDerivedValue(new DerivedValue(attr(d, "name"), attr(d, "operation"), attr(d, "metricValue"), attr(d, "valueToSet")));
        }
        return m;
    }

    private static List<Element> children(Element parent, String tag) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && tag.equals(n.getNodeName())) list.add((Element) n);
        }
        return list;
    }

    /**
     * A missing or empty attribute gives null, as the serializer leaves both out.
     */
    private static String attr(Element el, String name) {
        String v = el.getAttribute(name);
        return v.isEmpty() ? null : v;
    }

    private static int intAttr(Element el, String name) {
        String v = attr(el, name);
        return v == null ? 0 : Integer.parseInt(v.trim());
    }

    private static boolean boolAttr(Element el, String name) {
        return Boolean.parseBoolean(attr(el, name));
    }
}
