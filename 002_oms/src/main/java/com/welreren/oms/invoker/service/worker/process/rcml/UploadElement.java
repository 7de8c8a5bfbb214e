/*
 * Compiles the upload tag into an element that sends a file, or the matching files of a directory
 * tree, to a destination chosen by its prefix: spooler, spooler over HTTP, EOMS, or local storage
 * as the fallback. interpret evaluates the attributes, fills in defaults, converts include and
 * exclude wildcards into regular expressions, and hands off to uploadWithRetry. uploadWithRetry
 * recurses through directories and retries each file separately. Each file goes through a new
 * ResourceProducer that transfers and commits it, or rolls back on failure. onInterrupt can be
 * called from another thread; it shares the volatile interrupted flag and the current producer
 * with the upload code to stop work in progress.
 */
package com.welreren.oms.invoker.service.worker.process.rcml;

import com.welreren.oms.invoker.service.resource.ResourceLocator;
import com.welreren.oms.invoker.service.resource.ResourceProducer;
import com.welreren.oms.invoker.service.resource.ResourceProducerHints;
import com.welreren.oms.invoker.service.resource.eoms.EOMSResourceLocator;
import com.welreren.oms.invoker.service.resource.local.LocalResourceLocator;
import com.welreren.oms.invoker.service.resource.spooler.SpoolerHTTPResourceLocator;
import com.welreren.oms.invoker.service.resource.spooler.SpoolerResourceLocator;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import net.rcml.core.RCMLRuntimeException;
import net.rcml.core.common.AbstractElementCompiler;
import net.rcml.core.common.xml.RCMLAttribute;
import net.rcml.core.common.xml.RCMLElement;
import net.rcml.core.compiler.CompilerContext;
import net.rcml.core.compiler.RCMLCompilerException;
import net.rcml.core.compiler.expressions.BooleanExpression;
import net.rcml.core.compiler.expressions.IntegerExpression;
import net.rcml.core.compiler.expressions.ObjectExpression;
import net.rcml.core.compiler.expressions.StringExpression;
import net.rcml.core.interpreter.InterpreterContext;
import net.rcml.core.interpreter.InterruptedListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

public class UploadElement extends AbstractElementCompiler {
  private static final Log log = LogFactory.getLog("eoms.invoker.rcml.upload");

  @Override
  public void compile(RCMLElement aElement, CompilerContext aContext) throws RCMLCompilerException {
    CompiledUploadElement element = new CompiledUploadElement(aElement);

    element.fileExpression = new ObjectExpression(aElement.requiredAttribute("file"));
    element.destinationExpression = new StringExpression(aElement.requiredAttribute("destination"));
    // Only file and destination are required; the optional attributes may evaluate to null and
    // receive defaults in interpret.
    element.logExpression = new BooleanExpression(aElement.attribute("log"));
    element.retriesExpression = new IntegerExpression(aElement.attribute("retries"));
    element.retryIntervalExpression = new IntegerExpression(aElement.attribute("retry-interval"));
    element.chunkedExpression = new BooleanExpression(aElement.attribute("chunked"));

    // The includes and excludes expressions stay null when their attributes are absent; interpret
    // checks for that and falls back to "*" and to no excludes.
    RCMLAttribute includesAttribute = aElement.attribute("includes");
    if (includesAttribute != null) {
      element.includesExpression = new StringExpression(includesAttribute);
    }

    RCMLAttribute excludesAttribute = aElement.attribute("excludes");
    if (excludesAttribute != null) {
      element.excludesExpression = new StringExpression(excludesAttribute);
    }

    aContext.addCompiledElement(element);
  }

  /**
   * Lets the upload code log unconditionally; getLogger decides once per run whether messages
   * reach the log or are discarded.
   */
  interface UploadLogger {
    void log(String aMessage);
  }

  class CompiledUploadElement extends AbstractElementCompiler.AbstractCompiledElement implements InterruptedListener {
    private ObjectExpression fileExpression;
    private StringExpression destinationExpression;
    private BooleanExpression logExpression;
    private StringExpression includesExpression;
    private StringExpression excludesExpression;
    private IntegerExpression retriesExpression;
    private IntegerExpression retryIntervalExpression;
    private BooleanExpression chunkedExpression;

    /**
     * Both fields are volatile because onInterrupt may run on a different thread from interpret.
     * producer always refers to the most recently created producer for this element.
     */
    private volatile boolean interrupted;
    private volatile ResourceProducer producer;

