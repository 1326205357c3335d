/*
 * Gives decoding code a way to check for a stop request, along with the source URI and the request
 * headers to read from.
 */
package com.valrelor.beat.audio;

import java.util.Map;

public interface IDecodeExecutor {
    void checkStopRequested();
    String getUri();
    Map<String, String> getHeaders();
}
