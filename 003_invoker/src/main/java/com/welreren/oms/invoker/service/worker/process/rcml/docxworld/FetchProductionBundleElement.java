/*
 * Compiles a fetch element into a runnable step that prepares a production-bundle directory and
 * registers a FetchedProductionBundle describing the outcome. compile reads the optional mode,
 * server and randomServer attributes and the required docxworld-contract and destination child
 * elements into expressions on the compiled element. At run time interpret picks a Mode.
 * PRODUCTION asks the process instance's BundleFetcher to fetch the bundle for the contract into
 * the destination, while TEST and ERROR only create destination/contract locally. In production
 * mode, failures after the expressions are evaluated are reported through the result's ERROR code
 * and message rather than thrown.
 */
package com.welreren.oms.invoker.service.worker.process.rcml.docxworld;

import com.welreren.oms.invoker.rs.BundleFetcher;
import com.welreren.oms.invoker.rs.production.RSProductionBundle;
import com.welreren.oms.invoker.rs.production.RSProductionBundleFetchResult;
import com.welreren.oms.invoker.rs.production.RSProductionBundleQuery;
import com.welreren.oms.invoker.service.worker.process.rcml.ProcessInstance;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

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

import org.jetbrains.annotations.Nullable;

public class FetchProductionBundleElement extends AbstractElementCompiler
{

