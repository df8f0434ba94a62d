/* Stand-in for CDT (served by no registry), for running com.gs.ui without it: members that com.gs.ui calls only. */
package org.eclipse.cdt.core.model;

public interface ITranslationUnit extends ICElement {
}
