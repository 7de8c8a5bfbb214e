package com.welreren.oms.invoker.service.process;

/**
 * Specialization of process dao.
 */
public interface ScheduledProcessDAO extends ProcessDAO
{
}
