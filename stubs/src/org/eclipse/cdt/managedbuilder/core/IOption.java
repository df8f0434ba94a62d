/* Stand-in for CDT (served by no registry), for running com.gs.ui without it: members that com.gs.ui calls only. */
package org.eclipse.cdt.managedbuilder.core;

public interface IOption {
	/** A list option's values as a List of String, else the option's value text. */
	Object getValue();
}
