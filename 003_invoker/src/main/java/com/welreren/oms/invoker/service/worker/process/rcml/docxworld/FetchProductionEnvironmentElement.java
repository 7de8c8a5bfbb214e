/*
 * Compiles a fetch element into a step that assembles a production environment and registers a
 * FetchedProductionEnvironment describing it. The environment consists of a production bundle and,
 * for newer bundles, a matching binary bundle, both laid out under local directories. At run time
 * interpretProduction prepares the runtime home and, in MERGED mode, a per-run work directory
 * under merge-home, then uses one BundleFetcher from the process instance for both fetches. A
 * RuntimeEnvironmentMode, re-evaluated by each helper, decides whether each bundle is copied into
 * that work directory with FolderMerger or used where it was fetched (SHARED). The selected
 * environment descriptor's command line is then adapted to the bundle API versions; failures
 * inside this sequence are logged and recorded as an ERROR result rather than thrown.
 */
package com.welreren.oms.invoker.service.worker.process.rcml.docxworld;

import com.welreren.oms.invoker.rs.BundleFetcher;
import com.welreren.oms.invoker.rs.FolderMerger;
import com.welreren.oms.invoker.rs.VersionComparator;
import com.welreren.oms.invoker.rs.bin.RSBinaryBundle;
import com.welreren.oms.invoker.rs.bin.RSBinaryBundleFetchResult;
import com.welreren.oms.invoker.rs.bin.RSBinaryBundleQuery;
import com.welreren.oms.invoker.rs.production.RSProductionBundle;
import com.welreren.oms.invoker.rs.production.RSProductionBundleEnvironmentDescriptor;
import com.welreren.oms.invoker.rs.production.RSProductionBundleFetchResult;
import com.welreren.oms.invoker.rs.production.RSProductionBundleQuery;
import com.welreren.oms.invoker.service.worker.process.rcml.ProcessInstance;
import com.welreren.oms.invoker.service.worker.process.rcml.ShutdownUtil;
import com.welreren.oms.util.Exceptions;
import com.welreren.oms.util.FileUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;

import net.rcml.core.RCMLRuntimeException;
import net.rcml.core.common.AbstractElementCompiler;
import net.rcml.core.common.xml.RCMLAttribute;
import net.rcml.core.common.xml.RCMLElement;
import net.rcml.core.compiler.CompilerContext;
import net.rcml.core.compiler.RCMLCompilerException;
import net.rcml.core.compiler.expressions.BooleanExpression;
import net.rcml.core.compiler.expressions.StringExpression;
import net.rcml.core.interpreter.InterpreterContext;
import net.rcml.core.interpreter.InterruptedListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.Nullable;

public class FetchProductionEnvironmentElement extends AbstractElementCompiler
{
    private static final Log log = LogFactory.getLog("eoms.invoker.rcml.fetch-production-environment");

    @Override
    public void compile(RCMLElement aElement, CompilerContext aContext) throws RCMLCompilerException
    {
        CompiledFetchProductionEnvironmentElement compiled =
            new CompiledFetchProductionEnvironmentElement(aElement);
        // Only binary-bundles-home and production-bundles-home are enforced at compile time.
        // runtime-home, merge-home (MERGED mode only) and the choice between docxworld-contract
        // and link-name are checked at run time, so their absence shows up as an ERROR result, not
        // a compile error.
        RCMLAttribute attribute = aElement.attribute("mode");
        if (attribute != null)
        {
            compiled.mode = new StringExpression(attribute);
        }
        attribute = aElement.attribute("runtime-environment");
        if (attribute != null)
        {
            compiled.runtimeEnvironment = new StringExpression(attribute);
        }
        attribute = aElement.attribute("server");
        if (attribute != null)
        {
            compiled.server = new StringExpression(attribute);
        }
        attribute = aElement.attribute("randomServer");
        if (attribute != null)
        {
            compiled.randomServer = new BooleanExpression(attribute);
        }
        if (aElement.element("docxworld-contract") != null) {
            compiled.docxworldContract = new StringExpression(aElement.element("docxworld-contract"));
        }
        if (aElement.element("link-name") != null) {
            compiled.productionBundleLinkName  = new StringExpression(aElement.element("link-name"));
        }
        compiled.binaryHome               = new StringExpression(aElement.requiredElement("binary-bundles-home"));
        compiled.productionHome           = new StringExpression(aElement.requiredElement("production-bundles-home"));
        if (aElement.element("runtime-home") != null) {
            compiled.runtimeHome              = new StringExpression(aElement.element("runtime-home"));
        }
        if (aElement.element("merge-home") != null) {
            compiled.mergeHome                = new StringExpression(aElement.element("merge-home"));
        }
        // clear-on-shutdown is read whether or not the attribute exists, and is handed to
        // ShutdownUtil together with the cleanup for the merge work directory.
        compiled.clearOnShutdownExpression = new StringExpression(aElement.attribute("clear-on-shutdown"));
        aContext.addCompiledElement(compiled);
    }

