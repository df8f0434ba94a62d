/*
 * Stand-in for a member that only the maker's modified Debug UI has (served by no registry): it keeps the
 * last hardware-breakpoint text and prints it once per change, where the modified IDE would show it.
 */
package org.eclipse.debug.internal.ui;

public class DebugUIPlugin {
	private static final DebugUIPlugin DEFAULT = new DebugUIPlugin();
	private volatile String hardwareBreakpointInfo;

	public static DebugUIPlugin getDefault() {
		return DEFAULT;
	}

	public synchronized void setHardwareBreakpointInfo(String info) {
		if (!info.equals(hardwareBreakpointInfo)) {
			hardwareBreakpointInfo = info;
			System.out.println("Debug UI: " + info);
		}
	}

	/** The last text set, or null. */
	public String getHardwareBreakpointInfo() {
		return hardwareBreakpointInfo;
	}
}
