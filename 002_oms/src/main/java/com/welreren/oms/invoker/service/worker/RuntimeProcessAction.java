/*
 * Actions for a running process, each tied to a fixed integer code, with valueOf(int) turning a
 * code back into a constant.
 */
package com.welreren.oms.invoker.service.worker;

public enum RuntimeProcessAction {
    CONTINUE(10), ABORT(20), PAUSE(30);

    private int action;

    RuntimeProcessAction(int aAction) {
        action = aAction;
    }

    public int getAction() {
        return action;
    }

    /**
     * Overloads the enum's built-in valueOf(String); 20 gives ABORT, and any code other than 10,
     * 20 or 30, such as 25, throws IllegalArgumentException.
     */
    public static RuntimeProcessAction valueOf(int aInteger) {
        RuntimeProcessAction action;
        switch (aInteger) {
            case 10:
                action = CONTINUE;
                break;
            case 20:
                action = ABORT;
                break;
            case 30:
                action = PAUSE;
                break;
            default:
                throw new IllegalArgumentException("unknown action: " + aInteger);
        }
        return action;
    }
}
