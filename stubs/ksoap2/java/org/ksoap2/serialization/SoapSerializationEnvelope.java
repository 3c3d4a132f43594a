// ksoap2 stand-in: a small working replacement of the SOAP library with only what the app calls.
package org.ksoap2.serialization;

import org.ksoap2.SoapFault;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/** A SOAP 1.1 envelope: writes the call and reads the reply or the fault. */
public class SoapSerializationEnvelope {

    private static final String SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    private SoapObject bodyOut;
    private Object bodyIn;

    /**
     * The version is ignored in this stub, which always writes SOAP 1.1 namespaces; ksoap2 uses it
     * to choose the envelope namespaces.
     */
    public SoapSerializationEnvelope(int version) {
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = (SoapObject) soapObject;
    }

    /** The value of the reply's result element; a fault reply throws it. */
    public Object getResponse() throws SoapFault {
        if (bodyIn instanceof SoapFault) {
            throw (SoapFault) bodyIn;
        }
        return bodyIn;
    }

    /** The call as an envelope, for the transport. */
    public String toXml() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><v:Envelope xmlns:v=\"" + SOAP_ENV
                + "\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:d=\"http://www.w3.org/2001/XMLSchema\"><v:Body><n0:"
                + bodyOut.name + " xmlns:n0=\"" + bodyOut.namespace + "\">");
        for (PropertyInfo p : bodyOut.properties) {
            xml.append('<').append(p.name).append(" i:type=\"d:").append(p.type == Integer.class ? "int" : "string").append("\">")
                    .append(String.valueOf(p.value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
                    .append("</").append(p.name).append('>');
        }
        return xml.append("</n0:").append(bodyOut.name).append("></v:Body></v:Envelope>").toString();
    }

    /** Reads the reply envelope, from the transport. */
    public void parse(InputStream in) throws IOException {
        try {
            Element content = first(first(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement()));
            if ("Fault".equals(localName(content))) {
                bodyIn = new SoapFault(child(content, "faultcode"), child(content, "faultstring"));
            } else {
                Element result = first(content);
                // This stub keeps only the result's text as a String, where ksoap2 gives a
                // SoapPrimitive or SoapObject for it.
                bodyIn = result == null ? null : result.getTextContent();
            }
        } catch (Exception e) {
            throw new IOException("Unreadable SOAP reply", e);
        }
    }

    private static Element first(Element parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        return null;
    }

    private static String child(Element parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(localName((Element) n))) {
                return n.getTextContent();
            }
        }
        return null;
    }

    private static String localName(Element element) {
        String name = element.getTagName();
        return name.substring(name.indexOf(':') + 1);
    }
}
