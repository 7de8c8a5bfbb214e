/*
 * Supplies the helpers that XStream converters in this package share: writing a child node for a
 * process status, a date or a string, parsing dates back, and formatting averages with at most
 * four decimals. Dates pass through one lazily created SimpleDateFormat with the pattern
 * dd.MM.yyyy HH:mm:ss, which addDate and parseDate use only while holding the converter's lock.
 * Subclasses still implement canConvert, marshal and unmarshal and call these helpers while they
 * walk the node tree.
 */
package com.welreren.oms.invoker.service.rest;

import com.welreren.oms.invoker.service.process.ProcessStatus;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractConverter implements Converter
{
    /**
     * SimpleDateFormat keeps mutable state while it formats or parses. Calls on the same converter
     * share this instance, so they synchronize on the converter.
     */
    private SimpleDateFormat dateFormat;

    /**
     * Format of the monitor averages, e.g. 1.23456 as "1.2346"; like dateFormat not thread-safe.
     */
    private DecimalFormat averageDecimalFormat;

    //----------------------------------------------------------------------------------------------
    //
    //  Constants
    //
    //==============================================================================================

    public static final String TIMESTAMP_FORMAT = "dd.MM.yyyy HH:mm:ss";

    //==============================================================================================


    //----------------------------------------------------------------------------------------------
    //
    //  getSimpleDateFormat()
    //
    //==============================================================================================

    @NotNull
    private SimpleDateFormat getSimpleDateFormat()
    {
        // Creation is not locked here itself; both callers in this class reach this method only
        // inside synchronized (this), so they cannot create two instances.
        if (dateFormat == null)
            dateFormat = new SimpleDateFormat(TIMESTAMP_FORMAT);

        return dateFormat;
    }

    //==============================================================================================


    //----------------------------------------------------------------------------------------------
    //
    //  addProcessStatus()
    //
    //==============================================================================================

    protected void addProcessStatus(@NotNull HierarchicalStreamWriter aWriter, String aTag, ProcessStatus aStatus)
    {
        // The node is opened before the switch, so each call writes exactly one element. ACTIVE is
        // written as "activated", the word ProcessConverter.parseProcessStatus reads back. Other
        // constants use their lower-cased name, e.g. SCHEDULED becomes "scheduled". A null status
        // throws NullPointerException at the switch after the node has been started.
        aWriter.startNode(aTag);

        switch (aStatus)
        {
            case ACTIVE    : aWriter.setValue("activated");
                             break;
            default        : aWriter.setValue(aStatus.toString().toLowerCase());
        }

        aWriter.endNode();
    }

    //==============================================================================================


    //----------------------------------------------------------------------------------------------
    //
    //  addDate()
    //
    //==============================================================================================

    protected void addDate(@NotNull HierarchicalStreamWriter aWriter,
                           @NotNull String                   aTag,
                           @Nullable Date                    aDate)
    {
        // A null date writes nothing at all, not even an empty element, so readers must treat the
        // element as optional.
        if (aDate == null)
            return;

        aWriter.startNode(aTag);
        // The lock covers only the shared SimpleDateFormat; the writer calls stay outside it.
        synchronized (this)
        {
            // The pattern gives two-digit day, month, hour, minute and second, a four-digit year
            // and a 24-hour clock, in the JVM default time zone.
            aWriter.setValue(getSimpleDateFormat().format(aDate));
        }
        aWriter.endNode();
    }

    //==============================================================================================


    //----------------------------------------------------------------------------------------------
    //
    //  addString()
    //
    //==============================================================================================

    protected void addString(@NotNull HierarchicalStreamWriter aWriter,
                             @NotNull String                   aTag,
                             @Nullable String                  aValue)
    {
        // A null value is skipped, as in addDate, but an empty string still produces an empty
        // element. The value goes to the writer as given; callers wanting the &lt;/&gt; form pass
        // it through asXMLSafeString first.
        if (aValue != null)
        {
            aWriter.startNode(aTag);
            aWriter.setValue(aValue);
            aWriter.endNode();
        }
    }

    //==============================================================================================


    //----------------------------------------------------------------------------------------------
    //
    //  parseDate()
    //
    //==============================================================================================

    @Nullable
    protected Date parseDate(@NotNull String aDateString)
    {
        // Returns null instead of throwing when the text does not fit the pattern, so a bad date
        // leaves the target field unset instead of failing the whole read. SimpleDateFormat is
        // lenient by default, so a month of 13 rolls over into the next year instead of failing.
        try
        {
            synchronized (this)
            {
                return getSimpleDateFormat().parse(aDateString);
            }
        }
        catch (ParseException aException)
        {
            return null;
        }
    }

    //==============================================================================================


    //----------------------------------------------------------------------------------------------
    //
    //  formatAverage()
    //
    //==============================================================================================

    @NotNull
    protected DecimalFormat getAverageDecimalFormat()
    {
        // Locale.US fixes the decimal separator to '.' whatever the JVM locale is. The pattern
        // #.#### keeps at most four fraction digits and drops trailing zeros, e.g. 2.5 gives "2.5"
        // and 3.0 gives "3".
        if (averageDecimalFormat == null)
        {
            averageDecimalFormat = (DecimalFormat) DecimalFormat.getInstance(Locale.US);
            averageDecimalFormat.applyPattern("#.####");
        }

        return averageDecimalFormat;
    }

    @NotNull
    protected String formatAverage(double aAverage)
    {
        return getAverageDecimalFormat().format(aAverage);
    }

    /**
     * Delegates to ConverterUtils, so converters escape < and > the same way marshalProperties
     * does; a null string becomes "".
     */
    protected String asXMLSafeString(String aString)
    {
        return ConverterUtils.toXMLSafeString(aString);
    }

    //==============================================================================================

}
