/*
 * Decorates Project Explorer entries. Every resource of the currently chosen project gets a bold
 * font and a suffix made of a toolchain label, the active build configuration and an SDK label;
 * everything else gets the normal font. Those three values are computed by precomputeAndStore,
 * cached in decorCache and mirrored as project persistent properties, so getDecorStr can rebuild
 * the cache after a restart without recomputing. addListener registers the instance with the
 * selection, part, CDT project description, breakpoint and preference services, and their events
 * refresh the cache, the project labels and a hardware breakpoint counter. A background job
 * derives a breakpoint limit and a model code for each project and stores them as properties,
 * which updateHardwareBreakpointInfo then reads.
 */
package com.gs.ui;

import com.gs.ui.preferences.DefaultPreferences;
import com.gs.ui.preferences.DefaultSDK;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FileUtils;
import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.cdtvariables.CdtVariableException;
import org.eclipse.cdt.core.cdtvariables.ICdtVariableManager;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.cdt.core.model.ITranslationUnit;
import org.eclipse.cdt.core.settings.model.CProjectDescriptionEvent;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescriptionListener;
import org.eclipse.cdt.core.settings.model.ICProjectDescriptionManager;
import org.eclipse.cdt.debug.core.model.ICBreakpoint;
import org.eclipse.cdt.debug.core.model.ICWatchpoint;
import org.eclipse.cdt.internal.ui.cview.IncludeRefContainer;
import org.eclipse.cdt.internal.ui.cview.IncludeReferenceProxy;
import org.eclipse.cdt.internal.ui.editor.ITranslationUnitEditorInput;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IMarkerDelta;
import org.eclipse.core.resources.IPathVariableManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IBreakpointListener;
import org.eclipse.debug.core.IBreakpointManager;
import org.eclipse.debug.core.IBreakpointManagerListener;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.internal.ui.DebugUIPlugin;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ILightweightLabelDecorator;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProviderChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.navigator.CommonNavigator;

/**
 * One instance acts both as the decorator and as the listener for every service it registers with,
 * so all callbacks share currentlySelectedProject and decorCache.
 */
