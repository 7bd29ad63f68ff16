/*
 * Accepts a view config reference from a tenant admin or customer user, wraps it with the caller's
 * security user and JWT token in a build task, and hands the task to a rate limiter that returns a
 * future. The handler returns a DeferredResult at once, and a callback registered on the future
 * later fills it with the built report or with an error response. The callback maps failures to
 * status codes: a CancellationException becomes 429, an IllegalArgumentException cause becomes
 * 400, and anything else becomes 500.
 */
package org.evriren.trendz.controller;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.CancellationException;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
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

/**
 * Public API endpoint that builds a view report through a rate limiter and answers asynchronously,
 * so the request thread is released while the task runs. Not mapped: PublicApiController serves
 * POST /apiTrendz/publicApi/buildReport with the same handler.
 */
@Controller
@RequestMapping("/apiTrendz/publicApi")
public class SimpleApiController extends BaseController {
    private static final Logger log = LoggerFactory.getLogger(SimpleApiController.class);

    /**
     * Queues tasks and returns a future for each one; the callback below reports a cancelled
     * future to the client as too many requests.
     */
    @Autowired
    private SimpleApiServiceRateLimiter simpleApiServiceRateLimiter;

    @PreAuthorize("hasAnyAuthority('TENANT_ADMIN', 'CUSTOMER_USER')")
    @ResponseBody
    public DeferredResult<ResponseEntity<SimpleViewReport>> buildViewByReference(
            @RequestBody ViewConfigReference viewConfigReference) {

        // The security user and JWT token are read while the request is handled and are carried
        // inside the task along with the reference.
        BuildViewByReferenceTask task = BuildViewByReferenceTask.builder()
                .reference(viewConfigReference)
                .securityUser(getSecurityUser())
                .jwtToken(getJwtToken())
                .build();

        // No timeout is passed, so only the callback below completes this DeferredResult.
        var result = new DeferredResult<ResponseEntity<SimpleViewReport>>();

        ListenableFuture<SimpleApiTask> simpleApiTaskListenableFuture = simpleApiServiceRateLimiter.submitTask(task);

        // With the direct executor, the callback runs on whichever thread completes the future.
        Futures.addCallback(simpleApiTaskListenableFuture, new FutureCallback<SimpleApiTask>() {
            @Override
            public void onSuccess(@Nullable SimpleApiTask futureResult) {
                try {
                    // The future is typed as SimpleApiTask, so the cast recovers the build task in
                    // order to read its report. A task of another type or a null result throws
                    // here and is handled by the catch.
                    BuildViewByReferenceTask castedFutureResult = (BuildViewByReferenceTask) futureResult;

                    result.setResult(ResponseEntity.ok(castedFutureResult.getResult()));
                } catch (Exception e) {
                    // Sends exceptions from the success path through the same error mapping, so
                    // the client still gets a response, a 500 unless one of the cause rules below
                    // applies.
                    onFailure(e);
                }
            }

            public void onFailure(Throwable t) {
                log.error("could not execute simple API request", t);

                HttpStatus errorStatus = HttpStatus.INTERNAL_SERVER_ERROR;
                String message = t.getMessage();

                // Only the cause is checked, so an IllegalArgumentException thrown directly as t
                // stays 500. The two messages are joined with no separator, e.g. "failed" and "bad
                // id" give "failedbad id".
                if (t.getCause() instanceof IllegalArgumentException) {
                    errorStatus = HttpStatus.BAD_REQUEST;
                    message = t.getMessage() + t.getCause().getMessage();
                }

                // This check runs last, so cancellation overrides the 400 case.
                if (t instanceof CancellationException) {
                    errorStatus = HttpStatus.TOO_MANY_REQUESTS;
                    message = "Too many request per time unit";
                }

                // The error body is the plain message string, not a report.
                result.setErrorResult(ResponseEntity.status(errorStatus)
                        .body(message));
            }
        }, MoreExecutors.directExecutor());

        return result;
    }
}
