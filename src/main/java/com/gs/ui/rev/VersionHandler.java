/*
 * Command handler that builds a version dialog titled "IDE Version" on the active workbench shell,
 * creates and opens it, and returns null as the command result.
 */
package com.gs.ui.rev;

import org.eclipse.cdt.ui.CUIPlugin;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.widgets.Shell;

public class VersionHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		Shell shell = CUIPlugin.getActiveWorkbenchShell();
		RevisonDlg rev = new RevisonDlg(shell, "IDE Version");
		rev.create();
		rev.open();
		return null;
	}

}
