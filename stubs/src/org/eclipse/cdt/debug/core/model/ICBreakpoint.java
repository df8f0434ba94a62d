/* Stand-in for CDT (served by no registry), for running com.gs.ui without it: members that com.gs.ui calls only. */
package org.eclipse.cdt.debug.core.model;

import org.eclipse.debug.core.model.IBreakpoint;

public interface ICBreakpoint extends IBreakpoint {
}
