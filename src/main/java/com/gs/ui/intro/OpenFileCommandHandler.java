/*
 * Opens a file or folder named by a command parameter in the operating system's default
 * application, and reports problems in an error dialog instead of throwing them. The intro content
 * providers build links whose command spec names COMMAND_ID with PARAM_FILE_PATH set to an
 * absolute path. When such a link runs, execute checks that the parameter is present, checks that
 * the path exists, and then hands the path to java.awt.Desktop.
 */
package com.gs.ui.intro;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * 处理打开文件或文件夹的命令处理器
 */
public class OpenFileCommandHandler extends AbstractHandler {

    /**
     * The SDK and resource list providers read both constants from here to build their execute
     * URLs, so renaming either one changes every generated link.
     */
    public static final String PARAM_FILE_PATH = "filePath";
    public static final String COMMAND_ID = "com.gs.ui.intro.openFile";

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        // 获取参数
        String filePath = event.getParameter(PARAM_FILE_PATH);
        
        // A null or empty parameter stops here with a dialog, before any File object is created.
        if (filePath == null || filePath.isEmpty()) {
            showError(HandlerUtil.getActiveShellChecked(event), 
                    "No file path provided");
            return null;
        }

        try {
            File file = new File(filePath);
            
            // 检查文件或文件夹是否存在
            if (!file.exists()) {
                showError(HandlerUtil.getActiveShellChecked(event),
                        "File or folder not found:\n" + filePath);
                return null;
            }

            // 使用Desktop API打开
            if (Desktop.isDesktopSupported()) {
                Desktop desktop = Desktop.getDesktop();
                
                // Folders go straight to Desktop.open, while regular files are first checked
                // against the OPEN action.
                if (file.isDirectory()) {
                    // 打开文件夹
                    desktop.open(file);
                } else {
                    // 打开文件（如果支持）
                    if (desktop.isSupported(Desktop.Action.OPEN)) {
                        desktop.open(file);
                    } else {
                        showError(HandlerUtil.getActiveShellChecked(event),
                                "Opening files is not supported on this platform");
                    }
                }
            } else {
                showError(HandlerUtil.getActiveShellChecked(event),
                        "Desktop API is not supported on this platform");
            }
        } catch (IOException e) {
            // Desktop.open throws IOException when the path has no associated application or the
            // launch fails.
            showError(HandlerUtil.getActiveShellChecked(event),
                    "Failed to open file:\n" + e.getMessage());
            logError("Error opening file: " + filePath, e);
        } catch (Exception e) {
            // Catches runtime failures from Desktop, such as UnsupportedOperationException or
            // SecurityException, so that they surface as a dialog instead of propagating to the
            // workbench.
            showError(HandlerUtil.getActiveShellChecked(event),
                    "Unexpected error:\n" + e.getMessage());
            logError("Unexpected error opening file: " + filePath, e);
        }

        // On a normal return the result is always null, and the outcome is reported only through
        // dialogs.
        return null;
    }

    /**
     * Uses the given shell as the dialog parent, or the default display's active shell when the
     * given shell is null, and opens a modal error dialog.
     */
    private void showError(Shell shell, String message) {
        MessageDialog.openError(
                shell != null ? shell : Display.getDefault().getActiveShell(),
                "Open File Error",
                message
        );
    }

    private void logError(String message, Exception e) {
        // 可以在这里添加日志记录
        new Status(
                Status.ERROR,
                "com.gs.ui",
                message,
                e
        );
    }
}
