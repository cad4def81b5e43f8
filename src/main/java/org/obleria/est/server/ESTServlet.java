package org.obleria.est.server;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements an EST server which processes HTTP POST and GET requests.
 * GET requests are used to download the CA certificates which may be used
 * by clients to validate certificates downloaded from POST requests.
 * POST requests are used to enroll and reenroll certificates.
 */

public class ESTServlet extends HttpServlet {
    final Logger logger = LoggerFactory.getLogger(ESTServlet.class);

    /**
     * Validate the path info of the request, of the form /operation
     * or /label/operation
    * @param req the request to validate
    * @return null if there is an error, or a label and operation.
    */
    private LabelAndOperation validatePathInfo(HttpServletRequest req) {
        String pi = req.getPathInfo();
        if (pi == null) {
            logger.error("Request does not specify an operation");
            return null;
        }
        LabelAndOperation lo = new LabelAndOperation(pi);
        if (!lo.isValid()) {
            return null;
        }
        return lo;
    }

    /**
     * Accepts POST requests for simpleenroll and simplereenroll operations
     * 
     * @param req the HttpServletRequest for the request
     * @param resp the response.
     */
    public void doPost(HttpServletRequest req, HttpServletResponse resp)
            throws IOException {

        // A missing path and a bad label or operation both get 404. The reason, where there is
        // one, is only logged.
        LabelAndOperation lo = validatePathInfo(req);
        if (lo == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND,
                    "Operation or label invalid");
            return;
        }

        // Operation codes are indexes into LabelAndOperation.operations, and isValid only accepts
        // 0 to 2. The default branch is therefore reached only if a name is added to that list
        // without a case here.
        switch (lo.getOperation()) {
        case LabelAndOperation.CACERTS:
            // Not allowed.
            resp.sendError(HttpServletResponse.SC_FORBIDDEN,
                    "cacerts option not allowed via POST");
            break;

        case LabelAndOperation.SIMPLEENROLL: {
            // The label is the empty string when the path has none.
            ESTEnrollRequest enreq = new ESTEnrollRequest(req, resp,
                    lo.getLabel());
            enreq.handleRequest();
        }
            break;

        case LabelAndOperation.SIMPLEREENROLL: {
            ESTReenrollRequest renreq = new ESTReenrollRequest(req, resp,
                    lo.getLabel());
            renreq.handleRequest();
            break;
        }

        default:
            // Invalid operation
            resp.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED,
                    "Operation not supported");
            break;
        }
    }

    /**
     * Accepts GET requests for cacerts operations
     * 
     * @param req the HttpServletRequest for the request
     * @param resp the response.
     */
    public void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws IOException {
        LabelAndOperation lo = validatePathInfo(req);
        if (lo == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND,
                    "Operation or label invalid");
            return;
        }

        switch (lo.getOperation()) {

        case LabelAndOperation.CACERTS: {
            // Only allowed operation.
            ESTGetCACertificates getcareq = new ESTGetCACertificates(req, resp,
                    lo.getLabel());
            getcareq.handleRequest();
            break;
        }

        // Known enrollment operations get 403, which separates a wrong method from an unknown
        // operation (501).
        case LabelAndOperation.SIMPLEENROLL:
        case LabelAndOperation.SIMPLEREENROLL:
            // Not allowed via GET request.
            resp.sendError(HttpServletResponse.SC_FORBIDDEN,
                    "Enrollment not allowed via GET");
            break;

        default:
            resp.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED,
                    "Operation not supported");
            break;
        }
    }

}
