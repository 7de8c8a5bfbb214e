package com.welreren.oms.invoker.service.process;

import java.util.Date;

/**
 * Specialization of process dao.
 * This layer introduces terminated process specific operations.
 */
public interface TerminatedProcessDAO extends ProcessDAO
{
    void deleteByTerminatedDate(Date aDate) throws Exception;
}
