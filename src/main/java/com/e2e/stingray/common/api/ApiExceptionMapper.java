/*
 * Turns any Throwable escaping a Jersey resource into a JSON ApiResponse whose payload is the
 * exception's message, after logging it at error level; the HTTP status is taken from a
 * WebApplicationException's own response and is 500 for everything else.
 */
package com.e2e.stingray.common.api;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Jersey {@link ExceptionMapper} for transforming exceptions into API
 * responses
 *
 *
 */
@Provider
public class ApiExceptionMapper implements ExceptionMapper<Throwable> {
    private static final Logger logger = LoggerFactory.getLogger(ApiExceptionMapper.class);


    @Override
    public Response toResponse(Throwable t) {
        logger.error("API service exception: ", t);
        Response.StatusType type = getStatusType(t);
        // Any status other than 200 gives the body status "error"; a null message becomes an empty
        // payload.
        ApiResponse response = new ApiResponse(t.getLocalizedMessage(), type.toEnum());

        return Response
                .status(type)
                .entity(response)
                .type(MediaType.APPLICATION_JSON)
                .build();
    }

    private Response.StatusType getStatusType(Throwable t) {
        if (t instanceof WebApplicationException) {
            return ((WebApplicationException) t).getResponse().getStatusInfo();

        } else {
            return Response.Status.INTERNAL_SERVER_ERROR;
        }
    }


}
