package com.talrazo.competitor.export.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/** The classified reason an export failed (see ExportErrorCodes). */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ExportError {

    @JsonProperty("error_code")
    private int errorCode;

    @JsonProperty("target")
    private String target;

    @JsonProperty("detail")
    private String detail;

    public ExportError() {}

    public ExportError(int errorCode, String target, String detail) {
        this.errorCode = errorCode;
        this.target = target;
        this.detail = detail;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getTarget() {
        return target;
    }

    public String getDetail() {
        return detail;
    }
}
