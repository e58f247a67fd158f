package com.talrazo.probe.netapp.ontap.client;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** DOM helpers for ZAPI replies; every lookup is null-safe and matches tags by plain name. */
public final class ZapiXmlHelper {

    private ZapiXmlHelper() {}

    public static Document parse(String xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(false);
        f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        f.setExpandEntityReferences(false);
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    public static Element getFirstChild(Element parent, String tag) {
        if (parent == null) return null;
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && tag.equals(n.getNodeName())) return (Element) n;
        }
        return null;
    }

    public static List<Element> getChildren(Element parent, String tag) {
        List<Element> out = new ArrayList<>();
        if (parent == null) return out;
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && tag.equals(n.getNodeName())) out.add((Element) n);
        }
        return out;
    }

    /** Trimmed text of the first child with that tag, "" when absent. */
    public static String getChildText(Element parent, String tag) {
        return text(getFirstChild(parent, tag));
    }

    public static Element path(Element start, String... tags) {
        Element cur = start;
        for (String t : tags) {
            cur = getFirstChild(cur, t);
            if (cur == null) return null;
        }
        return cur;
    }

    /** Text of the results' next-tag, "" when the reply has none (last page). */
    public static String getNextTag(Document doc) {
        if (doc == null) return "";
        NodeList list = doc.getElementsByTagName("next-tag");
        return list.getLength() == 0 ? "" : text((Element) list.item(0));
    }

    public static String text(Element e) {
        return e == null ? "" : e.getTextContent().trim();
    }
}
