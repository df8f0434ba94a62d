/* Stand-in for CDT (served by no registry), for running com.gs.ui without it: members that com.gs.ui calls only. */
package org.eclipse.cdt.internal.ui.editor;

import org.eclipse.cdt.core.model.ITranslationUnit;

public interface ITranslationUnitEditorInput {
	ITranslationUnit getTranslationUnit();
}
