// Stand-in for the missing internals of the copied AppsFlyer SDK (com.appsflyer): the request cache: one file per
// unsent request, with "version=", "url=" and "data=" lines, named by the time it was cached.
package com.appsflyer.cache;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class CacheManager {
    private static final CacheManager instance = new CacheManager();

    public static CacheManager getInstance() {
        return instance;
    }

    public static File getCacheDir(Context context) {
        return new File(context.getFilesDir(), "AFRequestCache");
    }

    public List<RequestCacheData> getCachedRequests(Context context) {
        List<RequestCacheData> requests = new ArrayList<RequestCacheData>();
        File[] files = getCacheDir(context).listFiles();
        if (files == null) return requests;
        for (File file : files) {
            String version = null, url = null, data = null;
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
                try {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        if (line.startsWith("version=")) version = line.substring(8);
                        else if (line.startsWith("url=")) url = line.substring(4);
                        else if (line.startsWith("data=")) data = line.substring(5);
                    }
                } finally {
                    reader.close();
                }
            } catch (IOException e) {
                continue;
            }
            if (url == null) continue;
            RequestCacheData request = new RequestCacheData(url, data, version);
            request.cacheKey = file.getName();
            requests.add(request);
        }
        return requests;
    }
}
