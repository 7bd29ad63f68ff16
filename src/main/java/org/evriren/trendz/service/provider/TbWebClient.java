/*
 * Sends GET, POST and DELETE calls to a base API URL through a reactive WebClient and wraps each
 * result with timing data. Each public method builds the full URL from the request's path and
 * params, prepares a ResponseSpec and passes it to queryWrapper. queryWrapper asks
 * rateLimitService for a slot, runs the call on the two thread pools, frees the slot when the call
 * ends, and packs the body, or an empty Optional, into a TbWebResponse. Each exchange is also
 * timed for statsCollector, and request and response lines are logged when the logging flag is on.
 * Failures reach callers as TbWebClientException, which carries the same timing data.
 */
package org.evriren.trendz.service.provider;

import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpHeaders;
import org.springframework.http.client.reactive.ClientHttpConnector;
import org.springframework.http.client.reactive.ReactorClientHttpConnector;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.BodyInserters;
import org.springframework.web.reactive.function.client.ExchangeFilterFunction;
import org.springframework.web.reactive.function.client.ExchangeFunction;
import org.springframework.web.reactive.function.client.ExchangeFunctions;
import org.springframework.web.reactive.function.client.ExchangeStrategies;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.client.WebClientResponseException;
import org.springframework.web.util.UriUtils;
import org.evriren.trendz.exception.service.provider.TbWebClientException;
import org.evriren.trendz.service.stats.StatsCollector;
import org.evriren.trendz.service.stats.TickType;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;
import reactor.core.scheduler.Schedulers;
import reactor.netty.http.client.HttpClient;

@Service
public class TbWebClient {

    private static final Logger log = LoggerFactory.getLogger(TbWebClient.class);

    /**
     * publishOn in queryWrapper moves each call's result signals onto these 20 parallel threads,
     * so mapping and the callers' operators run here rather than on the thread that received the
     * body.
     */
    private final Scheduler scheduler = Schedulers.newParallel("parallel-scheduler-datasource", 20);
    /**
     * subscribeOn in queryWrapper places each call's subscription, and so the start of its HTTP
     * exchange, on this 20-thread pool.
     */
    private final Scheduler otherScheduler = Schedulers.fromExecutor(Executors.newFixedThreadPool(20));

    @Autowired
    private RateLimitService rateLimitService;
    /**
     * Injected after the constructor runs; the exchange lambda built there reads this field only
     * when a request executes, by which time it is set.
     */
    @Autowired
    private StatsCollector statsCollector;
    /**
     * Read by the logging filters on every call, so the configured value applies even though the
     * filters are created in the constructor.
     */
    @Value("${webclient.logging}")
    private boolean logRequests;

    /**
     * Joined to each request path with no separator added: a base ending in /api and the path
     * /devices give .../api/devices.
     */
    private final String tbApiUrl;

    private final ExchangeStrategies exchangeStrategies;
    private final ExchangeFunction exchangeFunction;
    private final WebClient webClient;

