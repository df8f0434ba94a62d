/* Stand-in for CDT (served by no registry), for running com.gs.ui without it: members that com.gs.ui calls only. */
package org.eclipse.cdt.managedbuilder.core;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;

public class ManagedBuildManager {
	/** The build settings (tools and options) of a configuration read from .cproject. */
	public static IConfiguration getConfigurationForDescription(ICConfigurationDescription cfgDes) {
		return cfgDes instanceof IConfiguration ? (IConfiguration) cfgDes : null;
	}
}
