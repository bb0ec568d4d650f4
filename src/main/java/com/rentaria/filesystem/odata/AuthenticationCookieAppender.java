/*
 * OData client behavior that adds the current authentication cookie to the Cookie header of each
 * outgoing request. The cookie is swapped in with replaceCookie and cleared with resetCookie.
 * isCookieValid reports whether a cookie is present and still within its lifetime, counted from
 * its issue time.
 */
package com.rentaria.filesystem.odata;

import java.util.Calendar;
import java.util.Date;

import org.odata4j.consumer.ODataClientRequest;
import org.odata4j.consumer.behaviors.OClientBehavior;

class AuthenticationCookieAppender implements OClientBehavior
{
    AuthenticationCookieAppender(int cookieLifeTimeHours)
    {
        if (cookieLifeTimeHours <= 0)
            throw new IllegalArgumentException("cookieLifeTimeHours should be > 0");

        this.cookieLifeTimeHours = cookieLifeTimeHours;
    }

    public void replaceCookie(AuthenticationCookie cookie)
    {
        this.cookie = cookie;
    }

    public AuthenticationCookie resetCookie()
    {
        AuthenticationCookie cookieToReturn = cookie;
        cookie = null;

        return cookieToReturn;
    }

    public boolean isCookieValid()
    {
        if (cookie != null)
        {
            Calendar cal = Calendar.getInstance();
            cal.setTime(cookie.issueTime);
            // Expiry is the issue time plus the lifetime: a cookie issued at 10:00 with 24 hours
            // counts as valid until just before 10:00 the next day.
            cal.add(Calendar.HOUR_OF_DAY, cookieLifeTimeHours);
            Date expirationTime = cal.getTime();

            Date currTime = new Date();
            return currTime.before(expirationTime);
        }
        else
            return false;
    }

    @Override
    public ODataClientRequest transform(ODataClientRequest request)
    {
        // With no cookie set, the request passes through unchanged.
        if (cookie != null)
        {
            String existentCookies = request.getHeaders().get(COOKIES_HEADER_NAME);
            StringBuilder builder;
            if (existentCookies == null)
                builder = new StringBuilder();
            else
                builder = new StringBuilder(existentCookies.trim());

            // A separator is added only after a non-empty header that does not already end in ';'.
            // For example, "a=1" becomes "a=1; name=value", "a=1;" becomes "a=1;name=value", and
            // an empty header becomes just "name=value".
            if ((existentCookies != null) && (existentCookies.length() > 0) &&
                (existentCookies.charAt(existentCookies.length()-1) != ';'))
            {
                builder.append(';').append(' ');
            }

            builder.append(cookie.name).append('=').append(cookie.value);

            request.header(COOKIES_HEADER_NAME, builder.toString());
        }

        return request;
    }

    private static final String COOKIES_HEADER_NAME = "Cookie";

    private AuthenticationCookie cookie;
    private final int cookieLifeTimeHours;
}
