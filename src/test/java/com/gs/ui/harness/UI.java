package com.gs.ui.harness;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.intro.config.IIntroXHTMLContentProvider;
import org.w3c.dom.Element;

/**
 * What the tests share: waiting on the event loop, projects with a .cproject, modal shells, the install folder, welcome-page
 * content.
 */
public final class UI {
	private static boolean startedUp;

	private UI() {
	}

	/** Spins the event loop until the condition holds; fails after 30 s. */
	public static void waitFor(String what, BooleanSupplier condition) {
		Display display = Display.getCurrent();
		long end = System.currentTimeMillis() + 30_000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			if (!display.readAndDispatch()) {
				sleep(10);
			}
		}
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * The workbench window's page once the start-up has switched perspectives (the welcome page shows at the
	 * first start: Debug, then C) and the welcome page is closed, with the window made active again (a closed
	 * dialog can leave none active).
	 */
	public static IWorkbenchPage page() {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getWorkbenchWindows()[0];
		if (!startedUp) {
			IWorkbenchPage page = window.getActivePage();
			waitFor("the start-up's Debug, then C perspective", () -> "org.eclipse.cdt.ui.CPerspective".equals(page.getPerspective().getId())
					&& Arrays.stream(page.getOpenPerspectives()).anyMatch(p -> "org.eclipse.debug.ui.DebugPerspective".equals(p.getId())));
			startedUp = true;
			// and the user closes the welcome page to work
			PlatformUI.getWorkbench().getIntroManager().closeIntro(PlatformUI.getWorkbench().getIntroManager().getIntro());
		}
		Shell shell = window.getShell();
		if (shell.getDisplay().getActiveShell() != shell || PlatformUI.getWorkbench().getActiveWorkbenchWindow() == null) {
			shell.forceActive();
			waitFor("the active workbench window",
					() -> shell.getDisplay().getActiveShell() == shell && PlatformUI.getWorkbench().getActiveWorkbenchWindow() != null);
		}
		return window.getActivePage();
	}

	/** The file's text, or "" while it cannot be read. */
	public static String read(File file) {
		try {
			return Files.readString(file.toPath());
		} catch (Exception e) {
			return "";
		}
	}

	public static File install() throws Exception {
		return new File(Platform.getInstallLocation().getURL().getPath());
	}

	/** An open project; its .cproject is written when the text is not null. */
	public static IProject project(String name, String cproject) throws CoreException {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		if (!project.exists()) {
			project.create(null);
		}
		project.open(null);
		if (cproject != null) {
			IFile file = project.getFile(".cproject");
			ByteArrayInputStream in = new ByteArrayInputStream(cproject.getBytes(StandardCharsets.UTF_8));
			if (file.exists()) {
				file.setContents(in, true, false, null);
			} else {
				file.create(in, true, null);
			}
		}
		return project;
	}

	/** A .cproject in CDT's format: one configuration, a RISC-V C compiler with the given defines, the given macros. */
	public static String cproject(String toolChainId, String config, String define, String macroName, String macroValue) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n<?fileVersion 4.0.0?>"
				+ "<cproject storage_type_id=\"org.eclipse.cdt.core.XmlProjectDescriptionStorage\">\n"
				+ "<storageModule moduleId=\"org.eclipse.cdt.core.settings\"><cconfiguration id=\"cfg.1\">\n"
				+ "<storageModule moduleId=\"org.eclipse.cdt.core.settings\" name=\"" + config + "\">"
				+ (macroName == null ? "" : "<macros><stringMacro name=\"" + macroName + "\" type=\"VALUE_TEXT\" value=\""
						+ macroValue + "\"/></macros>")
				+ "</storageModule>\n<storageModule moduleId=\"cdtBuildSystem\" version=\"4.0.0\">"
				+ "<configuration id=\"cfg.1\" name=\"" + config + "\"><folderInfo id=\"cfg.1.\">\n"
				+ "<toolChain id=\"" + toolChainId + ".1\" name=\"HPEC RISC-V GCC (riscv64-unknown-elf-gcc)\">\n"
				+ "<tool id=\"tool.1\" name=\"C Compiler\" superClass=\"com.hpec.toolchains.riscv.tool.c.compiler\">"
				+ "<option id=\"option.1\" superClass=\"com.hpec.toolchains.riscv.option.c.compiler.defs\">"
				+ (define == null ? "" : "<listOptionValue builtIn=\"false\" value=\"" + define + "\"/>")
				+ "</option></tool></toolChain></folderInfo></configuration></storageModule>\n"
				+ "</cconfiguration></storageModule></cproject>\n";
	}

	/**
	 * Runs open, which opens a modal shell with the given title; once ready holds for that shell, hands it to
	 * inspect and closes it.
	 */
	public static void withModal(String title, Predicate<Shell> ready, Consumer<Shell> inspect, Runnable open) {
		Display display = Display.getCurrent();
		AtomicReference<Throwable> error = new AtomicReference<>();
		long end = System.currentTimeMillis() + 30_000;
		Runnable poll = new Runnable() {
			@Override
			public void run() {
				for (Shell shell : display.getShells()) {
					if (title.equals(shell.getText()) && shell.isVisible()) {
						boolean timedOut = System.currentTimeMillis() > end;
						if (!timedOut && !ready.test(shell)) {
							break;
						}
						try {
							if (timedOut) {
								fail("timed out waiting for the dialog " + title);
							}
							inspect.accept(shell);
						} catch (Throwable t) {
							error.set(t);
						} finally {
							shell.close();
						}
						return;
					}
				}
				display.timerExec(20, this);
			}
		};
		display.timerExec(20, poll);
		open.run();
		if (error.get() instanceof Error) {
			throw (Error) error.get();
		} else if (error.get() != null) {
			throw new AssertionError(error.get());
		}
	}

	/** What a content provider puts into its place on the page, as the intro framework calls it. */
	public static Element render(IIntroXHTMLContentProvider provider) throws Exception {
		Element parent = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement("div");
		provider.init((p, incremental) -> {
		});
		provider.createContent("part", parent);
		return parent;
	}

	/** Every control of the given type below the composite, in order. */
	public static <T extends Control> List<T> find(Composite parent, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Composite) {
				found.addAll(find((Composite) child, type));
			}
		}
		return found;
	}
}
