/*
 * Stand-in for CDT's project description manager (served by no registry): it keeps its listeners and tells
 * them (event type 4, applied) when a project's .cproject changes in the workspace.
 */
package host.standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.cdt.core.settings.model.CProjectDescriptionEvent;
import org.eclipse.cdt.core.settings.model.ICProjectDescriptionListener;
import org.eclipse.cdt.core.settings.model.ICProjectDescriptionManager;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;

public class DescriptionManager implements ICProjectDescriptionManager, IResourceChangeListener {
	public static final DescriptionManager INSTANCE = new DescriptionManager();

	private final Map<ICProjectDescriptionListener, Integer> listeners = new ConcurrentHashMap<>();

	@Override
	public synchronized void addCProjectDescriptionListener(ICProjectDescriptionListener listener, int eventTypes) {
		if (listeners.isEmpty()) {
			ResourcesPlugin.getWorkspace().addResourceChangeListener(this, IResourceChangeEvent.POST_CHANGE);
		}
		listeners.put(listener, eventTypes);
	}

	@Override
	public void removeCProjectDescriptionListener(ICProjectDescriptionListener listener) {
		listeners.remove(listener);
	}

	@Override
	public void resourceChanged(IResourceChangeEvent event) {
		try {
			event.getDelta().accept(delta -> {
				IResource resource = delta.getResource();
				if (resource instanceof IFile) {
					if (".cproject".equals(resource.getName()) && resource.getParent() instanceof IProject
							&& (delta.getKind() == IResourceDelta.ADDED || (delta.getFlags() & IResourceDelta.CONTENT) != 0)) {
						// CDT also fires when settings are set through its API, with old and new
						// descriptions attached. Here only a workspace change to .cproject fires,
						// and the event carries just the project.
						fire(new CProjectDescriptionEvent(CProjectDescriptionEvent.APPLIED, resource.getProject()));
					}
					return false;
				}
				return resource.getType() != IResource.FOLDER;
			});
		} catch (CoreException e) {
			e.printStackTrace(System.out);
		}
	}

	private void fire(CProjectDescriptionEvent event) {
		listeners.forEach((listener, mask) -> {
			if ((mask & event.getEventType()) != 0) {
				listener.handleEvent(event);
			}
		});
	}
}
