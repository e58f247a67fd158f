package com.talrazo.probe.cisco.ucs.client;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** DOM helpers for UCS Manager XML API replies; missing values read as "" or 0. */
public final class UcsXmlHelper {

    private UcsXmlHelper() {}

    public static Document parse(String xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        f.setExpandEntityReferences(false);
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    /** Element children of the root's {@code <outConfigs>}; empty when there is none. */
    public static List<Element> getOutConfigs(Document doc) {
        List<Element> out = new ArrayList<>();
        for (Node n = doc.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && "outConfigs".equals(n.getNodeName())) {
                for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
                    if (c instanceof Element) out.add((Element) c);
                }
                break;
            }
        }
        return out;
    }

    public static String getDn(Element e) {
        return attr(e, "dn");
    }

    public static String attr(Element e, String name) {
        return e == null ? "" : e.getAttribute(name).trim();
    }

    public static long attrLong(Element e, String name) {
        String v = attr(e, name);
        try {
            return Long.parseLong(v);
        } catch (NumberFormatException ex) {
            double d = attrDouble(e, name);
            return (long) d;
        }
    }

    public static double attrDouble(Element e, String name) {
        try {
            double d = Double.parseDouble(attr(e, name));
            return Double.isNaN(d) || Double.isInfinite(d) ? 0 : d;
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    public static String extractCookie(Document doc) {
        return attr(doc.getDocumentElement(), "outCookie");
    }

    public static String getErrorMessage(Document doc) {
        Element root = doc.getDocumentElement();
        return attr(root, "errorCode") + " " + attr(root, "errorDescr");
    }
}
