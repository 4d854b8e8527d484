package com.e2e.stingray.common.example;

import com.e2e.stingray.common.api.ApiResponse;
import com.e2e.stingray.common.net.IpUtil;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * The example's resource. CDI finds it through beans.xml's bean-discovery-mode="all" and injects it
 * as a @Dependent bean; it carries no scope annotation, since Jersey's HK2 would take @Dependent for
 * a scope of its own and fail every request.
 */
@Path("ip")
@Produces(MediaType.APPLICATION_JSON)
public class IpResource {

    @GET
    @Path("{address}/{maskLength}")
    public ApiResponse getNetworkSegment(@PathParam("address") String address, @PathParam("maskLength") int maskLength) {
        if (!IpUtil.isValidIPAddress(address)) {
            // This becomes a 400 response with the message as its payload. A maskLength that is
            // not an int fails inside Jersey before this method runs, and JAX-RS answers with a
            // 404 for a path parameter it cannot convert.
            throw new BadRequestException("invalid address: " + address);
        }
        return new ApiResponse(IpUtil.getNetworkSegment(address, IpUtil.calcNetmask(maskLength)), Response.Status.OK);
    }
}
