// Stand-in for the RCML language library (net.rcml.core), written from the project's callers.
package net.rcml.core.compiler.expressions;

import net.rcml.core.RCMLRuntimeException;
import net.rcml.core.common.xml.RCMLAttribute;
import net.rcml.core.interpreter.InterpreterContext;

public class ObjectExpression extends AbstractExpression {
    public ObjectExpression(RCMLAttribute aAttribute) {
        super(aAttribute);
    }

    public Object evaluate(InterpreterContext aContext) throws RCMLRuntimeException {
        return value(aContext);
    }
}
