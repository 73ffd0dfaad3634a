/* Stand-in for the workbench framework's AbstractRemoteConfigurationTab, written for DPDev: only the members DPDev calls. */
package com.pelviza.workbench.remoteConfiguration.ui;

import com.pelviza.workbench.remoteConfiguration.RemoteConfigurationPlugin;
import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfiguration;
import com.pelviza.workbench.remoteConfiguration.core.IRemoteConfigurationWorkingCopy;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

/**
 * Base of the tabs: keeps the control, the dialog and the messages, and offers small SWT helpers.
 * Each helper creates one control in the next cell of the parent's grid layout (spanning the
 * given number of columns where there is a span argument); the caller may replace the layout
 * data.
 */
public abstract class AbstractRemoteConfigurationTab implements IRemoteConfigurationTab {

	private Control control;
	private IRemoteConfigurationDialog dialog;
	private String errorMessage;
	private String message;

	@Override
	public abstract void createControl(Composite parent);

	@Override
	public abstract String getName();

	@Override
	public abstract void initializeFrom(IRemoteConfiguration configuration);

	@Override
	public abstract void performApply(IRemoteConfigurationWorkingCopy configuration, boolean validateOnApply);

	@Override
	public abstract void setDefaults(IRemoteConfigurationWorkingCopy configuration);

	/** No image unless a tab gives one. */
	@Override
	public Image getImage() {
		return null;
	}

	/** Valid unless a tab says otherwise. */
	@Override
	public boolean isValid(IRemoteConfiguration configuration) {
		return true;
	}

	@Override
	public Control getControl() {
		return control;
	}

	protected void setControl(Control control) {
		this.control = control;
	}

	@Override
	public IRemoteConfigurationDialog getRemoteConfigurationDialog() {
		return dialog;
	}

	@Override
	public void setRemoteConfigurationDialog(IRemoteConfigurationDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public String getErrorMessage() {
		return errorMessage;
	}

	@Override
	public String getMessage() {
		return message;
	}

	protected void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	protected void setMessage(String message) {
		this.message = message;
	}

	/**
	 * Asks the dialog to take the tab's current values, validate them and update its buttons and
	 * message. Does nothing without a dialog or once the control is gone.
	 */
	protected void updateRemoteConfigurationDialog() {
		if (dialog == null || (control != null && control.isDisposed()))
			return;
		dialog.update();
	}

	/** The shell of the tab's control, else of the dialog, else the active shell. */
	protected Shell getShell() {
		if (control != null && !control.isDisposed())
			return control.getShell();
		if (dialog != null && dialog.getShell() != null && !dialog.getShell().isDisposed())
			return dialog.getShell();
		Display display = RemoteConfigurationPlugin.getStandardDisplay();
		return display.getActiveShell();
	}

	@Override
	public void dispose() {
		if (control != null && !control.isDisposed())
			control.dispose();
		control = null;
	}

	// Helpers.

	protected Label createLabel(Composite parent, String text) {
		Label label = new Label(parent, SWT.NONE);
		label.setFont(parent.getFont());
		label.setText(text);
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		return label;
	}

	protected Combo createCombo(Composite parent, int style) {
		Combo combo = new Combo(parent, style);
		combo.setFont(parent.getFont());
		combo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		return combo;
	}

	protected Button createRadioButton(Composite parent, String text) {
		return createButton(parent, SWT.RADIO, text);
	}

	protected Button createCheckButton(Composite parent, String text) {
		return createButton(parent, SWT.CHECK, text);
	}

	protected Button createPushButton(Composite parent, String text, Image image) {
		Button button = createButton(parent, SWT.PUSH, text);
		if (image != null)
			button.setImage(image);
		return button;
	}

	private static Button createButton(Composite parent, int style, String text) {
		Button button = new Button(parent, style);
		button.setFont(parent.getFont());
		if (text != null)
			button.setText(text);
		button.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		return button;
	}

	/** A horizontal line spanning the given number of columns. */
	protected Label createSeparator(Composite parent, int columnSpan) {
		Label separator = new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL);
		separator.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, columnSpan, 1));
		return separator;
	}

	/** A single-line text field filling its cell. */
	protected Text createTextField(Composite parent) {
		Text text = new Text(parent, SWT.SINGLE | SWT.BORDER);
		text.setFont(parent.getFont());
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		return text;
	}

	/** An empty row spanning the given number of columns. */
	protected Label createVerticalSpacer(Composite parent, int columnSpan) {
		Label spacer = new Label(parent, SWT.NONE);
		GridData data = new GridData(SWT.FILL, SWT.TOP, true, false, columnSpan, 1);
		data.heightHint = 5;
		spacer.setLayoutData(data);
		return spacer;
	}

	/** A text field for a TCP port (at most 5 characters). */
	protected Text createPortField(Composite parent, int columnSpan) {
		Text text = new Text(parent, SWT.SINGLE | SWT.BORDER);
		text.setFont(parent.getFont());
		text.setTextLimit(5);
		GridData data = new GridData(SWT.BEGINNING, SWT.CENTER, false, false, columnSpan, 1);
		data.widthHint = 60;
		text.setLayoutData(data);
		return text;
	}

	/** A spinner for a time-out in seconds between min and max. */
	protected Spinner createTimeoutSpinner(Composite parent, int columnSpan, int min, int max) {
		Spinner spinner = new Spinner(parent, SWT.BORDER);
		spinner.setFont(parent.getFont());
		spinner.setMinimum(min);
		spinner.setMaximum(max);
		spinner.setIncrement(1);
		spinner.setPageIncrement(10);
		spinner.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, columnSpan, 1));
		return spinner;
	}
}
