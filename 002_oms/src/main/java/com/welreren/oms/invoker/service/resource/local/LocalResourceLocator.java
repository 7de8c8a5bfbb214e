package com.welreren.oms.invoker.service.resource.local;

import com.welreren.oms.invoker.service.resource.ResourceLocator;

/**
 * Names a file of the local store by its numeric id and file name, optionally tied to one system:
 * "local:id:file" or "local:system:id:file".
 */
public class LocalResourceLocator extends ResourceLocator {

    public static final String PREFIX = "local:";

    private String system;

    private final long id;

    private final String fileName;

    public LocalResourceLocator(long aID, String aFileName) {
        id = aID;
        fileName = aFileName;
    }

    public LocalResourceLocator system(String aSystem) {
        system = aSystem;
        return this;
    }

    public long getID() {
        return id;
    }

    public String getFileName() {
        return fileName;
    }

    @Override
    public String getSystem(String aDefault) {
        return system != null ? system : aDefault;
    }

    @Override
    public String toString() {
        return PREFIX + (system == null ? "" : system + ":") + id + ":" + fileName;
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
     * The file name is the text after the last colon. Before it stand the id, or the system and
     * the id. A destination without id, as UploadElement builds it ("local:system:file"), names
     * the system only and gives id 0.
     */
    public static LocalResourceLocator valueOf(String aStringRepresentation) {
        String string = aStringRepresentation.substring(PREFIX.length());
        int idx = string.lastIndexOf(':');
        String fileName = string.substring(idx + 1);
        String head = idx < 0 ? "" : string.substring(0, idx);
        int idxSystem = head.lastIndexOf(':');
        String system = idxSystem < 0 ? null : head.substring(0, idxSystem);
        String id = head.substring(idxSystem + 1);
        if (system == null && !id.matches("\\d+")) {
            system = id;
            id = "0";
        }
        LocalResourceLocator result = new LocalResourceLocator(Long.parseLong(id), fileName);
        return system == null || system.isEmpty() ? result : result.system(system);
    }
}
