/*
 * Workbench startup hook whose constructor and early startup both do nothing.
 */
package com.gs.ui;

import org.eclipse.ui.IStartup;

@SuppressWarnings("restriction")
public class InitProblem implements IStartup {

	public InitProblem() {
		
	}

	@Override
	public void earlyStartup() {
	}
	
	
}
