package com.welreren.oms.invoker.service.lock;

import java.io.Serializable;
import java.util.Date;

/**
 *
 * The lock token is returned after acquring the lock.
 *
 */

public class LockToken implements Serializable {

    /** serial version UID */
    private static final long serialVersionUID = 1L;

    /** lock ID */
    private long id;

    /** ID of the resource this lock was obtained for */
    private String resourceID;

    /** create date/time */
    private Date created;

    /** expiration date/time */
    private Date expires;

    /**
     *
     * @return create date/time
     */
    public Date getCreated() {
        // Dates are stored and returned as given, not copied, so changing a returned Date changes
        // the token itself.
        return created;
    }

    public void setCreated(Date aCreated) {
        created = aCreated;
    }

    /**
     *
     * @return lock ID assigned by the lock service
     */
    public long getID() {
        return id;
    }

    public void setID(long aID) {
        id = aID;
    }

    /**
     *
     * @return ID of the resource for which the lock was obtained
     */
    public String getResourceID() {
        return resourceID;
    }

    public void setResourceID(String aResourceID) {
        resourceID = aResourceID;
    }

    /**
     *
     * @return expiration date/time
     */
    public Date getExpires() {
        return expires;
    }

    public void setExpires(Date aExpires) {
        expires = aExpires;
    }

    /**
     * Format is ID, colon, resource ID: ID 42 for resource "r1" gives "42:r1".
     * UnknownLockException uses this form in its message.
     */
    public String toString() {
        return id + ":" + resourceID;
    }
}
