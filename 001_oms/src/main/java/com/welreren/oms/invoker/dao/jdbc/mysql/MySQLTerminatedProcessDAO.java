/*
 * Binds process storage to the eoms_terminated_process table, tags mapped rows TERMINATED, and
 * sorts selectByOrderedTimestamp results with the most recently terminated first.
 */
package com.welreren.oms.invoker.dao.jdbc.mysql;

import com.welreren.oms.invoker.service.process.ProcessStatus;
import com.welreren.oms.invoker.service.process.TerminatedProcessDAO;

import java.util.Date;

public class MySQLTerminatedProcessDAO extends MySQLAbstractProcessDAO
        implements TerminatedProcessDAO
{
    public MySQLTerminatedProcessDAO()
    {
        setTableName("eoms_terminated_process");
        setOrderByTimestamp("terminated_time  desc");
        setProcessRowMapper(new MySQLProcessRowMapper(ProcessStatus.TERMINATED));
    }

    public void deleteByTerminatedDate(Date aTerminated)
            throws Exception
    {
        // Removes rows terminated strictly before aTerminated; rows at exactly that time stay.
        getTemplate().update("delete from " + getTableName() + " where " + "terminated_time" + "<?", new Object[] { aTerminated });
    }
}
