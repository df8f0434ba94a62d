/*
 * Stand-in view for the CDT Make view and the modified Debug UI's tools view (served by no registry): an
 * empty view under their ids, so that hiding them can be seen.
 */
package host.standin;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.part.ViewPart;

public class StandinView extends ViewPart {
	private Label label;

	@Override
	public void createPartControl(Composite parent) {
		label = new Label(parent, SWT.NONE);
		label.setText(getViewSite().getId());
	}

	@Override
	public void setFocus() {
		label.setFocus();
	}
}
