/*
 * Checks each Spring MVC request for an access token before its handler runs. It takes the token
 * from the "token" query parameter, or from the "token" header if the parameter is absent, and
 * stores it with Authorization.setCurrentToken. When authorization is active, it passes the root
 * path and .html pages through unchecked. Any other request must pass authorization.check, or it
 * gets a 403.
 */
package kos.dc.server.auth;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.util.UrlPathHelper;

@Component
public class AuthorizationInterceptor implements HandlerInterceptor {

    private static Logger logger = LogManager.getLogger();

    @Autowired
    Authorization authorization;

    @Override
    public boolean preHandle(HttpServletRequest req, HttpServletResponse res, Object handler) throws Exception {
        String token = req.getParameter("token");
        if (token == null) {
            token = req.getHeader("token");
        }
        // The token, possibly null, is stored before the isActive test, so later code can read it
        // even when checking is switched off.
        Authorization.setCurrentToken(token);
        // prüfen, ob wir überhaupt aktiv sind...
        if (!authorization.isActive()) {
            return true;
        }

        // decoded and without path parameters (";..."), as the request is routed
        String uri = UrlPathHelper.defaultInstance.getRequestUri(req);
        // allow requests to the root document or static html files
        if (uri.equals("/") || uri.matches("/.+\\.html")) {
            return true;
        }

        boolean valid = authorization.check(token);
        if (!valid) {
            // sendError writes the 403 response, and returning false stops Spring from calling the
            // handler.
            res.sendError(HttpStatus.FORBIDDEN.value(), "Access denied. Invalid Token");
        }

        return valid;
    }

}
