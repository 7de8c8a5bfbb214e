/*
 * Names an ArrayList of Process as its own type, adding only a serial version.
 */
package com.welreren.oms.invoker.service.reactive;

import com.welreren.oms.invoker.service.process.Process;

import java.util.ArrayList;

public class ProcessesList extends ArrayList<Process> {
	
	private static final long serialVersionUID = 1L;
	
}
