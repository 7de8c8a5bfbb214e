/*
 * Resource properties that supply their own content stream; the fetcher calls getFileName, then
 * open, and always close.
 */
package com.welreren.oms.invoker.service.resource;

import java.io.InputStream;

public abstract class ResourceInputStreamHandler extends ResourceProperties {
    public abstract String getFileName() throws Exception;
    public abstract InputStream open() throws Exception;
    public abstract void close();
}