    protected CompiledUploadElement(RCMLElement aElement) {
      super(aElement);
    }

    @Override
    public void onInterrupt() {
      // The flag is set first so that any file not yet started is skipped. The producer in flight,
      // if any, is then interrupted, and a failure to interrupt is only logged.
      interrupted = true;
      if (producer != null)
        try {
          producer.interrupt();
        } catch (Exception e) {
          log.warn("can't interrupt resource-producer: " + e.getMessage());
        }
    }

    @NotNull
    private UploadLogger getLogger(final InterpreterContext aContext) throws RCMLRuntimeException {
      UploadLogger logger;
      Boolean result = logExpression.evaluate(aContext);

      boolean logMessage = result != null && result;
      if (logMessage) {
        logger = new UploadLogger() {
          // The process ID is read once, when the logger is created, and prefixed to every
          // message.
          private final long processID = ProcessInstance.getCurrentInstance(aContext).getProcess().getID();

          @Override
          public void log(final String aMessage) {
            log.info("[" + processID + "] " + aMessage);
          }
        };
      } else {
        // When log is absent or false, a no-op logger drops every message.
        logger = aMessage -> {
        };
      }

      return logger;
    }

    @Override
    public void interpret(final InterpreterContext aContext) throws RCMLRuntimeException {
      // Clears a flag left set by an interrupt during an earlier run of this compiled element.
      interrupted = false;
      UploadLogger logger = getLogger(aContext);

      File file = (File) fileExpression.evaluate(aContext);
      if (file == null)
        throw new RCMLRuntimeException("directory to upload can not be NULL");

      Integer retries = retriesExpression.evaluate(aContext);
      if (retries == null) retries = 1;
      // retries counts extra attempts, so an absent value means 1 retry and 2 attempts in all.
      // retries 3 gives 4 attempts, with up to 3 pauses of retry-interval milliseconds between
      // them (default 1000).
      int maxAttempts = retries + 1;

      Integer retryInterval = retryIntervalExpression.evaluate(aContext);
      if (retryInterval == null) retryInterval = 1000;

      Boolean chunked = chunkedExpression.evaluate(aContext);
      if (chunked == null) chunked = false;

      ProcessInstance processInstance = ProcessInstance.getCurrentInstance(aContext);

      String destination = destinationExpression.evaluate(aContext);

      // Patterns are comma-separated. With no includes attribute every name is accepted, and with
      // no excludes attribute none is rejected.
      String[] includes = includesExpression != null ? includesExpression.evaluate(aContext).split(",") : new String[]{"*"};
      String[] excludes = excludesExpression != null ? excludesExpression.evaluate(aContext).split(",") : new String[]{};

      // convert wildcard patterns into regular expressions
      for (int i = 0; i < includes.length; i++)
        includes[i] = includes[i].trim().replace(".", "\\.").replace("*", ".*").replace("?", ".");
      // Excludes get the same conversion as includes. Dots are escaped before "*" is replaced, so
      // the dot inserted by ".*" is not escaped as well. For example, "*.log" becomes ".*\.log"
      // and "data?.csv" becomes "data.\.csv". String.matches must match the whole name, so "*.log"
      // accepts "a.log" but not "a.log.bak".
      for (int i = 0; i < excludes.length; i++)
        excludes[i] = excludes[i].trim().replace(".", "\\.").replace("*", ".*").replace("?", ".");

      try {
        Map<String, Object> otherParams = new HashMap<>();
        // In this class these settings are read only by the HTTP spooler branch of uploadFile;
        // max-attempts and retry-interval reuse the element's own values.
        otherParams.put("eoms.service.resource.spooler.upload-by-parts", chunked);
        otherParams.put("eoms.service.resource.spooler.upload-by-parts.max-attempts", maxAttempts);
        otherParams.put("eoms.service.resource.spooler.upload-by-parts.retry-interval", retryInterval);

        uploadWithRetry(maxAttempts, file, processInstance, destination, includes, excludes, logger, retryInterval, otherParams);
      } catch (Throwable t) {
        // Any failure, including an interrupted sleep between retries, is wrapped here;
        // uploadFileWithRetry may already have wrapped it once.
        throw new RCMLRuntimeException("can not upload data", t);
      }
    }

