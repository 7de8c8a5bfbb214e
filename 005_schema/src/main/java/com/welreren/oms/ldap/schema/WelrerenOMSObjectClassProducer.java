/*
 * Builds three structural object classes, named printer-class, printer-profile and printer, and
 * hands each one to the bootstrap callback under its OID. For each class, produce sets the
 * obsolete flag and the type, then the superclasses, required attributes, optional attributes and
 * names, and reports the class last. One object variable and one string list are reused for all
 * three classes.
 */
package com.welreren.oms.ldap.schema;

import java.util.ArrayList;
import java.util.Collection;

import javax.naming.NamingException;

import org.apache.directory.server.core.schema.bootstrap.AbstractBootstrapProducer;
import org.apache.directory.server.core.schema.bootstrap.BootstrapRegistries;
import org.apache.directory.server.core.schema.bootstrap.ProducerCallback;
import org.apache.directory.server.core.schema.bootstrap.ProducerTypeEnum;
import org.apache.directory.shared.ldap.schema.ObjectClassTypeEnum;

public class WelrerenOMSObjectClassProducer extends AbstractBootstrapProducer {
	
	/**
	 * Tags this producer with the object class type through the base constructor.
	 */
	public WelrerenOMSObjectClassProducer() {
		super(ProducerTypeEnum.OBJECT_CLASS_PRODUCER);
	}
	
	public void produce(BootstrapRegistries registries, ProducerCallback cb) throws NamingException {
		// The single scratch list is shared by every setter call below; it is cleared before each
		// fill so one id list never carries over into the next.
		Collection<String> list = new ArrayList<String>();
		BootstrapObjectClass objectClass;		
	
	    objectClass = newObjectClass("1.3.6.1.4.1.19493.2.8", registries);
	    objectClass.setObsolete(false);
	    objectClass.setType( ObjectClassTypeEnum.STRUCTURAL );
		list.clear();
		list.add("top");
		// Passing EMPTY to toArray makes it return a String array, which is the form the setters
		// take for ids.
		objectClass.setSuperClassIds( list.toArray(EMPTY) );
		list.clear();
		list.add("cn");
		objectClass.setMustListIds( list.toArray(EMPTY) );
		list.clear();
		list.add("printer-property");
		objectClass.setMayListIds( list.toArray(EMPTY) );
		list.clear();
		list.add("printer-class");
		objectClass.setNames( list.toArray(EMPTY) );
	    // Reported only after every setter has run, so the callback receives the fully configured
	    // class; the OID passed here is the same string given to newObjectClass.
	    cb.schemaObjectProduced( this, "1.3.6.1.4.1.19493.2.8", objectClass );
	
	    objectClass = newObjectClass("1.3.6.1.4.1.19493.2.9", registries);
	    objectClass.setObsolete(false);
	    objectClass.setType( ObjectClassTypeEnum.STRUCTURAL );
		list.clear();
		list.add("top");
		objectClass.setSuperClassIds( list.toArray(EMPTY) );
		list.clear();
		list.add("cn");
		objectClass.setMustListIds( list.toArray(EMPTY) );
		list.clear();
		list.add("printer-property");
		objectClass.setMayListIds( list.toArray(EMPTY) );
		list.clear();
		list.add("printer-profile");
		objectClass.setNames( list.toArray(EMPTY) );
	    cb.schemaObjectProduced( this, "1.3.6.1.4.1.19493.2.9", objectClass );
	
	    // Unlike the two classes above, which require only cn, printer requires three attributes
	    // and allows printer-property alongside location and make-and-model.
	    objectClass = newObjectClass("1.3.6.1.4.1.19493.2.7", registries);
	    objectClass.setObsolete(false);
	    objectClass.setType( ObjectClassTypeEnum.STRUCTURAL );
		list.clear();
		list.add("top");
		objectClass.setSuperClassIds( list.toArray(EMPTY) );
		list.clear();
		list.add("printer-name");
		list.add("printer-current-profile");
		list.add("printer-class-reference");
		objectClass.setMustListIds( list.toArray(EMPTY) );
		list.clear();
		list.add("printer-location");
		list.add("printer-make-and-model");
		list.add("printer-property");
		objectClass.setMayListIds( list.toArray(EMPTY) );
		list.clear();
		list.add("printer");
		objectClass.setNames( list.toArray(EMPTY) );
	    cb.schemaObjectProduced( this, "1.3.6.1.4.1.19493.2.7", objectClass );
	
	}
	
}
