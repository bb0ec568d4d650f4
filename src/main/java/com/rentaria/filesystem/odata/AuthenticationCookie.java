/*
 * Immutable session cookie from a login: a non-empty name and value plus its issue time, which
 * AuthenticationCookieAppender uses to judge expiry.
 */
package com.rentaria.filesystem.odata;

import com.rentaria.utils.common.ExceptionsUtils;

import java.util.Date;

public final class AuthenticationCookie
{
    public AuthenticationCookie(String name, String value, Date issueTime)
    {
        ExceptionsUtils.throwIfArgumentIsNullOrEmpty(name, "name");
        ExceptionsUtils.throwIfArgumentIsNullOrEmpty(value, "value");
        ExceptionsUtils.throwIfArgumentIsNull(issueTime, "issueTime");

        this.name = name;
        this.value = value;
        this.issueTime = issueTime;
    }

    public final String name;
    public final String value;
    public final Date issueTime;
}