    private void uploadWithRetry(int aMaxAttempts, File aFile, ProcessInstance aProcessInstance, String aDestination, String[] aIncludes, String[] aExcludes, UploadLogger aLogger, int aRetryInterval, Map<String, Object> aOtherParams) throws Throwable {
      // Dispatches on the file type. Directories recurse through uploadDirectory, so the retry
      // count applies to each file, not to the directory as a whole.
      if (aFile.isDirectory())
        uploadDirectory(aMaxAttempts, aFile, aProcessInstance, aDestination, aIncludes, aExcludes, aLogger, aRetryInterval, aOtherParams);
      else
        uploadFileWithRetry(aMaxAttempts, aFile, aProcessInstance, aDestination, aLogger, aRetryInterval, aOtherParams);
    }

    private void uploadDirectory(int aMaxAttempts, File aFile, ProcessInstance aProcessInstance, String aDestination, String[] aIncludes, String[] aExcludes, UploadLogger aLogger, int aRetryInterval, Map<String, Object> aOtherParams) throws Throwable {
      if (!aFile.isDirectory()) throw new IllegalArgumentException("aFile should be a directory");

      aLogger.log("uploading: directory[" + aFile.getName() + "], destination[" + aDestination + "]");

      File[] files = listFilesWithIncludes(aFile, aIncludes, aLogger);
      files = filterFilesByExcludes(files, aExcludes, aLogger);

      // Nested files go to the same destination, since aDestination is passed down unchanged. A
      // subdirectory is entered only if its own name passes the include and exclude patterns.
      for (File f : files)
        uploadWithRetry(aMaxAttempts, f, aProcessInstance, aDestination, aIncludes, aExcludes, aLogger, aRetryInterval, aOtherParams);
    }

    private File[] listFilesWithIncludes(File aParentDir, String[] aIncludes, UploadLogger aLogger) {
      if (!aParentDir.isDirectory()) throw new IllegalArgumentException("aParentDir should be a directory");

      // listFiles applies the include filter to files and subdirectories alike. It returns null if
      // the directory can't be read, and filterFilesByExcludes turns that into an empty array.
      return aParentDir.listFiles(
          (aDir, aName) -> {
            String include = filterFileName(aName, aIncludes);
            if (include != null) {
              aLogger.log("accepted by include[" + include + "]: " + aName);

              return true;
            } else {
              aLogger.log("rejected by include: " + aName);

              return false;
            }
          }
      );
    }

    private File[] filterFilesByExcludes(File[] aFiles, String[] aExcludes, UploadLogger aLogger) {
      List<File> filtered = new ArrayList<>();
      if (aFiles != null) {
        for (File f : aFiles) {
          String exclusion = filterFileName(f.getName(), aExcludes);

          if (exclusion != null) {
            aLogger.log("rejected by exclude[" + exclusion + "]: " + f.getName());
          } else {
            filtered.add(f);
          }
        }
      }

      return filtered.toArray(new File[0]);
    }

    /**
     * Returns the first pattern that matches the whole name, for logging, or null when none does;
     * an empty pattern array always yields null.
     */
    private String filterFileName(String aFileName, String[] aFilters) {
      for (String next : aFilters) {
        if (aFileName.matches(next)) {
          return next;
        }
      }
      return null;
    }

    private void uploadFileWithRetry(int aMaxAttempts, File aFile, ProcessInstance aProcessInstance, String aDestination, UploadLogger aLogger, int aRetryInterval, Map<String, Object> aOtherParams) throws Throwable {
      boolean uploaded = false;
      // The loop stops after the first success. On the last failed attempt the error is logged and
      // rethrown instead of sleeping.
      for (int attempt = 1; attempt <= aMaxAttempts && !uploaded; attempt++) {
        try {
          uploadFile(aFile, aProcessInstance, aDestination, aLogger, aOtherParams);
          uploaded = true;
        } catch (Throwable t) {
          if (attempt >= aMaxAttempts) {
            aLogger.log("upload retries failed: file[" + aFile.getName() + "], error[" + t.getMessage() + "], max attempts[" + aMaxAttempts + "]");

            throw new RCMLRuntimeException("can not upload data", t);
          }

          // attempt + 1 is the number of the attempt about to start.
          aLogger.log("upload failed -> retry: file[" + aFile.getName() + "], error[" + t.getMessage() + "], attempt[" + (attempt + 1) + "], max attempts[" + aMaxAttempts + "]");
          Thread.sleep(aRetryInterval);
        }
      }
    }

