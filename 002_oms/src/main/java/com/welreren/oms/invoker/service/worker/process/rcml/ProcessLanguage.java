/*
 * Registers two RCML languages in the shared LanguageRegistry singleton: "process", whose only
 * element is the process root, and "process_body", which maps each step tag to the compiler object
 * that turns that tag into a compiled element. initialize must run before either language can be
 * looked up by these names. dispose removes both languages by the same name constants, so the two
 * calls bracket the languages' lifetime. All state lives in the registry; the class itself holds
 * none.
 */
package com.welreren.oms.invoker.service.worker.process.rcml;

import com.welreren.oms.invoker.service.worker.process.rcml.docxworld.FetchProductionBundleElement;
import com.welreren.oms.invoker.service.worker.process.rcml.docxworld.FetchProductionEnvironmentElement;
import com.welreren.oms.invoker.service.worker.process.rcml.exec.ExecElement;
import com.welreren.oms.invoker.service.worker.process.rcml.resource.FetchResourceElement;
import com.welreren.oms.invoker.service.worker.process.rcml.resource.ReleaseResourceElement;
import com.welreren.oms.invoker.service.worker.process.rcml.rw.RWResponseElement;

import net.rcml.core.RCMLException;
import net.rcml.core.compiler.language.Language;
import net.rcml.core.compiler.language.LanguageRegistry;
import net.rcml.core.element.ElementType;

public class ProcessLanguage {
  /**
   * Registry keys shared by initialize and dispose, so registration and removal always use the
   * same names.
   */
  public static final String PROCESS_LANGUAGE = "process";
  public static final String PROCESS_BODY_LANGUAGE = "process_body";

  public static void initialize() throws RCMLException {
    LanguageRegistry registry = LanguageRegistry.getInstance();

    // The outer language registers only the process tag; every step tag is registered in the
    // separate body language below.
    Language processLanguage = registry.createLanguage(PROCESS_LANGUAGE, "rcml");
    processLanguage.registerElement(new ElementType("process", new ProcessElement()));

    Language processBodyLanguage = registry.createLanguage(PROCESS_BODY_LANGUAGE, "rcml");
    processBodyLanguage.registerElement(new ElementType("error", new ErrorElement()));
    processBodyLanguage.registerElement(new ElementType("sleep", new SleepElement()));
    processBodyLanguage.registerElement(new ElementType("while", new WhileElement()));
    processBodyLanguage.registerElement(new ElementType("templocation", new TempLocationElement()));
    processBodyLanguage.registerElement(new ElementType("workdir", new WorkDirElement()));
    processBodyLanguage.registerElement(new ElementType("delete", new DeleteElement()));
    processBodyLanguage.registerElement(new ElementType("fetch", new FetchElement()));
    processBodyLanguage.registerElement(new ElementType("fetchresource", new FetchResourceElement()));
    processBodyLanguage.registerElement(new ElementType("releaseresource", new ReleaseResourceElement()));
    processBodyLanguage.registerElement(new ElementType("fetchprocess", new FetchProcessElement()));
    processBodyLanguage.registerElement(new ElementType("fetchvariables", new FetchVariablesElement()));
    // fetchvars is a second tag for the same compiler class as fetchvariables; each registration
    // gets its own instance.
    processBodyLanguage.registerElement(new ElementType("fetchvars", new FetchVariablesElement()));
    processBodyLanguage.registerElement(new ElementType("volfile", new VolFileElement()));
    // volfile and vol-file are two spellings bound to the same compiler class.
    processBodyLanguage.registerElement(new ElementType("vol-file", new VolFileElement()));
    processBodyLanguage.registerElement(new ElementType("upload", new UploadElement()));
    processBodyLanguage.registerElement(new ElementType("exec", new ExecElement()));
    processBodyLanguage.registerElement(new ElementType("message", new MessageElement()));
    processBodyLanguage.registerElement(new ElementType("update-variable", new UpdateVariableElement()));
    processBodyLanguage.registerElement(new ElementType("docxworld-fetch-production-bundle", new FetchProductionBundleElement()));
    processBodyLanguage.registerElement(new ElementType("docxworld-fetch-production-environment", new FetchProductionEnvironmentElement()));
    // Registered both with and without the docxworld- prefix, each with its own instance of the
    // same compiler class.
    processBodyLanguage.registerElement(new ElementType("fetch-production-environment", new FetchProductionEnvironmentElement()));
    processBodyLanguage.registerElement(new ElementType("rw-response", new RWResponseElement()));
  }

  /**
   * Undoes initialize by removing both languages under the same name constants.
   */
  public static void dispose() {
    LanguageRegistry.getInstance().removeLanguage(PROCESS_LANGUAGE);
    LanguageRegistry.getInstance().removeLanguage(PROCESS_BODY_LANGUAGE);
  }
}
