package com.welreren.oms.invoker;

/**
 * Generates sequential keys of the form prefix-number.
 */
public class KeyGenerator {
    /**
     * Counter starts at 0, so keys run "prefix-0", "prefix-1", and so on.
     */
    private String m_Prefix;
    private long m_ID;

    /**
     * Synchronized because m_ID++ is a read-then-write; concurrent callers would otherwise get
     * duplicate keys.
     */
    public synchronized Object generateKey() {
        return m_Prefix + "-" + (m_ID++);
    }

    public void setPrefix(String aPrefix) {
        m_Prefix = aPrefix;
    }
}
