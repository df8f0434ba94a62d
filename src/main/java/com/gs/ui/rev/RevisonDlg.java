/*
 * Shows a resizable dialog listing component versions in a two-column table. The rows are the SDK,
 * base IDE, toolchain entries, studio release and each installed bundle whose symbolic name starts
 * with com.gs or com.hpec. updateView fills the rows, then queues the slower version lookups on
 * the display, so the table appears first with blank cells that are updated in place. The label
 * provider colors the SDK ID cell red when DriverOp finds that the driver folder's fingerprint
 * differs from the change log.
 */
package com.gs.ui.rev;

import com.gs.ui.preferences.DefaultPreferences;
import com.gs.ui.preferences.DefaultSDK;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.osgi.service.resolver.BundleDescription;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public class RevisonDlg extends Dialog {
	private String title;
	private Table table;
	private TableViewer tableViewer;

	public RevisonDlg(Shell parentShell,String _title) {
		super(parentShell);
		// Adds SWT.RESIZE to the inherited style bits so the dialog can be resized.
		setShellStyle(super.getShellStyle() | SWT.RESIZE);
		title=_title;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		if (title != null)
			shell.setText(title);
	}

	protected Control createDialogArea(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setFont(parent.getFont());
		composite.setLayout(new GridLayout(1, true));
		GridData gd_composite = new GridData(GridData.FILL_BOTH);
		composite.setLayoutData(gd_composite);
		
		Composite composite_table = new Composite(composite, SWT.NONE);
		composite_table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		// TableColumnLayout expects the table to be the only child of its composite, hence
		// composite_table between the grid and the viewer.
		TableColumnLayout tcl_composite = new TableColumnLayout();
		composite_table.setLayout(tcl_composite);
		
				
		tableViewer = new TableViewer(composite_table, SWT.FULL_SELECTION | SWT.BORDER);
		
	    table = tableViewer.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		
		tableViewer.setContentProvider(new ViewContentProvider());
		TableViewerColumn tableViewerColumn = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnId = tableViewerColumn.getColumn();
		// Weights 80 and 60 split the width roughly 57% to 43%; only the ID column can be resized
		// by the user.
		tcl_composite.setColumnData(tblclmnId, new ColumnWeightData(80,true));
		tblclmnId.setText("ID");
		
		
		tableViewerColumn.setLabelProvider(new ColumnLabelProviderExt(0));
		
		TableViewerColumn tableViewerColumn_1 = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnVersion = tableViewerColumn_1.getColumn();
		tcl_composite.setColumnData(tblclmnVersion, new ColumnWeightData(60,false));
		tblclmnVersion.setText("Version");
		
		tableViewerColumn_1.setLabelProvider(new ColumnLabelProviderExt(1));
		// Must run after the viewer and columns are built, because it calls setInput and schedules
		// updates on tableViewer.
		updateView();
		return composite;
	}
	protected void createButtonsForButtonBar(Composite parent) {
		Button toolsButton = createButton(parent, IDialogConstants.CLIENT_ID + 1, "Tools",false);
		toolsButton.setVisible(true);
	    // Fires on mouse-up and shows the dialog title as both caption and message.
	    toolsButton.addListener(SWT.MouseUp, e -> MessageDialog.open(MessageDialog.INFORMATION, getParentShell(),
				title, title, 1));
	    

		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
	}
	
	@Override
	protected Point getInitialSize() {
		return new Point(777, 635);
	}
	
	
	class RevInfo
	{
		public String id="";
		public String version="";
	}
	
	class ViewContentProvider implements IStructuredContentProvider {
		@Override
		public Object[] getElements(Object inputElement) {
			// Any input other than a List yields null instead of an empty array.
			if (inputElement instanceof List) {
				return ((List<?>) inputElement).toArray();
			}
			return null;
		}
	}

	
	class ColumnLabelProviderExt extends ColumnLabelProvider {

		private final int columnIndex;

		public ColumnLabelProviderExt(int columnIndex) {
		     this.columnIndex = columnIndex;
		}
		@Override
		 public Image getImage(Object element) {
			 return super.getImage(element);
		 }
		@Override
		 public Color getBackground(Object element) {
			 // Only the ID cell of a row whose ID contains "GS32 SDK" is checked, and each request
			 // for its background reruns the full change-log read and folder hashing.
			 if (element instanceof RevInfo) {
				 RevInfo e = (RevInfo)element;
				 if (columnIndex == 0) {
					if (e.id.contains("GS32 SDK")) {
						try {
							URL localURL = FileLocator.toFileURL( Platform.getInstallLocation().getURL() );
							File installFolder = new File(localURL.getPath());		
							// The install folder is passed as the IDE root; a true result means
							// the fingerprint matches, so only a mismatch turns the cell red.
							boolean driverUnchanged=DriverOp.checkDriverChange(installFolder.getAbsolutePath());
							if (!driverUnchanged) {
								return getShell().getDisplay().getSystemColor(SWT.COLOR_RED);
							}
						} catch (IOException ioe) {
						}
					}
				 }
			 }
			 return super.getBackground(element);
		 }		 
		@Override
	    public String getText(Object element) {
		    
			if (element instanceof RevInfo) {
	    	 RevInfo e = (RevInfo)element;
	    	 if (columnIndex == 0) 
	    		 return e.id;
	    	 else if (columnIndex == 1)
	    		 return e.version;
	    	 }
	    	// Columns other than 0 and 1, or non-RevInfo elements, fall back to the base
	    	// provider's text.
	    	return super.getText(element);
	      
	    }
	 }
	
	
	private void updateView()
	{
		// The five fixed rows come first in this order, followed by matching bundles in the
		// platform's order. Only the base IDE version is set up front; the rest start as empty
		// strings.
		List<RevInfo> list =  new ArrayList<>();
		RevInfo sdkInfo =  new RevInfo();
		sdkInfo.id="GS32 SDK";
		RevInfo baseIdeInfo =  new RevInfo();
		baseIdeInfo.id="Base-IDE";
		baseIdeInfo.version="202403-1203";
		
		RevInfo gccInfo =  new RevInfo();
		gccInfo.id="RISCV-GCC";
		RevInfo openocdInfo =  new RevInfo();
		openocdInfo.id="OpenOCD";
		
		RevInfo releaseInfo =  new RevInfo();
		releaseInfo.id="GS32 Studio Release";
		
		list.add(sdkInfo);
		list.add(baseIdeInfo);
		list.add(gccInfo);
		list.add(openocdInfo);
		list.add(releaseInfo);

		BundleDescription[] bundles = Platform.getPlatformAdmin().getState().getBundles();
		for (BundleDescription bundle : bundles) {
			if (bundle.getSymbolicName().startsWith("com.gs") || bundle.getSymbolicName().startsWith("com.hpec")) {
				RevInfo info =  new RevInfo();
				info.id = "[Plugin]" + bundle.getSymbolicName();
				info.version = bundle.getVersion().toString();
				list.add(info);
			}

		}

		// These row objects are shared with the queued tasks below, which change their version
		// fields and call update so that only those rows are redrawn.
		tableViewer.setInput(list);
		
		// asyncExec runs these after the current UI event, still on the UI thread. The SDK and
		// release versions share one task, and each tool gets its own.
		getShell().getDisplay().asyncExec(()->{
			sdkInfo.version = getSDKVersion();
			releaseInfo.version = getIDEReleaseVersion();
			tableViewer.update(sdkInfo, null);
			tableViewer.update(releaseInfo, null);
		});
		
		
		getShell().getDisplay().asyncExec(()->{
			
			gccInfo.version = getRISCVGCCVersion();

			tableViewer.update(gccInfo, null);

		});
		

		getShell().getDisplay().asyncExec(()->{

			openocdInfo.version = getOpenOCDVersion();

			tableViewer.update(openocdInfo, null);

		});		
	}
	
	
	private String getSDKVersion() {
		String sdk_name = DefaultPreferences.getInstance().getPreferenceSDKName();
		return DefaultSDK.getInstance().getSDKVersion(sdk_name);
	}
	
	private String getIDEReleaseVersion() {
		String version = "null";
		try {
			URL localURL = FileLocator.toFileURL(Platform.getInstallLocation().getURL());
			String path = localURL.getPath() + "Release_Note.txt";
			File releaseNoteFile = new File(path);
			if (releaseNoteFile.exists()) {
				BufferedReader reader = new BufferedReader(new FileReader(releaseNoteFile));
				String line;
				while ((line = reader.readLine()) != null) {
					// 去除开头的#号和空格
					String trimmed = line.replaceFirst("^[#\\s]*", "");
					// 匹配 GS32_Studio_ 版本
					if (trimmed.startsWith("GS32_Studio_")) {
						// Example: "## GS32_Studio_A.B (note)" has its leading '#' and spaces
						// stripped and the prefix removed, giving "A.B (note)"; removing the
						// trailing parenthetical then gives "A.B". An empty remainder keeps
						// "null", and only the first matching line is used.
						String ver = trimmed.substring("GS32_Studio_".length()).trim();
						// 去除末尾的括号及其内容
						ver = ver.replaceAll("\\s*\\([^)]*\\)\\s*$", "").trim();
						if (!ver.isEmpty()) {
							version = ver;
						}
						break;
					}
				}
				reader.close();
			}
		} catch (IOException ioe) {
		}
		return version;
	}
	
	private String getRISCVGCCVersion() {
		
		String version = "null";
		try {
			URL localURL = FileLocator.toFileURL(Platform.getInstallLocation().getURL());
			String path = localURL.getPath() + "toolchain/gs-riscv-gcc/bin/gs-riscv-elf-gcc.exe";
			File exeFile = new File(path);
			if (exeFile.exists()) {
				// The shown version is RevsionOp's version field for the executable path; a
				// missing executable leaves "null".
				RevsionOp info = new RevsionOp(exeFile.getAbsolutePath());
				version = info.version;
			}
		} catch (IOException ioe) {
		}

		return version;
	}
	
	private String getOpenOCDVersion() {
		
		String version = "null";
		try {
			URL localURL = FileLocator.toFileURL(Platform.getInstallLocation().getURL());
			String path = localURL.getPath() + "toolchain/openocd/bin/gs-openocd.exe";
			File exeFile = new File(path);
			if (exeFile.exists()) {
				RevsionOp info = new RevsionOp(exeFile.getAbsolutePath());
				version = info.version;
			}
		} catch (IOException ioe) {
		}

		return version;
	}
}
