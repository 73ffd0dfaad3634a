/*
 * A question dialog that asks whether to look for devices on the local network, USB and serial
 * ports or through a configured iDigi account, and which COM ports to scan. The port list is read
 * once, in the constructor. createCustomArea then builds the radio buttons and a collapsible
 * section with a checkbox table, a status line and Select All / Deselect All buttons, and
 * pre-checks ports taken from X3Finder. Every check change, bulk button and radio change
 * recomputes the status line. On OK, while ports are listed, the checked ports go into result and
 * back to X3Finder; callers read getResult and searchInLAN after the dialog closes.
 */
package com.pelviza.dpdev.internal.ui.dpdevConfiguration;

import com.pelviza.dpdev.DPDevUIImages;
import com.pelviza.serial.ports.utils.COMPortUtils;
import com.pelviza.workbench.x3.core.X3Finder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.events.IExpansionListener;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.model.WorkbenchViewerComparator;

@SuppressWarnings("deprecation")
public class SelectDiscoverLocationDialog extends MessageDialog {
	private Button discoverLANButton;
	private Button discoveriDigiButton;
	private Section comSection;
	private CheckboxTableViewer listViewer;
	private ListContentProvider contentProvider;
	private Button selectButton;
	private Button deselectButton;
	/**
	 * Reused buffer: getInitialElementSelections clears and refills it on every call, so callers
	 * must not keep a reference expecting it to stay fixed.
	 */
	private List<Object> initialSelections = new ArrayList<Object>();
	/**
	 * Starts true, so the LAN radio is selected when the area opens. The radio adapter updates it,
	 * and it is still readable through searchInLAN() after the dialog closes.
	 */
	private boolean searchInLAN = true;
	/**
	 * Entries may end in a " <UART>" or " <USB>" marker, which the label provider and comparator
	 * look for. It is filled only here and is not refreshed while the dialog is open.
	 */
	private ArrayList<String> comList;
	private FormText infoText;
	/**
	 * Stays null until OK is pressed while at least one port is listed.
	 */
	private Object[] result;

	/**
	 * this dialog displays COM port & iDigi accounts location options. Elements
	 * selected will be saved.
	 * 
	 * @param currentShell the current shell
	 * @param dialogTitle the title of the dialog
	 */
	public SelectDiscoverLocationDialog(Shell currentShell, String dialogTitle) {
		super(currentShell, dialogTitle, null, "Where do you want to look for connected devices?\n", MessageDialog.QUESTION,
				new String[]{IDialogConstants.OK_LABEL, IDialogConstants.CANCEL_LABEL}, 0);

		comList = COMPortUtils.getPortsListWithSuffix();
				
	}

