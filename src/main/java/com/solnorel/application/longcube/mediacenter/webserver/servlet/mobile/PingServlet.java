/*
 * Answers /api/pinglongcube for GET and POST with only a debug log. Token checking, the reply
 * token headers and the active-thread counting all come from MobileBaseHttpServlet, so an empty
 * successful reply means the token was accepted.
 */
package com.solnorel.application.longcube.mediacenter.webserver.servlet.mobile;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "pinglongcube", urlPatterns = "/api/pinglongcube")
public class PingServlet extends MobileBaseHttpServlet {

    @Override
    protected void doPostAction(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        logger.debug("Ping...");
    }

    @Override
    protected void doGetAction(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        logger.debug("Ping...");
    }
}