    @Override
    public void compile(RCMLElement aElement, CompilerContext aContext) throws RCMLCompilerException
    {
        CompiledFetchProductionBundleElement compiled =
            new CompiledFetchProductionBundleElement(aElement);
        // Each attribute is optional; an absent one leaves its field null, which the run-time
        // methods treat as PRODUCTION mode, no server IDs and randomServer false.
        RCMLAttribute attribute = aElement.attribute("mode");
        if (attribute != null)
        {
            compiled.mode = new StringExpression(attribute);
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
        // requiredElement makes docxworld-contract and destination mandatory at compile time, so
        // both fields are set on every instance added to the context.
        compiled.docxworldContract         = new StringExpression(aElement.requiredElement("docxworld-contract"));
        compiled.destination               = new StringExpression(aElement.requiredElement("destination"));

        aContext.addCompiledElement(compiled);
    }

    /* package */ static enum Mode
    {
        /**
         * Chosen by getMode from the mode attribute; ERROR runs exactly the same steps as TEST.
         */
        PRODUCTION, TEST, ERROR
    }

    /* package */ class CompiledFetchProductionBundleElement extends
        AbstractCompiledElement implements InterruptedListener
    {

        /**
         * Set by onInterrupt and read by the lambda handed to fetchBundle; volatile so a write
         * from the thread delivering the interrupt is visible to the thread running the fetch.
         */
        private volatile boolean interrupted;

        @Nullable
        private StringExpression mode;
        
        @Nullable
        private StringExpression server;

        @Nullable
        private BooleanExpression randomServer;
        
        private StringExpression docxworldContract;
        private StringExpression destination;
        
        protected CompiledFetchProductionBundleElement(RCMLElement aElement)
        {
            super(aElement);
        }

        /**
         * Matches case-insensitively: "Test" gives TEST and "ERROR" gives ERROR, while an absent
         * attribute or any other text, such as "prod", falls back to PRODUCTION.
         */
        private Mode getMode(InterpreterContext aContext) throws Exception
        {
            if (mode == null)
            {
                return Mode.PRODUCTION;
            }
            String m = mode.evaluate(aContext);
            if (m.equalsIgnoreCase("test"))
            {
                return Mode.TEST;
            }
            if (m.equalsIgnoreCase("error"))
            {
                return Mode.ERROR;
            }
            return Mode.PRODUCTION;
        }
        

        /**
         * Unlike test mode, the fetched bundle lives in whatever directory the fetcher returns for
         * dst, not dst/contract; the requested contract is stored first so an error result still
         * names it.
         */
        private void interpretProduction(InterpreterContext aContext) throws Exception
        {
            String  contract = docxworldContract.evaluate(aContext);
            String  dst      = destination.evaluate(aContext);
            String serverIDs = server == null ? null : server.evaluate(aContext);

            // With no randomServer attribute the fetcher is asked with random set to false.
            boolean random   = randomServer != null && randomServer.evaluate(aContext);
            
            Path homeDir = Paths.get(dst);
            FetchedProductionBundle result = new FetchedProductionBundle();
            result.setDocxworldContract(contract);
            try
            {
                if (!Files.exists(homeDir))
                {
                    Files.createDirectories(homeDir);
                }
                // If the directory is still missing, the IOException is caught below and becomes
                // an ERROR result.
                if (!Files.exists(homeDir))
                {
                    throw new IOException("can't create production-bundle home-dir: " + homeDir.toAbsolutePath());
                }
                RSProductionBundleFetchResult fetchResult = null;
                // try-with-resources closes the fetcher as soon as the single fetch returns or
                // throws, before the result fields are read from fetchResult.
                try (BundleFetcher fetcher = ProcessInstance.getCurrentInstance(aContext).getBundleFetcher(
                     serverIDs,
                     random,
                     new RSProductionBundleQuery.DocxworldContract(contract)))
                {
                    fetchResult = fetcher.fetchBundle(homeDir, () -> interrupted);
                }
                result.setProductionBundleHome(fetchResult.getBundleDir().toFile());
                RSProductionBundle bundle = fetchResult.getBundle();
                result.setProductionBundleID(bundle.getID());
                result.setSchemaName(bundle.getSchemaName());
                result.setSchemaVersion(bundle.getSchemaVersion());
                // A contract reported by the fetch replaces the requested one; null keeps the
                // requested value.
                if (fetchResult.getDocxworldContract() != null)
                {
                    result.setDocxworldContract(fetchResult.getDocxworldContract());
                }
                result.setResultCode(fetchResult.isCacheHit() ? FetchedProductionBundle.CACHE_HIT : FetchedProductionBundle.FETCHED);
            }
            catch (Throwable t)
            {
                // Any Throwable, including a failed or interrupted fetch, becomes an ERROR result
                // carrying only its message, so interpret never sees the failure.
                result.setMessage("can't fetch production-bundle: " + t.getMessage());
                result.setResultCode(FetchedProductionBundle.ERROR);
            }
            finally
            {
                // Runs on success and failure alike, so once the expressions are evaluated a
                // result object is always registered for this element.
                registerElementObject(aContext, result);
            }
        }
        
        /**
         * Performs no fetch at all: with dst "/data/bundles" and contract "C1" it only ensures
         * "/data/bundles/C1" exists, reporting FETCHED, or ERROR if mkdirs fails, and sets no
         * bundle ID or schema.
         */
        private void interpretTest(InterpreterContext aContext) throws Exception
        {
            String contract = docxworldContract.evaluate(aContext);
            String dst      = destination.evaluate(aContext);
            File homeDir = new File(dst, contract);

            FetchedProductionBundle result = new FetchedProductionBundle();
            result.setDocxworldContract(contract);
            result.setProductionBundleHome(homeDir);
            if (!homeDir.exists() && !homeDir.mkdirs())
            {
                result.setResultCode(FetchedProductionBundle.ERROR);
                result.setMessage("can't create production-bundle home-dir: " + homeDir.getAbsolutePath());
            }
            else
            {
                result.setResultCode(FetchedProductionBundle.FETCHED);
            }
            
            registerElementObject(aContext, result);
        }

        private void interpretError(InterpreterContext aContext) throws Exception
        {
            interpretTest(aContext);
        }
        
        
        @Override
        public void interpret(InterpreterContext aContext) throws RCMLRuntimeException
        {
            try
            {
                // The flag is cleared before the listener is added so an interrupt from an earlier
                // run cannot cancel this one; the listener is removed in finally on every exit.
                interrupted = false;
                aContext.addInterruptListener(this);
                Mode m = getMode(aContext);
                switch (m)
                {
                    case PRODUCTION:
                        interpretProduction(aContext);
                        break;
                    case TEST:
                        interpretTest(aContext);
                        break;
                    case ERROR:
                        interpretError(aContext);
                        break;
                    default:
                        throw new RCMLRuntimeException("unknown execution-mode: " + m);
                }
            }
            catch (RCMLRuntimeException e)
            {
                // RCMLRuntimeException passes through unchanged; anything else, such as an
                // expression failing to evaluate, is wrapped in one.
                throw e;
            }
            catch (Throwable t)
            {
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
