/* Stand-in for CDT (served by no registry), for running com.gs.ui without it: members that com.gs.ui calls only. */
package org.eclipse.cdt.core.settings.model;

public interface ICProjectDescriptionManager {
	/** eventTypes: a mask of the event types the listener is told of. */
	void addCProjectDescriptionListener(ICProjectDescriptionListener listener, int eventTypes);

	void removeCProjectDescriptionListener(ICProjectDescriptionListener listener);
}
