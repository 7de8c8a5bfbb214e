// Stand-in for the RCML language library (net.rcml.core), written from the project's callers.
package net.rcml.core.interpreter;

/**
 * A JavaScript text; aSource names where it comes from in error messages (null: "rcml").
 */
public class ScriptBlock {
    private final String script;
    private final String source;

    public ScriptBlock(String aScript, String aSource) {
        script = aScript;
        source = aSource != null ? aSource : "rcml";
    }

    public String getScript() {
        return script;
    }

    public String getSource() {
        return source;
    }
}
