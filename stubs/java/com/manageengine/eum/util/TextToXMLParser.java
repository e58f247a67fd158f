// Stand-in for the agent core's TextToXMLParser: turns the collectors' "key=value / <--table ..--> / <--childresource ..-->" text into XML.
package com.manageengine.eum.util;

import java.io.StringWriter;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TextToXMLParser implements DataFormatConvertor {

	/**
	 * SourceData: "key=value" lines become attributes of the root DC element; a block
	 * "<--table NAME starts-->" .. "<--table NAME ends-->" (or "childresource") holds a header row and
	 * data rows separated by tab-pipe and becomes a TABLE (CHILDRESOURCE) element with one ROW each.
	 * Returns xmlResponse, or STATUS=FAILED with ErrorMessage.
	 */
	public Properties convertData(Properties args) {
		Properties result = new Properties();
		try {
			if (!"text".equalsIgnoreCase(args.getProperty("SourceFormat", "text")) || !"xml".equalsIgnoreCase(args.getProperty("TargetFormat", "xml"))) {
				throw new IllegalArgumentException("Unsupported conversion " + args.getProperty("SourceFormat") + " -> " + args.getProperty("TargetFormat"));
			}
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = doc.createElement("DC");
			doc.appendChild(root);
			if (args.getProperty("mid") != null) {
				root.setAttribute("mid", args.getProperty("mid"));
			}
			JSONObject counts = new JSONObject(args.getProperty("childResourceCount", "{}"));
			Element block = null;
			String[] header = null;
			for (String line : args.getProperty("SourceData", "").split("\r?\n")) {
				if (line.trim().isEmpty()) {
					continue;
				}
				if (line.startsWith("<--") && line.endsWith("starts-->")) {
					String[] words = line.substring(3, line.length() - "starts-->".length()).trim().split(" ", 2);
					block = doc.createElement("childresource".equalsIgnoreCase(words[0]) ? "CHILDRESOURCE" : "TABLE");
					String name = words.length > 1 ? words[1].trim() : "";
					block.setAttribute(block.getTagName().equals("TABLE") ? "name" : "type", name);
					if (counts.has(name)) {
						block.setAttribute("count", counts.get(name).toString());
					}
					root.appendChild(block);
					header = null;
				} else if (line.startsWith("<--") && line.endsWith("ends-->")) {
					block = null;
				} else if (block != null && header == null) {
					header = split(line);
				} else if (block != null) {
					String[] values = split(line);
					Element row = doc.createElement("ROW");
					for (int i = 0; i < header.length && i < values.length; i++) {
						row.setAttribute(name(header[i]), values[i]);
					}
					block.appendChild(row);
				} else if (line.indexOf('=') > 0) {
					root.setAttribute(name(line.substring(0, line.indexOf('='))), line.substring(line.indexOf('=') + 1));
				}
			}
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter sw = new StringWriter();
			t.transform(new DOMSource(doc), new StreamResult(sw));
			result.setProperty("xmlResponse", sw.toString());
		} catch (Exception e) {
			result.setProperty("STATUS", "FAILED");
			result.setProperty("ErrorMessage", String.valueOf(e.getMessage()));
		}
		return result;
	}

	private static String[] split(String line) {
		String[] parts = line.split("\t\\|", -1);
		for (int i = 0; i < parts.length; i++) {
			parts[i] = parts[i].trim();
		}
		if (parts.length > 1 && parts[parts.length - 1].isEmpty()) {
			return java.util.Arrays.copyOf(parts, parts.length - 1);
		}
		return parts;
	}

	private static String name(String s) {
		String n = s.trim().replaceAll("[^A-Za-z0-9_.-]", "_");
		return n.isEmpty() || !Character.isLetter(n.charAt(0)) && n.charAt(0) != '_' ? "_" + n : n;
	}
}
