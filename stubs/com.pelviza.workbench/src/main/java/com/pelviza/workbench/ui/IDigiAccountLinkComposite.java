/* Stand-in for the workbench framework's IDigiAccountLinkComposite, written for DPDev: only the members DPDev calls. */
package com.pelviza.workbench.ui;

import com.pelviza.workbench.WorkbenchPlugin;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Link;

/**
 * A row with a link to the iDigi (Device Cloud) server set in the preferences, where the user
 * can create an account. Spans the given number of columns of the parent's grid layout.
 */
public class IDigiAccountLinkComposite extends Composite {

	public IDigiAccountLinkComposite(Composite parent, int columnSpan) {
		super(parent, SWT.NONE);
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		setLayout(layout);
		setFont(parent.getFont());
		Layout parentLayout = parent.getLayout();
		if (parentLayout instanceof GridLayout)
			setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, Math.max(1, columnSpan), 1));

		Link link = new Link(this, SWT.NONE);
		link.setFont(parent.getFont());
		link.setText("Don't have an iDigi account? <a>Create one on the iDigi server</a>.");
		link.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, true, false));
		link.addListener(SWT.Selection, event -> {
			String host = serverHost();
			if (host.isEmpty())
				WorkbenchPlugin.getDefault().showiDigiPreferences();
			else
				Program.launch("https://" + host + "/");
		});
	}

	/** The server of the preferences (IP or host name, as selected there), or "". */
	private static String serverHost() {
		WorkbenchPlugin plugin = WorkbenchPlugin.getDefault();
		if (plugin == null)
			return "";
		String host = plugin.getIDigiIPSelectionPreference() ? plugin.getIDigiIPPreference() : plugin.getIDigiHostNamePreference();
		return host == null ? "" : host.trim();
	}
}
