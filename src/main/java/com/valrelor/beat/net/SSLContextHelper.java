/*
 * Builds a TLS socket factory from the platform's default key and trust managers, falling back to
 * the default factory if setup fails. Loading the class also installs NoSSLv3Factory as the
 * default for HTTPS connections.
 */
package com.valrelor.beat.net;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public final class SSLContextHelper {
	public static SSLSocketFactory createSSLSocketFactory() {
		SSLSocketFactory factory = null;
		try {
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, null, null);
			factory = sslContext.getSocketFactory();
		} catch (Exception e) {
			e.printStackTrace();
			factory = (SSLSocketFactory)SSLSocketFactory.getDefault();
		}
		return factory;
	}

	static {
		HttpsURLConnection.setDefaultSSLSocketFactory(new NoSSLv3Factory());
	}
}
