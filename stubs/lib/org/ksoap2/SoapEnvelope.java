// Stand-in for ksoap2-android's SoapEnvelope: the SOAP version and the envelope namespace.
package org.ksoap2;

public abstract class SoapEnvelope {
    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
}
