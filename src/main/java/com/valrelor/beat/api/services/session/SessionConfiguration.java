package com.valrelor.beat.api.services.session;

import android.content.Context;
import android.preference.PreferenceManager;

import com.valrelor.beat.preference.BeatPreference;

/**
 * Where the API server is and how to reach it. The host is a setting: the system property
 * "beat.api.host" wins, then the stored preference / string resource (BeatPreference.inferApiHost).
 * "beat.api.ssl" (or the "api_ssl" preference) turns https off; "beat.api.client_id" names the client.
 */
public final class SessionConfiguration {
    public final String clientId;
    /** host, optionally with ":port" */
    public final String hostName;
    public final boolean enableSsl;
    public final String logCentreHostName;

    public SessionConfiguration(String clientId, String hostName, boolean enableSsl, String logCentreHostName) {
        this.clientId = clientId;
        this.hostName = hostName;
        this.enableSsl = enableSsl;
        this.logCentreHostName = logCentreHostName;
    }

    public static SessionConfiguration fromSettings(Context context) {
        String host = System.getProperty("beat.api.host");
        if (host == null || host.trim().length() == 0) {
            host = BeatPreference.inferApiHost(context);
        }
        String logHost = System.getProperty("beat.api.log_host");
        if (logHost == null || logHost.trim().length() == 0) {
            // A host given by property also takes the log centre, so one setting moves both.
            logHost = System.getProperty("beat.api.host") != null ? host : BeatPreference.getDefaultLogCentreApiHost(context);
        }
        String ssl = System.getProperty("beat.api.ssl");
        boolean enableSsl = (ssl != null) ? Boolean.parseBoolean(ssl)
                : PreferenceManager.getDefaultSharedPreferences(context).getBoolean("api_ssl", true);
        String clientId = System.getProperty("beat.api.client_id", context.getPackageName());
        return new SessionConfiguration(clientId, host.trim(), enableSsl, logHost.trim());
    }

    /** The host without its port. */
    public String getHost() {
        int idx = hostName.indexOf(':');
        return (idx == -1) ? hostName : hostName.substring(0, idx);
    }
}
