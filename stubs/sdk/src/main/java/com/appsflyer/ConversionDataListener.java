// Stand-in for the missing internals of the copied AppsFlyer SDK (com.appsflyer): the listener for install
// conversion data. AppsFlyerLib only tests whether one is set, so it declares no callbacks here.
package com.appsflyer;

public interface ConversionDataListener {
}
