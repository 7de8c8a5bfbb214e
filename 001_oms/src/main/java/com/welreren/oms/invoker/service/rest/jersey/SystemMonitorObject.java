/*
 * Serves monitoring data over REST. The root GET returns the current snapshot as XML, and /history
 * streams stored XML lines from the history files, starting at a requested time. History uses two
 * passes of the nested FilesProcessor. First, sortAndTrimFiles reads only the first line of each
 * file, newest first, to pick the files that can hold records at or after the start. A second
 * processor then streams those files oldest first, skipping lines until the first timestamp at or
 * after the start. The shared date formatter is locked on each use because SimpleDateFormat keeps
 * parse state and one resource instance serves every request.
 */
package com.welreren.oms.invoker.service.rest.jersey;

import com.welreren.oms.invoker.service.info.monitoring.SystemInfoMonitorData;
import com.welreren.oms.invoker.service.process.pool.monitoring.ProcessPoolMonitorData;
import com.welreren.oms.invoker.service.rest.BadRequestException;
import com.welreren.oms.invoker.service.rest.ProcessPoolMonitorDataConverter;
import com.welreren.oms.invoker.service.rest.ProcessesMonitorDataConverter;
import com.welreren.oms.invoker.service.rest.SystemInfoMonitorDataConverter;
import com.welreren.oms.invoker.service.rest.SystemMonitorDataConverter;
import com.welreren.oms.invoker.service.rest.WorkersMonitorDataConverter;
import com.welreren.oms.invoker.service.system.SystemMonitorData;
import com.welreren.oms.invoker.service.system.SystemMonitorService;
import com.welreren.oms.util.XStreamFactory;
import com.thoughtworks.xstream.XStream;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Singleton;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Path("/monitor")
@Singleton
public class SystemMonitorObject extends BaseJerseyObject {
    /**
     * The non-greedy capture takes the text between the first pair of timestamp tags on a line, so
     * each history line is expected to carry one such element.
     */
    private final Pattern timestampPattern = Pattern.compile("<timestamp>(.+?)</timestamp>");
    /**
     * Parses both the from parameter and the timestamps inside history lines, so both must follow
     * this day.month.year hours:minutes:seconds layout.
     */
    private final SimpleDateFormat timestampFormatter = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

    /**
     * One serializer per instance, configured once in the constructor with converters and aliases
     * so the monitor data types are written under short element names.
     */
    private final XStream XSTREAM;

    public SystemMonitorObject() {
        XSTREAM = XStreamFactory.createSerializer();
        XSTREAM.registerConverter(new ProcessPoolMonitorDataConverter());
        XSTREAM.alias("processPool", ProcessPoolMonitorData.class);

        XSTREAM.registerConverter(new SystemInfoMonitorDataConverter());
        XSTREAM.alias("systemInfo", SystemInfoMonitorData.class);

        XSTREAM.registerConverter(new WorkersMonitorDataConverter());
        XSTREAM.registerConverter(new ProcessesMonitorDataConverter());
        XSTREAM.registerConverter(new SystemMonitorDataConverter());
        XSTREAM.alias("systemMonitorData", SystemMonitorData.class);
    }

    @GET
    @Produces({MediaType.APPLICATION_XML})
    public @NotNull Response getXMLMonitorData() {
        // A fresh snapshot is taken on each request, and the lambda captures it so serialization
        // happens only when the response body is written.
        final SystemMonitorData data = getBean(SystemMonitorService.class).getMonitorData();
        return createResponse((BaseJerseyObject.ResponseWriter) (writer) -> XSTREAM.toXML(data, writer));
    }