    public TbWebClient(@Value("${tb.api.url}") String tbApiUrl,
                       @Value("${webclient.custom_header.key}") String customHeaderKey,
                       @Value("${webclient.custom_header.value}") String customHeaderValue) throws Exception {

        this.tbApiUrl = tbApiUrl;

        // No custom trust or key material is set, so the library's default client trust handling
        // applies to every connection.
        SslContext sslContext = SslContextBuilder
                .forClient()
                .build();
        HttpClient secure = HttpClient
                .create()
                .secure(t -> t.sslContext(sslContext));

        ClientHttpConnector httpConnector = new ReactorClientHttpConnector(secure);

        // Lets decoders buffer a response body of up to 64 * 1024 * 1024 = 67,108,864 bytes; a
        // larger body fails to decode.
        exchangeStrategies = ExchangeStrategies.builder()
                .codecs(configurer -> configurer
                        .defaultCodecs()
                        .maxInMemorySize(64 * 1024 * 1024)).build();

        // The WebClient's exchange lambda below delegates here, so every request uses this
        // connector and the larger codec limit.
        exchangeFunction = ExchangeFunctions.create(httpConnector, exchangeStrategies);

        this.webClient = WebClient.builder()
                .filters(exchangeFilterFunctions -> {
                    // The request logger is added first and the response logger second.
                    exchangeFilterFunctions.add(logRequest());
                    exchangeFilterFunctions.add(logResponse());
                })
                .clientConnector(httpConnector)
                .exchangeFunction(request -> {
                    // The start time is set inside doOnNext, so it is taken when the returned Mono
                    // is subscribed, not when it is built.
                    AtomicLong startTs = new AtomicLong();
                    return Mono.just(new Object())
                            .doOnNext(o -> {
                                startTs.set(System.currentTimeMillis());
                            })
                            .flatMap(o -> {
                                return exchangeFunction.exchange(request);
                            })
                            .doOnNext(o -> {
                                // Records one tick from subscription until the ClientResponse is
                                // emitted, which happens once the status and headers arrive;
                                // reading and decoding the body fall outside this span, and an
                                // exchange error records nothing.
                                statsCollector.tick("generalRestClient", startTs.get(),
                                        System.currentTimeMillis(), TickType.OTHER);
                            });
                })
                .defaultHeader(customHeaderKey, customHeaderValue).build();
    }

    /**
     * Returns a lazy Mono; nothing is sent until it is subscribed. request.getParams() must not be
     * null, because createUriWithParams calls isEmpty on it.
     */
    public <T> Mono<TbWebResponse<T>> get(TbWebRequest<T> request) {
        String uriWithParams = createUriWithParams(request.getUri(), request.getParams());

        WebClient.ResponseSpec responseSpec = responseSpecGet(
                uriWithParams, request.getHeaders());

        return queryWrapper(responseSpec, request);
    }

    public <T> Mono<TbWebResponse<T>> post(TbWebRequest<T> request) {
        // Checked before any Mono is built, so a missing body throws straight to the caller
        // instead of arriving as a TbWebClientException.
        if (request.getBody() == null) {
            throw new IllegalArgumentException("The request body is not set");
        }

        String uriWithParams = createUriWithParams(request.getUri(), request.getParams());

        WebClient.ResponseSpec responseSpec = responseSpecPost(
                uriWithParams, request.getHeaders(), request.getBody());

        return queryWrapper(responseSpec, request);
    }

    public <T> Mono<TbWebResponse<T>> delete(TbWebRequest<T> request) {
        String uriWithParams = createUriWithParams(request.getUri(), request.getParams());

        WebClient.ResponseSpec responseSpec = responseSpecDelete(
                uriWithParams, request.getHeaders());

        return queryWrapper(responseSpec, request);
    }

    /**
     * Appends params as key=value pairs joined with '&' after the base URL; values are
     * percent-encoded. Example: {a=1, ids=[x,y]} gives "?a=1&ids=x%2Cy".
     */
    private String createUriWithParams(String uri, Map<String, Object> params) {
        // The path and the param keys are appended as given; only the values are encoded.
        String result = tbApiUrl + uri;

        if (params.isEmpty()) {
            return result;
        }

        StringBuilder resultBuilder = new StringBuilder(result + "?");
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            // A null value is skipped entirely, so neither its key nor '=' appears.
            if (entry.getValue() != null) {
                Object value = entry.getValue();
                // Arrays are not Iterable, so they fall through to toString.
                if (value instanceof Iterable) {
                    value = StringUtils.join((Iterable) value, ",");
                }
                resultBuilder.append(entry.getKey())
                        .append("=")
                        .append(UriUtils.encode(value.toString(), StandardCharsets.UTF_8))
                        .append("&");
            }
        }
        // Removes the last character: the trailing '&' when at least one pair was written, or the
        // lone '?' when every value was null, so {a=null} gives just the base URL.
        resultBuilder.deleteCharAt(resultBuilder.length() - 1);
        result = resultBuilder.toString();

