package com.welreren.oms.invoker.service.process;

/**
 * Life stage of a process: scheduled, then active while a worker runs it, then terminated.
 */
public enum ProcessStatus {
   SCHEDULED, ACTIVE, TERMINATED
}
