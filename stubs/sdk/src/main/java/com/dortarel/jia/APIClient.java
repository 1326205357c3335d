// Stand-in for the Jiver chat SDK (com.dortarel.jia; its host cannot be had): the callback of the
// chat service's API calls.
package com.dortarel.jia;

import com.google.gson.JsonElement;

public class APIClient {
    public interface APIClientEventHandler {
        void onResult(JsonElement response, JiverException e);
    }
}
