/* Stand-in for CDT (served by no registry), for running com.gs.ui without it: members that com.gs.ui calls only. */
package org.eclipse.cdt.core.settings.model;

import org.eclipse.core.resources.IProject;

public class CProjectDescriptionEvent {
	/** The settings of a project were applied (its .cproject changed). */
	public static final int APPLIED = 4;

	private final int eventType;
	private final IProject project;

	public CProjectDescriptionEvent(int eventType, IProject project) {
		this.eventType = eventType;
		this.project = project;
	}

	public int getEventType() {
		return eventType;
	}

	public IProject getProject() {
		return project;
	}
}
