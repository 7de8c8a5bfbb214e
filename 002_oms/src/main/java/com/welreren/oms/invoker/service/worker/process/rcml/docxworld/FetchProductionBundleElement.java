/*
 * Produces a FetchedProductionBundle for a docxworld contract and registers it as the element's
 * object. The optional mode attribute picks the path: PRODUCTION, the default, asks the current
 * ProcessInstance's production-bundle fetcher to fetch into the destination directory. TEST and
 * ERROR only create a directory named after the contract under the destination. During interpret
 * the compiled element is registered as an interrupt listener, so onInterrupt sets a volatile flag
 * that the fetcher can poll through a lambda. The listener is removed in a finally block whatever
 * the outcome.
 */
package com.welreren.oms.invoker.service.worker.process.rcml.docxworld;

import com.welreren.oms.invoker.rs.production.ProductionBundleFetchResult;
import com.welreren.oms.invoker.rs.production.RSProductionBundle;
import com.welreren.oms.invoker.service.worker.process.rcml.ProcessInstance;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import net.rcml.core.RCMLRuntimeException;
import net.rcml.core.common.AbstractElementCompiler;
import net.rcml.core.common.xml.RCMLAttribute;
import net.rcml.core.common.xml.RCMLElement;
import net.rcml.core.compiler.CompilerContext;
import net.rcml.core.compiler.RCMLCompilerException;
import net.rcml.core.compiler.expressions.StringExpression;
import net.rcml.core.interpreter.InterpreterContext;
import net.rcml.core.interpreter.InterruptedListener;

public class FetchProductionBundleElement extends AbstractElementCompiler {

    enum Mode {
        PRODUCTION, TEST, ERROR
    }

    @Override
    public void compile(final RCMLElement aElement, final CompilerContext aContext) throws RCMLCompilerException {
        CompiledFetchProductionBundleElement compiled = new CompiledFetchProductionBundleElement(aElement);
        // The mode attribute is optional; when it is absent the field stays null and getMode
        // returns PRODUCTION.
        RCMLAttribute attribute = aElement.attribute("mode");
        if (attribute != null) {
            compiled.mode = new StringExpression(attribute);
        }
        // The contract and the destination come from child elements, not from attributes.
        compiled.docxworldContract = new StringExpression(aElement.requiredElement("docxworld-contract"));
        compiled.destination = new StringExpression(aElement.requiredElement("destination"));
        aContext.addCompiledElement(compiled);
    }

    class CompiledFetchProductionBundleElement extends AbstractCompiledElement implements InterruptedListener {
        /**
         * volatile makes a write from onInterrupt visible to the thread that calls the
         * interrupted-supplier lambda, whichever thread makes that write.
         */
        private volatile boolean interrupted;
        private StringExpression mode;
        private StringExpression docxworldContract;
        private StringExpression destination;

        protected CompiledFetchProductionBundleElement(final RCMLElement aElement) {
            super(aElement);
        }

        /**
         * Matching ignores case; any other value, for example "prod", falls back to PRODUCTION.
         */
        private Mode getMode(final InterpreterContext aContext) throws Exception {
            if (this.mode == null) return Mode.PRODUCTION;
            String m = this.mode.evaluate(aContext);
            if (m.equalsIgnoreCase("test")) return Mode.TEST;
            if (m.equalsIgnoreCase("error")) return Mode.ERROR;
            return Mode.PRODUCTION;
        }

        private void interpretProduction(final InterpreterContext aContext) throws Exception {
            String contract = this.docxworldContract.evaluate(aContext);
            String dst = this.destination.evaluate(aContext);
            // In production mode the destination itself is the home directory, whereas test mode
            // uses destination/contract.
            Path homeDir = Paths.get(dst);
            FetchedProductionBundle result = new FetchedProductionBundle();
            result.setDocxworldContract(contract);
            try {
                if (!Files.exists(homeDir)) {
                    Files.createDirectories(homeDir);
                }
                // Checked again after createDirectories, so the fetcher is never called with a
                // missing directory.
                if (!Files.exists(homeDir)) throw new RuntimeException("can't create production-bundle home-dir: " + homeDir.toAbsolutePath());
                // The lambda reads the field on each call, so an interrupt that arrives during the
                // fetch is seen by the fetcher.
                ProductionBundleFetchResult fetchResult = ProcessInstance.getCurrentInstance(aContext).getProductionBundleFetcher().fetchProductionBundleByDocxworldContract(homeDir, contract, () -> interrupted);
                result.setProductionBundleHome(fetchResult.getProductionBundleDir().toFile());
                RSProductionBundle bundle = fetchResult.getProductionBundle();
                result.setProductionBundleID(bundle.getID());
                result.setSchemaName(bundle.getSchemaName());
                result.setSchemaVersion(bundle.getSchemaVersion());
                // A contract reported by the fetch replaces the requested one; otherwise the
                // requested contract set above stays.
                if (fetchResult.getDocxworldContract()!=null) {
                    result.setDocxworldContract(fetchResult.getDocxworldContract());
                }
                // The result code tells a cache hit apart from a fresh fetch.
                result.setResultCode(fetchResult.isCacheHit() ? FetchedProductionBundle.CACHE_HIT : FetchedProductionBundle.FETCHED);
                return;
            } catch (Throwable t) {
                result.setMessage("can't fetch production-bundle: " + t.getMessage());
                result.setResultCode(FetchedProductionBundle.ERROR);
                return;
            } finally {
                // The finally block registers the result on both paths, so after production mode
                // an element object exists even when the fetch failed.
                registerElementObject(aContext, result);
            }
        }

        private void interpretTest(final InterpreterContext aContext) throws Exception {
            String contract = this.docxworldContract.evaluate(aContext);
            String dst = this.destination.evaluate(aContext);
            // Example: destination "/tmp/b" and contract "C1" give the home directory /tmp/b/C1.
            File homeDir = new File(dst, contract);
            FetchedProductionBundle result = new FetchedProductionBundle();
            result.setDocxworldContract(contract);
            result.setProductionBundleHome(homeDir);
            // An existing directory counts as success; only a failed mkdirs on a missing path
            // yields ERROR.
            if (!homeDir.exists() && !homeDir.mkdirs()) {
                result.setResultCode(FetchedProductionBundle.ERROR);
                result.setMessage("can't create production-bundle home-dir: " + homeDir.getAbsolutePath());
            } else {
                result.setResultCode(FetchedProductionBundle.FETCHED);
            }
            registerElementObject(aContext, result);
        }

        private void interpretError(final InterpreterContext aContext) throws Exception {
            // ERROR mode runs exactly the same steps as TEST mode.
            interpretTest(aContext);
        }

        @Override
        public void interpret(final InterpreterContext aContext) throws RCMLRuntimeException {
            try {
                // The flag is reset on each run, so an interrupt from an earlier run of this
                // compiled element does not cancel this one.
                this.interrupted = false;
                aContext.addInterruptListener(this);
                Mode m = getMode(aContext);
                switch (m) {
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
                        // getMode only ever returns one of the three values, so this branch is not
                        // reached.
                        throw new RCMLRuntimeException("unknown execution-mode: " + m);
                }
            } catch (RCMLRuntimeException e) {
                throw e;
            } catch (Throwable t) {
                throw new RCMLRuntimeException(t);
            } finally {
                // The listener is removed on every exit path, so later interrupts do not reach
                // this element.
                aContext.removeInterruptListener(this);
            }
        }

        @Override
        public void onInterrupt() {
            this.interrupted = true;
        }
    }
}
