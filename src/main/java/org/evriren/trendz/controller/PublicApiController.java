/*
 * Serves a report-building endpoint and a build-info endpoint under /apiTrendz/publicApi. A report
 * request is wrapped in a BuildViewByReferenceTask together with the caller's user and JWT token,
 * then submitted to SimpleApiServiceRateLimiter. It is answered through a DeferredResult that a
 * Guava callback completes, so the request thread is released while the task runs. Failures are
 * mapped to 400, 429 or 500 in a single callback. Build metadata from BuildProperties is logged at
 * startup and returned as JSON with the cloud flag.
 */
package org.evriren.trendz.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.CancellationException;

import javax.annotation.Nullable;
import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.info.BuildProperties;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.request.async.DeferredResult;
import org.evriren.trendz.domain.simple.BuildViewByReferenceTask;
import org.evriren.trendz.domain.simple.SimpleApiTask;
import org.evriren.trendz.domain.simple.SimpleViewReport;
import org.evriren.trendz.domain.simple.ViewConfigReference;
import org.evriren.trendz.service.simple.SimpleApiServiceRateLimiter;
import org.evriren.trendz.tools.json.JsonUtils;

@Controller
@RequestMapping("/apiTrendz/publicApi")
public class PublicApiController extends BaseController {
    private static final Logger log = LoggerFactory.getLogger(PublicApiController.class);

    @Autowired
    private SimpleApiServiceRateLimiter simpleApiServiceRateLimiter;

    @Autowired
    private BuildProperties buildProperties;

    /**
     * Bound from the "cloud" property; with no default given, a missing property stops the bean
     * from being created.
     */
    @Value("${cloud}")
    private boolean cloud;

    /**
     * Runs once after injection and logs artifact, version, name and build time at info level.
     */
    @PostConstruct
    public void init() {
        String artifact = buildProperties.getArtifact();
        String version = buildProperties.getVersion();
        String name = buildProperties.getName();
        Instant time = buildProperties.getTime();
        log.info("{} {} {} {}", artifact, version, name, time);
    }

    @PreAuthorize("hasAnyAuthority('TENANT_ADMIN', 'CUSTOMER_USER')")
    @RequestMapping(value = "/buildReport", method = RequestMethod.POST, produces = "application/json")
    @ResponseBody
    public DeferredResult<ResponseEntity<SimpleViewReport>> buildViewByReference(@RequestBody ViewConfigReference viewConfigReference) {
        // The handler returns a pending DeferredResult at once; the HTTP response is written only
        // when the rate limiter's future completes.
        BuildViewByReferenceTask task = BuildViewByReferenceTask.builder()
                .reference(viewConfigReference)
                .securityUser(getSecurityUser())
                .jwtToken(getJwtToken())
                .build();

        // Created without a timeout, so the MVC default async timeout applies.
        DeferredResult<ResponseEntity<SimpleViewReport>> result = new DeferredResult<>();
        ListenableFuture<SimpleApiTask> simpleApiTaskListenableFuture = simpleApiServiceRateLimiter.submitTask(task);
        // With directExecutor the callback runs on whichever thread completes the future, so it
        // only casts and sets the result.
        Futures.addCallback(simpleApiTaskListenableFuture, new FutureCallback<>() {
            @Override
            public void onSuccess(@Nullable SimpleApiTask futureResult) {
                try {
                    // The future is typed as SimpleApiTask, so the completed task is cast back to
                    // read its report. A wrong type or a null result throws, is caught and goes to
                    // onFailure, where it becomes a 500.
                    BuildViewByReferenceTask castedFutureResult = (BuildViewByReferenceTask) futureResult;
                    result.setResult(ResponseEntity.ok(castedFutureResult.getResult()));
                } catch (Exception e) {
                    onFailure(e);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                log.error("could not execute simple API request", t);

                // The default is 500 with the throwable's message. If the cause is an
                // IllegalArgumentException, the status becomes 400 and the outer and inner
                // messages are joined with no separator; a null outer message appears as "null".
                HttpStatus errorStatus = HttpStatus.INTERNAL_SERVER_ERROR;
                String message = t.getMessage();
                if (t.getCause() instanceof IllegalArgumentException) {
                    errorStatus = HttpStatus.BAD_REQUEST;
                    message = t.getMessage() + t.getCause().getMessage();
                }
                // Checked after the cause test, so a cancelled future always ends as 429 with a
                // fixed text, overriding any 400 set above.
                if (t instanceof CancellationException) {
                    errorStatus = HttpStatus.TOO_MANY_REQUESTS;
                    message = "Too many request per time unit";
                }
                // The ResponseEntity passed as the error result becomes the response, carrying its
                // status and the plain message body.
                result.setErrorResult(ResponseEntity.status(errorStatus).body(message));
            }
        }, MoreExecutors.directExecutor());
        return result;
    }

    @RequestMapping(value = "/info", method = RequestMethod.GET)
    @ResponseBody
    public JsonNode getSystemVersionInfo() {
        return this.buildInfoObject();
    }

    private JsonNode buildInfoObject() {
        ObjectNode infoObject = JsonUtils.getObjectMapper().createObjectNode();
        // Without BuildProperties, only a "version" of "unknown" is returned.
        if (buildProperties != null) {
            infoObject.put("version", buildProperties.getVersion());
            infoObject.put("artifact", buildProperties.getArtifact());
            infoObject.put("name", buildProperties.getName());
            infoObject.put("cloud", cloud);
            Instant time = buildProperties.getTime();
            // Build time is rendered in the server's default zone to the minute, so a build at
            // 14:05:37 local time shows as 14:05.
            String formattedTime = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
                    .withZone(ZoneId.systemDefault())
                    .format(time);
            infoObject.put("time", formattedTime);
        } else {
            infoObject.put("version", "unknown");
        }
        return infoObject;
    }

}
