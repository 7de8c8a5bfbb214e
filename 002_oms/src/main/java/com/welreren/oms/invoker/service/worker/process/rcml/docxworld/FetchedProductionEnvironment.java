/*
 * Holds what fetching a production environment produced: the bundle IDs, schema data, the runtime,
 * production, binary and merge directories, the environment descriptor, and one result code for
 * each fetch step. The caller fills it in through setters, and getCommandLine then puts those
 * directories into the descriptor's command template. The result codes are bit-shifted ints. Codes
 * from different groups share the same numbers, so a value only has meaning next to the field it
 * came from.
 */
package com.welreren.oms.invoker.service.worker.process.rcml.docxworld;

import com.welreren.oms.invoker.rs.VersionComparator;
import com.welreren.oms.invoker.rs.production.RSProductionBundleEnvironmentDescriptor;

import java.io.File;
import java.io.Serializable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FetchedProductionEnvironment implements Serializable {
    private static final Log   log                                 = LogFactory.getLog("eoms.invoker.rcml.fetch-production-environment");

    private static final long  serialVersionUID                    = 1L;

    /**
     * Overall result: OK is 0, and ERROR is 2 shifted left by two, which is 8.
     */
    public static int          OK                                  = 0x0000;
    public static int          ERROR                               = 0x0002 << 2;

    /**
     * Production bundle outcome: fetched is 0, cache hit is 4, error is 8.
     */
    public static int          PRODUCTION_BUNDLE_FETCHED           = 0x00;
    public static int          PRODUCTION_BUNDLE_CACHE_HIT         = 0x01 << 2;
    public static int          PRODUCTION_BUNDLE_ERROR             = 0x02 << 2;

    /**
     * Binary bundle outcome: fetched is 0, cache hit is 4, error is 8, not requested is 12.
     */
    public static int          BINARY_BUNDLE_FETCHED               = 0x00;
    public static int          BINARY_BUNDLE_CACHE_HIT             = 0x01 << 2;
    public static int          BINARY_BUNDLE_ERROR                 = 0x02 << 2;
    public static int          BINARY_BUNDLE_NOT_REQUESTED         = 0x03 << 2;

    /**
     * Runtime environment mode: merged is 0, shared is 4.
     */
    public static int          ENVIRONMENT_MERGED                  = 0x00;
    public static int          ENVIRONMENT_SHARED                  = 0x01 << 2;

    private String             docxworldContract;
    private String             productionBundleLinkName;
    private String             productionBundleID;
    private String             binaryBundleID;

    private String             schemaName;
    private String             schemaVersion;
    private File               binaryBundleHome;
    private File               productionBundleHome;
    private File               runtimeHome;
    private File               mergeHome;

    private RSProductionBundleEnvironmentDescriptor environmentDescriptor;
    /**
     * The overall, production and binary codes start at their error values, and the runtime code
     * starts at merged. Until setResultCode moves resultCode away from ERROR, getCommandLine
     * returns null.
     */
    private Integer            resultCode                          = ERROR;
    private Integer            productionBundleResultCode          = PRODUCTION_BUNDLE_ERROR;
    private Integer            binaryBundleResultCode              = BINARY_BUNDLE_ERROR;
    private Integer            runtimeEnvironmentResultCode        = ENVIRONMENT_MERGED;

    private String             message;

    private String txApiVersion;


    public String getTxApiVersion() {
        return this.txApiVersion;
    }

    public void setTxApiVersion(String aTxApiVersion) {
        this.txApiVersion = aTxApiVersion;
    }

    /**
     * VersionComparator decides equality, so versions that it ranks equal count as a match even
     * when the strings differ.
     */
    public boolean isTxApiVersion(String aVersion) {
        VersionComparator vc = new VersionComparator();
        return vc.compare(this.txApiVersion, aVersion) == 0;
    }

    /**
     * A null input is logged and written into the command as the literal text null. The runtime
     * and production homes are dereferenced on every call, so both must be set before the result
     * code leaves ERROR.
     */
    @Nullable
    public String getCommandLine(@Nullable File aInputData) {
        if (aInputData == null) {
            log.error("requested to build the command-line with NULL input-data -> will replace file-path with 'null' string");
        }
        // The int constant is compared with the Integer field by unboxing, so the test is on
        // values, not on references.
        if (environmentDescriptor == null || (ERROR == resultCode)) {
            return null;
        }
        // Replacements are literal text swaps. "${prod}" never matches inside "${production}", so
        // both aliases resolve to the production home. Example: the template "${home}/run
        // ${inputdata}" with runtime home /r and input /tmp/a becomes "/r/run /tmp/a". The params
        // go in after the directory placeholders. Any ${bin} inside them is still resolved by the
        // next step, but other placeholders inside them are left as they are.
        String cmd = environmentDescriptor.getCommandLine()
                .replace("${home}", runtimeHome.getAbsolutePath())
                .replace("${prod}", productionBundleHome.getAbsolutePath())
                .replace("${production}", productionBundleHome.getAbsolutePath())
                .replace("${inputdata}", aInputData != null ? aInputData.getAbsolutePath() : "null")
                .replace("${params}", environmentDescriptor.getParams());
        // The binary home is read only when a binary placeholder is present, so it may stay unset
        // when no binary bundle is used.
        if (cmd.contains("${bin}") || cmd.contains("${binary}")) {
            cmd = cmd.replace("${bin}", binaryBundleHome.getAbsolutePath())
                .replace("${binary}", binaryBundleHome.getAbsolutePath());
        }
        return cmd;
    }

    @Nullable
    public String getBinaryBundleQuery() {
        // The descriptor's toString text serves as the query.
        return environmentDescriptor == null ? null : environmentDescriptor.toString();
    }

    @NotNull
    public String getMessage() {
        // An unset message is replaced by an empty string and stored, so later calls also get a
        // non-null value.
        if (message == null) {
            message = "";
        }
        return message;
    }

    public void setMessage(String aMessage) {
        this.message = aMessage;
    }

    public String getDocxworldContract() {
        return docxworldContract;
    }

    public void setDocxworldContract(String aDocxworldContract) {
        this.docxworldContract = aDocxworldContract;
    }

    public String getProductionBundleLinkName() {
        return this.productionBundleLinkName;
    }

    public void setProductionBundleLinkName(String aProductionBundleLinkName) {
        this.productionBundleLinkName = aProductionBundleLinkName;
    }

    public String getProductionBundleID() {
        return productionBundleID;
    }

    public void setProductionBundleID(String aProductionBundleID) {
        this.productionBundleID = aProductionBundleID;
    }

    public Integer getRuntimeEnvironmentResultCode() {
        return runtimeEnvironmentResultCode;
    }

    public void setRuntimeEnvironmentResultCode(Integer aResultCode) {
        runtimeEnvironmentResultCode = aResultCode;
    }

    public Integer getResultCode() {
        return resultCode;
    }

    public void setResultCode(Integer aResultCode) {
        resultCode = aResultCode;
    }

    public Integer getProductionBundleResultCode() {
        return productionBundleResultCode;
    }

    public void setProductionBundleResultCode(Integer aProductionBundleResultCode) {
        productionBundleResultCode = aProductionBundleResultCode;
    }

    public Integer getBinaryBundleResultCode() {
        return binaryBundleResultCode;
    }

    public void setBinaryBundleResultCode(Integer aBinaryBundleResultCode) {
        binaryBundleResultCode = aBinaryBundleResultCode;
    }

    public String getBinaryBundleID() {
        return binaryBundleID;
    }

    public void setBinaryBundleID(String aBinaryBundleID) {
        binaryBundleID = aBinaryBundleID;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public void setSchemaName(String aSchemaName) {
        schemaName = aSchemaName;
    }

    public String getSchemaVersion() {
        return schemaVersion;
    }

    public void setSchemaVersion(String aSchemaVersion) {
        schemaVersion = aSchemaVersion;
    }

    public File getBinaryBundleHome() {
        return binaryBundleHome;
    }

    public void setBinaryBundleHome(File aDir) {
        binaryBundleHome = aDir;
    }

    public File getProductionBundleHome() {
        return productionBundleHome;
    }

    public void setProductionBundleHome(File aDir) {
        productionBundleHome = aDir;
    }

    /**
     * Kept as an alias that returns the runtime home.
     */
    @Deprecated
    public File getProductionEnvironmentHome() {
        return getRuntimeHome();
    }

    public File getRuntimeHome() {
        return runtimeHome;
    }

    public void setRuntimeHome(File aDir) {
        runtimeHome = aDir;
    }

    public RSProductionBundleEnvironmentDescriptor getEnvironmentDescriptor() {
        return environmentDescriptor;
    }

    public void setEnvironmentDescriptor(RSProductionBundleEnvironmentDescriptor aEnvironmentDescriptor) {
        environmentDescriptor = aEnvironmentDescriptor;
    }

    public File getMergeHome() {
        return mergeHome;
    }

    public void setMergeHome(File aMergeHome) {
        mergeHome = aMergeHome;
    }

}
