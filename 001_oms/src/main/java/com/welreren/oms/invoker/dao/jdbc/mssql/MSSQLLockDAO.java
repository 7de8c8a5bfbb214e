/*
 * Reads and writes lock records through the shared template, each record holding an id, a
 * resource, and creation and expiry times. Records are found by id, by resource or by expiry.
 * getExclusiveLock locks the whole table so that a caller's checks and changes do not interleave
 * with other callers.
 */
package com.welreren.oms.invoker.dao.jdbc.mssql;

import com.welreren.oms.invoker.dao.jdbc.LockRowMapper;
import com.welreren.oms.invoker.dao.jdbc.LongRowMapper;
import com.welreren.oms.invoker.service.lock.LockDAO;
import com.welreren.oms.invoker.service.lock.LockToken;

import java.util.Date;
import java.util.List;

public class MSSQLLockDAO extends AbstractMSSQLDAO implements LockDAO {

	@Override
	public List<Long> select() throws Exception {
		return getTemplate().query("select id from lock", new LongRowMapper());
	}

	@Override
	public List<Long> selectByResource(final String aResourceID) throws Exception {
		return getTemplate().query("select id from lock where resource=?", new LongRowMapper(), aResourceID);
	}

	@Override
	public LockToken select(final Long aID) throws Exception {
		final List<LockToken> result = getTemplate().query("select id, created, resource, expires from lock where id=?", new LockRowMapper(), aID);
		return result.isEmpty() ? null : result.get(0);
	}

	@Override
	public List<Long> selectExpired(final Date aDate) throws Exception {
		// Strictly earlier: a lock expiring exactly at aDate is not returned.
		return getTemplate().query("select id from lock where expires<?", new LongRowMapper(), aDate);
	}

	@Override
	public void getExclusiveLock() throws Exception {
		// Reads rows only for the xlock and tablockx hints, which hold the whole table until the
		// transaction ends; the result is discarded.
		getTemplate().queryForList("select * from lock with (xlock, tablockx)");
	}

	@Override
	public void updateExpires(final Long aID, final Date aDate) throws Exception {
		getTemplate().update("update lock set expires = ? where id=?", aDate, aID);
	}

	@Override
	public int count(final String aResourceID) throws Exception {
		return getTemplate().queryForObject("select count(*) from lock where resource=?", Integer.class, aResourceID);
	}

	@Override
	public void delete(final Long aID) throws Exception {
		getTemplate().update("delete from lock where id=?", aID);
	}

	@Override
	public void insert(final long aID, final String aResourceID, final Date aCreated, final Date aExpires) throws Exception {
		// Binds created and expires before the resource to match the column list, not the
		// parameter order.
		getTemplate().update("insert into lock (id,created,expires,resource) values(?, ?, ?, ?)", aID, aCreated, aExpires, aResourceID);
	}

}
