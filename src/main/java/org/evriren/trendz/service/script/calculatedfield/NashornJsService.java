/*
 * Compiles user JavaScript snippets into uniquely named global functions in one shared Nashorn
 * engine and runs them with JSON-string arguments. execute looks the body up in a cache keyed by
 * the script text, compiles it through generateScript on a miss, then invokes the function by name
 * while recording per-script statistics. A single-thread scheduler started in init calls
 * clearScripts every minute. clearScripts drops scripts idle past their TTL from all three maps
 * and undefines their functions in the engine. Evaluation and invocation lock on this instance
 * because all scripts share the engine and its global scope.
 */
package org.evriren.trendz.service.script.calculatedfield;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.script.Invocable;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.evriren.trendz.dao.sql.TimeStampUUIDGenerator;
import org.evriren.trendz.domain.definition.view.config.ViewField;

@Component
public class NashornJsService {

    private static final Logger log = LoggerFactory.getLogger(NashornJsService.class);

    @Autowired
    private MyCustomLogger logger;
    private ScriptEngine engine;
    private ScheduledExecutorService monitorExecutorService;

    /**
     * Three maps kept in step: id to function name, script body to id, and id to usage stats; eval
     * treats a body as compiled while the body map holds it.
     */
    private Map<UUID, String> scriptIdToNameMap = new ConcurrentHashMap<>();
    private Map<String, UUID> bodyToScriptId = new ConcurrentHashMap<>();
    private volatile Map<UUID, ScriptStats> scriptStatistic = new ConcurrentHashMap<>();

    @PostConstruct
    public void init() {
        NashornScriptEngineFactory factory = new NashornScriptEngineFactory();
        // The "--no-java" option keeps scripts from reaching Java classes, so they see only the
        // bindings put here.
        engine = factory.getScriptEngine("--no-java");
        MyCustomLogger logger = this.logger;
        Objects.requireNonNull(logger);
        MyCustomLoggerInterface loggerInterface = (scriptId, message) -> logger.putLog(scriptId, message);
        // Engine-scope binding read by the console object each generated function defines, so
        // console.log output reaches the custom logger tagged with the script id.
        engine.getBindings(ScriptContext.ENGINE_SCOPE).put("loggerInterface", loggerInterface);
        this.monitorExecutorService = Executors.newSingleThreadScheduledExecutor();
        // The first sweep runs one minute after startup, then once a minute on the single monitor
        // thread.
        this.monitorExecutorService.scheduleAtFixedRate(this::clearScripts, 1, 1, TimeUnit.MINUTES);
    }

    @PreDestroy
    public void stop() {
        if (this.monitorExecutorService != null) {
            this.monitorExecutorService.shutdownNow();
        }
    }

    /**
     * Running totals across all execute calls, used only for the periodic trace line.
     */
    private final AtomicLong count = new AtomicLong();
    private final AtomicLong duration = new AtomicLong();

    /**
     * Compiles on the first use of a body and then invokes; the finally block times both steps
     * even when either throws. Example: if the 100th call brings the total to 450 ms, the trace
     * shows Avg 4 (integer division).
     */
    public Object execute(ViewField viewField, String scriptBody, List<String> argNames, Object[] args) {
        long startTs = System.currentTimeMillis();
        UUID uuid = null;
        try {
            uuid = eval(viewField, scriptBody, argNames);
            return invokeFunction(uuid, args);
        }
        finally {
            long endTs = System.currentTimeMillis();
            long lDur = duration.addAndGet(endTs-startTs);
            long lCount = count.incrementAndGet();
            if (lCount % 100 == 0) {
                log.trace("ScriptEngine Count {} Duration {} Avg {}", lCount, lDur, lDur / lCount);
            }
        }
    }

    private UUID eval(ViewField viewField, String scriptBody, List<String> argNames) {
        try {
            // Fast path without locking; the body text alone is the cache key, so the argument
            // names of the first compilation stay with that body until it is released.
            UUID scriptId = bodyToScriptId.get(scriptBody);
            if (scriptId == null) {
                // Double-checked under the instance lock so two threads seeing the same new body
                // compile it once and share one id.
                synchronized(this) {
                    if (bodyToScriptId.get(scriptBody) == null) {
                        UUID newScriptId = TimeStampUUIDGenerator.generateId();
                        // Dashes are not legal in JavaScript identifiers, so each becomes an
                        // underscore; the time-based UUID keeps function names distinct between
                        // scripts.
                        String functionName = "invokeInternal_" + newScriptId.toString().replace('-', '_');
                        String jsScript = generateScript(newScriptId, functionName, scriptBody, argNames);
                        // Evaluating the source only defines the global function; nothing runs
                        // until invokeFunction. The maps are filled after eval succeeds, so a
                        // compile error leaves no entry behind.
                        engine.eval(jsScript);
                        scriptIdToNameMap.put(newScriptId, functionName);
                        bodyToScriptId.put(scriptBody, newScriptId);
                        scriptStatistic.put(newScriptId, new ScriptStats(newScriptId));
                        viewField.setScriptDebugLog(newScriptId.toString());
                    }
                }
                return bodyToScriptId.get(scriptBody);
            }
            viewField.setScriptDebugLog(scriptId.toString());
            return scriptId;
        } catch (Exception e) {
            log.error("Failed to compile JS script: {}", e.getMessage(), e);
            throw new IllegalStateException(e);
        }
    }

