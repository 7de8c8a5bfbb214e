package com.welreren.oms.invoker.service.lock;

import java.util.Date;
import java.util.List;

/**
 *
 * Lock data access object.
 *
 */

public interface LockDAO {

    /**
     * Obtains exclusice lock.
     */
    void getExclusiveLock() throws Exception;

    /**
     * Returns number of locks obtained for the specified resource.
     *
     * @param aResourceID
     * @return number of locks
     * @throws Exception
     */
    int count(String aResourceID) throws Exception;

    /**
     * Insers lock.
     *
     * @param aID
     *            the lock identifier
     * @param aResourceID
     * @param aCreate
     *            the date/time the lock is inserted
     * @param aExpires
     *            the date/tiem the lock expires
     * @throws Exception
     */
    void insert(long aID, String aResourceID, Date aCreate, Date aExpires) throws Exception;

    /**
     * Updates lock expale field.
     *
     * @param aTokenID
     * @param aExpires
     * @throws Exception
     */
    void updateExpires(Long aTokenID, Date aExpires) throws Exception;

    /**
     * Deletes the specified lock.
     *
     * @param aTokenID
     * @throws Exception
     */
    void delete(Long aTokenID) throws Exception;

    /**
     * Loads the specified lock token.
     *
     * @param aTokenID
     * @return the lock token
     * @throws Exception
     */
    LockToken select(Long aTokenID) throws Exception;

    /**
     * Returns ID of all locks.
     *
     * @return list of IDs
     */
    List<Long> select() throws Exception;

    /**
     * Returns IDs of all locks for the specified resource.
     *
     * @param aResourceID
     *            the resource ID
     * @return list of IDs
     */
    List<Long> selectByResource(String aResourceID) throws Exception;

    /**
     * Returns IDs of the expired locks.
     *
     * @param aExpires
     * @return list of IDs
     */
    List<Long> selectExpired(Date aExpires) throws Exception;

}
