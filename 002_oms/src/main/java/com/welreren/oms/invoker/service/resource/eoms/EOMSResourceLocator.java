package com.welreren.oms.invoker.service.resource.eoms;

import com.welreren.oms.invoker.service.resource.ResourceLocator;

/**
 * Names one item of an EOMS storage by its id, optionally tied to one storage system:
 * "eoms:id" or "eoms:storage:id".
 */
public class EOMSResourceLocator extends ResourceLocator {

    public static final String PREFIX = "eoms:";

    private String storage;

    private final String id;

    public EOMSResourceLocator(String aID) {
        id = aID;
    }

    public EOMSResourceLocator storage(String aStorage) {
        storage = aStorage;
        return this;
    }

    public String getID() {
        return id;
    }

    @Override
    public String getSystem(String aDefault) {
        return storage != null ? storage : aDefault;
    }

    @Override
    public String toString() {
        return storage == null ? PREFIX + id : PREFIX + storage + ":" + id;
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public boolean equals(Object aOther) {
        return aOther != null && aOther.getClass() == getClass() && aOther.toString().equals(toString());
    }

    /**
     * The id is the text after the last colon, the storage (if any) the text between the prefix
     * and that colon. An empty storage, as in "eoms::id", means none.
     */
    public static EOMSResourceLocator valueOf(String aStringRepresentation) {
        String string = aStringRepresentation.substring(PREFIX.length());
        int idx = string.lastIndexOf(':');
        EOMSResourceLocator result = new EOMSResourceLocator(string.substring(idx + 1));
        return idx > 0 ? result.storage(string.substring(0, idx)) : result;
    }
}
