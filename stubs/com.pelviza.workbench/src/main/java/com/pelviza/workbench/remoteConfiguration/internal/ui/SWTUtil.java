/* Stand-in for the workbench framework's SWTUtil, written for DPDev: only the members DPDev calls. */
package com.pelviza.workbench.remoteConfiguration.internal.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Small SWT helpers of the Device Manager.
 */
public final class SWTUtil {

	private SWTUtil() {
	}

	/**
	 * Creates an image followed by a wrapping text (what a CLabel shows, but wrapping) in the next
	 * cell of the parent's grid layout.
	 *
	 * @param parent composite with a GridLayout.
	 * @param text the text.
	 * @param image the image, or null for none.
	 * @param indent horizontal indent of the row, in multiples of 10 pixels.
	 * @param columnSpan number of columns of the parent the row spans.
	 * @return the composite holding the image and the text.
	 */
	public static Composite createWrapCLabel(Composite parent, String text, Image image, int indent, int columnSpan) {
		Composite row = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		row.setLayout(layout);
		GridData data = new GridData(SWT.FILL, SWT.TOP, true, false, Math.max(1, columnSpan), 1);
		data.horizontalIndent = Math.max(0, indent) * 10;
		row.setLayoutData(data);
		row.setFont(parent.getFont());

		Label imageLabel = new Label(row, SWT.NONE);
		GridData imageData = new GridData(SWT.BEGINNING, SWT.TOP, false, false);
		if (image != null)
			imageLabel.setImage(image);
		else
			imageData.exclude = true;
		imageLabel.setLayoutData(imageData);

		Label textLabel = new Label(row, SWT.WRAP);
		textLabel.setFont(parent.getFont());
		textLabel.setText(text == null ? "" : text);
		GridData textData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		textData.widthHint = 350;
		textLabel.setLayoutData(textData);
		return row;
	}
}
