/* Stand-in for CDT (served by no registry), for running com.gs.ui without it: members that com.gs.ui calls only. */
package org.eclipse.cdt.core.settings.model;

import org.eclipse.core.resources.IProject;

public class CProjectDescriptionEvent {
	/** A project's settings were loaded. */
	public static final int LOADED = 1;
	/** The settings of a project were applied (its .cproject changed). */
	public static final int APPLIED = 4;
	/** The settings data of a project were applied. */
	public static final int DATA_APPLIED = 16;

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
