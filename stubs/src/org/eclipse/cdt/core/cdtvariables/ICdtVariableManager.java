/* Stand-in for CDT (served by no registry), for running com.gs.ui without it: members that com.gs.ui calls only. */
package org.eclipse.cdt.core.cdtvariables;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;

public interface ICdtVariableManager {
	/** Substitutes each ${NAME} in value; an undefined NAME becomes nonexistentMacrosValue. */
	String resolveValue(String value, String nonexistentMacrosValue, String listDelimiter, ICConfigurationDescription cfg)
			throws CdtVariableException;
}
