/*
 * Reacts to a finished workspace build: when the built project has C/C++ problem markers of error
 * severity, it asks the build console to jump to the first error. The listener takes the built
 * project from the event delta, then posts the marker check and the navigation to the UI thread.
 */
package com.gs.ui;

import java.util.Arrays;

import org.eclipse.cdt.internal.ui.buildconsole.BuildConsolePageParticipant;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.widgets.Display;

public class BuildNavigationListener implements IResourceChangeListener {
    
    @Override
    public void resourceChanged(IResourceChangeEvent event) {
        if (event.getType() != (IResourceChangeEvent.POST_BUILD )) {
			 return;
		 }
		 final IProject project = getBuiltProject(event);
		 if (project == null || !project.isAccessible()) {
			 return;
		 }
         Display.getDefault().asyncExec(() -> {
             if (hasBuildErrors(project)) {
             	BuildConsolePageParticipant.navigateToFirstError(project);
             } 
         }); 
    }
    
    /**
     * Returns the first project-level child of the root delta. Returns null when the event has no
     * delta or no project changed.
     */
    private IProject getBuiltProject(IResourceChangeEvent event) {
	    IResourceDelta delta = event.getDelta();
		if (delta == null) {
			return null;
		}
		for (IResourceDelta child : delta.getAffectedChildren()) {
		   if (child.getResource() instanceof IProject) {
		       return (IProject) child.getResource();
		   }
		}
		return null;
	}

    private boolean hasBuildErrors(IProject project) {
        try {
            IMarker[] markers = project.findMarkers("org.eclipse.cdt.core.problem", 
                true, IResource.DEPTH_INFINITE);
            // A marker without a severity attribute reads as 0, which is not the error level, so
            // it never triggers navigation.
            return Arrays.stream(markers)
                .anyMatch(m -> 
                m.getAttribute(IMarker.SEVERITY, 0) == IMarker.SEVERITY_ERROR);
        } catch (CoreException e) {
            return false;
        }
    }
    
}
