/*
 * Logs in to and out of a SOAP authentication service over HTTPS and turns the session cookie it
 * returns into an AuthenticationCookie. login and logout both go through call, which builds a SOAP
 * 1.1 envelope and posts it to the host, port and path of the service URI. logout sends the cookie
 * back in a Cookie header.
 */
package com.rentaria.filesystem.odata;

import android.util.Pair;

import com.rentaria.filesystem.FilesystemException;
import com.rentaria.utils.common.ExceptionsUtils;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpsTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class Authenticator
{
    /**
     * Takes the text before the first ';' and splits it on '='. For "sid=abc; path=/" the result
     * is (sid, abc). A value containing '=', a missing '=', or an empty value such as "sid=" all
     * yield null.
     */
    private static Pair<String, String> parseSetCookieHeader(String value) //example: name=value; expires=123
    {
        String[] parts = value.split(";");
        String[] nameAndValue = parts[0].split("=");
        return nameAndValue.length == 2 ? Pair.create(nameAndValue[0], nameAndValue[1]) : null;
    }

    public Authenticator(URI serviceUri, boolean debugMode)
    {
        ExceptionsUtils.throwIfArgumentIsNull(serviceUri, "serviceUri");
        this.serviceUri = serviceUri;
        this.debugMode = debugMode;
    }

    public AuthenticationCookie login(String login, String password) throws FilesystemException
    {
        ExceptionsUtils.throwIfArgumentIsNullOrEmpty(login, "login");
        ExceptionsUtils.throwIfArgumentIsNullOrEmpty(password, "password");

        // Captured before the request, so the recorded issue time is never later than the
        // server's; lifetime checks therefore end early rather than late.
        Date timeBeforeRequest = new Date();

        SoapObject requestObject = new SoapObject(NAMESPACE, LOGIN_METHOD)
                .addProperty(USERNAME_PROPERTY_NAME, login)
                .addProperty(PASSWORD_PROPERTY_NAME, password);

        // Login sends no extra headers. The returned list holds the response headers as
        // HeaderProperty objects.
        List headers = call(requestObject, LOGIN_ACTION, null);

        // Only the first Set-Cookie header counts. If it cannot be parsed, the method returns null
        // without looking at later headers, and it also returns null when no Set-Cookie header is
        // present.
        for(Object o : headers)
        {
            HeaderProperty property = (HeaderProperty)o;
            String key = property.getKey();
            String val = property.getValue();

            if (!"Set-Cookie".equals(key))
                continue;

            Pair<String, String> cookiePair = parseSetCookieHeader(val);
            return cookiePair != null ? new AuthenticationCookie(cookiePair.first, cookiePair.second, timeBeforeRequest) : null;
        }

        return null;
    }

    void logout(AuthenticationCookie cookie) throws FilesystemException
    {
        ExceptionsUtils.throwIfArgumentIsNull(cookie, "cookie");

        SoapObject requestObject = new SoapObject(NAMESPACE, LOGOUT_METHOD);

        List headers = new ArrayList();
        headers.add(new HeaderProperty(COOKIE_HEADER_NAME, cookie.name + "=" + cookie.value));

        call(requestObject, LOGOUT_ACTION, headers);
    }

    private List call(SoapObject payload, String action, List additionalHeaders) throws FilesystemException
    {
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.setOutputSoapObject(payload);
        envelope.dotNet = true;

        // Host, port and path come from serviceUri. URI.getPort returns -1 when the URI names no
        // port, so the URI should carry its port explicitly.
        HttpsTransportSE transport = new HttpsTransportSE(serviceUri.getHost(), serviceUri.getPort(), serviceUri.getPath(), 0);
        transport.debug = debugMode;

        String actionWithNamespace = NAMESPACE + action;
        try
        {
            // additionalHeaders may be null, as it is for login. The return value is the list of
            // response headers that login scans.
            return transport.call(actionWithNamespace, envelope, additionalHeaders);
        }
        catch (IOException e)
        {
            throw new FilesystemException("Input/output error during retreiving login cookie", e);
        }
        catch (XmlPullParserException e)
        {
            throw new FilesystemException("Server returned wrong answer during retreiving cookie", e);
        }
    }

    private static final String NAMESPACE = "http://asp.net/ApplicationServices/v200";
    private static final String LOGIN_METHOD = "Login";
    private static final String LOGOUT_METHOD = "Logout";
    private static final String LOGIN_ACTION = "/AuthenticationService/Login";
    private static final String LOGOUT_ACTION = "/AuthenticationService/Logout";
    private static final String COOKIE_HEADER_NAME = "Cookie";
    private static final String USERNAME_PROPERTY_NAME = "username";
    private static final String PASSWORD_PROPERTY_NAME = "password";

    private final URI serviceUri;
    private final boolean debugMode;
}
