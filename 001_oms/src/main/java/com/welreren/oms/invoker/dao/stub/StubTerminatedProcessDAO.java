/*
 * No-op implementation of TerminatedProcessDAO. Writes, deletes and reset discard their input, and
 * every lookup returns null, zero or a new empty list, so callers always see an empty store. Lock
 * acquisition, ID generation and the unpaged load throw instead, so code paths that depend on them
 * fail at once.
 */
package com.welreren.oms.invoker.dao.stub;

import com.welreren.oms.invoker.service.process.Process;
import com.welreren.oms.invoker.service.process.ProcessStatus;
import com.welreren.oms.invoker.service.process.TerminatedProcessDAO;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class StubTerminatedProcessDAO implements TerminatedProcessDAO {
		
	@Override
	public void delete(long aID) throws Exception {
	}

	@Override
	public void insert(Process aProcess) throws Exception {
	}

	@Override
	public void update(Process aProcess) throws Exception {
	}

	@Override
	public Process selectByID(long aID) throws Exception {
		// No record is ever stored, so every ID lookup misses and callers must handle the null.
		return null;
	}

	@Override
	public boolean getExclusiveLock(long aID) throws Exception {
		// Exclusive locking has no meaning without storage; the RuntimeException makes any caller
		// that needs the lock fail immediately.
		throw new RuntimeException("unsupported method");
	}

	public long nextID() throws Exception {
		throw new RuntimeException("unsupported method");
	}

	public List<Long> iterate(String aResourceID) throws Exception {
		// A new list is created on each call, so a caller may modify it without affecting later
		// results.
		return new ArrayList<Long>();
	}

	@Override
	public List<Long> iterate() throws Exception {
		return new ArrayList<Long>();
	}

	@Override
	public List<Process> load(int aOffset, int aRecordsNumber) throws Exception {
		return new ArrayList<Process>();
	}

	@Override
	public List<Process> load() throws Exception {
		// The unpaged variant is refused even in the stub, which keeps callers on load(offset,
		// count); this stub answers that call with an empty page.
		throw new UnsupportedOperationException("this call could lead to out-of-memory on the heavy-loaded systems -> please use load via offsets");
	}

	@Override
	public void deleteByTerminatedDate(Date aTerminated) throws Exception {
	}

	@Override
	public long count() throws Exception {
		// Zero matches the empty pages returned by load and the select methods.
		return 0;
	}

	@Override
	public void reset() throws Exception {
	}

	@Override
	public List<Process> selectByIDLike(long aID, int aLimit) throws Exception {
		return new ArrayList<Process>();
	}

	@Override
	public List<Process> selectByOrderedTimestamp(int aLimit) throws Exception {
		return new ArrayList<Process>();
	}

	@Override
	public List<Process> selectForTimeInterval(ProcessStatus aStatus, long aStartTimestamp, long aEndTimestamp, int aOffset,
			int aRecordsNumber) throws Exception {
		return new ArrayList<Process>();
	}
	
}
