/*
 * Specializes the REST base for XML bodies handled by XStream. Outgoing objects are serialized
 * with toXML and sent as application/xml. Incoming bodies are decoded as UTF-8, parsed into an
 * EOMSWrapper and unwrapped into the requested type. Each service builds one XStream instance
 * lazily, registers the wrapper converter and the "eoms" alias on it, and then lets the subclass
 * finish the setup through initXStream.
 */
package com.welreren.oms.invoker.service.rest;

import com.welreren.oms.invoker.http.HttpClientBuilderFactory;
import com.welreren.oms.invoker.service.XStreamFactory;
import com.thoughtworks.xstream.XStream;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.io.entity.HttpEntities;
import org.apache.hc.core5.http.message.BasicClassicHttpRequest;
import org.jetbrains.annotations.NotNull;

public abstract class AbstractRestXMLService<E extends Exception> extends AbstractRestService<E>
{
    //----------------------------------------------------------------------------------------------
    //
    //  Fields
    //
    //==============================================================================================

    private XStream xStream;

    //==============================================================================================


    //----------------------------------------------------------------------------------------------
    //
    //  Constructor
    //
    //==============================================================================================

    public AbstractRestXMLService(@NotNull HttpClientBuilderFactory aHttpClientBuilderFactory,
                                  @NotNull URI                      aServiceUri,
                                  @NotNull String                   aUser,
                                  @NotNull String                   aPassword)
    {
        super(aHttpClientBuilderFactory, aServiceUri, aUser, aPassword);
    }

    //==============================================================================================


    //----------------------------------------------------------------------------------------------
    //
    //  setEntity()
    //
    //==============================================================================================

    @Override
    protected void setEntity(@NotNull BasicClassicHttpRequest aMethod, @NotNull Object aEntity)
    {
        // toXML writes the object graph to a String using the aliases and converters registered on
        // this service's instance, so initXStream decides the element names that are sent.
        aMethod.setEntity(HttpEntities.create(getXStream().toXML(aEntity), ContentType.APPLICATION_XML));
    }

    //==============================================================================================


    //----------------------------------------------------------------------------------------------
    //
    //  readResponse()
    //
    //==============================================================================================

    @SuppressWarnings("unchecked")
    @Override
    @NotNull
    protected <T> T readResponse(@NotNull HttpEntity aEntity,
                                 @NotNull Class<T>   responseClass) throws IOException
    {
        // The body is decoded as UTF-8 whatever charset the response declares. Closing the reader
        // when the block ends also closes the entity stream.
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(aEntity.getContent(), StandardCharsets.UTF_8)))
        {
            // The root must map to EOMSWrapper through the "eoms" alias, otherwise the cast throws
            // ClassCastException. Class.cast then checks the unwrapped content, so a reply holding
            // another type than requested also fails with ClassCastException. For example
            // <eoms><process>…</process></eoms> read with Process.class yields the Process.
            return responseClass.cast(((EOMSWrapper)getXStream().fromXML(reader)).getContent());
        }
    }

    //==============================================================================================


    //----------------------------------------------------------------------------------------------
    //
    //  initXStream()
    //
    //==============================================================================================

    protected abstract void initXStream(@NotNull XStream aXStream);

    //==============================================================================================


    //----------------------------------------------------------------------------------------------
    //
    //  getXStream()
    //
    //==============================================================================================

    @NotNull
    private synchronized XStream getXStream()
    {
        // Created on first use under the instance lock. The wrapper converter and the "eoms" alias are set
        // up before the subclass hook runs, so initXStream sees them already in place.
        if (xStream == null)
        {
            xStream = XStreamFactory.getXStream();
            xStream.registerConverter(new EOMSWrapperConverter());
            xStream.alias("eoms", EOMSWrapper.class);
            // Runs once per service, on the first send or read, after which the same configured
            // instance serves every request.
            initXStream(xStream);
        }

        return xStream;
    }

    //==============================================================================================

}
