/*
 * Marks an HTTP 403 response; HttpException.createWithList returns this for that status.
 */
package com.valrelor.beat.net.error;

import java.util.Map;

public final class AuthFailureException extends HttpException
{
    public AuthFailureException(int code, Map<String, String> headers)
    {
        super(code, headers);
    }
}
