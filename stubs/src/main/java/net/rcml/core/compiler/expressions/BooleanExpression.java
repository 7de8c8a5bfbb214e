// Stand-in for the RCML language library (net.rcml.core), written from the project's callers.
package net.rcml.core.compiler.expressions;

import net.rcml.core.RCMLRuntimeException;
import net.rcml.core.common.xml.RCMLAttribute;
import net.rcml.core.interpreter.InterpreterContext;

public class BooleanExpression extends AbstractExpression {
    private final Boolean defaultValue;

    public BooleanExpression(RCMLAttribute aAttribute) {
        this(aAttribute, null);
    }

    /**
     * aDefault is the value when there is no attribute or it yields null.
     */
    public BooleanExpression(RCMLAttribute aAttribute, Boolean aDefault) {
        super(aAttribute);
        defaultValue = aDefault;
    }

    public Boolean evaluate(InterpreterContext aContext) throws RCMLRuntimeException {
        Object value = value(aContext);
        return value == null ? defaultValue : value instanceof Boolean ? (Boolean) value : Boolean.valueOf(value.toString().trim());
    }
}
