/* Stand-in for CDT (served by no registry), for running com.gs.ui without it: members that com.gs.ui calls only. */
package org.eclipse.cdt.core.model;

import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescriptionManager;
import org.eclipse.core.resources.IProject;

import host.standin.CProjectSettings;
import host.standin.DescriptionManager;

public class CoreModel {
	private static final CoreModel DEFAULT = new CoreModel();

	public static CoreModel getDefault() {
		return DEFAULT;
	}

	/** The settings in the project's .cproject, or null when it has none (not a C project). */
	public ICProjectDescription getProjectDescription(IProject project) {
		return CProjectSettings.read(project);
	}

	public ICProjectDescriptionManager getProjectDescriptionManager() {
		return DescriptionManager.INSTANCE;
	}
}
