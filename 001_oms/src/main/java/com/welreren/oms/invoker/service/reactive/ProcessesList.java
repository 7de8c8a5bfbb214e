package com.welreren.oms.invoker.service.reactive;

import java.util.ArrayList;

/**
 * Named ArrayList subtype that adds no members beyond serialVersionUID.
 */
public class ProcessesList extends ArrayList<Process> {
	
	private static final long serialVersionUID = 1L;
	
}
