/*
 * Supplies ApacheDS's bootstrap loader with six printer attribute types when it runs this
 * producer. produce passes each OID and name to one helper. The helper builds a
 * BootstrapAttributeType with shared case-insensitive directory-string matching and hands it back
 * through the callback. A boolean picks between two forms: single-valued with a 127-character
 * length, or multi-valued with length -1.
 */
package com.welreren.oms.ldap.schema;

import javax.naming.NamingException;

import org.apache.directory.server.core.schema.bootstrap.AbstractBootstrapProducer;
import org.apache.directory.server.core.schema.bootstrap.BootstrapRegistries;
import org.apache.directory.server.core.schema.bootstrap.ProducerCallback;
import org.apache.directory.server.core.schema.bootstrap.ProducerTypeEnum;
import org.apache.directory.shared.ldap.schema.UsageEnum;

public class WelrerenOMSAttributeTypeProducer extends AbstractBootstrapProducer {
	
	public WelrerenOMSAttributeTypeProducer() {
		// The producer type is what makes the loader treat this class as producing attribute
		// types.
		super(ProducerTypeEnum.ATTRIBUTE_TYPE_PRODUCER);
	}
	
	/**
	 * Produces the attribute types the object classes name besides cn: printer-name,
	 * printer-location and printer-make-and-model as RFC 3712 defines them (single-valued
	 * directory strings of up to 127 characters), and the other three as multi-valued directory
	 * strings numbered after the object classes in this schema's arc.
	 */
	public void produce(BootstrapRegistries registries, ProducerCallback cb) throws NamingException {
		produceAttributeType(registries, cb, "1.3.18.0.2.4.1135", "printer-name", true);
		produceAttributeType(registries, cb, "1.3.18.0.2.4.1136", "printer-location", true);
		produceAttributeType(registries, cb, "1.3.18.0.2.4.1138", "printer-make-and-model", true);
		produceAttributeType(registries, cb, "1.3.6.1.4.1.19493.2.10", "printer-current-profile", false);
		produceAttributeType(registries, cb, "1.3.6.1.4.1.19493.2.11", "printer-class-reference", false);
		produceAttributeType(registries, cb, "1.3.6.1.4.1.19493.2.12", "printer-property", false);
	}
	
	/**
	 * aRfc3712 sets both single-valuedness and the length, so every RFC 3712 type gets 127 and
	 * every other type gets -1.
	 */
	private void produceAttributeType(BootstrapRegistries aRegistries, ProducerCallback aCallback, String anOid, String aName, boolean aRfc3712) throws NamingException {
		BootstrapAttributeType attributeType = newAttributeType(anOid, aRegistries);
		// All six types are user-modifiable, user-application attributes that are neither
		// collective nor obsolete.
		attributeType.setCanUserModify(true);
		attributeType.setSingleValue(aRfc3712);
		attributeType.setCollective(false);
		attributeType.setObsolete(false);
		attributeType.setLength(aRfc3712 ? 127 : -1);
		attributeType.setUsage(UsageEnum.USERAPPLICATIONS);
		attributeType.setEqualityId("caseIgnoreMatch");
		attributeType.setSubstrId("caseIgnoreSubstringsMatch");
		// This is the directory string syntax named in produce's comment; equality and substring
		// matching both ignore case.
		attributeType.setSyntaxId("1.3.6.1.4.1.1466.115.121.1.15");
		attributeType.setNames(new String[] { aName });
		// The type is handed back under its OID, the same string given to newAttributeType.
		aCallback.schemaObjectProduced(this, anOid, attributeType);
	}
	
}
