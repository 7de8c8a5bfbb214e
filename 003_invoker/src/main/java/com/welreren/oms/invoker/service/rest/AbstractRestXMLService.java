/*
 * Adds XML handling with XStream: request objects are serialized to XML and sent as
 * application/xml, and responses are read as UTF-8 and unwrapped from an "eoms" root element. One
 * serializer is created lazily and shared, and subclasses register their own types through
 * initXStream.
 */
package com.welreren.oms.invoker.service.rest;

import com.welreren.oms.invoker.http.HttpClientBuilderFactory;
import com.welreren.oms.util.XStreamFactory;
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

public abstract class AbstractRestXMLService<E extends Exception>
  extends AbstractRestService<E>
{
  private XStream xStream;

  public AbstractRestXMLService(@NotNull HttpClientBuilderFactory aHttpClientBuilderFactory, @NotNull URI aServiceUri, @NotNull String aUser, @NotNull String aPassword)
  {
    super(aHttpClientBuilderFactory, aServiceUri, aUser, aPassword);
  }

  @Override
  protected void setEntity(@NotNull BasicClassicHttpRequest aMethod, @NotNull Object aEntity)
  {
    aMethod.setEntity(HttpEntities.create(getXStream().toXML(aEntity), ContentType.APPLICATION_XML));
  }

  @Override
  @NotNull
  protected <T> T readResponse(@NotNull HttpEntity aEntity, @NotNull Class<T> responseClass) throws IOException
  {
    try (final BufferedReader reader = new BufferedReader(new InputStreamReader(aEntity.getContent(), StandardCharsets.UTF_8))
    )
    {
      // The root must deserialize to EOMSWrapper; its content is then cast to the requested class,
      // and a type mismatch throws ClassCastException.
      return responseClass.cast(((EOMSWrapper) getXStream().fromXML(reader)).getContent());
    }
  }

  protected abstract void initXStream(@NotNull XStream aXStream);

  /**
   * Synchronized so that concurrent first calls create and initialize only one serializer, and
   * initXStream runs once, after the wrapper converter and alias are registered.
   */
  @NotNull
  private synchronized XStream getXStream()
  {
    if (null == xStream)
    {
      xStream = XStreamFactory.createSerializer();
      xStream.registerConverter(new EOMSWrapperConverter());
      xStream.alias("eoms", EOMSWrapper.class);

      initXStream(xStream);
    }
    return xStream;
  }

}
