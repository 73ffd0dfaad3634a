/* Stand-in helper for the workbench framework's RCI/SCI classes (written for DPDev): small XML tools. */
package com.pelviza.workbench.rci.utils;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parsing, child lookup, escaping and indenting for the RCI and SCI XML.
 */
public final class XMLUtils {

	private XMLUtils() {
	}

	/**
	 * Parses a document; DTDs are refused.
	 */
	public static Document parse(String xml) throws IOException {
		if (xml == null || xml.trim().length() == 0)
			throw new IOException("Empty answer");
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setErrorHandler(new DefaultHandler());
			return builder.parse(new InputSource(new StringReader(xml.trim())));
		} catch (ParserConfigurationException | SAXException e) {
			throw new IOException("Invalid XML answer: " + e.getMessage(), e);
		}
	}

	public static List<Element> children(Element parent) {
		List<Element> result = new ArrayList<Element>();
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE)
				result.add((Element) node);
		}
		return result;
	}

	/**
	 * @return the trimmed text of the first descendant with that name, or null
	 */
	public static String descendantText(Element parent, String name) {
		NodeList nodes = parent.getElementsByTagName(name);
		if (nodes.getLength() == 0)
			return null;
		return nodes.item(0).getTextContent().trim();
	}

	/**
	 * @return the text of an RCI/SCI {@code <error>} element: its {@code <desc>} if present
	 */
	public static String errorText(Element error) {
		String desc = descendantText(error, "desc");
		if (desc == null || desc.length() == 0)
			desc = error.getTextContent().trim();
		String id = error.getAttribute("id");
		if (desc.length() == 0)
			desc = "error";
		return id.length() > 0 ? desc + " (" + id + ")" : desc;
	}

	/**
	 * @return the texts of all {@code <error>} elements in and under the element, one a line,
	 *         or "" if there are none
	 */
	public static String allErrors(Element element) {
		StringBuilder sb = new StringBuilder();
		List<Element> found = new ArrayList<Element>();
		if ("error".equals(element.getTagName()))
			found.add(element);
		NodeList nodes = element.getElementsByTagName("error");
		for (int i = 0; i < nodes.getLength(); i++)
			found.add((Element) nodes.item(i));
		for (Element error : found) {
			if (sb.length() > 0)
				sb.append('\n');
			sb.append(errorText(error));
		}
		return sb.toString();
	}

	/**
	 * @return the first child element with that name, or null
	 */
	public static Element child(Element parent, String name) {
		for (Element child : children(parent)) {
			if (name.equals(child.getTagName()))
				return child;
		}
		return null;
	}

	/**
	 * @return the element written as XML text, without an XML declaration
	 */
	public static String toXML(Element element) throws IOException {
		try {
			TransformerFactory factory = TransformerFactory.newInstance();
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			Transformer transformer = factory.newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(element), new StreamResult(writer));
			return writer.toString();
		} catch (TransformerException e) {
			throw new IOException("Cannot write XML: " + e.getMessage(), e);
		}
	}

	public static String escape(String text) {
		StringBuilder sb = new StringBuilder();
		for (char c : (text == null ? "" : text).toCharArray()) {
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public static String tabs(int count) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++)
			sb.append('\t');
		return sb.toString();
	}

	/**
	 * Wraps a body in {@code <rci_request version="1.1">}, the element itself indented by
	 * {@code indent} tabs.
	 */
	public static String rciRequest(String body, int indent) {
		String content = body == null ? "" : body;
		if (content.length() > 0 && !content.endsWith("\n"))
			content += "\n";
		return tabs(indent) + "<rci_request version=\"1.1\">\n" + content + tabs(indent) + "</rci_request>\n";
	}
}