        return result;
    }

    /**
     * URI.create throws IllegalArgumentException right away if the built string is not a valid
     * URI; retrieve() only describes the call.
     */
    private WebClient.ResponseSpec responseSpecGet(String uriAndParams, HttpHeaders headers) {
        return webClient.get()
                .uri(URI.create(uriAndParams))
                .headers(s -> s.addAll(headers))
                .retrieve();
    }

    /**
     * BodyInserters.fromValue leaves the body to the codecs, which serialize it when the request
     * is actually sent.
     */
    private WebClient.ResponseSpec responseSpecPost(String uriAndParams, HttpHeaders headers, Object body) {
        return webClient.post()
                .uri(URI.create(uriAndParams))
                .headers(s -> s.addAll(headers))
                .body(BodyInserters.fromValue(body))
                .retrieve();
    }

    private WebClient.ResponseSpec responseSpecDelete(String uriAndParams, HttpHeaders headers) {
        return webClient.delete()
                .uri(URI.create(uriAndParams))
                .headers(s -> s.addAll(headers))
                .retrieve();
    }

    /**
     * Times come from System.currentTimeMillis; a timestamp that is never reached keeps -1, for
     * example endTs when the call fails.
     */
    private <T> Mono<TbWebResponse<T>> queryWrapper(
            WebClient.ResponseSpec responseSpec,
            TbWebRequest<T> request) {
        // Taken when get, post or delete is called, so the gap to startTs is the wait before
        // subscription.
        AtomicLong schedulingTs = new AtomicLong(System.currentTimeMillis());
        AtomicLong startTs = new AtomicLong(-1);
        AtomicLong endTs = new AtomicLong(-1);
        AtomicLong rateLimitDelay = new AtomicLong(-1);

        return Mono.just(new Object())
                .doOnNext(o -> {
                    startTs.set(System.currentTimeMillis());
                })
                .map(o -> responseSpec
                        .bodyToMono(request.getTypeReference())
                        .doFinally(signalType -> {
                            // releasing from request queue on completion
                            rateLimitService.releaseFromQueue(signalType);
                        })
                        .subscribeOn(otherScheduler)
                        .publishOn(scheduler))
                .doOnNext(requestMono -> {
                    // Runs after the inner Mono is built but before flatMap subscribes to it, so
                    // the HTTP call starts only once withRateLimiting returns. The doFinally above
                    // fires on complete, error or cancel, but only if the inner Mono was
                    // subscribed.
                    rateLimitDelay.set(rateLimitService.withRateLimiting());
                })
                .flatMap(requestMono -> requestMono)
                .switchIfEmpty(processEmptyResponse(request.getTypeReference()))
                .map(Optional::of)
                .doOnNext(response -> {
                    // Set only when a value arrives, after publishOn has moved the work to the
                    // parallel scheduler.
                    endTs.set(System.currentTimeMillis());
                })
                .onErrorResume(error -> suppressNotFoundError(error, request))
                .map(responseObj -> new TbWebResponse<T>(responseObj,
                        new TbWebRequestExecutionInfo(
                                schedulingTs.get(), startTs.get(), endTs.get(), rateLimitDelay.get())))
                .onErrorResume(error -> {
                    // Wraps every error still present here, such as an HTTP status error that was
                    // not suppressed, a decoding error or the empty-body error, together with the
                    // timing known so far; the thrown exception becomes the Mono's error signal.
                    TbWebRequestExecutionInfo executionInfo = new TbWebRequestExecutionInfo(
                            schedulingTs.get(), startTs.get(), endTs.get(), rateLimitDelay.get());
                    throw new TbWebClientException(error, request, executionInfo);
                });
    }

    /**
     * Reached only when the body is empty, and deferred so the type check runs only then;
     * endpoints with no body therefore have to be requested as Boolean to succeed.
     */
    private <T> Mono<T> processEmptyResponse(ParameterizedTypeReference<T> typeReference) {
        return Mono.defer(() -> {
            // Exact class match: a generic type or boolean.class does not match.
            if (typeReference.getType().equals(Boolean.class)) {
                return Mono.just((T) Boolean.TRUE);
            } else if (typeReference.getType().equals(Void.class)) {
                return Mono.error(new IllegalArgumentException("Void type is not allowed " +
                        "for processing empty http responses, use Boolean type instead."));
            } else {
                return Mono.error(new IllegalArgumentException("The http response is empty, " +
                        "therefore you must use Boolean type instead provided: " +
                        typeReference.getType().getTypeName()));
            }
        });
    }

    private <T> Mono<Optional<T>> suppressNotFoundError(Throwable error, TbWebRequest<T> request) {
        // Only a 404 becomes an empty result, and only if the request opted in; every other error
        // passes through unchanged.
        if (request.isNotFoundErrorSuppressed() && error instanceof WebClientResponseException.NotFound) {
            return Mono.just(Optional.empty());
        } else {
            return Mono.error(error);
        }
    }

    /**
     * Runs once for each outgoing request; when logging is off the request passes on untouched.
     */
    private ExchangeFilterFunction logRequest() {
        return ExchangeFilterFunction.ofRequestProcessor(clientRequest -> {

            if (logRequests) {
                return Mono.just(new Object())
                        .map(o -> {
                            StringBuilder logBuilder = new StringBuilder()
                                    .append("\n")
                                    .append("Request: ")
                                    .append("\n")
                                    .append("\t")
                                    .append(clientRequest.method())
                                    .append(" ")
                                    .append(clientRequest.url())
                                    .append("\n")
                                    .append("Headers: ")
                                    .append("\n");
                            clientRequest.headers()
                                    .forEach((name, values) -> {
                                        // A header's values are joined with ", ", and an empty
                                        // value list prints as an empty string.
                                        String value = isSensitiveHeader(name) ? "***" : values.stream()
                                                .reduce((o1, o2) -> o1 + ", " + o2)
                                                .orElse("");
                                        logBuilder.append("\t")
                                                .append(name)
                                                .append(" = ")
                                                .append(value)
                                                .append("\n");
                                    });
                            return logBuilder.toString();
                        })
                        .flatMap(logText -> {
                            log.info(logText);
                            return Mono.just(clientRequest);
                        });
            }

            return Mono.just(clientRequest);
        });
    }

    // credentials must not end up in the request log
    private static boolean isSensitiveHeader(String name) {
        // Names are compared case-insensitively, so "authorization" is masked too.
        return HttpHeaders.AUTHORIZATION.equalsIgnoreCase(name) || "X-Authorization".equalsIgnoreCase(name);
    }

    /**
     * Logs the status and headers only; the body is not read here, so bodyToMono can still consume
     * it.
     */
    private ExchangeFilterFunction logResponse() {
        return ExchangeFilterFunction.ofResponseProcessor(clientResponse -> {

            if (logRequests) {
                return Mono.just(new Object())
                        .map(o -> {
                            StringBuilder logBuilder = new StringBuilder()
                                    .append("\n")
                                    .append("Response: ")
                                    .append(clientResponse.statusCode())
                                    .append("\n")
                                    .append("Headers: ")
                                    .append("\n");
                            clientResponse.headers()
                                    .asHttpHeaders()
                                    .forEach((name, values) -> {
                                        String value = values.stream()
                                                .reduce((o1, o2) -> o1 + ", " + o2)
                                                .orElse("");
                                        logBuilder.append("\t")
                                                .append(name)
                                                .append(" = ")
                                                .append(value)
                                                .append("\n");
                                    });
                            return logBuilder.toString();
                        })
                        .flatMap(logText -> {
                            log.info(logText);
                            return Mono.just(clientResponse);
                        });
            }

            return Mono.just(clientResponse);
        });
    }

}
