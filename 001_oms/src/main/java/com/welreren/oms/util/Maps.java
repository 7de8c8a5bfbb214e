/*
 * Counts occurrences per key in a caller-supplied map: absent keys start at 1, and others increase
 * by one.
 */
package com.welreren.oms.util;

import java.util.Map;

public class Maps
{
    public static Map incrementInteger( Map aMap, String aKey )
    {
        Object obj = aMap.get( aKey );

        if ( obj == null )
            aMap.put( aKey, new Integer( 1 ) );
        else
            aMap.put( aKey, ((Integer)obj).intValue() + 1 );

        return aMap;
    }

}
