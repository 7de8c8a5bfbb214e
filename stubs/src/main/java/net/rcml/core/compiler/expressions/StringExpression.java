// Stand-in for the RCML language library (net.rcml.core), written from the project's callers.
package net.rcml.core.compiler.expressions;

import net.rcml.core.RCMLRuntimeException;
import net.rcml.core.common.xml.RCMLAttribute;
import net.rcml.core.common.xml.RCMLElement;
import net.rcml.core.interpreter.InterpreterContext;

import org.mozilla.javascript.Context;

public class StringExpression extends AbstractExpression {
    public StringExpression(RCMLAttribute aAttribute) {
        super(aAttribute);
    }

    /**
     * The element's trimmed text.
     */
    public StringExpression(RCMLElement aElement) {
        super(aElement);
    }

    public String evaluate(InterpreterContext aContext) throws RCMLRuntimeException {
        Object value = value(aContext);
        return value != null ? Context.toString(value) : null;
    }
}
