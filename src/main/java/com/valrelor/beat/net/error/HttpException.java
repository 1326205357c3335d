package com.valrelor.beat.net.error;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HttpException extends RuntimeException
{

    public final int statusCode;
    /**
     * No constructor sets this, so it stays null until a caller assigns it.
     */
    public byte[] data;

    public final Map<String, String> headers;
    /**
     * Creates a new HTTP exception.
     *
     * @param statusCode the status code of the response
     * @param headers response headers
     */
    public HttpException(int statusCode, Map<String, String> headers)
    {
        // The message embeds the status and the header map, for example "(404) {...}".
        super("(" + statusCode + ") " + headers);
        this.statusCode = statusCode;
        this.headers = headers;
    }

    /**
     * @return the HTTP status code
     */
    public final int getStatusCode()
    {
        return statusCode;
    }

    /**
     * @return a map of response headers
     */
    public final Map<String, String> getHeaders()
    {
        return headers;
    }

    /**
     * @return data returned from the server
     */
    public final byte[] getData()
    {
        return this.data;
    }

    /**
     * Attempt to create an HttpException based on HTTP information. The following rules apply:
     * 401 - AuthRequiredException
     * 403 - AuthFailureException
     * 500~ - HttpServerException
     * All other - HttpException
     *
     * @param statusCode status code
     * @param headers    headers
     */
    public static HttpException createWithList(int statusCode, Map<String, List<String>> headers)
    {
        // Only the first value of each header is kept. A header whose value list is empty throws
        // IndexOutOfBoundsException, and a null first value becomes the string "null".
        Map<String, String> headerMap = new HashMap<String, String>(headers.size());
        for (String key : headers.keySet())
        {
            headerMap.put(key, String.valueOf(headers.get(key).get(0)));
        }

        // The checks run in this order, so 401 and 403 are matched before the 500 range. Any other
        // status below 500, including 2xx, yields a plain HttpException.
        if (statusCode == 401)
            return new AuthRequiredException(statusCode, headerMap);

        if (statusCode == 403)
            return new AuthFailureException(statusCode, headerMap);

        if (statusCode >= 500)
            return new HttpServerException(statusCode, headerMap);

        return new HttpException(statusCode, headerMap);
    }

}
