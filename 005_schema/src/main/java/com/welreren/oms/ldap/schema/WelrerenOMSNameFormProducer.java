/*
 * Declares a name form producer for the bootstrap schema; the constructor passes
 * NAME_FORM_PRODUCER to the base class.
 */
package com.welreren.oms.ldap.schema;

import javax.naming.NamingException;

import org.apache.directory.server.core.schema.bootstrap.AbstractBootstrapProducer;
import org.apache.directory.server.core.schema.bootstrap.BootstrapRegistries;
import org.apache.directory.server.core.schema.bootstrap.ProducerCallback;
import org.apache.directory.server.core.schema.bootstrap.ProducerTypeEnum;

public class WelrerenOMSNameFormProducer extends AbstractBootstrapProducer {
	public WelrerenOMSNameFormProducer() {
		super(ProducerTypeEnum.NAME_FORM_PRODUCER);
	}
	/**
	 * Never invokes the callback, so this class adds no name forms to the bootstrap registries.
	 */
	public void produce(BootstrapRegistries registries, ProducerCallback cb) throws NamingException {
		
	}
}
