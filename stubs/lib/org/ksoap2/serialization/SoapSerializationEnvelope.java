// Stand-in for ksoap2-android's SoapSerializationEnvelope: writes a SOAP 1.1 envelope around one SoapObject.
package org.ksoap2.serialization;

import android.util.Xml;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.OutputStream;

public class SoapSerializationEnvelope extends SoapEnvelope {
    /** Only the .NET style is written: the body element takes the default namespace, its children none. */
    public boolean dotNet;
    private SoapObject body;

    public SoapSerializationEnvelope(int version) {
    }

    public void setOutputSoapObject(Object soapObject) {
        body = (SoapObject) soapObject;
    }

    public void write(OutputStream out) throws IOException {
        XmlSerializer writer = Xml.newSerializer();
        writer.setOutput(out, "UTF-8");
        writer.startDocument("UTF-8", null);
        writer.setPrefix("v", ENV);
        writer.startTag(ENV, "Envelope").startTag(ENV, "Body");
        writer.setPrefix("", body.namespace);
        writer.startTag(body.namespace, body.name);
        for (String[] property : body.properties)
            writer.startTag(body.namespace, property[0]).text(property[1]).endTag(body.namespace, property[0]);
        writer.endTag(body.namespace, body.name).endTag(ENV, "Body").endTag(ENV, "Envelope");
        writer.endDocument();
    }
}
