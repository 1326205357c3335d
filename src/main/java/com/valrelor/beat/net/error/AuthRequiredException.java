/*
 * Marks an HTTP 401 response; HttpException.createWithList returns this for that status.
 */
package com.valrelor.beat.net.error;

import java.util.Map;

public final class AuthRequiredException extends HttpException
{
    public AuthRequiredException(int code, Map<String, String> headers)
    {
        super(code, headers);
    }
}
