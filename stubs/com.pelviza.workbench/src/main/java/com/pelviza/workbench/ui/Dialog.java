/* Stand-in for the workbench framework's Dialog, written for DPDev: only the members DPDev calls. */
package com.pelviza.workbench.ui;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

import com.pelviza.workbench.WorkbenchPlugin;

/**
 * A title-area dialog whose subclasses fill {@link #addContent(Composite)} and set their values in
 * {@link #initializeContent()}, once the buttons exist.
 */
public abstract class Dialog extends TitleAreaDialog {

	/** The banner image; subclasses create it in {@link #getBannerImage()}, it is disposed on close. */
	protected Image fBannerImage;

	private final String shellTitle;
	private final String title;
	private final String message;
	private final int imageCode;
	private int[] size;

	/**
	 * @param imageCode the kind of message: a MessageDialog constant such as MessageDialog.NONE
	 */
	public Dialog(Shell shell, String shellTitle, String title, String message, int imageCode) {
		super(shell);
		this.shellTitle = shellTitle;
		this.title = title;
		this.message = message;
		this.imageCode = imageCode;
	}

	/** Creates the dialog's controls in the given composite. */
	protected abstract void addContent(Composite composite);

	/** Sets the controls' first values; the buttons exist by then. */
	protected void initializeContent() {
	}

	protected Image getBannerImage() {
		return fBannerImage;
	}

	/** @return the dialog settings section that keeps the dialog's bounds, or null for none */
	protected String getDialogSettingsSectionName() {
		return null;
	}

	/**
	 * Sets the first size of the dialog and the size it can't be made smaller than.
	 */
	public void setSize(int width, int height, int minWidth, int minHeight) {
		size = new int[] { width, height, minWidth, minHeight };
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		if (shellTitle != null)
			shell.setText(shellTitle);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		setTitle(title);
		setMessage(message, messageType());
		Composite composite = new Composite(area, SWT.NONE);
		composite.setLayout(new GridLayout(1, false));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		addContent(composite);
		return area;
	}

	private int messageType() {
		switch (imageCode) {
		case MessageDialog.ERROR:
			return IMessageProvider.ERROR;
		case MessageDialog.WARNING:
			return IMessageProvider.WARNING;
		case MessageDialog.INFORMATION:
		case MessageDialog.QUESTION:
			return IMessageProvider.INFORMATION;
		default:
			return IMessageProvider.NONE;
		}
	}

	@Override
	public void create() {
		super.create();
		initializeContent();
		if (size != null) {
			getShell().setSize(size[0], size[1]);
			getShell().setMinimumSize(size[2], size[3]);
		}
	}

	@Override
	protected IDialogSettings getDialogBoundsSettings() {
		String name = getDialogSettingsSectionName();
		if (name == null)
			return null;
		IDialogSettings settings = WorkbenchPlugin.getDefault().getDialogSettings();
		IDialogSettings section = settings.getSection(name);
		return section != null ? section : settings.addNewSection(name);
	}

	protected void enableButton(int buttonId, boolean enabled) {
		Button button = getButton(buttonId);
		if (button != null)
			button.setEnabled(enabled);
	}

	protected Button createCheckButton(Composite parent, String text) {
		Button button = new Button(parent, SWT.CHECK);
		button.setText(text);
		button.setFont(parent.getFont());
		return button;
	}

	protected void showError(String title, String message) {
		MessageDialog.openError(getShell(), title, message);
	}

	protected void showInformation(String title, String message) {
		MessageDialog.openInformation(getShell(), title, message);
	}

	@Override
	public boolean close() {
		if (fBannerImage != null) {
			fBannerImage.dispose();
			fBannerImage = null;
		}
		return super.close();
	}
}
