package com.gs.ui.harness;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.ide.IDE;

/**
 * Starts a real workbench (workspace root as input, the product's default perspective), runs the fragment's JUnit 5 tests on the
 * UI thread once it is up, closes it and returns 0 (all passed) or 1.
 */
public class TestApplication implements IApplication {
	private volatile int exitCode = 1;

	@Override
	public Object start(IApplicationContext context) throws Exception {
		context.applicationRunning();
		Display display = PlatformUI.createDisplay();
		try {
			PlatformUI.createAndRunWorkbench(display, new WorkbenchAdvisor() {
				@Override
				public void initialize(IWorkbenchConfigurer configurer) {
					IDE.registerAdapters(); // resource labels and adapters, as the IDE's advisor does
				}

				@Override
				public IAdaptable getDefaultPageInput() {
					return ResourcesPlugin.getWorkspace().getRoot(); // what Project Explorer shows, as in the IDE
				}

				@Override
				public String getInitialWindowPerspectiveId() {
					return getWorkbenchConfigurer().getWorkbench().getPerspectiveRegistry().getDefaultPerspective();
				}

				@Override
				public void postShutdown() {
					try {
						ResourcesPlugin.getWorkspace().save(true, null); // as the IDE advisor does
					} catch (CoreException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void postStartup() {
					display.asyncExec(() -> {
						try {
							exitCode = JUnitRunner.runTests() ? 0 : 1;
						} catch (Throwable t) {
							t.printStackTrace();
						} finally {
							while (display.readAndDispatch()) {
								// let pending events reach the UI before it goes away
							}
							PlatformUI.getWorkbench().close();
						}
					});
				}
			});
		} finally {
			display.dispose();
		}
		return Integer.valueOf(exitCode);
	}

	@Override
	public void stop() {
		// nothing
	}
}
