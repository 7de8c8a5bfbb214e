/*
 * Flattens the property sources that a Spring placeholder configurer has applied into one
 * Properties object, built once in the constructor; getProperties returns that same instance on
 * each call.
 */
package com.welreren.oms.invoker.service.resource;

import com.welreren.oms.invoker.spring.EOMSPropertiesProvider;

import java.util.Arrays;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.core.env.EnumerablePropertySource;

public class PropertiesLoader implements EOMSPropertiesProvider {
	protected Log log;
	@NotNull private final Properties properties;
	
	public PropertiesLoader(@NotNull final PropertySourcesPlaceholderConfigurer aPropertyResolver) {
		log = LogFactory.getLog(getClass());
		properties = new Properties();
		// Only enumerable sources can list their names, so other sources are skipped. A name found
		// in several sources keeps the value of the last source iterated.
		// getAppliedPropertySources needs the configurer to have processed the bean factory
		// already.
		aPropertyResolver.getAppliedPropertySources().stream().forEach(
				aPropertySource -> {
					if(aPropertySource instanceof EnumerablePropertySource) {
						Arrays.stream(((EnumerablePropertySource)aPropertySource).getPropertyNames()).forEach(
								aPropertyName -> {
									properties.put(aPropertyName, aPropertySource.getProperty(aPropertyName));
								}
						);
					}
				}
		);
	}
	
	@Override
	@NotNull
	public Properties getProperties() {
		return properties;
	}
}
