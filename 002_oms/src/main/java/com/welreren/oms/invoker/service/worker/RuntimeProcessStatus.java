package com.welreren.oms.invoker.service.worker;

/**
 * Lifecycle states of a runtime process, each tied to a fixed integer code read by getStatus.
 * valueOf(int) maps a code back to its constant, and ProcessConsumer reports TERMINATED through
 * ProcessUpdate.
 */
public enum RuntimeProcessStatus {
    /**
     * Process is not yet started
     */
    NOT_STARTED(10),

    /**
     * Process is started and running
     */
    RUNNING(20),

    /**
     * Process is done
     */
    TERMINATED(30),

    /**
     * Process waits for action
     */
    IDLE(40);

    private static final long serialVersionUID = 1L;
    private final int status;

    RuntimeProcessStatus(int aStatus) {
        status = aStatus;
    }

    public int getStatus() {
        return status;
    }

    /**
     * 30 gives TERMINATED; an unknown code throws a plain RuntimeException, not the
     * IllegalArgumentException that RuntimeProcessAction.valueOf throws.
     */
    public static RuntimeProcessStatus valueOf(int aInteger) {
        RuntimeProcessStatus status;
        switch (aInteger) {
            case 10:
                status = NOT_STARTED;
                break;
            case 20:
                status = RUNNING;
                break;
            case 30:
                status = TERMINATED;
                break;
            case 40:
                status = IDLE;
                break;
            default:
                throw new RuntimeException("unknown status: " + aInteger);
        }
        return status;
    }
}
