package org.obleria.pkidm.action;

/**
 * Define the different status of the action in the Service Request. The
 * message key of a status is returned by toString().
 *
 */
public enum ServiceRequestActionStates {
    PENDING("msg.pending"),
    RUNNING("msg.running"),
    FAILED("msg.failed"),
    COMPLETED("msg.completed")
    ;

    private String message;

    ServiceRequestActionStates(String message) {
        this.message = message;
    }

    /**
     * Returns the message key such as "msg.pending"; name() still gives "PENDING".
     */
    @Override
    public String toString() {
        return message;
    }

}
