package com.welreren.oms.invoker.rs;

import com.welreren.oms.invoker.service.info.EOMSVersionComparator;

/**
 * The server's version comparison under the name the bundle code uses.
 */
public class VersionComparator extends EOMSVersionComparator {
}
