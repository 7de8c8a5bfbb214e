// Stand-in for the serial-number check library (com.welreren.serno), written from the project's
// only caller, SystemServiceImpl.start. No serial passes: without the library's keys no signature
// can be verified, so set() answers 1 (syntax) for an empty serial and 2 (security) for any other,
// and the product and version stay 0.
package com.welreren.serno;

public class DevNull {
    private int productID;
    private int majorVersion;
    private int minorVersion;

    /**
     * @return 0 ok, 1 syntax error, 2 security error, 3 expired, 4 already used
     */
    public int set(String aSerial, String aOwner) {
        if (aSerial == null || aSerial.trim().isEmpty())
            return 1;
        return 2;
    }

    public int getProductID() {
        return productID;
    }

    public int getMajorVersion() {
        return majorVersion;
    }

    public int getMinorVersion() {
        return minorVersion;
    }
}
