/*
 * Builds a Properties object from a required defaults resource plus optional custom resources,
 * dropping custom locations that still hold an unresolved ${ placeholder or do not exist. Defaults
 * are stored as the local properties, while accepted custom locations are handed to
 * PropertiesFactoryBean and raise a flag. When Spring later calls mergeProperties, that flag
 * together with replaceDefaultProperties decides whether the defaults take part in the merge.
 */
package com.welreren.oms.invoker.spring;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.config.PropertiesFactoryBean;
import org.springframework.core.io.Resource;

public class EOMSPropertiesFactoryBean
       extends PropertiesFactoryBean
{

    //constructors /////////////////////////////////////////////////////////////////////////////////

    public EOMSPropertiesFactoryBean()
    {
    }

    //public methods ///////////////////////////////////////////////////////////////////////////////

    public void setDefaultPropertiesLocation( Resource aDefaultPropertiesLocation )
                throws Exception
    {
        // read default properties
        Properties props = new Properties();

        try
        {
            try ( InputStream in = aDefaultPropertiesLocation.getInputStream() )
            {
                props.load( in );
            }
        }
        catch ( Exception e )
        {
            // Any load failure, including a missing resource, is rethrown with the resource
            // description, so bean creation stops.
            throw new Exception( "cannot read default properties from[" + aDefaultPropertiesLocation.toString() + "]", e );
        }

        this.setProperties( props );
        this.log.info( "default properties successfully read" );
    }

    public void setLocation( Resource aLocation )
    {
        // A location whose text still contains ${ means its placeholder was not resolved; such a
        // location, or a missing file, leaves only the defaults in use.
        if ( aLocation.toString().contains( "${" ) || !aLocation.exists() )
        {
            this.log.warn( "system property not found - using only default properties" );
            return;
        }

        super.setLocation( aLocation );

        this.customPropertiesAvailable = true;
        this.log.info( "default properties overridden by custom properties["
                       + aLocation.toString() + "]"
        );
    }

    public void setLocations( Resource[] aLocations )
    {
        List<Resource> resources = new ArrayList<Resource>();

        for ( Resource next : aLocations )
        {
            if ( next.toString().contains( "${" ) || !next.exists() )
            {
                this.log.warn( "system property contained in[" + next.toString() + "] not found - skipped this entry" );
                continue;
            }

            resources.add( next );
            this.log.info( "default properties overridden by custom properties["
                           + next.toString() + "]" );
        }

        Resource[] resourceArray = resources.toArray( new Resource[0] );

        // If every entry was skipped, the parent keeps no custom locations and the flag stays
        // false.
        if ( resourceArray.length > 0 )
        {
            super.setLocations( resourceArray );
            this.customPropertiesAvailable = true;
        }
    }

    protected Properties mergeProperties() throws IOException
    {
        // With the flag set, dropping the local defaults leaves only the custom files. Otherwise
        // Spring's default order loads local properties first and lets files override them:
        // defaults a=1,b=2 with custom a=3 give a=3,b=2, or only a=3 when replacing.
        if ( this.replaceDefaultProperties
             && this.customPropertiesAvailable )
        {
            this.setProperties( null );
        }

        return super.mergeProperties();
    }

    //setters //////////////////////////////////////////////////////////////////////////////////////

    public void setReplaceDefaultProperties( boolean aReplaceDefaultProperties )
    {
        this.replaceDefaultProperties = aReplaceDefaultProperties;
    }

    //member //////////////////////////////////////////////////////////////////////////////////////

    protected Log log = LogFactory.getLog( this.getClass() );
    private boolean replaceDefaultProperties;
    private boolean customPropertiesAvailable;

}