    private void uploadFile(File aFile, ProcessInstance aProcessInstance, String aDestination, UploadLogger aLogger, Map<String, Object> aOtherParams) throws Throwable {
      aLogger.log("uploading: file[" + aFile.getName() + "], destination[" + aDestination + "]");

      ResourceProducerHints hints = new ResourceProducerHints();
      Properties properties = new Properties();

      // The first matching prefix decides the producer; a destination that matches no prefix is
      // treated as a local path.
      if (aDestination.startsWith(SpoolerResourceLocator.PREFIX)) {
        // A placeholder name is appended so the destination parses as a full locator; only the
        // system and the data home are read from it. Files go to a folder per process, so process
        // 42 gives dataHome/eoms.42.
        SpoolerResourceLocator locator = SpoolerResourceLocator.valueOf(aDestination + ":parser-stub.dat");
        String folder = locator.getDataHome() + File.separator + "eoms." + aProcessInstance.getProcess().getID();

        properties.put("oms.resource.producer", "spooler");
        properties.put("system-id", locator.getSystem("default"));
        properties.put("oms.resource.spooler.data-home", folder);
      } else if (aDestination.startsWith(SpoolerHTTPResourceLocator.PREFIX)) {
        SpoolerHTTPResourceLocator locator = SpoolerHTTPResourceLocator.valueOf(aDestination + ":parser-stub.dat");
        // Unlike the plain spooler branch, the folder here is just eoms.<process ID>, with no data
        // home.
        String folder = "eoms." + aProcessInstance.getProcess().getID();
        // chunked false selects a single-part producer. chunked true selects the by-parts producer
        // and passes along its attempt count and interval.
        boolean useSinglePart = !(Boolean) aOtherParams.getOrDefault("eoms.service.resource.spooler.upload-by-parts", false);

        if (useSinglePart) {
          properties.put("oms.resource.producer", "spooler-http");
        } else {
          properties.put("oms.resource.producer", "spooler-http-by-parts");
          properties.put("eoms.service.resource.spooler.upload-by-parts.max-attempts", aOtherParams.get("eoms.service.resource.spooler.upload-by-parts.max-attempts"));
          properties.put("eoms.service.resource.spooler.upload-by-parts.retry-interval", aOtherParams.get("eoms.service.resource.spooler.upload-by-parts.retry-interval"));
        }

        properties.put("system-id", locator.getSystem("default"));
        properties.put("oms.resource.spooler-http.infojob", locator.getInfoJob());
        properties.put("oms.resource.spooler-http.spooljob", locator.getSpoolJob());
        properties.put("oms.resource.spooler-http.folder", folder);
      } else if (aDestination.startsWith(EOMSResourceLocator.PREFIX)) {
        EOMSResourceLocator locator = EOMSResourceLocator.valueOf(aDestination + ":parser-stub-id");

        properties.put("oms.resource.producer", "eoms");
        properties.put("system-id", locator.getSystem("default"));
      } else {
        LocalResourceLocator locator = LocalResourceLocator.valueOf(aDestination + ":parser-stub.dat");

        properties.put("oms.resource.producer", "local");
        properties.put("system-id", locator.getSystem("default"));
      }
      hints.setProperties(properties);

      // When the element is already interrupted, no producer is created and the method returns
      // normally, so uploadFileWithRetry counts the file as done.
      if (!interrupted) {
        producer = aProcessInstance.getResourceProducerService().createProducer(hints);
        try {
          // An interrupt that arrived while the producer was being created may have missed it.
          if (interrupted)
            producer.interrupt();
          producer.transfer(aFile);

          // commit yields the locator of the stored resource, which is recorded on the process
          // instance.
          ResourceLocator locator = producer.commit();

          aLogger.log("upload complete: file[" + aFile.getName() + "], resource-locator[" + locator + "]");

          aProcessInstance.addCommittedResource(locator);
          // Files named exactly std.out or std.error are also registered as the process's standard
          // output or standard error locators.
          if (aFile.getName().equals("std.out"))
            aProcessInstance.setStandardOut(locator);
          if (aFile.getName().equals("std.error"))
            aProcessInstance.setStandardError(locator);
        } catch (Throwable t) {
          aLogger.log("upload failed: file[" + aFile.getName() + "], error[" + t.getMessage() + "]");

          // Rollback discards the partial transfer before the error is rethrown to
          // uploadFileWithRetry, which may start a new attempt with a new producer.
          producer.rollback();
          throw t;
        }
      }
    }

  }
}
