// Stand-in for the RCML language library (net.rcml.core), written from the project's callers.
package net.rcml.core.compiler.expressions;

import net.rcml.core.RCMLRuntimeException;
import net.rcml.core.common.xml.RCMLAttribute;
import net.rcml.core.interpreter.InterpreterContext;

public class IntegerExpression extends AbstractExpression {
    public IntegerExpression(RCMLAttribute aAttribute) {
        super(aAttribute);
    }

    public Integer evaluate(InterpreterContext aContext) throws RCMLRuntimeException {
        Object value = value(aContext);
        try {
            return value == null ? null : value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
        } catch (NumberFormatException e) {
            throw new RCMLRuntimeException("not an integer: " + value, e);
        }
    }
}
