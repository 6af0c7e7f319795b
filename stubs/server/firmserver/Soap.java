/*
 * Stand-in for the SOAP layer of the firm's 1C web services: reads a request envelope (the operation is the
 * first child of Body, every field is found by its local name, prefixes and namespaces ignored) and writes
 * answers in one envelope form. Answers never hold empty field elements: the app's parsers would read the
 * text of the element before them.
 */
package firmserver;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

class Soap {
    final Element op;
    final String name;

    Soap(Element op) {
        this.op = op;
        this.name = local(op);
    }

    /** The operation element of a request, or an exception when the body is no SOAP envelope. */
    static Soap read(byte[] body) throws Exception {
        DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        db.setErrorHandler(new DefaultHandler()); // a broken request is answered with a fault, not printed
        Element root = db.parse(new ByteArrayInputStream(body)).getDocumentElement();
        Element b = find(root, "Body");
        Element op = b == null ? null : firstChild(b);
        if (op == null) throw new IllegalArgumentException("no operation in Body");
        return new Soap(op);
    }

    static String local(Node n) {
        String s = n.getNodeName();
        return s.substring(s.indexOf(':') + 1);
    }

    static Element firstChild(Element e) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element) return (Element) n;
        return null;
    }

    /** The first element below e (any depth) with this local name. */
    static Element find(Element e, String name) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) continue;
            if (local(n).equalsIgnoreCase(name)) return (Element) n;
            Element f = find((Element) n, name);
            if (f != null) return f;
        }
        return null;
    }

    /** The trimmed text of the element reached by the path of local names (each at any depth), or "". */
    String get(String... path) {
        Element e = op;
        for (String p : path) if (e != null) e = find(e, p);
        return e == null ? "" : e.getTextContent().trim();
    }

    /** The texts of all elements below the operation with this local name, in document order. */
    List<String> all(String name) {
        List<Element> found = new ArrayList<>();
        collect(op, name, found);
        List<String> out = new ArrayList<>();
        for (Element e : found) out.add(e.getTextContent().trim());
        return out;
    }

    /** Each element with this local name as a map of its children's local names to their texts. */
    List<java.util.Map<String, String>> rows(String name) {
        List<Element> found = new ArrayList<>();
        collect(op, name, found);
        List<java.util.Map<String, String>> out = new ArrayList<>();
        for (Element r : found) {
            java.util.Map<String, String> m = new java.util.LinkedHashMap<>();
            for (Node n = r.getFirstChild(); n != null; n = n.getNextSibling())
                if (n instanceof Element) m.put(local(n), n.getTextContent().trim());
            out.add(m);
        }
        return out;
    }

    private static void collect(Element e, String name, List<? super Element> out) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) continue;
            if (local(n).equalsIgnoreCase(name)) out.add((Element) n);
            else collect((Element) n, name, out);
        }
    }

    // ---- answers

    static String envelope(String op, String inner) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + "<m:" + op + "Response xmlns:m=\"urn:standin\"><m:return>" + inner + "</m:return></m:" + op
                + "Response></soap:Body></soap:Envelope>";
    }

    /** The answer whose return element holds only this text. */
    static String text(String op, String text) {
        return envelope(op, esc(text));
    }

    static String fault(String message) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><soap:Fault>"
                + "<faultcode>soap:Client</faultcode><faultstring>" + esc(message) + "</faultstring>"
                + "</soap:Fault></soap:Body></soap:Envelope>";
    }

    /** One field element; nothing when the value is null or empty. */
    static String el(String name, String value) {
        return value == null || value.isEmpty() ? "" : "<" + name + ">" + esc(value) + "</" + name + ">";
    }

    /** The named fields of a record, in the order given, empty ones left out. */
    static String fields(java.util.Map<String, String> rec, String... names) {
        StringBuilder sb = new StringBuilder();
        for (String n : names) sb.append(el(n, rec.get(n)));
        return sb.toString();
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
