/*
 * Compiles an RCML element into a step that fetches a production bundle, chosen by docxworld
 * contract or by link name, and, for newer tx-api versions, a matching binary bundle. The step
 * then lays both out either merged into a fresh work dir under merge-home or shared in their
 * fetched dirs. For old tx-api or binary-api versions it rewrites command-line placeholders.
 * Runtime-environment-mode expressions are evaluated again by each helper that needs the mode.
 * Failures after the home expressions are evaluated are caught and recorded in a
 * FetchedProductionEnvironment whose code is ERROR, and that object is registered whether or not
 * the fetch succeeded. A volatile interrupt flag, set through InterruptedListener, is handed to
 * the fetchers as a supplier so they can stop early.
 */
package com.welreren.oms.invoker.service.worker.process.rcml.docxworld;

import com.welreren.oms.invoker.rs.FolderMerger;
import com.welreren.oms.invoker.rs.VersionComparator;
import com.welreren.oms.invoker.rs.bin.RSBinaryBundle;
import com.welreren.oms.invoker.rs.bin.RSBinaryBundleFetchResult;
import com.welreren.oms.invoker.rs.bin.RSBinaryBundleQuery;
import com.welreren.oms.invoker.rs.production.ProductionBundleFetchResult;
import com.welreren.oms.invoker.rs.production.ProductionBundleFetcher;
import com.welreren.oms.invoker.rs.production.RSProductionBundle;
import com.welreren.oms.invoker.rs.production.RSProductionBundleEnvironmentDescriptor;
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
import net.rcml.core.compiler.expressions.StringExpression;
import net.rcml.core.interpreter.InterpreterContext;
import net.rcml.core.interpreter.InterruptedListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FetchProductionEnvironmentElement extends AbstractElementCompiler {
	private static final Log log = LogFactory.getLog("eoms.invoker.rcml.fetch-production-environment");
	
	@Override
	public void compile(RCMLElement aElement, CompilerContext aContext) throws RCMLCompilerException {
		CompiledFetchProductionEnvironmentElement compiled = new CompiledFetchProductionEnvironmentElement(aElement);
		
		RCMLAttribute attribute = aElement.attribute("mode");
		if (attribute != null) {
			compiled.mode = new StringExpression(attribute);
		}
		
		attribute = aElement.attribute("runtime-environment");
		if (attribute != null) {
			compiled.runtimeEnvironment = new StringExpression(attribute);
		}
		
		if (aElement.element("docxworld-contract")!=null) {
			compiled.docxworldContract = new StringExpression(aElement.element("docxworld-contract"));
		}
		
		if (aElement.element("link-name")!=null) {
			compiled.productionBundleLinkName = new StringExpression(aElement.element("link-name"));
		}
		
		// The two bundle homes are read with requiredElement, unlike the optional children checked
		// for null above, and are evaluated unconditionally in interpretProduction.
		compiled.binaryHome = new StringExpression(aElement.requiredElement("binary-bundles-home"));
		
		compiled.productionHome = new StringExpression(aElement.requiredElement("production-bundles-home"));
		
		if (aElement.element("runtime-home") != null) {
			compiled.runtimeHome = new StringExpression(aElement.element("runtime-home"));
		}
		if (aElement.element("merge-home") != null) {
			compiled.mergeHome = new StringExpression(aElement.element("merge-home"));
		}
		
		compiled.clearOnShutdownExpression = 
				new StringExpression(aElement.attribute("clear-on-shutdown"));

		
		aContext.addCompiledElement(compiled);
	}
	
	/**
	 * Only PRODUCTION is carried out; interpret rejects TEST and ERROR with an
	 * RCMLRuntimeException.
	 */
	enum ExecutionMode {
		PRODUCTION,
		TEST,
		ERROR
	}
	
	enum RuntimeEnvironmentMode {
		/**merge production-bundle and binary-bundle into a temp work-dir
		 * below the merge-home
		 */
		MERGED,
		/**use the fetched production-bundle and binary-bundle dirs directly,
		 * without merging
		 */
		SHARED
	}
	
	/**
	 * Holds the parsed expressions; they are evaluated against the InterpreterContext on every
	 * interpret call, so one compiled element can serve different contexts.
	 */
	static class CompiledFetchProductionEnvironmentElement 
		extends AbstractCompiledElement implements InterruptedListener {
		/**
		 * Volatile so that a write from onInterrupt is seen by the fetcher lambdas that poll it;
		 * it is reset to false at the start of each interpret.
		 */
		private volatile boolean interrupted ;
		private StringExpression mode;
		private StringExpression runtimeEnvironment;
		
		private StringExpression docxworldContract;
		
		private StringExpression productionBundleLinkName;
		
		private StringExpression binaryHome;
		
		private StringExpression productionHome;
		
		private StringExpression runtimeHome; //required
		private StringExpression mergeHome; //required in MERGED runtime mode
		/**Passed to the shutdown hook that deletes the merge work-dir*/
		private StringExpression clearOnShutdownExpression; 
		
		protected CompiledFetchProductionEnvironmentElement(RCMLElement aElement) {
			super(aElement);
		}

		/**
		 * A missing attribute or any value other than "shared" (ignoring case) yields MERGED, e.g.
		 * "Shared" gives SHARED but "share" gives MERGED.
		 */
		private RuntimeEnvironmentMode getRuntimeEnvironmentMode(InterpreterContext aContext) throws Exception {
			if (runtimeEnvironment==null) {
				return RuntimeEnvironmentMode.MERGED;
			}
			String m = runtimeEnvironment.evaluate(aContext);
			if (m.equalsIgnoreCase("shared")) {
				return RuntimeEnvironmentMode.SHARED;
			}
			return RuntimeEnvironmentMode.MERGED;
		}
		
		/**
		 * A missing attribute means PRODUCTION; "test" and "error" match ignoring case, and any
		 * other text, e.g. "prod", also falls back to PRODUCTION.
		 */
		private ExecutionMode getExecutionMode(InterpreterContext aContext) throws Exception {
			if (mode==null) {
				return ExecutionMode.PRODUCTION;
			}
			String m = mode.evaluate(aContext);
			if (m.equalsIgnoreCase("test")) {
				return ExecutionMode.TEST;
			}
			if (m.equalsIgnoreCase("error")) {
				return ExecutionMode.ERROR;
			}
			return ExecutionMode.PRODUCTION;
		}
		
		private void mergeProductionBundleToWorkDir(InterpreterContext aContext, 
				FetchedProductionEnvironment aEnvironment, File aProductionBundleDir) throws Exception {
			// In MERGED mode this relies on setMergeHome having already created the work dir; in
			// SHARED mode merge home is null and is not touched.
			RuntimeEnvironmentMode m = getRuntimeEnvironmentMode(aContext);
			switch (m) {
			case MERGED :
				
				FolderMerger merger = new FolderMerger();
				merger.mergeFolder(aProductionBundleDir, aEnvironment.getMergeHome());
				
				aEnvironment.setProductionBundleHome(aEnvironment.getMergeHome());
				break;
			case SHARED : 
				aEnvironment.setProductionBundleHome(aProductionBundleDir);
				break;
			default : throw new RuntimeException("unknown runtime-environment-mode: "+m);
			}
		}
		
		/**
		 * @throws Exception if the mode is null or not supported by the binary-bundle
		 */
		private void validateRuntimeEnvironmentMode(RuntimeEnvironmentMode aCurrentMode, RSBinaryBundle aBinaryBundle) throws Exception {
			if (aCurrentMode==null) {
				throw new Exception("can't validate runtime-environment-mode - it's NULL");
			}
			String current = aCurrentMode.toString();
			Set<String> supported = aBinaryBundle.getSupportedRuntimeEnvironments();
			if (supported.contains(current) || supported.contains(current.toLowerCase())) {
				return;
			}
			throw new Exception("current runtime-environment-mode["+current+"] is not supported by the binary-bundle: "
					+aBinaryBundle.toString());
		}
		
		private void mergeBinaryBundleToWorkDir(InterpreterContext aContext, FetchedProductionEnvironment aEnvironment, RSBinaryBundleFetchResult aFetchResult) throws Exception {
			// Validation runs before anything is merged, so an unsupported mode leaves the work
			// dir holding only the production bundle. In MERGED mode the binary bundle goes into
			// the same work dir as the production bundle, so both homes point to one folder.
			RuntimeEnvironmentMode m = getRuntimeEnvironmentMode(aContext);
			validateRuntimeEnvironmentMode(m, aFetchResult.getBinaryBundle());
			switch (m) {
			case MERGED :
				FolderMerger merger = new FolderMerger();
				merger.mergeFolder(aFetchResult.getBinaryBundleDir(), aEnvironment.getMergeHome());
				
				aEnvironment.setBinaryBundleHome(aEnvironment.getMergeHome());
				break;
			case SHARED : 
				aEnvironment.setBinaryBundleHome(aFetchResult.getBinaryBundleDir());
				break;
			default : throw new RuntimeException("unknown runtime-environment-mode: "+m);
			}
		}

		private void setRuntimeEnvironmentResultCode(InterpreterContext aContext, 
				FetchedProductionEnvironment aEnvironment) 
						throws Exception {
			// The mode is evaluated once more here, so it should evaluate to the same value as it
			// did during the merge steps.
			RuntimeEnvironmentMode m = getRuntimeEnvironmentMode(aContext);
			switch (m) {
			case MERGED :
				aEnvironment.setRuntimeEnvironmentResultCode(FetchedProductionEnvironment.ENVIRONMENT_MERGED);
				break;
			case SHARED :
				aEnvironment.setRuntimeEnvironmentResultCode(FetchedProductionEnvironment.ENVIRONMENT_SHARED);
				break;
			default : throw new RuntimeException("unknown runtime-environment-mode: "+m);
			}
		}
		
		private void setMergeHome(FetchedProductionEnvironment aResult, InterpreterContext aContext) throws Exception {
			// SHARED mode needs no work dir, so merge-home may be absent in that mode.
			if (RuntimeEnvironmentMode.SHARED.equals(getRuntimeEnvironmentMode(aContext))) {
				aResult.setMergeHome(null);
				return;
			}
			
			String home = mergeHome == null ?null :mergeHome.evaluate(aContext);
			if (home == null) {
				throw new RuntimeException("missing merge-home");
			}
			
			File f = new File(home);
			if (!f.exists()) {
				f.mkdirs();
			}
			if (!f.exists()) {
				throw new RuntimeException("can't create production-environment merge-home-dir: "+f.getAbsolutePath());
			}
			
			File workDir=null; 
			File workDirFile=null;
			try {
				// The temp file is created only to obtain a unique name. A directory with that
				// name is then made under merge-home, e.g. a temp file named tmp12345 gives
				// merge-home/tmp12345. The temp file itself is left in place until the shutdown
				// hook runs.
				workDirFile = File.createTempFile("tmp", "");
			}catch(Exception e) {
				throw new RuntimeException("can't create temp-work-dir for the production-environment merger", e);
			}
			workDir = new File(f, workDirFile.getName());
			workDir.mkdirs();
			
			// Copies into local variables that are not reassigned, so the anonymous Runnable can
			// capture them.
			File file = workDirFile;
			File dir = workDir;
			ShutdownUtil.registerShutdownHook(aContext, 
					clearOnShutdownExpression,
					new Runnable() {
						@Override
						public void run() {
							// Each delete is attempted on its own and its errors are swallowed, so
							// a failure on the temp file does not stop removal of the work dir.
							try {
								FileUtils.delete(file);
							}catch(Exception ee) {}
							try {
								FileUtils.delete(dir);
							}catch(Exception ee) {}
						}
					});
			
			aResult.setMergeHome(workDir);
		}
		
		private void setRuntimeHome(FetchedProductionEnvironment aResult, InterpreterContext aContext) throws Exception {
			// runtime-home is mandatory in both runtime modes; a missing directory is created, and
			// the step fails if it still does not exist afterwards.
			String home = runtimeHome == null ? null : runtimeHome.evaluate(aContext);
			if (home == null) {
				throw new RuntimeException("missing runtime-home");
			}
			
			File f = new File(home);
			if (!f.exists()) {
				f.mkdirs();
			}
			if (!f.exists()) {
				throw new RuntimeException("can't create production-environment runtime-home-dir: "+f.getAbsolutePath());
			}
			aResult.setRuntimeHome(f);
		}
		
		private void interpretProduction(InterpreterContext aContext) throws Exception {
			String contract = null;
			if (docxworldContract != null) {
				contract = docxworldContract.evaluate(aContext);
			}
			
			String linkName = null;
			if (productionBundleLinkName != null) {
				linkName = productionBundleLinkName.evaluate(aContext);
			}
			
			
			// Evaluated before the try, so an exception here escapes without a result being
			// registered; interpret then wraps it.
			String binHome = binaryHome.evaluate(aContext);
			String prodHome = productionHome.evaluate(aContext);
			
			// The requested contract and link name are stored first so that an ERROR result still
			// shows what was asked for.
			FetchedProductionEnvironment result = new FetchedProductionEnvironment();
			result.setDocxworldContract(contract);
			result.setProductionBundleLinkName(linkName);
			try {
				// Exactly one selector must be given; having neither or both is treated as an
				// error.
				if (contract == null && linkName == null) {
					throw new RuntimeException("no docxworld-contract or link-name");
				}
				if (contract != null &&  linkName != null) {
					throw new RuntimeException("docxworld-contract and link-name cannot be used at the same time");
				}
				
				setRuntimeHome(result, aContext);
				
				// Must run before the merge steps, which read the merge home it sets.
				setMergeHome(result, aContext);
				
				
				
				
				File binaryHomeDir = new File(binHome);
				if (!binaryHomeDir.exists()) {
					binaryHomeDir.mkdirs();
				}
				if (!binaryHomeDir.exists()) {
					throw new RuntimeException("can't create binary home-dir: "+binaryHomeDir.getAbsolutePath());
				}

				Path prodHomeDir = Paths.get(prodHome);
				if (!Files.exists(prodHomeDir)) {
					Files.createDirectories(prodHomeDir);
				}
				if (!Files.exists(prodHomeDir)) {
					throw new RuntimeException("can't create production-bundle home-dir: "+prodHomeDir.toAbsolutePath());
				}
				
				ProcessInstance processInstance = ProcessInstance.getCurrentInstance(aContext);
				ProductionBundleFetcher fetcher = processInstance.getProductionBundleFetcher();
				
				// The lambdas read the interrupted field at call time, so an interrupt during a
				// long fetch becomes visible to the fetcher.
				ProductionBundleFetchResult fetchResult = 
						contract != null ? fetcher.fetchProductionBundleByDocxworldContract(
								prodHomeDir, 
								contract,
								()->interrupted)
						: fetcher.fetchProductionBundleByLinkName(
								prodHomeDir, 
								linkName,
								()->interrupted);
				
				
				RSProductionBundle bundle = fetchResult.getProductionBundle();
				result.setProductionBundleID(bundle.getID());
				result.setProductionBundleResultCode(fetchResult.isCacheHit() ? FetchedProductionEnvironment.PRODUCTION_BUNDLE_CACHE_HIT 
						: FetchedProductionEnvironment.PRODUCTION_BUNDLE_FETCHED);

				result.setSchemaName(bundle.getSchemaName());
				result.setSchemaVersion(bundle.getSchemaVersion());
				// Values reported by the fetcher replace the requested ones only when they are
				// non-null; a fetch by link name, for example, may report the contract it resolved
				// to.
				if (fetchResult.getDocxworldContract() != null) {
					result.setDocxworldContract(fetchResult.getDocxworldContract());
				}
				if (fetchResult.getProductionBundleLinkName() != null) {
					result.setProductionBundleLinkName(fetchResult.getProductionBundleLinkName());
				}



				mergeProductionBundleToWorkDir(aContext, result,fetchResult.getProductionBundleDir().toFile());


				String txApiVersion = bundle.getTxApiVersion();
				result.setTxApiVersion(txApiVersion);
				
				//environment-descriptor
				RSProductionBundleEnvironmentDescriptor environmentDescriptor =
						RSProductionBundleEnvironmentDescriptor.select(bundle.getEnvironmentDescriptors()); 
				if (environmentDescriptor == null) {
					throw new Exception("can not get environment-descriptor for: ["+System.getProperty("os.name")+"]");
				}
				result.setEnvironmentDescriptor(environmentDescriptor);

				// A tx-api version that compares at or below "0.0.1" has no binary bundle. Its own
				// command line is adapted instead: ${testData} becomes ${inputdata}, ${home}
				// becomes ${prod}, and params are cleared.
				if (new VersionComparator().compare(txApiVersion, "0.0.1")<=0) {
					result.setBinaryBundleResultCode(FetchedProductionEnvironment.BINARY_BUNDLE_NOT_REQUESTED);

					//old tx-api: rename placeholders in the command-line
					environmentDescriptor.setCommandLine(environmentDescriptor.getCommandLine().
							replace("${testData}", "${inputdata}")
							.replace("${home}", "${prod}")); 
					//params are dropped
					environmentDescriptor.setParams(""); 

				}else {
					// binary-bundle
					RSBinaryBundleQuery query = new RSBinaryBundleQuery(
							environmentDescriptor.getName(),
							environmentDescriptor.getVersion(),
							environmentDescriptor.getPlatform()
							);
					RSBinaryBundleFetchResult binaryBundleFetchResult = processInstance.getBinaryBundleFetcher().fetchRecentBinaryBundle(
							binaryHomeDir.toPath(),
							query,
							()->interrupted);
					RSBinaryBundle binaryBundle = binaryBundleFetchResult.getBinaryBundle();
					if (binaryBundle==null) {
						throw new Exception("no binary-bundle for this contract["+contract+"] with production-bundle["+bundle.getID()+"]");
					}

					result.setBinaryBundleID(binaryBundle.getID());
					result.setBinaryBundleResultCode(binaryBundleFetchResult.isCacheHit() ?FetchedProductionEnvironment.BINARY_BUNDLE_CACHE_HIT
							:FetchedProductionEnvironment.BINARY_BUNDLE_FETCHED);

					
					// This runs only after the production bundle is merged, because both bundles
					// may share the same work dir.
					mergeBinaryBundleToWorkDir(aContext, result, binaryBundleFetchResult);
					
					//old binary-api: map ${home} to ${bin} / ${prod}
					String binaryApiVersion = binaryBundle.getBinaryApiVersion();
					// A binary-api version that is null or at or below "0.0.1" is rewritten only
					// when cmd and args do not already use the newer placeholders. The ${home} in
					// cmd then means ${bin}, and the ${home} in args means ${prod}.
					if (binaryApiVersion == null || 
							new VersionComparator().compare(binaryApiVersion, "0.0.1")<=0) {
						if (!binaryBundle.getCmd().contains("${bin}") && !binaryBundle.getArgs().contains("${bin}")
								&& !binaryBundle.getCmd().contains("${prod}")) {
							binaryBundle.setCmd(binaryBundle.getCmd().replace("${home}", "${bin}"));
							binaryBundle.setArgs(binaryBundle.getArgs().replace("${home}", "${prod}"));
						}
					}

					// This call comes after the rewrite so that it uses the adjusted cmd and args.
					environmentDescriptor.buildCommandLine(binaryBundle);
				}
				
				// OK is set only when every step above has finished without throwing.
				setRuntimeEnvironmentResultCode(aContext, result);

				result.setResultCode(FetchedProductionEnvironment.OK);
			}catch(Throwable t) {
				log.warn("can't fetch production-environment", t);
				result.setMessage("can't fetch production-environment: "+Exceptions.getStackTrace(t));
				result.setResultCode(FetchedProductionEnvironment.ERROR);
			}finally {
				// The result is registered in finally so that later steps find it in both the OK
				// and the ERROR case.
				registerElementObject(aContext, result);
			}	
		}
		
		@Override
		public void interpret(InterpreterContext aContext) throws RCMLRuntimeException {
			try {
				interrupted = false;
				aContext.addInterruptListener(this);
				
				ExecutionMode m = getExecutionMode(aContext);
				if (m != ExecutionMode.PRODUCTION) {
					throw new RCMLRuntimeException("unknown execution-mode: "+m);
				}
				interpretProduction(aContext);
			}catch(RCMLRuntimeException e) {
				throw e;
			}catch(Throwable t) {
				throw new RCMLRuntimeException(t);
			}finally {
				aContext.removeInterruptListener(this);
			}

		

			
		}

		
		@Override
		public void onInterrupt() {
			interrupted = true;
		}
		
	}

}
