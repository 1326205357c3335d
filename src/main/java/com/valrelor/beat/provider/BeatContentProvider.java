/*
 * Routes a dotted request name to a provider class found by reflection and returns the Bundle that
 * the provider's method produces. call splits the name at its first dot and builds a class name
 * under this package's providers subpackage from the namespace. It creates that class through its
 * public Context constructor with the stored context, then invokes the named method with or
 * without the argument Bundle. Lookup and invocation failures become IllegalArgumentException,
 * IllegalStateException or BeatApp.CallbackException.
 */
package com.valrelor.beat.provider;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.utils.TextUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class BeatContentProvider {

    /**
     * Context passed to each provider constructor; only create sets it.
     */
    private Context mContext;

    public static BeatContentProvider create(Context context) {
        BeatContentProvider cp = new BeatContentProvider();
        cp.mContext = context;

        return cp;
    }


    public final Bundle call(String method, Bundle args) {
        long timeS = System.currentTimeMillis();
        // Only the first dot splits the name: for "a.b.c" the namespace is "a" and "b.c" is
        // camelized as the method name. A name without a dot is rejected here, before the timed
        // block, so it is never logged.
        int i = method.indexOf('.');
        if(i == -1) {
            throw new IllegalArgumentException("method name should have at least one namespace");
        }

        String namespace = method.substring(0, i);
        String methodName = method.substring(i+1);
        methodName = TextUtil.camelize(methodName);

        String providerName = TextUtil.getPackageName(getClass()) + ".providers." + TextUtil.capitalize(TextUtil.camelize(namespace)) + "Provider";
        Bundle result;
        try {
            Constructor constructor = null;

            try {
                Class<?> provider = Class.forName(providerName);
                constructor = provider.getConstructor(Context.class);
                Method methodInstance = null;
                Object arguments[] = null;
                // The overload taking a Bundle is preferred; a no-argument method is tried only
                // when that overload is absent, and args is then dropped. getDeclaredMethod sees
                // only methods declared on the provider class itself, not inherited ones.
                try {
                    methodInstance = provider.getDeclaredMethod(methodName, Bundle.class);
                    arguments = new Object[1];
                    arguments[0] = args;
                } catch(NoSuchMethodException e) {
                    methodInstance = provider.getDeclaredMethod(methodName);
                    arguments = new Object[0];
                }

                Object instance = constructor.newInstance(mContext);
                result = (Bundle) methodInstance.invoke(instance, arguments);
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException("Can't find provider: " + providerName);
            } catch (NoSuchMethodException e) {
                String providerShortName = TextUtil.getShortNameByFQDN(providerName);
                // constructor is still null only when getConstructor failed, which separates that
                // case from a missing method.
                if(constructor == null) {
                    throw new IllegalArgumentException("Can't find constructor with android.content.Context in " + providerShortName, e);
                } else {
                    throw new IllegalArgumentException("Can't find provider method: " + providerShortName + "." + methodName + " for " + method.substring(method.indexOf('.')+1), e);
                }
            } catch (InvocationTargetException e) {
                // Unwraps the exception thrown inside the provider method and keeps its stack
                // trace, so the report points at provider code.
                BeatApp.CallbackException callbackException = new BeatApp.CallbackException(e.getCause().toString());
                callbackException.setStackTrace(e.getCause().getStackTrace());
                throw callbackException;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }

        } finally {
            // Runs on success and failure alike; a 250 ms request logs as 0.25 secs.
            long timeE = System.currentTimeMillis();
            Log.i("BeatContentProvider", "Content provider request: " + method + ", " + ((timeE - timeS) / 1000.0) + " secs");
        }

        return result;
    }
}
