/*
 * Gates each GET and POST of its subclasses on a token carried in cookies. Only when verifyToken
 * accepts the request do doGet and doPost hand it to the subclass's doGetAction or doPostAction;
 * otherwise the body is a JSON BaseResponse with code 601. The token is the SHA-256 hex digest of
 * the x-agent cookie value followed by the x-timestamp value. The timestamp must also be later
 * than ten seconds before Clock.now().
 */
package com.solnorel.application.longcube.mediacenter.webserver.servlet.pc;

import com.solnorel.application.longcube.mediacenter.model.response.BaseResponse;
import com.solnorel.application.longcube.mediacenter.webserver.servlet.BaseHttpServlet;
import com.solnorel.util.Clock;
import com.google.common.base.Strings;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.digest.DigestUtils;

public abstract class PcBaseHttpServlet extends BaseHttpServlet {

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        if (verifyToken(req)) {
            doGetAction(req, resp);
        } else {
            setResponseBody(resp, new BaseResponse("601", "Invalid token.").GetJson());
        }
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        if (verifyToken(req)) {
            doPostAction(req, resp);
        } else {
            setResponseBody(resp, new BaseResponse("601", "Invalid token.").GetJson());
        }
    }

    protected abstract void doGetAction(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException;

    protected abstract void doPostAction(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException;

    /**
     * Cookie names are lowercased, so X-Token and x-token share one key. For duplicate names the
     * last cookie wins, and a request with no cookies gives an empty map.
     */
    protected Map<String, String> getCookiesInfo(HttpServletRequest req) {
        Map<String, String> info = new HashMap<String, String>();

        Cookie[] cookies = req.getCookies();
        if (cookies != null) {

            for (Cookie c : cookies) {
                info.put(c.getName().toLowerCase(), c.getValue());
            }

        }

        return info;

    }

    protected boolean verifyToken(HttpServletRequest req) {
        Map<String, String> info = getCookiesInfo(req);

        String agent = info.get("x-agent");
        if (!Strings.isNullOrEmpty(agent)) {
            boolean bResult = true;

            String receivedToken = info.get("x-token");
            // Example: agent "a" with timestamp "1700" hashes the string "a1700". A missing
            // timestamp is concatenated as the text "null".
            String sha256Str = agent + info.get("x-timestamp");
            String sha256Token = DigestUtils.sha256Hex(sha256Str);
            // The non-short-circuit & evaluates both checks. The equals comparison is
            // case-sensitive, so the client must send the lowercase hex that sha256Hex produces.
            bResult = bResult & receivedToken.equals(sha256Token);

            long timeDelta = 10000;
            // With Clock.now() at 50000, any timestamp above 40000 passes. A timestamp in the
            // future also passes.
            bResult = bResult & (Clock.now() - timeDelta < Long.parseLong(info.get("x-timestamp")));//  time out
            long timeDiff = Clock.now() - Long.parseLong(info.get("x-timestamp"));

            return bResult;
        } else {
            return false;//agent is empty
        }
    }
}
