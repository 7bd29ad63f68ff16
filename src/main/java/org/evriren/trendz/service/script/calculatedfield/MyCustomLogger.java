/*
 * Keeps a bounded list of log messages for each function id in a Spring cache obtained from the
 * CacheManager by the script logger cache name. getLog creates and stores an empty list when none
 * exists, putLog appends a message until the list holds 1000 entries, and clearLog evicts the
 * list. putLog concatenates its parts, so ("a", "b") is stored as "ab" and no parts as "".
 */
package org.evriren.trendz.service.script.calculatedfield;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.stereotype.Service;
import org.evriren.trendz.service.provider.cache.CacheConfigurationName;

@Service
public class MyCustomLogger {
    private static final Logger log = LoggerFactory.getLogger(MyCustomLogger.class);

    private static final int maxLogSizePerField = 1000;
    private final Cache loggerCache;

    @Autowired
    public MyCustomLogger(CacheManager cacheManager) {
        loggerCache = cacheManager.getCache(CacheConfigurationName.scriptLoggerCacheName.getValue());
    }

    public List<String> getLog(String functionName) {
        // Cache.get with a value loader stores the new ArrayList when the key is absent, so later
        // calls get the same cached entry.
        return loggerCache.get(functionName, ArrayList::new);
    }

    public void putLog(String functionId, String... message) {
        List<String> log = getLog(functionId);
        // Once a list holds 1000 entries, further messages are dropped silently until clearLog
        // evicts it.
        if (maxLogSizePerField <= log.size()) {
            return;
        }
        String finalMessage = Arrays.stream(message).reduce(String::concat).orElse("");
        log.add(finalMessage);
        // The list is put back after changing it, so caches that store copies of values still see
        // the appended message.
        loggerCache.put(functionId, log);
    }

    public void clearLog(String functionId) {
        loggerCache.evict(functionId);
    }
}
