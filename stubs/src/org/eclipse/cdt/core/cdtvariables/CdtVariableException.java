/* Stand-in for CDT (served by no registry), for running com.gs.ui without it: members that com.gs.ui calls only. */
package org.eclipse.cdt.core.cdtvariables;

public class CdtVariableException extends Exception {
	private static final long serialVersionUID = 1L;

	public CdtVariableException(String message) {
		super(message);
	}
}
