/*
 * Signs a user in from the desktop pages. GET sends the browser to signin.html, and POST passes
 * the email and password form fields to WebClient.login. Both paths first pass the token check in
 * PcBaseHttpServlet.
 */
package com.solnorel.application.longcube.mediacenter.webserver.servlet.pc;

import com.solnorel.application.longcube.mediacenter.web.WebClient;
import com.google.common.base.Strings;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "login", urlPatterns = {"/pc/login"})
public class LoginServlet extends PcBaseHttpServlet {

    @Override
    protected void doGetAction(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        resp.sendRedirect("../desktop/signin.html");
    }

    @Override
    protected void doPostAction(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String email = req.getParameter("email");
        String password = req.getParameter("password");

        // Both fields must be non-empty. If either is empty, or login reports a false result, the
        // browser is sent back to signin.html.
        if (!Strings.isNullOrEmpty(email) && !Strings.isNullOrEmpty(password)) {
            WebClient wClient = new WebClient();
            if (wClient.login(email, password).isResult()) {
                resp.sendRedirect("../desktop/thumbnails.html");
                // Returning here skips the fall-through redirect below, since a second
                // sendRedirect on an already redirected response would throw.
                return;
            }
        }

        resp.sendRedirect("../desktop/signin.html");
    }
}
