// Stand-in for ksoap2-android's HttpsTransportSE: posts a SOAP envelope over HTTPS and returns the response headers.
package org.ksoap2.transport;

import android.util.Xml;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class HttpsTransportSE {
    /**
     * Ignored in this stub; in ksoap2, setting it keeps the request and response text as dumps.
     */
    public boolean debug;
    private final String host;
    private final int port;
    private final String file;
    private final int timeout;

    public HttpsTransportSE(String host, int port, String file, int timeout) {
        this.host = host;
        this.port = port;
        this.file = file;
        this.timeout = timeout;
    }

    /** Returns the response headers as HeaderProperty items; a non-200 answer or a SOAP fault is an IOException. */
    public List call(String soapAction, SoapEnvelope envelope, List requestHeaders) throws IOException, XmlPullParserException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https", host, port, file).openConnection();
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
        connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
        if (requestHeaders != null)
            for (Object o : requestHeaders)
                connection.setRequestProperty(((HeaderProperty) o).getKey(), ((HeaderProperty) o).getValue());
        OutputStream out = connection.getOutputStream();
        ((SoapSerializationEnvelope) envelope).write(out);
        out.close();

        if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK)
            throw new IOException("HTTP request failed, HTTP status: " + connection.getResponseCode());
        List<HeaderProperty> headers = new ArrayList<HeaderProperty>();
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet())
            if (header.getKey() != null)
                for (String value : header.getValue())
                    headers.add(new HeaderProperty(header.getKey(), value));

        InputStream in = connection.getInputStream();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(in, null);
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, SoapEnvelope.ENV, "Envelope");
            // The reply is only scanned for a Fault element and never parsed into the envelope,
            // unlike ksoap2, which reads the body into the envelope's bodyIn.
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
                if (event == XmlPullParser.START_TAG && SoapEnvelope.ENV.equals(parser.getNamespace()) && "Fault".equals(parser.getName()))
                    throw new IOException("SOAP fault in the response");
        } finally {
            in.close();
        }
        return headers;
    }
}
