/*
 * Stores lock tokens in the lock table, one row per lock id holding its resource, its creation
 * time and its expiry. Callers look locks up by id, by resource or by expiry time, extend
 * expiries, and insert and delete rows. getExclusiveLock locks the whole table for the current
 * transaction, so a sequence of these calls can run without concurrent changes to the table.
 */
package com.welreren.oms.invoker.dao.jdbc.derby;

import com.welreren.oms.invoker.dao.jdbc.LockRowMapper;
import com.welreren.oms.invoker.dao.jdbc.LongRowMapper;
import com.welreren.oms.invoker.service.lock.LockDAO;
import com.welreren.oms.invoker.service.lock.LockToken;

import java.util.Date;
import java.util.List;

public class DerbyLockDAO extends AbstractDerbyDAO implements LockDAO {

	@Override
	public List<Long> select() throws Exception {
		return getTemplate().query("select id from lock", new LongRowMapper());
	}

	@Override
	public List<Long> selectByResource(String aResourceID) throws Exception {
		return getTemplate().query("select id from lock where resource=?", new LongRowMapper(), new Object[] { aResourceID });
	}

	@Override
	public LockToken select(Long aID) throws Exception {
		List<LockToken> result = getTemplate().query("select id, created, resource, expires from lock where id=?", new LockRowMapper(), new Object[] { aID });
		// Returns null when no row has that id.
		return result.isEmpty() ? null : result.get(0);
	}

	@Override
	public List<Long> selectExpired(Date aDate) throws Exception {
		// The comparison is strict: a lock expiring exactly at aDate is not returned.
		return getTemplate().query("select id from lock where expires<?", new LongRowMapper(), new Object[] { aDate });
	}

	@Override
	public void getExclusiveLock() throws Exception {
		// Derby holds the table lock until the current transaction ends.
		int cnt = getTemplate().update("lock table lock in exclusive mode");
		if (cnt < 0)
			throw new Exception("can't get exclusive lock");
	}

	@Override
	public void updateExpires(Long aID, Date aDate) throws Exception {
		getTemplate().update("update lock set expires = ? where id=?", new Object[] { aDate, aID });
	}

	@Override
	public int count(String aResourceID) throws Exception {
		return getTemplate().queryForObject("select count(*) from lock where resource=?", Integer.class, new Object[] { aResourceID });
	}

	@Override
	public void delete(Long aID) throws Exception {
		getTemplate().update("delete from lock where id=?", new Object[] { aID });
	}

	@Override
	public void insert(final long aID, final String aResourceID, final Date aCreated, final Date aExpires) throws Exception {
		// Parameters follow the column list rather than the argument order, so the resource binds
		// last.
		getTemplate().update("insert into lock (id,created,expires,resource) values(?, ?, ?, ?)", new Object[] { aID, aCreated, aExpires, aResourceID });
	}

}