	@Override
	protected Control createCustomArea(Composite parent) {

		// The toolkit belongs to this custom area; the dispose listener below frees it together
		// with comp.
		final FormToolkit toolkit = new FormToolkit(parent.getDisplay());
		toolkit.setBackground(parent.getBackground());
		
		Composite comp = toolkit.createComposite(parent);
		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		comp.setLayout(layout);
		comp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		comp.setBackground(parent.getBackground());
		comp.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				toolkit.dispose();
			}
		});
		
		discoverLANButton = new Button(comp, SWT.RADIO);
		discoverLANButton.setText("Local Area Network / USB / Serial devices");
		
		ScrolledForm scrolledForm = toolkit.createScrolledForm(comp);
		GridLayout sformLayout = new GridLayout(1, false);
		sformLayout.marginHeight = 0;
		sformLayout.marginWidth = 0;
		scrolledForm.getBody().setLayout(sformLayout);
		GridData sformData = new GridData(SWT.FILL, SWT.FILL, true, false);
		sformData.verticalIndent = 10;
		scrolledForm.setLayoutData(sformData);
		scrolledForm.setBackground(parent.getBackground());
		
		comSection = toolkit.createSection(scrolledForm.getBody(), Section.TWISTIE | Section.EXPANDED);
		comSection.setBackground(parent.getBackground());
		comSection.setText("Select COM ports to be scanned:");
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		comSection.setLayoutData(gd);
		comSection.addExpansionListener(new IExpansionListener() {
			
			@Override
			public void expansionStateChanging(ExpansionEvent e) {
			}
			
			@Override
			public void expansionStateChanged(ExpansionEvent e) {
				// Keeps the current width and recomputes the preferred height for it, so the shell
				// grows or shrinks when the section expands or collapses.
				getShell().setSize(getShell().getSize().x, getShell().computeSize(getShell().getSize().x, SWT.DEFAULT).y);
				getShell().layout();
			}
		});
		
		// Add the table/buttons
		Composite innerParent = toolkit.createComposite(comSection, SWT.NONE);		

		layout = new GridLayout(2, false);
		gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		innerParent.setLayout(layout);
		innerParent.setLayoutData(gd);
		innerParent.setBackground(parent.getBackground());
		listViewer = CheckboxTableViewer.newCheckList(innerParent, SWT.SINGLE | SWT.V_SCROLL | SWT.BORDER);
		listViewer.getTable().setFont(parent.getFont());

		gd = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
		// Leaves room for about four rows before the vertical scroll bar is needed.
		gd.heightHint = listViewer.getTable().getItemHeight() * 4;
		listViewer.getTable().setLayoutData(gd);
		listViewer.getTable().setBackground(listViewer.getTable().getBackground());

		contentProvider = new ListContentProvider();
		listViewer.setContentProvider(contentProvider);
		listViewer.setLabelProvider(new ListLabelProvider());
		listViewer.setComparator(new ListViewerComparator());
		listViewer.addCheckStateListener(new ListProvidersCheckStateListener());
		

		infoText = new FormText(innerParent, SWT.NONE);
		infoText.setColor("red", parent.getDisplay().getSystemColor(SWT.COLOR_DARK_RED));
		infoText.setImage("info", DPDevUIImages.getImage("ETOOL_INFO"));
		infoText.setImage("warning", DPDevUIImages.getImage("ETOOL_WARNING"));
		
		gd =  new GridData(SWT.FILL, SWT.TOP, true, false);		
		infoText.setLayoutData(gd);
		// Gives the FormText an empty form until updateMessageLabel fills in the real message.
		infoText.setText("<form><p></p></form>", true, true); //$NON-NLS-1$

		// Add the buttons
		addSelectionButtons(innerParent);

		// Set the section client
		comSection.setClient(innerParent);

		// Set the list viewer input
		listViewer.setInput(contentProvider.getElements(comList));

		// Check the selected elements
		if (!getInitialElementSelections().isEmpty())
			checkInitialSelections();
		
		discoveriDigiButton = new Button(comp, SWT.RADIO);
		discoveriDigiButton.setText("Configured iDigi account");
		
		// One adapter serves both radios. The LAN button's selection decides the mode, and
		// updateState then syncs both radios and enables or disables the port controls.
		SelectionAdapter adapter = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				searchInLAN = discoverLANButton.getSelection();
				updateState(searchInLAN);
				
				updateMessageLabel();
			}			
		};
		discoverLANButton.addSelectionListener(adapter);
		discoveriDigiButton.addSelectionListener(adapter);
		// Must run after addSelectionButtons, because updateState dereferences selectButton and
		// deselectButton.
		updateState(searchInLAN);
		updateMessageLabel();
		
		parent.setFocus();		
		return comp;
	}

	/**
	 * Enables the table and the bulk buttons only in LAN mode; the iDigi mode leaves the checked
	 * state untouched but inactive.
	 */
	private void updateState(boolean searchInLAN) {
		discoverLANButton.setSelection(searchInLAN);
		discoveriDigiButton.setSelection(!searchInLAN);
		listViewer.getTable().setEnabled(searchInLAN);
		selectButton.setEnabled(searchInLAN);
		deselectButton.setEnabled(searchInLAN);
	}
	
	/**
	 * The cases are tested in order. With no ports the line reads "No COM ports detected"; with
	 * none checked it shows a red warning; with all checked it shows "All COM ports selected"; a
	 * partial selection, or iDigi mode, leaves it blank. For example, with three ports, 0 checked
	 * gives the warning, 3 gives "All" and 2 gives blank. pack() resizes the widget to the new
	 * text.
	 */
	private void updateMessageLabel() {
		if(searchInLAN){

			if(listViewer.getTable().getItemCount()==0){
				infoText.setText("<form><p vspace=\"false\"><img align=\"middle\" href=\"info\"></img> No COM ports detected</p></form>", true, true);
			}else if(getSelectedItems().size()==0){
				infoText.setText("<form><p vspace=\"false\"><img align=\"middle\" href=\"warning\"></img> <span color=\"red\">No COM port selected</span></p></form>", true, true);
			}else if(listViewer.getTable().getItemCount()==getSelectedItems().size()){
				infoText.setText("<form><p vspace=\"false\"><img align=\"middle\" href=\"info\"></img> All COM ports selected</p></form>", true, true);
			}else{
				infoText.setText("<form><p vspace=\"false\"></p></form>", true, true); //$NON-NLS-1$				
			}
		}else {
			infoText.setText("<form><p vspace=\"false\"></p></form>", true, true); //$NON-NLS-1$				
		}
		infoText.pack();			
	}	
	
	private class ListContentProvider implements IStructuredContentProvider {
		public void dispose() {
		}
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}
		public Object[] getElements(Object inputElement) {	
			// Ignores inputElement and builds a new array from comList on each call, so setInput
			// and getSelectedItems always see the same port strings.
			return comList.toArray(new String[comList.size()]);
		}
	}

	private class ListLabelProvider extends LabelProvider {	
		public Image getImage(Object element) {
			// The UART marker is tested first; strings with neither marker get no icon.
			String value = element == null ? "" : element.toString(); //$NON-NLS-1$
			if (value.indexOf(" <UART>") != -1) {
				return DPDevUIImages.getImage("IMG_OBJ_SERIAL_PORT");
			}
			else if (value.indexOf(" <USB>") != -1) {
				return DPDevUIImages.getImage("IMG_OBJ_USB_PORT");
			}
			return null;
		}
		public String getText(Object element) {
			String result = element == null ? "" : element.toString(); //$NON-NLS-1$
			// Cuts the label at the first marker found, so "COM3 <USB>" is shown as "COM3" while
			// the stored element keeps its marker.
			int pos = result.indexOf(" <UART>");
			if (pos == -1)
				pos = result.indexOf(" <USB>");
			if (pos != -1)
				result = result.substring(0, pos);
			return result;
		}
	}

	private class ListViewerComparator extends WorkbenchViewerComparator {
		public int category(Object element) {
			String value = element == null ? "" : element.toString(); //$NON-NLS-1$
			// Serial ports (1) sort before USB ports (2); inside a category the workbench
			// comparator orders by label text.
			if (value.indexOf(" <UART>") != -1)
				return 1;
			else if (value.indexOf(" <USB>") != -1)
				return 2;
			return super.category(element);
		}
	}

	private void addSelectionButtons(Composite parent) {

		Composite buttonComposite = new Composite(parent, SWT.NONE);
		GridLayout buttonLayout = new GridLayout();
		// Starts at zero columns because Dialog.createButton adds one column to the parent's
		// GridLayout for each button it creates, giving two here.
		buttonLayout.numColumns = 0;
		buttonLayout.marginWidth = 0;
		buttonLayout.horizontalSpacing = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_SPACING);
		buttonComposite.setLayout(buttonLayout);
		GridData data = new GridData(SWT.END, SWT.TOP, true, false);
		buttonComposite.setLayoutData(data);

		// Dialog.createButton also wires the button to buttonPressed with this id, which is why
		// buttonPressed ignores ids other than OK, NO and CANCEL.
		selectButton = createButton(buttonComposite, IDialogConstants.SELECT_ALL_ID, "&Select All", false); //$NON-NLS-1$
		SelectionListener listener = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				listViewer.setAllChecked(true);
				updateMessageLabel();
			}
		};
		selectButton.addSelectionListener(listener);

		deselectButton = createButton(buttonComposite, IDialogConstants.DESELECT_ALL_ID, "&Deselect All", false); //$NON-NLS-1$
		listener = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				listViewer.setAllChecked(false);
				updateMessageLabel();
			}
		};
		deselectButton.addSelectionListener(listener);
	}

	
	/**
	 * Elements not present in the table, such as ports saved earlier but no longer detected, are
	 * simply not checked.
	 */
	private void checkInitialSelections() {
		Iterator<?> iterator = getInitialElementSelections().iterator();
		while (iterator.hasNext()) {
			listViewer.setChecked(iterator.next(), true);
		}
	}

	/**
	 * Combines the saved UART and USB port lists from X3Finder. createCustomArea calls it twice,
	 * so X3Finder is queried twice.
	 */
	protected List<Object> getInitialElementSelections() {
		initialSelections.clear();
		initialSelections.addAll(X3Finder.getSelectedUARTPortsListToScan(true));
		initialSelections.addAll(X3Finder.getSelectedUSBPortsListToScan(true));

		return initialSelections;
	}

	/**
	 * OK and NO both count as accepting. Any other id, including the Select All and Deselect All
	 * buttons routed here by createButton, is ignored so those buttons never close the dialog.
	 */
	protected void buttonPressed(int buttonId) {
		if (IDialogConstants.OK_ID == buttonId || IDialogConstants.NO_ID == buttonId)
			okPressed();
		else if (IDialogConstants.CANCEL_ID == buttonId)
			cancelPressed();
	}
	

	@Override
	protected void okPressed() {
		// Save selected items only if COM ports are available to search.
		if (contentProvider.getElements(comList).length > 0)	
			setResult(getSelectedItems());
		// Closes the dialog with the OK return code whether or not a result was stored.
		super.okPressed();
	}
	
	/*
	 * Returns a list of the selected objects
	 */
	private ArrayList<Object> getSelectedItems() {
		// Get all the elements
		Object[] objects = contentProvider.getElements(comList);

		// Get the checked items
		ArrayList<Object> list = new ArrayList<Object>();

		if (objects == null)
			return list;

		// Iterate through elements to check if checked
		for (int i = 0; i < objects.length; i++) {
			Object element = objects[i];
			// The result follows comList order, not the sorted order shown in the table.
			if (listViewer.getChecked(element))
				list.add(element);
		}

		return list;
	}

	/**
	 * Sets the checked elements that were selected when the dialog closed.
	 * 
	 * @param newResult the selected elements
	 */
	@SuppressWarnings("unchecked")
	protected void setResult(List<Object> newResult) {
		 // The entries come from comList, so they are Strings; the double cast only satisfies the
		 // compiler.
		 ArrayList<String> selectedCOMs = new ArrayList<String>();
		if (newResult != null) {
			result = new Object[newResult.size()];
			newResult.toArray(result);
			for(String com: (List<String>) (List<?>) newResult){
				selectedCOMs.add(com);
			}
		} else
			result = null;
		// Runs on OK while COM ports are listed, so a null or empty selection stores an empty port list.
		X3Finder.setSelectedCOMPortsListToScan(selectedCOMs);
	}

	/**
	 * Returns the checked elements that were selected when the dialog closed.
	 * 
	 * @return the list of selected elements
	 */
	public Object[] getResult() {
		// Returns the stored array itself; it is null after Cancel, or after OK with no ports
		// listed.
		return result;
	}
	
	public boolean searchInLAN(){
		// Reflects the last radio choice even if the dialog was cancelled.
		return searchInLAN;
	}

	private class ListProvidersCheckStateListener implements ICheckStateListener {

		public void checkStateChanged(CheckStateChangedEvent event) {
			// Any single check or uncheck can change which status message applies.
			updateMessageLabel();
		}
	}
}
