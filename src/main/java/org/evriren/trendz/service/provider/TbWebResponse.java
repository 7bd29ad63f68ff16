/*
 * Result of one TbWebClient call: the decoded body wrapped in an Optional, together with its
 * timing info.
 */
package org.evriren.trendz.service.provider;

import java.util.Optional;

import lombok.Data;

@Data
public class TbWebResponse<T> {

    /**
     * TbWebClient sets Optional.of(body) for a received body and Optional.empty() for a suppressed
     * 404.
     */
    private Optional<T> response;
    private TbWebRequestExecutionInfo executionInfo;

    public TbWebResponse(Optional<T> response, TbWebRequestExecutionInfo executionInfo) {
        setResponse(response);
        setExecutionInfo(executionInfo);
    }

    public Optional<T> getResponse() {
        return response;
    }

    public TbWebRequestExecutionInfo getExecutionInfo() {
        return executionInfo;
    }

    public void setResponse(Optional<T> response) {
        this.response = response;
    }

    public void setExecutionInfo(TbWebRequestExecutionInfo executionInfo) {
        this.executionInfo = executionInfo;
    }
}
