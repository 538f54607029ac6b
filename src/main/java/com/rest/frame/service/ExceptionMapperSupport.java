package com.rest.frame.service;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class ExceptionMapperSupport implements ExceptionMapper<Exception> {
    @Override
    public Response toResponse(Exception exception) {
        // Any exception type becomes a 403 response; the exception itself is not sent.
        return Response.status(Response.Status.FORBIDDEN).build();
    }

}
