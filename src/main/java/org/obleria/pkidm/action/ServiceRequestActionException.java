package org.obleria.pkidm.action;

/**
 *
 *
 * This  class is used to declare an exception for the implementation of the
 * ServiceRequestAction object.
 */
public class ServiceRequestActionException extends RuntimeException {

    private static final long serialVersionUID = 1021779437951950398L;

    /**
     * Unchecked, so executeImpl can throw it without declaring it. ServiceRequestSingleAction
     * reports it as FAILED.
     */
    public ServiceRequestActionException(String message) {
        super(message);
  }

  public  ServiceRequestActionException(String message, Throwable cause) {
        super(message, cause);
    }

}
