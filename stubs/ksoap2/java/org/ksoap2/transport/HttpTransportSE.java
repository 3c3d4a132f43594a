// ksoap2 stand-in: a small working replacement of the SOAP library with only what the app calls.
package org.ksoap2.transport;

import org.ksoap2.serialization.SoapSerializationEnvelope;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Posts a SOAP envelope over HTTP and hands the reply back to it. */
public class HttpTransportSE {

    /**
     * This stub never reads debug; in ksoap2, setting it keeps requestDump and responseDump.
     */
    public boolean debug;
    private final String url;

    public HttpTransportSE(String url) {
        this.url = url;
    }

    public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        connection.setRequestProperty("SOAPAction", soapAction);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(envelope.toXml().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
            envelope.parse(in);
        } finally {
            connection.disconnect();
        }
    }
}
