package org.obleria.est.server;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class parses and checks an EST servlet path, which takes the form[/[.well-known/est/]][/label]/operation
 * Where optional parts are shown in square brackets.  Labels may be used for multi-tenant deployments.
 * Operations are a finite list (currently cacerts, simpleenroll and simplereenroll).
 *
 */
public class LabelAndOperation {
    final Logger logger = LoggerFactory.getLogger(LabelAndOperation.class);
    String[] pathInfo;
    /**
     * -1 means no operation matched. It stays -1 until isValid finds a listed operation.
     */
    int operation = -1;
    /**
     * The constants below are indexes into this array and must stay in step with it.
     */
    static final String[] operations = {"cacerts", "simpleenroll", "simplereenroll"};
    static final int CACERTS=0;
    static final int SIMPLEENROLL=1;
    static final int SIMPLEREENROLL=2;
    /**
     * A label is one or more ASCII letters, digits, underscores, hyphens or spaces, so an empty
     * label never matches.
     */
    final Pattern allowedInLabel = Pattern.compile("[A-Za-z0-9_\\- ]+");

    LabelAndOperation(String pathInfo) {
        // split drops trailing empty strings. "/cacerts" gives ["", "cacerts"], "/t1/cacerts"
        // gives ["", "t1", "cacerts"], and "/cacerts/" is treated like "/cacerts". A null path
        // throws here, so callers check for null first.
        this.pathInfo = pathInfo.split("/");
    }

    /**
     * Check that a path is valid
     * @return true if path is valid
     */
    boolean isValid() {
        // The path must be /operation or /label/operation
        if (pathInfo.length < 2 || pathInfo.length > 3) {
            logger.error("URL does not contain '/operation' or '/label/operation'");
            return false;
        }

        // The first character in the path must be / (i.e. the first component is empty)
        if (pathInfo[0].length() != 0) {
            logger.error("URL does not start with /");
            return false;
        }

        // A label, if present, must contain only permitted characters
        if (pathInfo.length == 3) {
            Matcher matcher = allowedInLabel.matcher(pathInfo[1]);
            if (!matcher.matches()) {
                logger.error("Label contains illegal characters");
                return false;
            }
        }

        // The final path component must be a listed operation
        String op = pathInfo[pathInfo.length-1];
        for (int i=0; i<operations.length; i++) {
            if (operations[i].equals(op)) {
                operation = i;
                break;
            }
        }
        // Unknown operations are rejected without a log entry.
        if (operation == -1) return false;

        // The entire label and operation is now known to contain only safe chars.
        return true;
    }

    /**
     * Get the identifier of the operation.
     * @return the operation as a numeric value
     */
    int getOperation() {
        return operation;

    }

    boolean hasLabel() {
        // This is only meaningful after isValid, which limits the length to 2 or 3.
        return pathInfo.length > 2;
    }

    /**
     * Get the label as a string
     * @return the label, or the empty string if no label was given in the path
     */
    String getLabel() {
        if (!hasLabel()) {
            return "";
        }

        // We know the label contains only permitted characters.
        return pathInfo[1];
    }
}