    private Object invokeFunction(UUID scriptId, Object... args) {
        try {
            // Stamps the last-use time before the call, which keeps the sweeper from treating a
            // script in use as idle.
            updateStatistic(scriptId);
            String functionName  = scriptIdToNameMap.get(scriptId);
            // The call is serialized on the instance lock because every script runs in the same
            // engine.
            synchronized (this) {
                return ((Invocable) engine).invokeFunction(functionName, args);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Removes the name and body entries before undefining the global, so a later execute with the
     * same body compiles a fresh function under a new id; ids with no function name are ignored.
     */
    private void doRelease(UUID scriptId) {
        String functionName = scriptIdToNameMap.get(scriptId);
        if (functionName != null) {
            try {
                scriptIdToNameMap.remove(scriptId);
                clearScriptBodyMap(scriptId);
                synchronized (this) {
                    engine.eval(functionName + " = undefined;");
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    // Wraps the user script in a function that takes JSON strings, parses them and returns the result as JSON
    private String generateScript(UUID scriptId, String functionName, String scriptBody, List<String> argNames) {
        final String strPrefix = "Str";
        // Example: argNames [a, b] give the wrapper signature (aStr,bStr) and the lines var a =
        // JSON.parse(aStr); and var b = JSON.parse(bStr);.
        List<String> strArgNameList = argNames.stream().map(argName -> argName + strPrefix).collect(Collectors.toList());
        String strArgNames = StringUtils.join(strArgNameList, ",");
        List<String> parsedArgs = argNames.stream().map(
                arg -> "    var " + arg +" = JSON.parse(" + arg + strPrefix +"); "
        ).collect(Collectors.toList());

        // console.log JSON-stringifies each argument and joins them with ", " before passing the
        // text and this script's id to loggerInterface.
        String console = "var console = { " +
                "log: function() { var message = Array.prototype.map.call(arguments, function(element) " +
                "{ return JSON.stringify(element); }).join(', ');" +
                " loggerInterface.log('" + scriptId.toString() + "', message); } " +
                "};";

        StringBuilder jsFunction = new StringBuilder(
                "function " + functionName + "(" + strArgNames + ") { \n");

        parsedArgs.forEach(arg -> jsFunction.append(arg).append("\n"));
        // transformFunction is declared after this return but inside the same function, and
        // JavaScript hoists function declarations, so the call works; its result goes back to Java
        // as a JSON string.
        jsFunction.append("    return JSON.stringify(transformFunction(" + StringUtils.join(argNames, ",")  + ")); \n");

        jsFunction.append( "function transformFunction(" +  StringUtils.join(argNames, ",") + ") { \n");

        jsFunction.append("\n");
        jsFunction.append(console);
        jsFunction.append("\n");

        // The user body becomes the body of transformFunction, so it sees the parsed arguments by
        // their plain names and whatever it returns is what gets serialized.
        jsFunction.append(scriptBody);
        jsFunction.append("\n");

        jsFunction.append(" \n} \n" + "}");
        return jsFunction.toString();
    }

    /**
     * Does nothing for ids already swept out of the statistics map.
     */
    private void updateStatistic(UUID scriptId) {
        ScriptStats stats = scriptStatistic.get(scriptId);
        if (stats != null) {
            stats.getInvocationCount().incrementAndGet();
            stats.getLastInvocationTs().set(System.currentTimeMillis());
        }
    }

    /**
     * Linear scan for the body mapped to this id; the scan stops at the first match.
     */
    private void clearScriptBodyMap(UUID scriptId) {
        String body = null;
        for (Map.Entry<String, UUID> entry : bodyToScriptId.entrySet()) {
            if (entry.getValue().equals(scriptId)) {
                body = entry.getKey();
                break;
            }
        }
        if (body != null) {
            bodyToScriptId.remove(body);
        }
    }

    // Releases scripts not invoked within the TTL; the TTL is shortened when many scripts are compiled
    private void clearScripts() {
        // Works on a snapshot so removals during the loop do not disturb iteration.
        ArrayList<ScriptStats> scriptStats = Lists.newArrayList(scriptStatistic.values());
        int beforeClearSize = scriptStats.size();
        long scriptTtl = TimeUnit.HOURS.toMillis(1);
        // Example: with 150 tracked scripts the TTL is two minutes, so one last used three minutes
        // ago is released; with 80 scripts it would stay until an hour passes.
        if (scriptStats.size() > 100) scriptTtl = TimeUnit.MINUTES.toMillis(2);
        for (ScriptStats stats : scriptStats) {
            if (System.currentTimeMillis() - stats.getLastInvocationTs().get() > scriptTtl) {
                try {
                    // Removing the stats entry first takes the script out of later sweeps; a
                    // failure in doRelease is logged and the loop moves on to the next script.
                    scriptStatistic.remove(stats.getId());
                    doRelease(stats.getId());
                } catch (Exception ex) {
                    log.error("Error while releasing JS function", ex);
                }
            }
        }
        log.debug("compiled JS Scripts before {} , after {}", beforeClearSize, scriptStatistic.size());
    }
}