@SuppressWarnings("restriction")
public class SDKDecorator2 implements ILightweightLabelDecorator, ISelectionListener, IPartListener2,
		ICProjectDescriptionListener, IBreakpointListener, IBreakpointManagerListener,
		IEclipsePreferences.IPreferenceChangeListener {

	/**
	 * The only project whose resources are decorated in bold. It is set by selectionChanged and
	 * partActivated, and it is null when the current selection or editor resolves to no project.
	 */
	private IProject currentlySelectedProject;
	/**
	 * Holds the three suffix parts. configName is the active configuration name, or "" when the
	 * project has no CDT description. sdkStr is the already bracketed label from getSDKStr.
	 */
	private record DecorCache(String toolChainFlag, String configName, String sdkStr) {
	}

	private final List<ILabelProviderListener> listeners = new ArrayList<>();
	/**
	 * These three keys mirror the DecorCache fields as persistent properties, so the values
	 * survive a restart and getDecorStr can reuse them without reading .cproject again.
	 */
	private static final QualifiedName KEY_TOOLCHAIN = new QualifiedName("com.gs.ui", "toolchain_flag");
	private static final QualifiedName KEY_CONFIG = new QualifiedName("com.gs.ui", "config_name");
	private static final QualifiedName KEY_SDK = new QualifiedName("com.gs.ui", "sdk_str");
	/**
	 * Written from listener callbacks and read during decoration, which may run on different
	 * threads, hence the concurrent map.
	 */
	private final Map<IProject, DecorCache> decorCache = new ConcurrentHashMap<>();
	/**
	 * Both fonts come from the JFace font registry, which owns them, so this class never disposes
	 * them.
	 */
	private Font boldFont;
	private Font normalFont;

	/**
	 * Each call stores the listener and queues, on the UI thread, the registration with the
	 * workbench, CDT, debug and preference services. It then precomputes the suffix for every open
	 * project, so the first decorate call usually finds a cache entry.
	 */
	@Override
	public void addListener(ILabelProviderListener listener) {
		listeners.add(listener);
		// Deferred with asyncExec so it runs on the display thread, when an active workbench
		// window is more likely to exist. Without a window, the selection, part and project
		// description listeners are not registered.
		PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
			IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			if (window != null) {
				window.getSelectionService().addPostSelectionListener(this);
				window.getPartService().addPartListener(this);
				ICProjectDescriptionManager cPrjDesMgr = CoreModel.getDefault().getProjectDescriptionManager();
				// Only these three event kinds reach handleEvent.
				cPrjDesMgr.addCProjectDescriptionListener(this, CProjectDescriptionEvent.LOADED
						| CProjectDescriptionEvent.APPLIED | CProjectDescriptionEvent.DATA_APPLIED);
			}
			IBreakpointManager bm = DebugPlugin.getDefault().getBreakpointManager();
			bm.addBreakpointListener(this);
			bm.addBreakpointManagerListener(this);
			IEclipsePreferences prefs = InstanceScope.INSTANCE.getNode("com.gs.ui");
			prefs.addPreferenceChangeListener(this);
			for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
				if (project.isOpen()) {
					precomputeAndStore(project);
				}
			}
		});
	}

	@Override
	public void dispose() { }

	/**
	 * Returning true makes the viewer redecorate on any property change.
	 */
	@Override
	public boolean isLabelProperty(Object element, String property) {
		return true;
	}

	/**
	 * Undoes the registrations made by addListener, looking up the window that is active at the
	 * time of the call.
	 */
	@Override
	public void removeListener(ILabelProviderListener listener) {
		listeners.remove(listener);
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if (window != null) {
			window.getSelectionService().removePostSelectionListener(this);
			window.getPartService().removePartListener(this);
			CoreModel.getDefault().getProjectDescriptionManager().removeCProjectDescriptionListener(this);
		}
		IBreakpointManager bm = DebugPlugin.getDefault().getBreakpointManager();
		bm.removeBreakpointListener(this);
		bm.removeBreakpointManagerListener(this);
		IEclipsePreferences prefs = InstanceScope.INSTANCE.getNode("com.gs.ui");
		prefs.removePreferenceChangeListener(this);
	}

	/**
	 * Runs when an editor becomes active and Project Explorer linking is off. The editor's project
	 * becomes the current one, is selected and revealed in the explorer, and the old and new
	 * labels are redrawn. When linking is on, this method does nothing and the explorer's own
	 * linking drives selectionChanged.
	 */
	@Override
	public void partActivated(IWorkbenchPartReference partRef) {
		IWorkbenchPart part = partRef.getPart(false);
		if (!(part instanceof IEditorPart)) {
			return;
		}
		IWorkbenchPage page = part.getSite().getPage();
		IViewPart explorer = page.findView("org.eclipse.ui.navigator.ProjectExplorer");
		if (!(explorer instanceof CommonNavigator)) {
			return;
		}
		CommonNavigator navigator = (CommonNavigator) explorer;
		IEditorPart editor = (IEditorPart) part;
		IProject newSelectedProject = getProjectFromEditor(editor);
		if (navigator.isLinkingEnabled()) {
			return;
		}
		// The field is updated before selectReveal. The selection event that selectReveal triggers
		// then resolves to the same project, and selectionChanged returns early without repainting
		// twice.
		if (newSelectedProject != null && !newSelectedProject.equals(currentlySelectedProject)) {
			IProject oldProject = currentlySelectedProject;
			currentlySelectedProject = newSelectedProject;
			StructuredSelection selection = new StructuredSelection(currentlySelectedProject);
			navigator.selectReveal(selection);
			updateProjectLabelPair(oldProject, newSelectedProject);
		} else if (newSelectedProject == null && currentlySelectedProject != null) {
			IProject oldProject = currentlySelectedProject;
			currentlySelectedProject = null;
			updateProjectLabel(oldProject);
		}
	}

	/**
	 * Reacts only to Project Explorer selections. It maps the first selected element to its
	 * project through resources, C elements, include containers and finally the IProject adapter,
	 * then repaints, refreshes the breakpoint counter and schedules the background job.
	 */
	@Override
	public void selectionChanged(IWorkbenchPart part, ISelection selection) {
		String partId = part.getSite().getId();
		if (!"org.eclipse.ui.navigator.ProjectExplorer".equals(partId)) {
			return;
		}
		if (selection instanceof IStructuredSelection) {
			IStructuredSelection structuredSelection = (IStructuredSelection) selection;
			Object selectedElement = structuredSelection.getFirstElement();
			IProject newSelected = null;
			if (selectedElement instanceof IResource) {
				newSelected = ((IResource) selectedElement).getProject();
			} else if (selectedElement instanceof ICElement) {
				newSelected = ((ICElement) selectedElement).getCProject().getProject();
			} else if (selectedElement instanceof IncludeRefContainer) {
				newSelected = ((IncludeRefContainer) selectedElement).getCProject().getProject();
			} else if (selectedElement instanceof IncludeReferenceProxy) {
				IncludeRefContainer irc = ((IncludeReferenceProxy) selectedElement).getIncludeRefContainer();
				if (irc != null) {
					newSelected = irc.getCProject().getProject();
				}
			} else if (selectedElement instanceof IAdaptable) {
				Object adapter = ((IAdaptable) selectedElement).getAdapter(IProject.class);
				if (adapter instanceof IProject) {
					newSelected = (IProject) adapter;
				}
			}
			// The field is overwritten first, so a selection without a project clears it. An
			// unchanged project returns here with no repaint or job.
			IProject oldProject = currentlySelectedProject;
			currentlySelectedProject = newSelected;
			if (Objects.equals(oldProject, currentlySelectedProject)) {
				return;
			}
			if (currentlySelectedProject == null) {
				updateProjectLabel(oldProject);
			} else {
				updateProjectLabelPair(oldProject, currentlySelectedProject);
			}
			// This reads whatever hardwarebps and bigmodel properties were stored earlier. The job
			// scheduled below updates them for later refreshes.
			updateHardwareBreakpointInfo();
			if (currentlySelectedProject != null && currentlySelectedProject.isOpen()) {
				ICProjectDescription prjDescription = CoreModel.getDefault()
						.getProjectDescription(currentlySelectedProject);
				if (prjDescription != null) {
					scheduleUpdate(prjDescription);
				}
			}
		}
	}

	/**
	 * Iterates over an array snapshot, so listeners added or removed during dispatch do not
	 * disturb the loop. An exception from one listener is printed and the rest are still notified.
	 */
	protected void fireLabelProviderChanged(final LabelProviderChangedEvent event) {
		Object[] listener = listeners.toArray();
		for (int i = 0; i < listener.length; i++) {
			final ILabelProviderListener l = (ILabelProviderListener) listener[i];
			try {
				l.labelProviderChanged(event);
			} catch (Exception e) {
				e.printStackTrace(System.out);
			}
		}
	}

	/**
	 * Only the "sdk.folder.name" key matters. Every open project is recomputed first, then an
	 * event with no elements asks the viewers to redecorate everything, posted to the UI thread.
	 */
	@Override
	public void preferenceChange(IEclipsePreferences.PreferenceChangeEvent event) {
		if (!"sdk.folder.name".equals(event.getKey())) {
			return;
		}
		for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			if (project.isOpen()) {
				precomputeAndStore(project);
			}
		}
		Display.getDefault().asyncExec(() -> fireLabelProviderChanged(new LabelProviderChangedEvent(this)));
	}

	/**
	 * Redraws one project's label in the Project Explorer. It returns quietly when there is no
	 * window, page or explorer view, and swallows any exception.
	 */
	private void updateProjectLabel(IProject project) {
		if (project == null) {
			return;
		}
		try {
			IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			if (window == null) {
				return;
			}
			IWorkbenchPage page = window.getActivePage();
			if (page == null) {
				return;
			}
			IViewPart view = page.findView("org.eclipse.ui.navigator.ProjectExplorer");
			if (view instanceof CommonNavigator) {
				CommonNavigator navigator = (CommonNavigator) view;
				// With a null property list, the viewer refreshes the element's label without
				// filtering by property.
				navigator.getCommonViewer().update(project, null);
			}
		} catch (Exception ignore) { }
	}

	/**
	 * Same lookup as updateProjectLabel, but redraws up to two projects for one window and view
	 * search. Either argument may be null and is then skipped.
	 */
	private void updateProjectLabelPair(IProject oldProject, IProject newProject) {
		try {
			IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			if (window == null) {
				return;
			}
			IWorkbenchPage page = window.getActivePage();
			if (page == null) {
				return;
			}
			IViewPart view = page.findView("org.eclipse.ui.navigator.ProjectExplorer");
			if (view instanceof CommonNavigator) {
				CommonNavigator navigator = (CommonNavigator) view;
				if (oldProject != null) {
					navigator.getCommonViewer().update(oldProject, null);
				}
				if (newProject != null) {
					navigator.getCommonViewer().update(newProject, null);
				}
			}
		} catch (Exception ignore) { }
	}

	/**
	 * Any resource inside the current project gets the bold font and the full suffix, but only
	 * while that project is open. Resources elsewhere get the normal font and an empty suffix,
	 * which resets the bold look after the selection moves away.
	 */
	@Override
	public void decorate(Object element, IDecoration decoration) {
		IResource resource = (IResource) element;
		if (resource.getProject() != null && resource.getProject().equals(currentlySelectedProject)) {
			IProject currentProject = resource.getProject();
			if (currentProject.isOpen()) {
				ensureFonts();
				decoration.setFont(boldFont);
				decoration.addSuffix(getDecorStr(currentProject));
			}
		} else {
			ensureFonts();
			decoration.setFont(normalFont);
			decoration.addSuffix("");
		}
	}

	/**
	 * Both fonts are fetched together, so checking only boldFont is enough.
	 */
	private void ensureFonts() {
		if (boldFont == null) {
			boldFont = JFaceResources.getFontRegistry().getBold(JFaceResources.DIALOG_FONT);
			normalFont = JFaceResources.getFontRegistry().get(JFaceResources.DIALOG_FONT);
		}
	}

	/**
	 * Builds a string such as "[GS ARM/Debug]" from the toolchain flag and the active
	 * configuration, with fixed fallbacks for missing parts. As a side effect it schedules the
	 * background job. It returns "" without a CDT description.
	 */
	@SuppressWarnings("unused")
	@Deprecated
	private String getActiveStr(IProject proj) {
		String flag = getToolChainFlag(proj);
		ICProjectDescription prjDescription = CoreModel.getDefault().getProjectDescription(proj);
		if (prjDescription != null) {
			scheduleUpdate(prjDescription);
			String active = getActiveConfigName(prjDescription);
			StringBuilder str = new StringBuilder();
			str.append("[");
			str.append(flag == null ? "Unknow Type" : flag);
			str.append("/");
			str.append(active == null ? "Unknow Active Configuration" : active);
			str.append("]");
			return str.toString();
		}
		return "";
	}

	/**
	 * Derives an SDK name from the firmware location variable and classifies it. For example, with
	 * base /x/packages and location /x/packages/sdk_a, the name is "sdk_a", where the extra 1
	 * skips the separator. It becomes "[sdk_a_SYS]" if it equals the preferred SDK name,
	 * "[sdk_a_USR]" if DefaultSDK lists it, and "[Cust]" otherwise.
	 */
	private String getSDKStr(IProject proj) {
		String thisSDKName = "NULL SDK";
		IPathVariableManager pathVariableManager = proj.getPathVariableManager();
		IPath basePath = pathVariableManager.resolvePath(new Path("${ECLIPSE_HOME}packages"));
		IPath locPath = pathVariableManager.resolvePath(new Path("${GS32_FW_LOC}"));
		// When the location is not under the packages folder, the name stays "NULL SDK" and
		// normally ends up as "Cust".
		if (basePath.isPrefixOf(locPath)) {
			thisSDKName = locPath.toOSString().substring(basePath.toOSString().length() + 1);
		}

		boolean isDef = DefaultPreferences.getInstance().getPreferenceSDKName().equals(thisSDKName);
		List<String> sdkList = DefaultSDK.getListSDK();

		String cur = "";
		if (isDef) {
			cur = thisSDKName + "_SYS";
		} else if (sdkList.contains(thisSDKName)) {
			cur = thisSDKName + "_USR";
		} else {
			cur = "Cust";
		}

		StringBuilder str = new StringBuilder();
		str.append("[");
		str.append(cur);
		str.append("]");
		return str.toString();
	}

	/**
	 * Lookup order is the memory cache, then the three persistent properties, then a full
	 * recompute. A single missing property triggers the recompute, which rewrites all three.
	 * "[Unknown]" is returned only when the recompute stored nothing, which happens for a closed
	 * project.
	 */
	private String getDecorStr(IProject project) {
		DecorCache info = decorCache.get(project);
		if (info == null) {
			String flag = getPropOrNull(project, KEY_TOOLCHAIN);
			String cfg = getPropOrNull(project, KEY_CONFIG);
			String sdk = getPropOrNull(project, KEY_SDK);
			if (flag == null || cfg == null || sdk == null) {
				precomputeAndStore(project);
				info = decorCache.get(project);
			} else {
				info = new DecorCache(flag, cfg, sdk);
				decorCache.put(project, info);
			}
		}
		if (info == null) {
			return "[Unknown]";
		}
		return "[" + info.toolChainFlag() + "/" + info.configName() + "] [" + info.sdkStr() + "]";
	}

	/**
	 * A CoreException, such as one from an inaccessible project, is folded into null so the caller
	 * falls back to recomputing.
	 */
	private String getPropOrNull(IProject project, QualifiedName key) {
		try {
			return project.getPersistentProperty(key);
		} catch (CoreException e) {
			return null;
		}
	}

	/**
	 * Reads .cproject as UTF-8. If it finds old-style toolchain name attributes, it rewrites them
	 * to the new prefix and saves the file, so this call can modify the project on disk. The flag
	 * is one word from the toolchain id prefix plus an architecture word. For example, a GS id
	 * with "riscv.toolchain" gives "GS DSP", and an unknown id with neither architecture gives
	 * "Other ".
	 */
	public String getToolChainFlag(IProject project) {
		IFile file = project.getFile(".cproject"); //$NON-NLS-1$
		if (file.exists()) {
			try {
				File cprojectFile = file.getLocation().toFile();
				String content = FileUtils.readFileToString(cprojectFile, "UTF-8");
				if (content.contains("name=\"HPEC ")) {
					content = content.replaceAll("name=\"HPEC ", "name=\"GS ");
					FileUtils.writeStringToFile(cprojectFile, content, "UTF-8");
				}
				String flag = "";
				// This check runs on the rewritten content. It still accepts the old id prefix
				// because the rewrite touches only name attributes.
				if (content.contains("toolChain id=\"com.hpec.toolchains") || content.contains("toolChain id=\"com.gs.toolchains")) {
					flag = "GS ";
				} else {
					flag = "Other ";
				}
				if (content.contains("riscv.toolchain")) {
					flag = flag + "DSP";
				} else if (content.contains("arm.toolchain")) {
					flag = flag + "ARM";
				}
				return flag;
			} catch (IOException e) {
				e.printStackTrace(System.out);
				return "Unknow Type";
			}
		}
		return "Unknow Type";
	}

	/**
	 * Computes all three suffix parts, persists any that changed, then replaces the cache entry.
	 * It does nothing for a null or closed project.
	 */
	private void precomputeAndStore(IProject project) {
		if (project == null || !project.isOpen()) {
			return;
		}
		String flag = getToolChainFlag(project);
		ICProjectDescription desc = CoreModel.getDefault().getProjectDescription(project);
		// A project without a CDT description stores "" for the configuration. A description
		// without an active configuration stores null.
		String cfgName = desc != null ? getActiveConfigName(desc) : "";
		String sdk = getSDKStr(project);
		updatePropIfChanged(project, KEY_TOOLCHAIN, flag);
		updatePropIfChanged(project, KEY_CONFIG, cfgName);
		updatePropIfChanged(project, KEY_SDK, sdk);
		decorCache.put(project, new DecorCache(flag, cfgName, sdk));
	}

	/**
	 * Writes only on a real difference, so unchanged recomputes do not touch the stored
	 * properties. Failures are ignored, so the in-memory cache can still hold the new value.
	 */
	private void updatePropIfChanged(IProject project, QualifiedName key, String newValue) {
		try {
			String oldValue = project.getPersistentProperty(key);
			if (!Objects.equals(oldValue, newValue)) {
				project.setPersistentProperty(key, newValue);
			}
		} catch (CoreException ignore) { }
	}

	private String getActiveConfigName(ICProjectDescription prjDescription) {
		if (prjDescription == null) {
			return null;
		}
		ICConfigurationDescription cfgd = prjDescription.getActiveConfiguration();
		if (cfgd == null) {
			return null;
		}
		return cfgd.getName();
	}

	/**
	 * Runs updateBigModelAndBps in a hidden job about 100 ms later. The project is the scheduling
	 * rule, so the job never runs at the same time as another job that holds the project rule. The
	 * project may close during the delay, so run checks again. Errors are printed and the job
	 * still reports OK.
	 */
	private void scheduleUpdate(final ICProjectDescription prjDescription) {
		final IProject project = prjDescription.getProject();
		if (project == null || !project.isOpen()) {
			return;
		}
		Job job = new Job("Update bigmodel and break oints") {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				if (monitor.isCanceled() || !project.isOpen()) {
					return Status.CANCEL_STATUS;
				}
				try {
					updateBigModelAndBps(prjDescription);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return Status.OK_STATUS;
			}
		};
		job.setSystem(true);
		job.setPriority(Job.DECORATE);
		job.setRule(project);
		job.schedule(100);
	}

	/**
	 * Stores two properties that the breakpoint counter reads: a numeric hardware breakpoint limit
	 * from a build variable, and a model code taken from the part-number define of the C compiler.
	 */
	private void updateBigModelAndBps(ICProjectDescription prjDescription) throws CoreException {
		if (prjDescription == null) {
			return;
		}
		ICConfigurationDescription activeCfg = prjDescription.getActiveConfiguration();
		if (activeCfg == null) {
			return;
		}
		try {
			String varName = "${GS32_HARDWARE_BREAKPOINTS_LIMIT}";
			ICdtVariableManager manager = CCorePlugin.getDefault().getCdtVariableManager();
			// Undefined variables resolve to "", so an empty result, the literal reference or any
			// non-digit text such as " 6" clears the property. A value such as "6" is stored. A
			// CdtVariableException leaves the previous value untouched.
			String varSize = manager.resolveValue(varName, "", " ", activeCfg);
			if (varSize.isEmpty() || varSize.equals(varName) || !varSize.chars().allMatch(Character::isDigit)) {
				prjDescription.getProject().setPersistentProperty(new QualifiedName("com.gs.ui", "hardwarebps"), null);
			} else {
				prjDescription.getProject().setPersistentProperty(new QualifiedName("com.gs.ui", "hardwarebps"), varSize.trim());
			}
		} catch (CdtVariableException e) {
		}
		// Projects that are not managed-build return here, keeping the old model property.
		IConfiguration config = ManagedBuildManager.getConfigurationForDescription(activeCfg);
		if (config == null) {
			return;
		}
		// Only the first matching compiler tool is inspected. In its defines list, the first entry
		// starting with the part-number macro decides the result. For example,
		// "GS32_PART_NUM=0x0374" gives "0x0374" and then "22". A matching entry without '=' leaves
		// bigModel as "".
		ITool[] cTools = config.getToolsBySuperClassId("com.hpec.toolchains.riscv.tool.c.compiler");
		String bigModel = "";
		if (cTools.length > 0) {
			IOption defsOpt = cTools[0].getOptionBySuperClassId("com.hpec.toolchains.riscv.option.c.compiler.defs");
			Object defsValue = (defsOpt != null) ? defsOpt.getValue() : null;
			if (defsValue instanceof List) {
				for (Object item : (List<?>) defsValue) {
					String sym = String.valueOf(item).trim();
					if (sym.startsWith("GS32_PART_NUM")) {
						int eq = sym.indexOf('=');
						String partNum = (eq >= 0) ? sym.substring(eq + 1) : null;
						if (partNum != null) {
							partNum = partNum.trim();
							if (partNum.startsWith("0x")) {
								bigModel = mapPartNumToModelHex(partNum);
							} else {
								bigModel = mapPartNumToModelName(partNum);
							}
						}
						break;
					}
				}
			}
		}
		// An empty string is stored when no define matched, and the counter treats it like a
		// missing model.
		prjDescription.getProject().setPersistentProperty(new QualifiedName("com.gs.ui", "bigmodel"), bigModel);
	}

	/**
	 * Exact, case-sensitive match. Listed hex strings give "22" and every other hex string gives
	 * "30".
	 */
	private String mapPartNumToModelHex(String partNumHex) {
		switch (partNumHex) {
		case "0x0374":
		case "0x0377":
		case "0x0379":
		case "0xD650":
		case "0x8300":
		case "0x8500":
		case "0x8600":
		case "0x8800":
		case "0x7300":
		case "0x7500":
		case "0x7600":
		case "0x7800":
		case "0x0075":
		case "0x0388":
			return "22";
		default:
			return "30";
		}
	}

	/**
	 * Lookup tables for mapPartNumToModelName, keyed by exact part name.
	 */
	private static final Set<String> MODEL_NAMES_12 = Set.of(
			"GS32F0025A",
			"GS32F0038-Q",
			"GS32F0039-Q",
			"GS32F0039H",
			"GS32F0039H-Q",
			"GS32F0039H1",
			"GS32F0039P",
			"GS32F0049",
			"GS32F0049H",
			"GS32F0049H1",
			"GS32FMT5000A",
			"GS32FMT5800");
	private static final Set<String> MODEL_NAMES_22 = Set.of(
			"GS32F075",
			"GS32F075D",
			"GS32F374D",
			"GS32F374DH",
			"GS32F374DH1",
			"GS32F374DX",
			"GS32F374S",
			"GS32F374SH",
			"GS32F374SH1",
			"GS32F374SX",
			"GS32F377D",
			"GS32F377DH",
			"GS32F377DH1",
			"GS32F377DX",
			"GS32F377S",
			"GS32F377SH",
			"GS32F377SH1",
			"GS32F377SX",
			"GS32F379D",
			"GS32F379DH",
			"GS32F379DH1",
			"GS32F379DX",
			"GS32F379S",
			"GS32F379SH",
			"GS32F379SH1",
			"GS32F379SX",
			"GS32F388DA",
			"GS32F388SX",
			"GS32FP65DK",
			"GS32FP65DKH",
			"GS32FP65DKH1",
			"GS32FP65DKX",
			"GS32FP65SK",
			"GS32FP65SKH",
			"GS32FP65SKH1",
			"GS32FP65SKX");
	private static final Set<String> MODEL_NAMES_23 = Set.of(
			"GS32F374DA",
			"GS32F374DHA",
			"GS32F374SA",
			"GS32F374SHA",
			"GS32F377DA",
			"GS32F377DHA",
			"GS32F377SA",
			"GS32F377SHA",
			"GS32F379DA",
			"GS32F379DHA",
			"GS32F379SA",
			"GS32F379SHA",
			"GS32F388D",
			"GS32F388DH",
			"GS32F388S",
			"GS32F388SH",
			"GS32FMT7300",
			"GS32FMT7500",
			"GS32FMT7600",
			"GS32FMT7800",
			"GS32FMT8300",
			"GS32FMT8500",
			"GS32FMT8600",
			"GS32FMT8800",
			"GS32FP65DKE",
			"GS32FP65DKEH",
			"GS32FP65SKE",
			"GS32FP65SKEH");
	private static final Set<String> MODEL_NAMES_30 = Set.of(
			"GS32F00137",
			"GS32F00137H",
			"GS32F00157",
			"GS32F00157-Q",
			"GS32F00157H",
			"GS32F0025",
			"GS32F0025H",
			"GS32F0039A",
			"GS32F0049A",
			"GS32F035",
			"GS32F035H",
			"GS32F035P",
			"GS32FMT4000",
			"GS32FMT5000",
			"GS32FP55A",
			"GS32FPW3300",
			"GS32FPW3600");

	/**
	 * Checks the sets in the order 12, 22, 23, 30, and the first hit wins. Names found in no set
	 * also fall back to "30".
	 */
	private String mapPartNumToModelName(String name) {
		if (MODEL_NAMES_12.contains(name)) {
			return "12";
		}
		if (MODEL_NAMES_22.contains(name)) {
			return "22";
		}
		if (MODEL_NAMES_23.contains(name)) {
			return "23";
		}
		if (MODEL_NAMES_30.contains(name)) {
			return "30";
		}
		return "30";
	}

	/**
	 * Tries workspace file inputs first, then CDT translation-unit inputs through their C project.
	 * Any other input yields null.
	 */
	private IProject getProjectFromEditor(IEditorPart editor) {
		IEditorInput input = editor.getEditorInput();
		if (input instanceof IFileEditorInput) {
			IFile file = ((IFileEditorInput) input).getFile();
			IProject project = file.getProject();
			if (project != null) {
				return project;
			}
		}
		if (input instanceof ITranslationUnitEditorInput) {
			ITranslationUnitEditorInput cdtInput = (ITranslationUnitEditorInput) input;
			ITranslationUnit tu = cdtInput.getTranslationUnit();
			if (tu != null) {
				return tu.getCProject().getProject();
			}
		}
		return null;
	}

	/**
	 * LOADED only refreshes the stored suffix values, with no repaint. APPLIED and DATA_APPLIED
	 * also repaint the label and the breakpoint counter when the event concerns the current
	 * project, posted to the UI thread because the event may arrive on another thread.
	 */
	@Override
	public void handleEvent(CProjectDescriptionEvent event) {
		int type = event.getEventType();
		IProject project = event.getProject();
		switch (type) {
		case CProjectDescriptionEvent.LOADED:
			if (project != null && project.isOpen()) {
				precomputeAndStore(project);
			}
			break;
		case CProjectDescriptionEvent.APPLIED:
		case CProjectDescriptionEvent.DATA_APPLIED:
			if (project != null && project.isOpen()) {
				precomputeAndStore(project);
				if (project.equals(currentlySelectedProject)) {
					Display.getDefault().asyncExec(() -> {
						updateProjectLabel(project);
						updateHardwareBreakpointInfo();
					});
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Publishes "Hardware(available/used)". Without an open current project it shows zeros.
	 */
	private void updateHardwareBreakpointInfo() {
		if (currentlySelectedProject == null || !currentlySelectedProject.isOpen()) {
			DebugUIPlugin.getDefault().setHardwareBreakpointInfo("Hardware(00/00)");
			return;
		}
		// A stored numeric limit wins. Otherwise model codes "22" and "23" give 8, and every other
		// or missing code keeps the default of 4.
		int maxHSize = 4;
		try {
			String bpSize = currentlySelectedProject.getPersistentProperty(new QualifiedName("com.gs.ui", "hardwarebps"));
			String modelName = currentlySelectedProject.getPersistentProperty(new QualifiedName("com.gs.ui", "bigmodel"));
			if (bpSize == null || bpSize.isEmpty()) {
				if (modelName == null || modelName.isEmpty()) {
					maxHSize = 4;
				} else {
					if (modelName.equals("12")) {
						maxHSize = 4;
					} else if (modelName.equals("22")) {
						maxHSize = 8;
					} else if (modelName.equals("23")) {
						maxHSize = 8;
					} else if (modelName.equals("30")) {
						maxHSize = 4;
					}
				}
			} else {
				maxHSize = Integer.parseInt(bpSize);
			}
		} catch (CoreException e) {
			e.printStackTrace(System.out);
		}
		// The displayed figure is the limit minus one. For example, a limit of 8 with two counted
		// hardware breakpoints shows "Hardware(07/02)".
		int availableSize = maxHSize - 1;
		IBreakpointManager breakpointManager = DebugPlugin.getDefault().getBreakpointManager();
		IBreakpoint[] breakpoints = breakpointManager.getBreakpoints();
		int usedSize = 0;
		// While the breakpoint manager is disabled, nothing is counted and the used figure stays
		// 0.
		if (breakpointManager.isEnabled()) {
			for (IBreakpoint bkpt : breakpoints) {
				try {
					if (!bkpt.isEnabled()) {
						continue;
					}
				} catch (CoreException e) {
					e.printStackTrace(System.out);
					continue;
				}
				if (bkpt instanceof ICBreakpoint) {
					IMarker mark = bkpt.getMarker();
					// breakpoint type bits: 1 = temporary, 2 = hardware
					int typeValue = mark.getAttribute("org.eclipse.cdt.debug.core.breakpointType", 0);
					if ((typeValue & 1) != 0) {
						continue;
					}
					boolean isHardwareBreakpoint = false;
					if (bkpt instanceof ICWatchpoint) {
						isHardwareBreakpoint = true;
					} else if ((typeValue & ~1) == 2) {
						isHardwareBreakpoint = true;
					}
					if (isHardwareBreakpoint) {
						IResource markResource = mark.getResource();
						if (markResource != null) {
							IProject markProj = markResource.getProject();
							// Breakpoints whose marker belongs to another project are skipped.
							// Markers without a resource or a project still count.
							if (markProj != null && !markProj.equals(currentlySelectedProject)) {
								continue;
							}
						}
						usedSize++;
					}
				}
			}
		}
		String text = String.format("Hardware(%02d/%02d)", availableSize, usedSize);
		DebugUIPlugin.getDefault().setHardwareBreakpointInfo(text);
	}

	/**
	 * Turns the stored model code into a dotted form, for example "22" into "2.2". It passes
	 * unknown codes through unchanged and returns a fixed label when the property is empty,
	 * missing or unreadable.
	 */
	@SuppressWarnings("unused")
	private String getModelNameDisplay(IProject project) {
		try {
			String modelName = project.getPersistentProperty(new QualifiedName("com.gs.ui", "bigmodel"));
			if (modelName == null || modelName.isEmpty()) {
				return "默认";
			}
			switch (modelName) {
			case "12":
				return "1.2";
			case "22":
				return "2.2";
			case "23":
				return "2.3";
			case "30":
				return "3.0";
			default:
				return modelName;
			}
		} catch (CoreException e) {
			return "默认";
		}
	}

	/**
	 * Every breakpoint and enablement change triggers a full recount rather than adjusting a
	 * running total.
	 */
	@Override
	public void breakpointAdded(IBreakpoint breakpoint) {
		updateHardwareBreakpointInfoAsync();
	}

	@Override
	public void breakpointRemoved(IBreakpoint breakpoint, IMarkerDelta delta) {
		updateHardwareBreakpointInfoAsync();
	}

	@Override
	public void breakpointChanged(IBreakpoint breakpoint, IMarkerDelta delta) {
		updateHardwareBreakpointInfoAsync();
	}

	@Override
	public void breakpointManagerEnablementChanged(boolean enabled) {
		updateHardwareBreakpointInfoAsync();
	}

	/**
	 * Posts the recount to the display thread with asyncExec, since breakpoint callbacks may
	 * arrive on other threads.
	 */
	private void updateHardwareBreakpointInfoAsync() {
		Display.getDefault().asyncExec(() -> updateHardwareBreakpointInfo());
	}
}