    /* package */ static enum ExecutionMode
    {
        /**
         * Parsed by getExecutionMode, but interpret runs only PRODUCTION, so TEST and ERROR reach
         * its default branch and throw.
         */
        PRODUCTION, TEST, ERROR
    }

    /* package */ static enum RuntimeEnvironmentMode
    {
        /**
         * MERGED copies each fetched bundle into a per-run work directory under merge-home; SHARED
         * points the result at the fetched bundle directories themselves and sets no merge home.
         */
        MERGED, SHARED
    }

    /* package */ static class CompiledFetchProductionEnvironmentElement extends
        AbstractCompiledElement implements InterruptedListener
    {
        /**
         * Set by onInterrupt and read through the () -> interrupted suppliers given to both
         * fetches; volatile so the write is visible across threads.
         */
        private volatile boolean interrupted;
        private StringExpression mode;
        
        @Nullable
        private StringExpression server;

        @Nullable
        private BooleanExpression randomServer;
        
        private StringExpression runtimeEnvironment;
        private StringExpression docxworldContract;
        private StringExpression productionBundleLinkName;
        private StringExpression binaryHome;
        private StringExpression productionHome;
        private StringExpression runtimeHome;
        private StringExpression mergeHome;
        private StringExpression clearOnShutdownExpression;
        
        protected CompiledFetchProductionEnvironmentElement(RCMLElement aElement)
        {
            super(aElement);
        }

        /**
         * Evaluates the attribute anew on each call, which happens up to four times per run; only
         * "shared" in any letter case gives SHARED, and an absent attribute or any other text
         * gives MERGED.
         */
        private RuntimeEnvironmentMode getRuntimeEnvironmentMode(InterpreterContext aContext) throws Exception
        {
            if (runtimeEnvironment == null)
            {
                return RuntimeEnvironmentMode.MERGED;
            }
            String m = runtimeEnvironment.evaluate(aContext);
            if (m.equalsIgnoreCase("shared"))
            {
                return RuntimeEnvironmentMode.SHARED;
            }
            return RuntimeEnvironmentMode.MERGED;
        }

        /**
         * Case-insensitive "test" or "error" select those modes; an absent attribute or anything
         * else gives PRODUCTION.
         */
        private ExecutionMode getExecutionMode(InterpreterContext aContext) throws Exception
        {
            if (mode == null)
            {
                return ExecutionMode.PRODUCTION;
            }
            String m = mode.evaluate(aContext);
            if (m.equalsIgnoreCase("test"))
            {
                return ExecutionMode.TEST;
            }
            if (m.equalsIgnoreCase("error"))
            {
                return ExecutionMode.ERROR;
            }
            return ExecutionMode.PRODUCTION;
        }

        /**
         * MERGED depends on setMergeHome having run first, because the bundle is merged into
         * getMergeHome and that work directory then becomes the production-bundle home.
         */
        private void mergeProductionBundleToWorkDir(
            InterpreterContext aContext,
            FetchedProductionEnvironment aEnvironment,
            File aProductionBundleDir) throws Exception
        {
            RuntimeEnvironmentMode m = getRuntimeEnvironmentMode(aContext);
            switch (m)
            {
                case MERGED:
                    new FolderMerger().mergeFolder(aProductionBundleDir, aEnvironment.getMergeHome());
                    aEnvironment.setProductionBundleHome(aEnvironment.getMergeHome());
                    break;
                case SHARED:
                    aEnvironment.setProductionBundleHome(aProductionBundleDir);
                    break;
                default:
                    throw new RuntimeException("unknown runtime-environment-mode: " + m);
            }
        }
        
        /**
         * Compares the mode name with the bundle's supported set in upper or lower case only:
         * MERGED is accepted as "MERGED" or "merged" but not "Merged".
         */
        private void validateRuntimeEnvironmentMode(
            RuntimeEnvironmentMode    aCurrentMode,
            RSBinaryBundle            aBinaryBundle ) throws Exception
        {
            if (aCurrentMode == null)
            {
                throw new Exception("can't validate runtime-environment-mode - it's NULL");
            }
            String current = aCurrentMode.toString();
            Set<String> supported = aBinaryBundle.getSupportedRuntimeEnvironments();
            if (!supported.contains(current) && !supported.contains(current.toLowerCase()))
            {
                throw new Exception("current runtime-environment-mode[" + current + "] is not supported by the binary-bundle: " + aBinaryBundle.toString());
            }
        }

        private void mergeBinaryBundleToWorkDir(
            InterpreterContext aContext,
            FetchedProductionEnvironment aEnvironment,
            RSBinaryBundleFetchResult aFetchResult) throws Exception
        {
            RuntimeEnvironmentMode m = getRuntimeEnvironmentMode(aContext);
            // Validation comes before the switch so a binary bundle that does not support the mode
            // is rejected before any of its files are merged into the work directory.
            validateRuntimeEnvironmentMode(m, aFetchResult.getBundle());
            switch (m)
            {
                case MERGED:
                    new FolderMerger().mergeFolder(
                        aFetchResult.getBundleDir().toFile(),
                        aEnvironment.getMergeHome());
                    // In MERGED mode the binary and production homes both end up as the same work
                    // directory, since both bundles were merged into it.
                    aEnvironment.setBinaryBundleHome(aEnvironment.getMergeHome());
                    break;
                case SHARED:
                    aEnvironment.setBinaryBundleHome(aFetchResult.getBundleDir().toFile());
                    break;
                default:
                    throw new RuntimeException("unknown runtime-environment-mode: " + m);
            }
        }

        /**
         * Called only after every fetch and merge has succeeded, just before the overall OK code
         * is set.
         */
        private void setRuntimeEnvironmentResultCode(
            InterpreterContext aContext,
            FetchedProductionEnvironment aEnvironment) throws Exception
        {
            RuntimeEnvironmentMode m = getRuntimeEnvironmentMode(aContext);
            switch (m)
            {
                case MERGED:
                    aEnvironment.setRuntimeEnvironmentResultCode(FetchedProductionEnvironment.ENVIRONMENT_MERGED);
                    break;
                case SHARED:
                    aEnvironment.setRuntimeEnvironmentResultCode(FetchedProductionEnvironment.ENVIRONMENT_SHARED);
                    break;
                default:
                    throw new RuntimeException("unknown runtime-environment-mode: " + m);
            }
        }

        /**
         * In SHARED mode clears the merge home. Otherwise merge-home must evaluate to a path,
         * which is created if needed, and a fresh subdirectory is made inside it so each run
         * merges into its own folder.
         */
        private void setMergeHome(FetchedProductionEnvironment aResult, InterpreterContext aContext) throws Exception {
            if (RuntimeEnvironmentMode.SHARED.equals(getRuntimeEnvironmentMode(aContext))) {
                aResult.setMergeHome(null);
            } else {
                String home = mergeHome != null ? mergeHome.evaluate(aContext) : null;
                if (home == null)
                {
                    throw new RuntimeException("missing merge-home");
                }
                File f = new File(home);
                if (!f.exists())
                {
                    f.mkdirs();
                }
                if (!f.exists())
                {
                    throw new RuntimeException("can't create production-environment merge-home-dir: " + f.getAbsolutePath());
                }
                File workDir    = null;
                File workDirFile= null;
                try
                {
                    // The temp file is created in the JVM's default temp directory only to obtain
                    // a unique name: a name such as tmp12345 yields the work directory
                    // merge-home/tmp12345.
                    workDirFile = File.createTempFile("tmp", "");
                }
                catch (Exception e)
                {
                    throw new RuntimeException("can't create temp-work-dir for the production-environment merger", e);
                }
                workDir = new File(f, workDirFile.getName());
                workDir.mkdirs();
                // These copies exist because workDirFile and workDir are assigned twice, so they
                // are not effectively final and cannot be captured by the anonymous Runnable.
                File file = workDirFile;
                File dir = workDir;
                // The cleanup deletes both the temp file and the work directory, each in its own
                // try, so a failed delete of one does not skip the other.
                ShutdownUtil.registerShutdownHook(
                    aContext,
                    clearOnShutdownExpression,
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                FileUtils.delete(file);
                            }
                            catch (Exception e1) {}
                            try
                            {
                                FileUtils.delete(dir);
                            }
                            catch (Exception e1) {}
                        }
                    });
                aResult.setMergeHome(workDir);
            }
        }

        /**
         * runtime-home is optional in compile but required here; a missing expression or a null
         * evaluation throws, and interpretProduction turns that into an ERROR result.
         */
        private void setRuntimeHome(FetchedProductionEnvironment aResult, InterpreterContext aContext) throws Exception {
            String home = runtimeHome != null ? runtimeHome.evaluate(aContext) : null;
            if (home == null)
            {
                throw new RuntimeException("missing runtime-home");
            }
            File f = new File(home);
            if (!f.exists())
            {
                f.mkdirs();
            }
            if (!f.exists())
            {
                throw new RuntimeException("can't create production-environment runtime-home-dir: " + f.getAbsolutePath());
            }
            aResult.setRuntimeHome(f);
        }

        private void interpretProduction(InterpreterContext aContext) throws Exception
        {
            String  contract  = docxworldContract != null ? docxworldContract.evaluate(aContext) : null;
            String  linkName  = productionBundleLinkName != null ? productionBundleLinkName.evaluate(aContext) : null;
            String  serverIDs = server != null ? server.evaluate(aContext) : null;
            boolean random    = randomServer != null && randomServer.evaluate(aContext);
            String  binHome   = binaryHome.evaluate(aContext);
            String  prodHome  = productionHome.evaluate(aContext);

            FetchedProductionEnvironment result = new FetchedProductionEnvironment();
            // Stored before the try so an ERROR result still carries the requested contract and
            // link name.
            result.setDocxworldContract(contract);
            result.setProductionBundleLinkName(linkName);
            try
            {
                // Exactly one of contract and link name must be given; both checks sit inside the
                // try, so a violation yields an ERROR result rather than an exception.
                if (contract == null && linkName == null) {
                    throw new RuntimeException("no docxworld-contract or link-name");
                }
                if (contract != null && linkName != null) {
                    throw new RuntimeException("docxworld-contract and link-name cannot be used at the same time");
                }
                // The homes are prepared before any fetch so that the merge steps below have their
                // target directory.
                setRuntimeHome(result, aContext);
                setMergeHome(result, aContext);

                File binaryHomeDir = new File(binHome);
                if (!binaryHomeDir.exists())
                {
                    binaryHomeDir.mkdirs();
                }
                if (!binaryHomeDir.exists())
                {
                    throw new RuntimeException("can't create binary home-dir: " + binaryHomeDir.getAbsolutePath());
                }
                Path prodHomeDir = Paths.get(prodHome);
                if (!Files.exists(prodHomeDir))
                {
                    Files.createDirectories(prodHomeDir);
                }
                if (!Files.exists(prodHomeDir))
                {
                    throw new RuntimeException("can't create production-bundle home-dir: " + prodHomeDir.toAbsolutePath());
                }
                ProcessInstance processInstance = ProcessInstance.getCurrentInstance(aContext);
                // The bundle is selected by contract or by link name, whichever was given; the
                // same fetcher, bound to this query and server choice, also serves the
                // binary-bundle fetch.
                final RSProductionBundleQuery query =
                    contract != null ?
                    new RSProductionBundleQuery.DocxworldContract(contract) :
                    new RSProductionBundleQuery.LinkName(linkName);
                try(
                    BundleFetcher fetcher = processInstance.getBundleFetcher(
                        serverIDs,
                        random,
                        query))
                {
                    RSProductionBundleFetchResult fetchResult =
                    fetcher.fetchBundle(prodHomeDir, () -> interrupted);
                    RSProductionBundle bundle = fetchResult.getBundle();
                    result.setProductionBundleID(bundle.getID());
                    result.setProductionBundleResultCode(
                        fetchResult.isCacheHit() ?
                        FetchedProductionEnvironment.PRODUCTION_BUNDLE_CACHE_HIT :
                        FetchedProductionEnvironment.PRODUCTION_BUNDLE_FETCHED);
                    result.setSchemaName(bundle.getSchemaName());
                    result.setSchemaVersion(bundle.getSchemaVersion());
                    // Values reported by the fetch replace the requested contract and link name
                    // only when non-null.
                    if (fetchResult.getDocxworldContract() != null)
                    {
                        result.setDocxworldContract(fetchResult.getDocxworldContract());
                    }
                    if (fetchResult.getProductionBundleLinkName() != null)
                    {
                        result.setProductionBundleLinkName(fetchResult.getProductionBundleLinkName());
                    }
                    // Must follow setMergeHome, which created the work directory that MERGED mode
                    // copies into.
                    mergeProductionBundleToWorkDir(aContext, result, fetchResult.getBundleDir().toFile());
                    String txApiVersion = bundle.getTxApiVersion();
                    result.setTxApiVersion(txApiVersion);
                    RSProductionBundleEnvironmentDescriptor environmentDescriptor =
                        RSProductionBundleEnvironmentDescriptor.select(bundle.getEnvironmentDescriptors());
                    if (environmentDescriptor == null)
                    {
                        // A null descriptor aborts the run; the message includes the os.name
                        // system property.
                        throw new IllegalStateException("can not get environment-descriptor for: [" + System.getProperty("os.name") + "]");
                    }
                    result.setEnvironmentDescriptor(environmentDescriptor);

                    // backward compatibility
                    if (new VersionComparator().compare(txApiVersion, "0.0.1") <= 0)
                    {
                        // For txApiVersion up to 0.0.1 no binary bundle is fetched, and the
                        // descriptor's command line is moved to the newer placeholders: "run
                        // ${home}/x ${testData}" becomes "run ${prod}/x ${inputdata}", and params
                        // are cleared.
                        result.setBinaryBundleResultCode(FetchedProductionEnvironment.BINARY_BUNDLE_NOT_REQUESTED);
                        environmentDescriptor.setCommandLine(environmentDescriptor.getCommandLine().replace("${testData}", "${inputdata}").replace("${home}", "${prod}"));
                        environmentDescriptor.setParams("");
                    }
                    else
                    {
                        // Newer bundles need a binary bundle matching the descriptor's name,
                        // version and platform, fetched into binary-bundles-home with the same
                        // interrupt flag.
                        RSBinaryBundleFetchResult binaryBundleFetchResult = fetcher.fetchBundle(
                            binaryHomeDir.toPath(),
                            new RSBinaryBundleQuery(
                                environmentDescriptor.getName(),
                                environmentDescriptor.getVersion(),
                                environmentDescriptor.getPlatform()),
                            () -> interrupted);
                        RSBinaryBundle binaryBundle = binaryBundleFetchResult.getBundle();
                        result.setBinaryBundleID(binaryBundle.getID());
                        result.setBinaryBundleResultCode(
                            binaryBundleFetchResult.isCacheHit() ?
                            FetchedProductionEnvironment.BINARY_BUNDLE_CACHE_HIT :
                            FetchedProductionEnvironment.BINARY_BUNDLE_FETCHED
                        );

                        mergeBinaryBundleToWorkDir(aContext, result, binaryBundleFetchResult);
                        String binaryApiVersion = binaryBundle.getBinaryApiVersion();
                        // Old binary bundles are rewritten unless cmd or args already mention
                        // ${bin} or cmd mentions ${prod}: cmd "${home}/run.sh" becomes
                        // "${bin}/run.sh" and args "-d ${home}" become "-d ${prod}".
                        if (new VersionComparator().compare(binaryApiVersion, "0.0.1") <= 0 && !binaryBundle.getCmd().contains("${bin}") && !binaryBundle.getArgs().contains("${bin}") && !binaryBundle.getCmd().contains("${prod}")) {
                            binaryBundle.setCmd(binaryBundle.getCmd().replace("${home}", "${bin}"));
                            binaryBundle.setArgs(binaryBundle.getArgs().replace("${home}", "${prod}"));
                        }
                        // Runs after the rewrite, so the descriptor's command line is built from
                        // the adjusted cmd and args.
                        environmentDescriptor.buildCommandLine(binaryBundle);

                    }
                }
                // The fetcher is already closed here; OK is set only when every step above
                // completed.
                setRuntimeEnvironmentResultCode(aContext, result);
                result.setResultCode(FetchedProductionEnvironment.OK);
            }
            catch (Throwable t)
            {
                // The failure is logged, and the message keeps the full stack trace rather than
                // just the exception message.
                log.warn("can't fetch production-environment", t);
                result.setMessage("can't fetch production-environment: " + Exceptions.getStackTrace(t));
                result.setResultCode(FetchedProductionEnvironment.ERROR);
            }
            finally
            {
                // Registers the result on success and failure alike, so callers can read its
                // result code either way.
                registerElementObject(aContext, result);
            }
        }
        
        @Override
        public void interpret(InterpreterContext aContext) throws RCMLRuntimeException
        {
            try
            {
                // Cleared before the listener is added so an interrupt from a previous run does
                // not carry over; the listener is removed again in finally.
                interrupted = false;
                aContext.addInterruptListener(this);
                ExecutionMode m = getExecutionMode(aContext);
                switch (m)
                {
                    case PRODUCTION:
                        interpretProduction(aContext);
                        break;
                    default:
                        throw new RCMLRuntimeException("unknown execution-mode: " + m);
                }
            }
            catch (RCMLRuntimeException e)
            {
                throw e;
            }
            catch (Throwable t)
            {
                // Non-RCML exceptions, such as an expression failing to evaluate before
                // interpretProduction's try, are wrapped in RCMLRuntimeException.
                throw new RCMLRuntimeException(t);
            }
            finally
            {
                aContext.removeInterruptListener(this);
            }
        }

        @Override
        public void onInterrupt()
        {
            interrupted = true;
        }
    }
}
