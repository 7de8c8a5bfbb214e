package com.welreren.oms.invoker.service.resource;

import java.util.HashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Resource properties - properties might be used to describe resource and so on. Mapped to JavaScript-like properties
 * (any object assign by key).
 */
public class ResourceProperties extends HashMap<String, Object> {
    private static final long serialVersionUID = 1L;

    /** url which is used as endpoint for resource access (output only) */
    public static final String URL = "url";

    /** name of resource's file (output only) */
    public static final String FILE_NAME = "file-name";

    /**
     * Often there are different protocols or paths to get or store resources. In this case porperties available startig
     * from infix (as prefix)
     */
    public static final String HTTP_POST = "http-post";

    /**
     * String based properties stored into single property, while value of those properties separated by new line
     */
    public static final String POST_PROPERTIES = "post-properties";

    /**
     * getProperty returns NULL if property is absent
     * 
     * @param aKey key for property
     * @return string form of the property's value, NULL when property is absent
     */
    public @Nullable String getProperty(@NotNull String aKey) {
        Object obj = get(aKey);

        // Non-string values are returned as toString(); a java.net.URL stored under URL comes back
        // as its text. An absent key and a null value both give null.
        return (obj != null) ? obj.toString() : null;
    }
}
