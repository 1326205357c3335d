/*
 * Base for REST service clients. Each subclass supplies a category, and the helpers build request
 * paths of the form /1/{category}/{action}/{params...}/ with an optional query string. The
 * absolute variants prefix the scheme and host taken from the session config. The session is
 * looked up through getSession on every use, both for the host and by subclasses for issuing
 * requests. serviceFromAppContext creates a service reflectively against the application instance.
 */
package com.valrelor.beat.api.services;

import android.content.Context;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.api.services.session.SessionBuilder;
import com.valrelor.beat.net.NetworkSession;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public abstract class AbstractService {
    private static final SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
    protected final Context context;
    private static final TimeZone GMT_TIME_ZONE = TimeZone.getTimeZone("UTC");

    private NetworkSession session; // if session is null then session follows global session;

    public AbstractService(Context context) {
        this(context, null);
    }

    private AbstractService(Context context, NetworkSession session) {
        this.context = context;
        this.session = null;
    }

    public final NetworkSession getSession() {
        // Resolved anew on every call and never stored, so each URL and request uses whatever the
        // default builder returns for this context at that moment.
        return (session != null) ? session : SessionBuilder.defaultBuilder().with(context);
    }

    public final String getEndPointUrl() {
        NetworkSession.Config config = getSession().config;
        // Gives the scheme chosen by config.secure plus the hostname, with no path and no trailing
        // slash.
        return (config.secure ? "https://" : "http://") + config.hostname;
    }

    public String getAbsoluteServiceUrl(String action, Object... params) {
        String serviceUrl = getServiceUrl(action, params);
        NetworkSession.Config config = getSession().config;
        return (config.secure ? "https://" : "http://") + config.hostname + serviceUrl;
    }

    public String getAbsoluteServiceUrl(String action, Map<String, Object> queryStrings, Object... params) {
        String serviceUrl = getServiceUrl(action, queryStrings, params);
        NetworkSession.Config config = getSession().config;
        return (config.secure ? "https://" : "http://") + config.hostname + serviceUrl;
    }

    protected String getServiceUrl(String action, Object... params) {
        if (getSession() == null) {
            throw new IllegalArgumentException("Session is required");
        }

        // A null action is treated as empty. URLEncoder form-encodes it, so a space becomes "+"
        // and "/" becomes "%2F", which keeps the action a single path segment.
        String actionString = (action == null) ? "" : action;
        try {
            actionString = URLEncoder.encode(actionString, "utf-8");
        } catch (UnsupportedEncodingException e) {
            // Proceed without encoding
        }
        // The path always starts with the fixed prefix /1 and the subclass category, so an empty
        // action with no params yields /1/{category}/.
        StringBuilder serviceUrlBuilder = new StringBuilder("/1").append("/").append(getServiceCategory())
                .append("/").append(actionString);

        // Each non-null parameter becomes one encoded segment and nulls are skipped:
        // getServiceUrl("album", "7", null, "x") in category album_like gives
        // /1/album_like/album/7/x/.
        for (Object param : params) {
            if (param != null) {
                try {
                    serviceUrlBuilder.append("/").append(URLEncoder.encode(param.toString(), "utf-8"));
                } catch (UnsupportedEncodingException e) {

                }
            }
        }
        // The closing slash is added only when the action is non-empty.
        if (actionString.length() > 0) {
            serviceUrlBuilder.append("/");
        }
        return serviceUrlBuilder.toString();
    }

    /**
     * Builds the path as above, then appends a query string; queryStrings must not be null.
     */
    protected final String getServiceUrl(String action, Map<String, Object> queryStrings, Object... params) {
        StringBuilder serviceUrlBuilder = new StringBuilder(getServiceUrl(action, params));
        List<NameValuePair> queries = new ArrayList<NameValuePair>();
        for (Entry<String, Object> entry : queryStrings.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            // List values expand into one pair per non-null element, so {"id": [1, null, 3]} gives
            // id=1&id=3, and an empty list adds nothing.
            if (value != null && value instanceof List) {
                Iterator<?> it = ((List<?>)value).iterator();
                while (it.hasNext()) {
                    Object element = it.next();
                    if (element != null) {
                        queries.add(new BasicNameValuePair(key, element.toString()));
                    }
                }
            } else {
                // Any other value is sent through toString, and a null value is sent as an empty
                // value, e.g. key=.
                queries.add(new BasicNameValuePair(key, (entry.getValue() == null) ? "" : entry.getValue().toString()));
            }
        }
        // Pairs are form-encoded as UTF-8 and joined with "&" in the map's iteration order.
        String queryString = URLEncodedUtils.format((List<? extends NameValuePair>) queries, "utf-8");

        // No "?" is added when the map was empty or every list value was empty.
        if (queryString != null && queryString.length() > 0) {
            serviceUrlBuilder.append("?").append(queryString);
        }
        return serviceUrlBuilder.toString();
    }

    protected abstract String getServiceCategory();

    /**
     * Calls the class's declared (Context) constructor with the application instance. Any
     * reflection failure, including an exception thrown by the constructor, yields null instead of
     * an exception, so callers must check for null.
     */
    public static AbstractService serviceFromAppContext(Class<? extends AbstractService> service) {
        try {
            Constructor<? extends AbstractService> abstractServiceConstructor = service.getDeclaredConstructor(Context.class);
            return abstractServiceConstructor.newInstance(BeatApp.getInstance());
        } catch (InstantiationException | IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
            return null;
        }
    }
}
