/*
 * Marks status codes of 500 or above; HttpException.createWithList returns this for them.
 */
package com.valrelor.beat.net.error;

import java.util.Map;

public final class HttpServerException extends HttpException
{
    public HttpServerException(int code, Map<String, String> headers)
    {
        super(code, headers);
    }
}
