/*
 * Declares a matching rule producer for the bootstrap schema; the constructor passes
 * MATCHING_RULE_PRODUCER to the base class.
 */
package com.welreren.oms.ldap.schema;

import javax.naming.NamingException;

import org.apache.directory.server.core.schema.bootstrap.AbstractBootstrapProducer;
import org.apache.directory.server.core.schema.bootstrap.BootstrapRegistries;
import org.apache.directory.server.core.schema.bootstrap.ProducerCallback;
import org.apache.directory.server.core.schema.bootstrap.ProducerTypeEnum;

public class WelrerenOMSMatchingRuleProducer extends AbstractBootstrapProducer {
	public WelrerenOMSMatchingRuleProducer() {
		super(ProducerTypeEnum.MATCHING_RULE_PRODUCER);
	}
	/**
	 * Leaves the callback untouched, so the registries get no matching rules from this class.
	 */
	public void produce(BootstrapRegistries registries, ProducerCallback cb) throws NamingException {
		
	}
}
