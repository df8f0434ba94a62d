/*
 * Hides one debug-related view each time the Debug perspective is activated in the workbench
 * window that was active when this object was built.
 */
package com.gs.ui;

import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class ConfigPerspective {
	public ConfigPerspective() {
		init();
	}

	private void init() {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		// With no active window nothing is registered, and each new instance adds one more
		// listener.
		if(window != null) {
			window.addPerspectiveListener(new IPerspectiveListener() {
				
				@Override
				public void perspectiveChanged(IWorkbenchPage page, IPerspectiveDescriptor perspective, String changeId) {
					
				}
				
				@Override
				public void perspectiveActivated(IWorkbenchPage page, IPerspectiveDescriptor perspective) {
					if("org.eclipse.debug.ui.DebugPerspective".equals(perspective.getId())) {
						hideViews(page);
					}
				}
			});
		}

	}
	
	private void hideViews(IWorkbenchPage page) {
		try {
			// Any exception from finding or hiding the view is printed and ignored.
			page.hideView(page.findView("org.eclipse.debug.internal.ui.ToolsFolderView"));
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

}
