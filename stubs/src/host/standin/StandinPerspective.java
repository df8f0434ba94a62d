/*
 * Stand-in for the C and Debug perspectives of CDT and the Debug UI (served by no registry): the views that
 * com.gs.ui hides, selects in or watches.
 */
package host.standin;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class StandinPerspective implements IPerspectiveFactory {
	@Override
	public void createInitialLayout(IPageLayout layout) {
		String editorArea = layout.getEditorArea();
		if ("org.eclipse.debug.ui.DebugPerspective".equals(layout.getDescriptor().getId())) {
			layout.addView("org.eclipse.debug.ui.DebugView", IPageLayout.LEFT, 0.25f, editorArea);
			layout.addView("org.eclipse.debug.internal.ui.ToolsFolderView", IPageLayout.BOTTOM, 0.7f, editorArea);
		} else {
			layout.addView(IPageLayout.ID_PROJECT_EXPLORER, IPageLayout.LEFT, 0.25f, editorArea);
			layout.addView("org.eclipse.cdt.make.ui.views.MakeView", IPageLayout.RIGHT, 0.75f, editorArea);
		}
	}
}
