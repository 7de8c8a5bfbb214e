/*
 * REST client for SystemService whose only served call is next(). next() posts to "system/id"
 * under the service URI and has the XML reply read into a SystemIdHolder. XStream is configured
 * with an alias and SystemIdConverter for that reply, and the exception factories wrap failures in
 * SystemServiceException.
 */
package com.welreren.oms.invoker.service.system;

import com.welreren.oms.invoker.http.HttpClientBuilderFactory;
import com.welreren.oms.invoker.service.rest.AbstractRestXMLService;
import com.welreren.oms.invoker.service.rest.SystemIdConverter;
import com.thoughtworks.xstream.XStream;

import java.net.URI;

import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.jetbrains.annotations.NotNull;

public class SystemServiceRest extends AbstractRestXMLService<SystemServiceException> implements SystemService {
    public SystemServiceRest(@NotNull HttpClientBuilderFactory aHttpClientBuilderFactory,
                             @NotNull URI aServiceUri,
                             @NotNull String aUsername,
                             @NotNull String aPassword) {
        super(aHttpClientBuilderFactory, aServiceUri, aUsername, aPassword);
    }

    /**
     * Synchronized, so concurrent callers on one instance send their requests one at a time.
     */
    @Override
    public synchronized long next() throws SystemServiceException {
        return execute(new HttpPost(this.serviceUri.resolve("system/id")), SystemIdHolder.class).getValue();
    }

    @Override
    protected void initXStream(@NotNull XStream aXStream) {
        aXStream.registerConverter(new SystemIdConverter());
        // Maps a root element named "id" to SystemIdHolder so execute can return that type.
        aXStream.alias("id", SystemIdHolder.class);
    }

    @Override
    protected @NotNull SystemServiceException createException(@NotNull String aReason) {
        return new SystemServiceException(aReason);
    }

    @Override
    protected @NotNull SystemServiceException createException(@NotNull Exception aReason) {
        return new SystemServiceException(aReason);
    }
}
