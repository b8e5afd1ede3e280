/*
 * Stand-in for ksoap2-android's org.ksoap2.serialization.SoapObject (the library is not available
 * here): the members the app calls, plus readEnvelope(), which reads a SOAP reply into these
 * objects as ksoap2's envelope does. Mapping: an element with
 * child elements becomes a SoapObject; an element with text only becomes its text (a String); an
 * element with neither becomes an empty SoapObject, whose toString() is "anyType{}". Names are
 * local names; attributes are kept without prefix; xmlns declarations are not attributes.
 */
package org.ksoap2.serialization;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

public class SoapObject {

    private static final String XMLNS_URI = "http://www.w3.org/2000/xmlns/";

    protected String namespace;
    protected String name;
    private final List<String> propertyNames = new ArrayList<String>();
    private final List<Object> propertyValues = new ArrayList<Object>();
    private final Map<String, Object> attributes = new LinkedHashMap<String, Object>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public SoapObject addProperty(String name, Object value) {
        propertyNames.add(name);
        propertyValues.add(value);
        return this;
    }

    public void addAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    /** The i-th child; an index out of range throws IndexOutOfBoundsException. */
    public Object getProperty(int index) {
        return propertyValues.get(index);
    }

    /** The first child of that name; throws RuntimeException when there is none. */
    public Object getProperty(String name) {
        int i = propertyNames.indexOf(name);
        if (i < 0) {
            throw new RuntimeException("illegal property: " + name);
        }
        return propertyValues.get(i);
    }

    public String getPropertyAsString(String name) {
        return getProperty(name).toString();
    }

    public boolean hasProperty(String name) {
        return propertyNames.contains(name);
    }

    public int getPropertyCount() {
        return propertyValues.size();
    }

    public Object getAttribute(String name) {
        if (!attributes.containsKey(name)) {
            throw new RuntimeException("illegal property: " + name);
        }
        return attributes.get(name);
    }

    public String getAttributeAsString(String name) {
        return getAttribute(name).toString();
    }

    public String toString() {
        StringBuilder buf = new StringBuilder(name).append('{');
        for (int i = 0; i < propertyValues.size(); i++) {
            buf.append(propertyNames.get(i)).append('=').append(propertyValues.get(i)).append("; ");
        }
        return buf.append('}').toString();
    }

    /**
     * Reads a SOAP 1.1 envelope and returns the first element in its Body (for a reply, the
     * &lt;Method&gt;Response element). A soap:Fault there is thrown as an IOException.
     */
    public static SoapObject readEnvelope(InputStream in) throws IOException {
        Document doc;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            doc = builder.parse(in);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("unreadable SOAP reply: " + e.getMessage(), e);
        }
        Element body = firstChild(doc.getDocumentElement(), "Body");
        Element first = body == null ? null : firstChild(body, null);
        if (first == null) {
            throw new IOException("SOAP reply without a body element");
        }
        if ("Fault".equals(localName(first))) {
            Element text = firstChild(first, "faultstring");
            throw new IOException("SOAP Fault: " + (text == null ? "" : text.getTextContent()));
        }
        Object parsed = toObject(first);
        if (parsed instanceof SoapObject) {
            return (SoapObject) parsed;
        }
        // a body element holding only text: keep it as the single property of its wrapper
        return new SoapObject(first.getNamespaceURI(), "anyType").addProperty(localName(first), parsed);
    }

    private static Object toObject(Element e) {
        boolean hasElements = false;
        StringBuilder text = new StringBuilder();
        NodeList children = e.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node n = children.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                hasElements = true;
            } else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
                text.append(n.getNodeValue());
            }
        }
        if (!hasElements && text.length() > 0) {
            return text.toString();
        }
        SoapObject so = new SoapObject(e.getNamespaceURI(), "anyType");
        NamedNodeMap attrs = e.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr a = (Attr) attrs.item(i);
            if (!XMLNS_URI.equals(a.getNamespaceURI())) {
                so.addAttribute(localName(a), a.getValue());
            }
        }
        for (int i = 0; i < children.getLength(); i++) {
            Node n = children.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                so.addProperty(localName(n), toObject((Element) n));
            }
        }
        return so;
    }

    private static Element firstChild(Element parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && (localName == null || localName.equals(localName(n)))) {
                return (Element) n;
            }
        }
        return null;
    }

    private static String localName(Node n) {
        return n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
    }
}
