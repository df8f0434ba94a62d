/*
 * Stand-in for a member that only the maker's modified CDT has (served by no registry): it records the
 * project and prints one line where the modified IDE would move the build console to the first error.
 */
package org.eclipse.cdt.internal.ui.buildconsole;

import org.eclipse.core.resources.IProject;

public class BuildConsolePageParticipant {
	private static volatile IProject lastNavigated;

	public static void navigateToFirstError(IProject project) {
		lastNavigated = project;
		System.out.println("Build console: go to the first error of " + project.getName());
	}

	/** The project of the last navigateToFirstError call, or null. */
	public static IProject getLastNavigated() {
		return lastNavigated;
	}
}
