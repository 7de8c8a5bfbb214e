/*
 * Holds one Date per thread; setting null removes the entry, so later getDate calls on that thread
 * return null.
 */
package com.welreren.oms.invoker.service.process;

import java.util.Date;

public class ProcessUpdateContextHolder
{
    private static final ThreadLocal<Date> DATE = new ThreadLocal<>();

    public static Date getDate()
    {
        return DATE.get();
    }

    public static void setDate(Date date)
    {
        if (date == null)
        {
            DATE.remove();
        }
        else
        {
            DATE.set(date);
        }
    }
}
