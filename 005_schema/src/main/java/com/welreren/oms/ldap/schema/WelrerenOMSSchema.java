package com.welreren.oms.ldap.schema;

import org.apache.directory.server.core.schema.bootstrap.AbstractBootstrapSchema;

/**
 * Names the WelrerenOMS*Producer classes of this package as the bootstrap schema "welrerenOMS",
 * so that ApacheDS's BootstrapSchemaLoader finds them. Its names (cn, top) come from "system".
 */
public class WelrerenOMSSchema extends AbstractBootstrapSchema {
	public WelrerenOMSSchema() {
		super("uid=admin,ou=system", "welrerenOMS", "com.welreren.oms.ldap.schema");
		setDependencies(new String[] { "system" });
	}
}
