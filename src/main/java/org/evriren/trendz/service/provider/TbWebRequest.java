package org.evriren.trendz.service.provider;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;
import lombok.ToString;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpHeaders;

/**
 * One call to the platform REST API: path under tb.api.url, query parameters, headers, body (for
 * POST) and the type the answer is decoded into.
 */
@Data
public class TbWebRequest<T> {

    private final String uri;
    private final Map<String, Object> params;
    // the headers carry the user's token and a login body the password, so both stay out of logs
    // and exception texts
    @ToString.Exclude
    private final HttpHeaders headers;
    @ToString.Exclude
    private final Object body;
    private final ParameterizedTypeReference<T> typeReference;
    /**
     * The only field that is not final, so it can be switched on after construction; it is false
     * by default.
     */
    private boolean notFoundErrorSuppressed;

    public TbWebRequest(String uri, Map<String, Object> params, HttpHeaders headers, Object body,
                        ParameterizedTypeReference<T> typeReference) {
        this.uri = uri;
        this.params = params;
        this.headers = headers;
        this.body = body;
        this.typeReference = typeReference;
    }

    public TbWebRequest(String uri, Map<String, Object> params, HttpHeaders headers,
                        ParameterizedTypeReference<T> typeReference) {
        // Without a body, for calls other than POST.
        this(uri, params, headers, null, typeReference);
    }

    public TbWebRequest(String uri, HttpHeaders headers, Object body, ParameterizedTypeReference<T> typeReference) {
        // A mutable empty map, so parameters can still be added and no null map reaches the call.
        this(uri, new HashMap<>(), headers, body, typeReference);
    }

    public TbWebRequest(String uri, HttpHeaders headers, ParameterizedTypeReference<T> typeReference) {
        this(uri, new HashMap<>(), headers, null, typeReference);
    }

    public TbWebRequest(String uri, Object body, ParameterizedTypeReference<T> typeReference) {
        // Empty headers carry no user token, for calls such as a login whose body holds the
        // credentials.
        this(uri, new HashMap<>(), new HttpHeaders(), body, typeReference);
    }

    /**
     * A 404 answer to this request gives an empty response instead of an error.
     */
    public TbWebRequest<T> suppressNotFoundError() {
        // Changes this request in place and returns it for chaining.
        this.notFoundErrorSuppressed = true;
        return this;
    }
}
