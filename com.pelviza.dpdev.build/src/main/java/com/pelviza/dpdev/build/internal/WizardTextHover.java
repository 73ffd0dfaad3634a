package com.pelviza.dpdev.build.internal;

import org.eclipse.jface.text.DefaultInformationControl;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.jface.text.IInformationControlCreator;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

import com.pelviza.dpdev.build.providers.IControlHoverContentProvider;

/**
 * Shows the help text (simple HTML) of a wizard control while the mouse rests on it.
 */
public class WizardTextHover {

	/**
	 * @return a creator of information controls that render simple HTML.
	 */
	public static IInformationControlCreator getInformationControlCreator() {
		return new IInformationControlCreator() {
			public IInformationControl createInformationControl(Shell parent) {
				return new DefaultInformationControl(parent);
			}
		};
	}

	/**
	 * Shows the provider's text for the control in the information control on mouse hover, below
	 * the pointer, and hides it when the mouse leaves the control.
	 */
	public static void addHoverListenerToControl(final IInformationControl informationControl, final Control control,
			final IControlHoverContentProvider provider) {
		control.addMouseTrackListener(new MouseTrackAdapter() {
			@Override
			public void mouseHover(MouseEvent e) {
				String content = provider.getHoverContent(control);
				if (content == null || content.length() == 0)
					return;
				informationControl.setInformation(content);
				Point size = informationControl.computeSizeHint();
				informationControl.setSize(size.x, size.y);
				informationControl.setLocation(control.toDisplay(e.x, e.y + 20));
				informationControl.setVisible(true);
			}

			@Override
			public void mouseExit(MouseEvent e) {
				informationControl.setVisible(false);
			}
		});
	}
}
