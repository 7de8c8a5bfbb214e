/*
 * Command-line demo that loads the welrerenOMS schema into fresh registries. It prints each of the
 * three printer object classes on one LDAP-like line: its OID, superclasses, required attributes
 * and optional attributes.
 */
package com.welreren.oms.ldap.schema;

import java.util.Arrays;

import javax.naming.NamingException;

import org.apache.directory.server.core.schema.bootstrap.BootstrapRegistries;
import org.apache.directory.server.core.schema.bootstrap.BootstrapSchemaLoader;
import org.apache.directory.shared.ldap.schema.ObjectClass;
import org.apache.directory.shared.ldap.schema.SchemaObject;

/**
 * Loads the welrerenOMS schema (the loader adds its dependency, system) into BootstrapRegistries
 * and prints its three object classes.
 */
public class WelrerenOMSSchemaExample {
	public static void main(String[] args) throws NamingException {
		BootstrapRegistries registries = new BootstrapRegistries();
		new BootstrapSchemaLoader().load(Arrays.asList(new WelrerenOMSSchema()), registries);
		for (String name : new String[] { "printer", "printer-class", "printer-profile" }) {
			ObjectClass objectClass = registries.getObjectClassRegistry().lookup(name);
			System.out.println(name + " " + objectClass.getOid() + " SUP " + names(objectClass.getSuperClasses())
					+ " MUST " + names(objectClass.getMustList()) + " MAY " + names(objectClass.getMayList()));
		}
	}
	
	private static String names(SchemaObject[] aSchemaObjects) {
		StringBuilder names = new StringBuilder("(");
		for (SchemaObject schemaObject : aSchemaObjects) {
			// The separator is added only once text follows the opening parenthesis. Two names
			// give "( cn $ printer-name )", one gives "( top )", and an empty array gives "( )".
			names.append(names.length() > 1 ? " $ " : " ").append(schemaObject.getName());
		}
		return names.append(" )").toString();
	}
}