    @GET
    @Path("/history")
    @Produces({MediaType.TEXT_PLAIN})
    public @NotNull Response getMonitorDataHistory(@QueryParam("from") final String aFromStr) throws BadRequestException, IOException, ParseException {
        // A missing or empty parameter gives 0, so every stored line qualifies.
        final long from = getTimestampParameter(aFromStr);

        // The returned file's name acts as a prefix: every entry in its directory whose name
        // starts with it counts as a history file, the base file included.
        final File patternFile = getBean(SystemMonitorService.class).getMonitorDataHistoryFile();
        final File workDir = patternFile.getParentFile();
        final String fileNamePattern = patternFile.getName();
        final File[] dataFiles = workDir.listFiles(path -> path.getName().startsWith(fileNamePattern));
        // listFiles returns null when the directory cannot be listed, so that case becomes an
        // empty list and the response body is empty.
        final List<File> files = dataFiles != null ? Arrays.asList(dataFiles) : new ArrayList<>();
        // Trimming runs before the response is built, so its IO and parse errors come out of this
        // method rather than during streaming.
        final List<File> trimmedFiles = sortAndTrimFiles(files, from);
        return createResponse((StreamingOutput) (out) -> {
            try (final OutputStreamWriter outWriter = new OutputStreamWriter(out)) {
                try {
                    new FilesProcessor() {
                        // Once set, this stays true across files, so after the first match every
                        // remaining line of this and later files is written without being parsed.
                        boolean isFirstFound = false;

                        @Override
                        protected boolean process(@NotNull final BufferedReader aReader) throws NoSuchElementException, ParseException, IOException {
                            String xmlLine;
                            while ((xmlLine = aReader.readLine()) != null) {
                                // skip lines until the first one at or after the requested timestamp
                                if (!isFirstFound) {
                                    // Only lines before the first match are parsed. A line with no
                                    // timestamp element makes getTimestamp throw, which ends the
                                    // stream through the catch below.
                                    isFirstFound = getTimestamp(xmlLine).getTime() >= from;
                                    if (!isFirstFound)
                                        continue;
                                }
                                outWriter.write(xmlLine);
                                outWriter.write("\n");
                            }
                            outWriter.flush();
                            // Returning true makes processFiles continue with the next file.
                            return true;
                        }
                    }.processFiles(trimmedFiles);
                } catch (final Exception ex) {
                    // Reading and parse failures are rethrown as a WebApplicationException
                    // carrying only the original message.
                    throw new WebApplicationException(ex.getMessage());
                }
            }
        });
    }

    /**
     * Accepts either epoch milliseconds or text in the formatter's layout. The number is tried
     * first, so "1500" means 1500 ms. Null or empty gives 0, and a value that is neither a number
     * nor a parsable date raises BadRequestException.
     */
    private long getTimestampParameter(@Nullable final String aValue) throws BadRequestException {
        if ((aValue == null) || aValue.isEmpty())
            return 0L;
        try {
            return Long.parseLong(aValue);
        } catch (final NumberFormatException ex) {
            try {
                synchronized (timestampFormatter) {
                    return timestampFormatter.parse(aValue).getTime();
                }
            } catch (final ParseException ex2) {
                throw new BadRequestException("parameter[from] value (" + aValue + ") is not a timestamp value");
            }
        }
    }

    /**
     * Walks back from the newest file, adding each file before its first line is checked. It stops
     * at the first file whose first timestamp is at or before aFrom, since that file already
     * covers the start. Example: files starting at 10, 20 and 30 with aFrom 25: 30 is added and 25
     * < 30 continues, then 20 is added and 25 < 20 stops, giving [20, 30] after reversal. With
     * aFrom 0, every file whose first timestamp is after epoch zero is kept.
     */
    private List<File> sortAndTrimFiles(
            @NotNull final List<File> aFiles, final long aFrom) throws IOException, ParseException {
        final List<File> result = new ArrayList<>();
        final List<File> reversedFiles = new ArrayList<>(aFiles);
        // newest first; stop at the first file that starts at or before the requested timestamp
        reversedFiles.sort((a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        new FilesProcessor() {
            @Override
            public void preprocess(@NotNull final File aFile) {
                result.add(aFile);
            }

            @Override
            protected boolean process(@NotNull final BufferedReader aReader) throws NoSuchElementException, ParseException, IOException {
                // An empty file gives null here, which getTimestamp cannot handle, so the request
                // fails.
                return aFrom < getTimestamp(aReader.readLine()).getTime();
            }
        }.processFiles(reversedFiles);
        // Reversal restores the oldest-first order that the streaming pass relies on.
        Collections.reverse(result);
        return result;
    }

    /**
     * Parses the first timestamp element on a line. If there is none, the result of find is not
     * checked and group throws IllegalStateException.
     */
    private Date getTimestamp(final String aXml) throws IllegalStateException, ParseException {
        final Matcher matcher = timestampPattern.matcher(aXml);
        matcher.find();
        synchronized (timestampFormatter) {
            return timestampFormatter.parse(matcher.group(1));
        }
    }

    /**
     * Walks a list of files in order. preprocess sees each file before it is opened, process reads
     * it, and a false return stops the walk, leaving later files unopened.
     */
    private static abstract class FilesProcessor {
        protected abstract boolean process(
                @NotNull final BufferedReader aReader) throws NoSuchElementException, ParseException, IOException;

        protected void preprocess(@NotNull final File aFile) {

        }

        public void processFiles(@NotNull final List<File> aFiles) throws IOException, NoSuchElementException, ParseException {
            for (final File file : aFiles) {
                preprocess(file);
                // Both readers are closed after each file, even when process throws.
                try (final FileReader fileReader = new FileReader(file)) {
                    try (final BufferedReader reader = new BufferedReader(fileReader)) {
                        if (!process(reader)) {
                            break;
                        }
                    }
                }
            }
        }
    }
}
