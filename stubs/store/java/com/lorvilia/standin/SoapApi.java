// The store stand-in: a small working replacement of the shop's server for runs and tests; not the real server.
package com.lorvilia.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The SOAP 1.1 endpoint: "login" (username, apiKey) gives a session id; any other method takes the
 * session id and the JSON "attributes" and answers what the HTTP path of that method answers.
 */
final class SoapApi {

    static final String PATH = "/api/soap";
    private static final String ENVELOPE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Body>%s</SOAP-ENV:Body></SOAP-ENV:Envelope>";

    private final StoreStandIn server;

    SoapApi(StoreStandIn server) {
        this.server = server;
    }

    String answer(String xml) {
        Element call;
        try {
            Element body = first(DocumentBuilderFactory.newDefaultNSInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement());
            call = first(body);
        } catch (Exception e) {
            return fault("Client", "Bad request: " + e.getMessage());
        }
        Map<String, String> fields = new HashMap<>();
        for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                fields.put(n.getLocalName(), n.getTextContent());
            }
        }
        String method = call.getLocalName();
        if (method.equals("login")) {
            String session = server.login(fields.get("username"), fields.get("apiKey"));
            return session == null ? fault("2", "Access denied.") : result(method, session);
        }
        String path = server.pathOf(method);
        if (path == null) {
            return fault("3", "Invalid api path.");
        }
        Map<String, String> form = new HashMap<>();
        for (Map.Entry<String, JsonElement> e : JsonParser.parseString(fields.getOrDefault("attributes", "{}")).getAsJsonObject().entrySet()) {
            form.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
        }
        form.put("sessionId", fields.get("sessionId"));
        JsonElement reply = server.dispatch(new StoreStandIn.Request(path, form));
        if (reply.isJsonObject() && reply.getAsJsonObject().has("success") && reply.getAsJsonObject().get("success").getAsInt() == 5) {
            return fault("5", "Session expired. Try to relogin.");
        }
        return result(method, StoreStandIn.GSON.toJson(reply));
    }

    private static Element first(Element parent) {
        Node n = parent.getFirstChild();
        while (!(n instanceof Element)) {
            n = n.getNextSibling();
        }
        return (Element) n;
    }

    private static String result(String method, String value) {
        return String.format(ENVELOPE, "<ns1:" + method + "Response xmlns:ns1=\"urn:store\"><result>" + escape(value)
                + "</result></ns1:" + method + "Response>");
    }

    private static String fault(String code, String message) {
        return String.format(ENVELOPE, "<SOAP-ENV:Fault><faultcode>" + code + "</faultcode><faultstring>"
                + escape(message) + "</faultstring></SOAP-ENV:Fault>");
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
