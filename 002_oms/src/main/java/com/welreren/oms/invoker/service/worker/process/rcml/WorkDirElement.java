/*
 * Creates a new, randomly named directory under a home directory each time the element runs, and
 * registers that File as the element's object. compile stores the optional home expression and the
 * clear-on-shutdown expression; interpret evaluates home, creates the directory and gives
 * ShutdownUtil the clear-on-shutdown expression together with an action that deletes the
 * directory.
 */
package com.welreren.oms.invoker.service.worker.process.rcml;

import com.welreren.oms.util.FileUtils;
import com.welreren.oms.util.Strings;

import java.io.File;

import net.rcml.core.RCMLRuntimeException;
import net.rcml.core.common.AbstractElementCompiler;
import net.rcml.core.common.xml.RCMLElement;
import net.rcml.core.compiler.CompilerContext;
import net.rcml.core.compiler.RCMLCompilerException;
import net.rcml.core.compiler.expressions.StringExpression;
import net.rcml.core.interpreter.InterpreterContext;

public class WorkDirElement extends AbstractElementCompiler {
    public WorkDirElement() {
    }

    @Override
    public void compile(final RCMLElement aElement, final CompilerContext aContext) throws RCMLCompilerException {
        CompiledWorkDir workDir = new CompiledWorkDir(aElement);
        // Without a home attribute the expression stays null, and interpret then uses the current
        // working directory ".".
        workDir.homeExpression = aElement.attribute("home") != null ? new StringExpression(aElement.attribute("home")) : null;
        // The clear-on-shutdown expression is built even when that attribute is missing, and it is
        // not evaluated here but handed to ShutdownUtil.
        workDir.clearOnShutdownExpression = new StringExpression(aElement.attribute("clear-on-shutdown"));
        aContext.addCompiledElement(workDir);
    }

    class CompiledWorkDir extends AbstractCompiledElement {
        private StringExpression homeExpression;
        private StringExpression clearOnShutdownExpression;

        protected CompiledWorkDir(final RCMLElement aElement) {
            super(aElement);
        }

        // Retries with a new random name (after a short random pause) until a fresh directory could be created.
        private File createWorkDir(final File aHomeDir) throws Exception {
            File workDir = null;
            while (true) {
                workDir = new File(aHomeDir, Strings.random("abcdefghjkmnpqrstuvwxyz1234567890", 40));
                // If the name is already taken, or mkdirs fails because the directory appeared in
                // the meantime, the loop pauses and tries a new name; it only throws when mkdirs
                // fails and nothing exists at that path.
                if (!workDir.exists()) {
                    if (workDir.mkdirs()) {
                        break;
                    } else {
                        if (!workDir.exists()) {
                            throw new RuntimeException("can not create work-dir: " + workDir.getAbsolutePath());
                        }
                    }
                }
                // Math.random() is in [0,1), so the pause is 0 to 99 ms.
                int t = (int) (Math.random() * 100d);
                Thread.sleep(t);
            }
            return workDir;
        }

        @Override
        public void interpret(final InterpreterContext aContext) throws RCMLRuntimeException {
            try {
                File homeDir = this.homeExpression != null ? new File(this.homeExpression.evaluate(aContext)) : new File(".");
                // workDir is final so that the anonymous Runnable can capture it; that Runnable
                // deletes the whole directory through FileUtils.delete.
                final File workDir = createWorkDir(homeDir);
                ShutdownUtil.registerShutdownHook(aContext, clearOnShutdownExpression, new Runnable(){public void run(){FileUtils.delete(workDir);}});
                registerElementObject(aContext, workDir);
            } catch (Throwable t) {
                throw new RCMLRuntimeException(t);
            }
        }
    }
}
