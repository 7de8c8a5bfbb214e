// Stand-in for the RCML language library (net.rcml.core), written from the project's callers.
package net.rcml.core.compiler.expressions;

import net.rcml.core.RCMLRuntimeException;
import net.rcml.core.common.xml.RCMLAttribute;
import net.rcml.core.common.xml.RCMLElement;
import net.rcml.core.interpreter.InterpreterContext;
import net.rcml.core.interpreter.ScriptBlock;

import org.mozilla.javascript.Context;

/**
 * An attribute value or element text. Each ${script} in it is run as JavaScript against the
 * interpreter's properties whenever the expression is evaluated; all other text is literal. A text
 * that is exactly one ${script} gives the script's value unconverted; otherwise the parts are joined
 * as a string. No text (a missing attribute) gives null.
 */
abstract class AbstractExpression {
    private final String text;

    AbstractExpression(RCMLAttribute aAttribute) {
        text = aAttribute != null ? aAttribute.getValue() : null;
    }

    AbstractExpression(RCMLElement aElement) {
        text = aElement.getText();
    }

    Object value(InterpreterContext aContext) throws RCMLRuntimeException {
        if (text == null) {
            return null;
        }
        StringBuilder result = new StringBuilder();
        int from = 0;
        int start;
        while ((start = text.indexOf("${", from)) >= 0) {
            int end = closingBrace(start + 2);
            Object value = aContext.getInterpreter().executeScript(new ScriptBlock(text.substring(start + 2, end), null));
            if (start == 0 && end == text.length() - 1) {
                return value;
            }
            result.append(text, from, start).append(Context.toString(value));
            from = end + 1;
        }
        return result.append(text.substring(from)).toString();
    }

    private int closingBrace(int aFrom) throws RCMLRuntimeException {
        int depth = 1;
        for (int i = aFrom; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '{') {
                depth++;
            } else if (c == '}' && --depth == 0) {
                return i;
            }
        }
        throw new RCMLRuntimeException("unclosed ${ in [" + text + "]");
    }
}
