/*
 * Stores lock tokens as eoms_lock rows, each holding an id, a resource string and created and
 * expiry times, and looks them up by resource, expiry and id. A separate coarse lock comes from
 * row-locking id 1 of eoms_system_lock, the row createDB inserts, so callers can serialise lock
 * bookkeeping within one transaction. Id lists come from LongRowMapper and full tokens from
 * MySQLLockRowMapper; each DAO creates both mappers once and reuses them.
 */
package com.welreren.oms.invoker.dao.jdbc.mysql;

import com.welreren.oms.invoker.dao.jdbc.LongRowMapper;
import com.welreren.oms.invoker.service.lock.LockDAO;
import com.welreren.oms.invoker.service.lock.LockToken;

import java.util.Date;
import java.util.List;

public class MySQLLockDAO extends AbstractMySQLDAO
        implements LockDAO
{
    private LongRowMapper idMapper;
    private MySQLLockRowMapper lockMapper;

    public MySQLLockDAO()
    {
        this.idMapper = new LongRowMapper();

        this.lockMapper = new MySQLLockRowMapper();
    }
    public List<Long> select() throws Exception {
        return getTemplate().query("select id from eoms_lock", this.idMapper);
    }

    public List<Long> selectByResource(String aResourceID) throws Exception
    {
        return getTemplate().query("select id from eoms_lock where resource=?", this.idMapper, new Object[] { aResourceID });
    }

    public LockToken select(Long aID) throws Exception
    {
        // Returns null when no row has the id.
        List<LockToken> result = getTemplate().query("select id, created_time, resource, expires_time from eoms_lock where id=?", this.lockMapper, new Object[] { aID });

        return result.isEmpty() ? null : result.get(0);
    }

    public List<Long> selectExpired(Date aDate) throws Exception {
        // Uses a strict comparison, so a lock that expires exactly at aDate is not returned.
        return getTemplate().query("select id from eoms_lock where expires_time<?", this.idMapper, new Object[] { aDate });
    }

    public void getExclusiveLock()
            throws Exception
    {
        // The selected value is discarded; what matters is the FOR UPDATE row lock, which holds
        // until the enclosing transaction commits or rolls back.
        getTemplate().queryForObject("select id from eoms_system_lock where id=1 for update", Integer.class);
    }

    public void updateExpires(Long aID, Date aDate)
            throws Exception
    {
        getTemplate().update("update eoms_lock set expires_time = ? where id=?", new Object[] { aDate, aID });
    }

    public int count(String aResourceID)
            throws Exception
    {
        // Counts the tokens held on one resource; gives zero when there are none.
        return getTemplate().queryForObject("select count(*) from eoms_lock where resource=?", Integer.class, new Object[] { aResourceID })
                .intValue();
    }

    public void delete(Long aID)
            throws Exception
    {
        getTemplate().update("delete from eoms_lock where id=?", new Object[] { aID });
    }

    public void insert(long aID, String aResourceID, Date aCreated, Date aExpires)
            throws Exception
    {
        getTemplate().update("insert into eoms_lock (id,created_time,expires_time,resource) values(?, ?, ?, ?)", new Object[] { Long.valueOf(aID), aCreated, aExpires, aResourceID });
    }
}
