/*
 * Wraps a failed outgoing web request and keeps the request and its execution info for handlers to
 * inspect. The message is built from the request URI and the execution info.
 */
package org.evriren.trendz.exception.service.provider;

import lombok.Data;
import lombok.EqualsAndHashCode;
import org.evriren.trendz.exception.TrendzException;
import org.evriren.trendz.service.provider.TbWebRequest;
import org.evriren.trendz.service.provider.TbWebRequestExecutionInfo;

@EqualsAndHashCode(callSuper = true)
@Data
public class TbWebClientException extends TrendzException {

    private final TbWebRequest<?> request;
    private final TbWebRequestExecutionInfo executionInfo;

    public TbWebClientException(Throwable throwable, TbWebRequest<?> request, TbWebRequestExecutionInfo executionInfo) {
        // The message is built before the fields are set and calls request.getUri(), so a null
        // request fails here with a NullPointerException.
        super("Error during execution request: \n" +
                "url = " + request.getUri() +
                " execution info = " + executionInfo + "\n",
                throwable);
        this.request = request;
        this.executionInfo = executionInfo;
    }
}
