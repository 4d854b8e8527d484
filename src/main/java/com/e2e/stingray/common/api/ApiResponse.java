/*
 * Pairs a response payload with a "success" or "error" status string for JSON output, leaving out
 * null fields such as an unset message.
 */
package com.e2e.stingray.common.api;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Optional;

import javax.ws.rs.core.Response;

/**
 * General wrapper for all RESTful API responses
 *
 *
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class ApiResponse {
    private final String status;
    private final Object payload;
    private String message;


    public ApiResponse(Object payload, Response.Status status) {
        // Only 200 OK maps to "success"; every other status, including other 2xx codes, maps to
        // "error".
        this(payload, status == Response.Status.OK ? "success" : "error");
    }


    public ApiResponse(Object payload, String status) {
        this.status = status;
        // Null payloads become "", so the payload field always appears in the JSON.
        this.payload = Optional.ofNullable(payload).orElse("");
    }


    public String getStatus() {
        return status;
    }

    public Object getPayload() {
        return payload;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }


}
