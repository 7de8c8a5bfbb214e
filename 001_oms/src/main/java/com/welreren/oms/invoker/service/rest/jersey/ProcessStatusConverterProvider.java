/*
 * Lets JAX-RS convert query strings into ProcessStatus values for resource parameters, such as
 * status on the process list. Matching ignores case and accepts three words, of which "activated"
 * maps to ACTIVE. Any other text leads to a NullPointerException.
 */
package com.welreren.oms.invoker.service.rest.jersey;

import com.welreren.oms.invoker.service.process.ProcessStatus;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.ext.ParamConverter;
import javax.ws.rs.ext.ParamConverterProvider;
import javax.ws.rs.ext.Provider;

@Provider
public class ProcessStatusConverterProvider implements ParamConverterProvider
{
    private static class ProcessStatusConverter implements ParamConverter<ProcessStatus>
    {
        @Override
        public ProcessStatus fromString(String aString)
        {
            // An absent query parameter comes as null: the resource answers it with an empty list.
            if (aString == null)
                return null;
            else if (aString.equalsIgnoreCase("scheduled"))
                return ProcessStatus.SCHEDULED;
            else if (aString.equalsIgnoreCase("activated"))
                return ProcessStatus.ACTIVE;
            else if (aString.equalsIgnoreCase("terminated"))
                return ProcessStatus.TERMINATED;
            
            // Reached for any unmatched text, for example "running". Throwing null raises a
            // NullPointerException.
            throw null;
        }

        @Override
        public String toString(ProcessStatus aStatus)
        {
            // Converts back with the enum's own toString, not with the words accepted by
            // fromString.
            return aStatus.toString();
        }
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T> ParamConverter<T> getConverter(
          Class<T> aClass,
          Type aType,
          Annotation[] aAnnotations)
    {
      // Only ProcessStatus gets a converter. Returning null for other types leaves their
      // conversion to other providers or to the JAX-RS defaults.
      if (aClass.equals(ProcessStatus.class))
        return (ParamConverter<T>)new ProcessStatusConverter();

      return null;
    }
}
