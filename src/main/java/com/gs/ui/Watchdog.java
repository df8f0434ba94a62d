/*
 * Startup hook that wires workspace listeners and tidies the first UI state on the display thread.
 * It rewrites toolchain names in the .cproject of open projects and of projects whose open state
 * changes, and registers BuildNavigationListener for builds. It selects the first open project,
 * hides the Make view and installs ConfigPerspective. When the welcome view is showing, it
 * switches to the Debug perspective and then to the C perspective.
 */
package com.gs.ui;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.FileUtils;
import org.eclipse.cdt.core.model.ITranslationUnit;
import org.eclipse.cdt.internal.core.XmlProcessorFactoryCdt;
import org.eclipse.cdt.internal.ui.editor.ITranslationUnitEditorInput;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.WorkbenchException;
import org.eclipse.ui.intro.IIntroManager;
import org.eclipse.ui.intro.IIntroPart;
import org.eclipse.ui.navigator.CommonNavigator;
import org.osgi.framework.Bundle;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Watchdog implements IStartup {

	private final Display display;

	public Watchdog() {
		IWorkbench workbench = PlatformUI.getWorkbench();
		this.display = workbench != null ? workbench.getDisplay() : null;
	}

	/**
	 * Called by the workbench at startup.
	 */
	@Override
	public void earlyStartup() {
		IWorkbench workbench = PlatformUI.getWorkbench();
		// The workbench calls earlyStartup off the UI thread, so all view, perspective and
		// selection work is posted to the display; asyncExec returns at once and the block runs
		// later.
		workbench.getDisplay().asyncExec(() -> {

			// The open listener is registered before the scan of already open projects, so a
			// project opened while the scan runs is still caught by the listener.
			registerProjectOpenListener();

			// all operations here should be performed on UI thread
			ResourcesPlugin.getWorkspace().addResourceChangeListener(new BuildNavigationListener(),
					IResourceChangeEvent.POST_BUILD);

			processExistingOpenedProjects();
			selectFirstProject();

			// hide the Make view
			IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			if(window != null) {
				IWorkbenchPage page = window.getActivePage();
				IViewReference reference = page.findViewReference("org.eclipse.cdt.make.ui.views.MakeView");
				if(reference != null) {
					page.hideView(reference);
				}
			}
			// ConfigPerspective is created before the perspective switch below, so activating the
			// Debug perspective there already reaches its listener and hides its view.
			new ConfigPerspective();
			if ( window == null) {
				return;
			}
			// check whether the welcome page is showing
			boolean visible = false;
			IIntroManager introManager = PlatformUI.getWorkbench().getIntroManager();			
			IIntroPart intro = introManager.getIntro();
			// The welcome page counts as showing only when the intro view is found on its host
			// page and that page reports it visible.
			if (intro != null) {
				IWorkbenchPage hostPage = intro.getIntroSite().getPage();				
				IViewPart introView = hostPage.findView("org.eclipse.ui.internal.introview");
				visible = introView != null && hostPage.isPartVisible(introView);
			}

			if (visible) {
				// welcome page is showing: switch to the debug perspective, then to the C perspective
				try {					
					PlatformUI.getWorkbench().showPerspective("org.eclipse.debug.ui.DebugPerspective", window);
					// The second switch runs 500 ms later on the UI thread through a display
					// timer; if it fails, the error is printed and the first switch stays in
					// effect.
					window.getShell().getDisplay().timerExec(500, () -> {
						try {
							PlatformUI.getWorkbench().showPerspective("org.eclipse.cdt.ui.CPerspective", window);
						} catch (WorkbenchException e) {
							e.printStackTrace(System.out);
						}

					});
				} catch (WorkbenchException e) {
					e.printStackTrace(System.out);
				}
			}
			
		});


	}

	private void registerProjectOpenListener() {
		ResourcesPlugin.getWorkspace().addResourceChangeListener(new IResourceChangeListener() {

			@Override
			public void resourceChanged(IResourceChangeEvent event) {
				if( event.getType() == IResourceChangeEvent.POST_CHANGE) {
					// Do stuff when project is open
					try {
						// The visitor returns true for every node, so the whole delta tree is
						// walked and each project delta is seen.
						event.getDelta().accept(delta -> {

							if (delta.getResource() instanceof IProject) {
								// OPEN marks a change of open state, so this runs both when a
								// project is opened and when it is closed.
								if ((delta.getFlags() & IResourceDelta.OPEN) != 0) {
									IProject project = (IProject) delta.getResource();
									try {
										processCProject(project);
									} catch(IOException | ParserConfigurationException | SAXException | TransformerException e1) {
										e1.printStackTrace(System.out);
									}
								}
							}
							return true;
						});
					} catch (CoreException e) {
						e.printStackTrace();
					}

				}
			}
		}, IResourceChangeEvent.POST_CHANGE);
	}

	private void processExistingOpenedProjects() {
		IProject[] projects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
		for(IProject project : projects) {
			try {
				// Closed projects are skipped; an exception on one project is printed and the loop
				// moves to the next.
				if(project.isOpen()) {
					processCProject(project);
				}
			} catch(IOException | ParserConfigurationException | SAXException | TransformerException e) {
				e.printStackTrace(System.out);
			}
		}
	}

	/**
	 * Rewrites the project's .cproject only when it holds the old toolchain names; otherwise the
	 * file is read and left untouched.
	 */
	private void processCProject(IProject project) throws IOException, ParserConfigurationException, SAXException, TransformerException
	{
		IFile file = project.getFile(".cproject");
		if(file == null) {
			return;
		}
		File cprojectFile = file.getLocation().toFile();
		if(cprojectFile == null || !cprojectFile.exists()) {
			return;
		}
		boolean hasChange = false;
		String content = FileUtils.readFileToString(cprojectFile, "UTF-8");
		if(content.contains("name=\"HPEC ") || content.contains("HPEC RISC-V GCC")) {
			// replaceAll treats its first argument as a regex; the first pattern has no special
			// characters and the second escapes the parentheses around the compiler triple, so
			// both match literally.
			content = content.replaceAll("name=\"HPEC ", "name=\"GS ");
			content = content.replaceAll("HPEC RISC-V GCC \\(riscv64-unknown-elf-gcc\\)", "GS RISC-V GCC");
			hasChange = true;
		}

		if(hasChange) {
			//update .cproject
			DocumentBuilder db = XmlProcessorFactoryCdt.createDocumentBuilderWithErrorOnDOCTYPE();

			// The edited text is parsed as XML before writing. If it fails to parse or declares a
			// DOCTYPE, an exception is thrown and the file on disk is not changed, because the
			// write is the last step.
			Document doc = db.parse(new InputSource(new StringReader(content)));

			Transformer transformer = XmlProcessorFactoryCdt.createTransformerFactoryWithErrorOnDOCTYPE().newTransformer();
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(doc), new StreamResult(writer));
			String xmlString = writer.toString();
			writer.close();
			FileUtils.writeStringToFile(cprojectFile, xmlString, "UTF-8");
		}
	}
	
	/**
	 * select the first open project at startup
	 */
	private void selectFirstProject() {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if(window != null) {
			// Works only when the Project Explorer view is already open in the active page;
			// findView does not create it.
			IWorkbenchPart part = window.getActivePage().findView("org.eclipse.ui.navigator.ProjectExplorer");
			if(part instanceof CommonNavigator) {
				CommonNavigator navigator = (CommonNavigator) part;
				IProject[] projects  = ResourcesPlugin.getWorkspace().getRoot().getProjects();
				if(projects != null && projects.length > 0) {
					// Only the first open project in the returned order is selected and revealed;
					// with none open nothing changes.
					for (IProject project : projects) {
						if(project.isOpen()) {
							StructuredSelection selection = new StructuredSelection(project);
							navigator.selectReveal(selection);
							break;
						}
					}
					
				}
			}
		}
	}

	/**
	 * Tries a workspace file input first and then a C/C++ translation unit input; returns null for
	 * any other input kind.
	 */
	private IProject getProjectFromEditor(IEditorPart editor) {
		IEditorInput input = editor.getEditorInput();
		if(input instanceof IFileEditorInput) {
			IFile file = ((IFileEditorInput) input).getFile();
			IProject project = file.getProject();
			if(project != null) {
				return project;
			}
		}
		if(input instanceof ITranslationUnitEditorInput) {
			ITranslationUnit tu = ((ITranslationUnitEditorInput) input).getTranslationUnit();
			if(tu != null) {
				return tu.getCProject().getProject();
			}
		}
		return null;
	}

	private void changeAbout(File mappingfile) {
		String infoStr = getAboutString();
		if(mappingfile != null) {
			try {
				FileWriter fw = new FileWriter(mappingfile, false);
				fw.write(infoStr);
				fw.close();
			} catch(IOException e) {
			}
		}
	}

	/**
	 * Builds the about mapping entries: IDE version, RISC-V GCC version,
	 * OpenOCD version and release date.
	 */
	private String getAboutString() {
		// Each entry is an index, an equals sign and the value, ending in a newline; a missing
		// tool contributes the text null.
		StringBuffer strBuffer = new StringBuffer();
		strBuffer.append("0=").append(getIDEVersion()).append("\n");
		strBuffer.append("1=").append(getRISCVGCCVersion()).append("\n");
		strBuffer.append("2=").append(getOpenOCDVersion()).append("\n");
		strBuffer.append("3=").append(getIDEReleasedDate()).append("\n");
		return strBuffer.toString();
	}

	private String getIDEVersion() {
		return "202403-1018";
	}

	private String getARMGCCVersion() {
		String version = "null";
		try {
			URL localURL = FileLocator.toFileURL(Platform.getInstallLocation().getURL());
			String path = localURL.getPath() + "toolchain/gs-arm-gcc/bin/gs-arm-elf-gcc.exe";
			File exeFile = new File(path);
			if(exeFile.exists()) {
				GCCRevsionInfo info = new GCCRevsionInfo(exeFile.getAbsolutePath());
				version = info.version;
			}
		} catch(IOException e) {
		}
		return version;
	}

	private String getRISCVGCCVersion() {
		// The string null is kept when the executable is absent or reading its output fails; if
		// the tool runs but prints no matching line, info.version is null and is returned as such.
		String version = "null";
		try {
			// The install location URL is converted to a local file URL, and the toolchain path is
			// appended directly to the text of its path.
			URL localURL = FileLocator.toFileURL(Platform.getInstallLocation().getURL());
			String path = localURL.getPath() + "toolchain/gs-riscv-gcc/bin/gs-riscv-elf-gcc.exe";
			File exeFile = new File(path);
			if(exeFile.exists()) {
				GCCRevsionInfo info = new GCCRevsionInfo(exeFile.getAbsolutePath());
				version = info.version;
			}
		} catch(IOException e) {
		}
		return version;
	}

	private String getOpenOCDVersion() {
		String version = "null";
		try {
			URL localURL = FileLocator.toFileURL(Platform.getInstallLocation().getURL());
			// This path ends in openocd.exe, so GCCRevsionInfo applies its OpenOCD pattern instead
			// of the compiler pattern.
			String path = localURL.getPath() + "toolchain/openocd/bin/gs-openocd.exe";
			File exeFile = new File(path);
			if(exeFile.exists()) {
				GCCRevsionInfo info = new GCCRevsionInfo(exeFile.getAbsolutePath());
				version = info.version;
			}
		} catch(IOException e) {
		}
		return version;
	}

	private String getIDEReleasedDate() {
		return "202410180000";
	}

	private File getFileFromEclipse(String pluginID, String fileAbstractPath) {
		File filePath = null;
		Bundle bundle = Platform.getBundle(pluginID);
		if(bundle != null) {
			try {
				// The relative path is resolved against the bundle's root entry and converted to a
				// local file URL; null is returned when the bundle is missing, the file does not
				// exist or the conversion fails.
				URL installURL = new URL(bundle.getEntry("/"), fileAbstractPath);
				URL localURL = FileLocator.toFileURL(installURL);
				File file = new File(localURL.getFile());
				if(file.exists()) {
					filePath = file;
				}
			} catch(IOException e) {
			}
		}
		return filePath;
	}
}
