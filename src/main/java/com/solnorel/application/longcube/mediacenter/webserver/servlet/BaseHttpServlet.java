package com.solnorel.application.longcube.mediacenter.webserver.servlet;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The servlets of the local web server: the request and response bodies are UTF-8 text (JSON).
 */
public abstract class BaseHttpServlet extends HttpServlet {

    protected Logger logger = LogManager.getLogger(this);

    protected String getRequestBody(HttpServletRequest req) throws IOException {
        return new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    protected void setResponseBody(HttpServletResponse resp, String body) throws IOException {
        // A servlet may have set its own content type and charset before.
        if (resp.getContentType() == null) {
            resp.setContentType("application/json;charset=UTF-8");
        }
        resp.getWriter().write(body);
    }
}
