/*
 * Reply to a status update: a map from Long keys to RuntimeProcessAction values, plus a separate
 * default action.
 */
package com.welreren.oms.invoker.service.worker;

import java.util.Map;

public class UpdateResponse {
    private Map<Long, RuntimeProcessAction> actions;

    private RuntimeProcessAction defaultAction;

    public Map<Long, RuntimeProcessAction> getActions() {
        return actions;
    }

    public void setActions(Map<Long, RuntimeProcessAction> aActions) {
        actions = aActions;
    }

    public RuntimeProcessAction getDefaultAction() {
        return defaultAction;
    }

    public void setDefaultAction(RuntimeProcessAction aDefaultAction) {
        defaultAction = aDefaultAction;
    }
}
