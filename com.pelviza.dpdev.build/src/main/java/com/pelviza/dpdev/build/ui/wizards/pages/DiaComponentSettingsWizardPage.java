package com.pelviza.dpdev.build.ui.wizards.pages;

import com.pelviza.dpdev.DPDevPlugin;
import com.pelviza.dpdev.build.DpDevBuildPlugin;
import com.pelviza.dpdev.build.DpDevBuildUIImages;
import com.pelviza.dpdev.build.internal.WizardTextHover;
import com.pelviza.dpdev.build.providers.DiaComponentsContentProvider;
import com.pelviza.dpdev.build.providers.DiaComponentsLabelProvider;
import com.pelviza.dpdev.build.providers.IControlHoverContentProvider;
import com.pelviza.dpdev.build.ui.wizards.DpDevDiaComponentWizard;
import com.pelviza.dpdev.diaelements.AbstractYMlElement;
import com.pelviza.dpdev.diaelements.DeviceElement;
import com.pelviza.dpdev.diaelements.LoggerElement;
import com.pelviza.dpdev.diaelements.PresentationElement;
import com.pelviza.dpdev.diaelements.ServiceElement;

import java.util.ArrayList;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;

/**
 * This class represents the Second Wizard Page of the Dia Component Wizard.
 */
public class DiaComponentSettingsWizardPage extends WizardPage implements IControlHoverContentProvider {

	/* Constants */
	
	// Dialog settings constants.
	public static final String DEFAULT_TITLE = "iDigi Dia Element settings"; //$NON-NLS-1$
	public static final String DEFAULT_DESCRIPTION = "Configure the settings of the iDigi Dia element to be created"; //$NON-NLS-1$
	/**
	 * This placeholder in TITLE and DESCRIPTION is replaced with the element type when the page is
	 * shown.
	 */
	public static final String TAG_DEVICE_TYPE = "%devicetype%"; //$NON-NLS-1$
	public static final String TITLE = TAG_DEVICE_TYPE + " settings"; //$NON-NLS-1$
	public static final String DESCRIPTION = "Configure the settings of the " + TAG_DEVICE_TYPE + " to be created"; //$NON-NLS-1$ //$NON-NLS-2$
	
	// Data for help buttons
	public static final String BUTTON_DATA_THREAD = "thread"; //$NON-NLS-1$
	public static final String BUTTON_DATA_XBEE = "xbee"; //$NON-NLS-1$
	public static final String BUTTON_DATA_SLEEP = "sleep"; //$NON-NLS-1$
	public static final String BUTTON_DATA_SAMPLE = "sample"; //$NON-NLS-1$
	
	// Help messages for help buttons
	public static final String HELP_THREAD = "The element will run a parallel thread.<br><br>This option allows the element " + //$NON-NLS-1$
			"to execute a simultaneous action. The action must be called or executed inside the <b>run</b> method."; //$NON-NLS-1$
	public static final String HELP_XBEE = "My element represents an XBee device.<br><br>By checking this option the wizard will include " + //$NON-NLS-1$
			"all the imports and configuration for the XBee interface."; //$NON-NLS-1$
	public static final String HELP_SLEEP = "The XBee device will have sleep configuration.<br><br>This otion will include the sleep " + //$NON-NLS-1$
			"settings and the sleep configuration block."; //$NON-NLS-1$
	public static final String HELP_SAMPLE = "My device will send data periodically.<br><br>This setting will configure and " + //$NON-NLS-1$
			"enable the periodic sampling option of the XBee device."; //$NON-NLS-1$
	
	// Cursors
	private static final Cursor handCursor = new Cursor(DpDevBuildPlugin.getStandardDisplay(), SWT.CURSOR_HAND);
	private static final Cursor arrowCursor = new Cursor(DpDevBuildPlugin.getStandardDisplay(), SWT.CURSOR_ARROW);

	/* Variables */
	
	// Table viewer for the list of related elements.
	private CheckboxTableViewer relatedElementsTable;
	
	// Information control that shows the hover information when the mouse is hovering
	// a help button.
	private IInformationControl fIC;
	
	// Controls.
	private Composite workArea;
	private Composite buttonsComposite;
	private Composite listComposite;
	private Group settingsGroup;
	private Group relatedElementsGroup;
	private Button threadButton;
	private Button xbeeButton;
	private Button sleepButton;
	private Button samplerateButton;
	private Label helpThreadLabel;
	private Label helpXBeeLabel;
	private Label helpSleepLabel;
	private Label helpSampleRateLabel;
	
	// Element settings
	/** Stores the old selected Element Type*/
	private String oldElementType = ""; //$NON-NLS-1$
	/** The selected Element Type */
	private String elementType = ""; //$NON-NLS-1$
	/** true is element will behave as a thread*/
	private boolean isThread = false;
	/** true is element will be XBee based*/
	private boolean isXBee = false;
	/** true is element will have sleep configuration*/
	private boolean isSleep = false;
	/** true is element will be periodically sampling*/
	private boolean isSampleRate = false;
	
	// Related elements list
	/** A list of elements that will be displayed on the related elements list*/
	private ArrayList<AbstractYMlElement> relatedElements =	new ArrayList<AbstractYMlElement>();
	/** A list of all elements that are checked on the related elements list*/
	private ArrayList<AbstractYMlElement> selectedElements = new ArrayList<AbstractYMlElement>();
	
	/**
	 * Constructor.
	 * 
	 */
	public DiaComponentSettingsWizardPage() {
		
		super("DiaElementWizardPage"); //$NON-NLS-1$
		// The page cannot be completed before it has been shown. validatePage marks it complete on
		// every visit.
		setPageComplete(false);
		setTitle(DEFAULT_TITLE);
		setDescription(DEFAULT_DESCRIPTION);
	}

	/*
	 * @see IDialogPage#createControl(Composite)
	 */
	public void createControl(Composite parent) {
		
		// Initialize dialog units.
		initializeDialogUnits(parent);
		
		// Initialize the Information Control.
		createTextHover(parent);
		
		// Create the work area for this page.
		workArea = new Composite(parent, SWT.NONE);
		workArea.setLayout(new GridLayout(1, true));	
		workArea.setLayoutData(new GridData(GridData.FILL_BOTH | GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL));
		
		// Both groups stay empty at this point. Their contents depend on the element type chosen
		// on the first page, so setVisible fills them.
		settingsGroup = new Group(workArea,SWT.NONE);
		settingsGroup.setLayout(new GridLayout(1,false));
		settingsGroup.setText("Element Settings");
		settingsGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));		
		
		relatedElementsGroup = new Group(workArea,SWT.NONE);
		relatedElementsGroup.setLayout(new GridLayout(1,false));
		relatedElementsGroup.setText("Related Elements");
		relatedElementsGroup.setLayoutData(new GridData(GridData.FILL_BOTH | GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL));
		
		// Set the page control to the work area.
		setControl(workArea);
		
		// Dialog applying to parent.
		Dialog.applyDialogFont(parent);
		
		// Add the help context to the page.
		addHelpContext(workArea);
		
		getShell().layout();
	}
	

	/**
	 * Listener for the check buttons that stores the selected settings
	 * and refreshes the related elements list.
	 */
	SelectionListener checkButtonListener = new SelectionListener(){

		@Override
		public void widgetDefaultSelected(SelectionEvent arg0) {
		}

		@Override
		public void widgetSelected(SelectionEvent arg0) {
			
			// Each button is read only if it exists and is not disposed. A Logger page creates no
			// buttons, and Presentation or Service pages create only threadButton, so the other
			// fields may be null or hold disposed widgets from an earlier type.
			if (threadButton!=null && !threadButton.isDisposed())
				isThread = threadButton.getSelection();
			
			if (sleepButton!=null && !sleepButton.isDisposed())
				isSleep = sleepButton.getSelection();
			
			if (samplerateButton!=null && !samplerateButton.isDisposed())
				isSampleRate = samplerateButton.getSelection();
			
			// The related list is rebuilt after every change of a check button, so it always
			// matches the current settings.
			obtainRelatedElements();
			relatedElementsTable.setInput(relatedElements);
			

		}};
	
		/**
		 * Generates the elements Options
		 * 
		 * @param selectedElement - a String with the element type.
		 */
	private void generateOptions(String selectedElement){
			
			// Create the buttons composite
			buttonsComposite = new Composite(settingsGroup,SWT.NONE);
			GridLayout layout = new GridLayout(2,false);
			layout.marginWidth=0;
			layout.marginHeight = 0;
			buttonsComposite.setLayout(layout);
			buttonsComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));			
	
			// These strings must match the element types returned by the first page exactly. An
			// unmatched type leaves the buttons composite empty.
			if (selectedElement.equals("iDigi Dia Device")){ //$NON-NLS-1$
				
				// Thread option
				threadButton = new Button(buttonsComposite,SWT.CHECK);
				threadButton.setText("My Device will behave as a thread");
				threadButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
				threadButton.addSelectionListener(checkButtonListener);
				
				helpThreadLabel = new Label(buttonsComposite,SWT.NONE);
				helpThreadLabel.setLayoutData(new GridData(SWT.END,SWT.CENTER, false,false,1,1));
				helpThreadLabel.setImage(DpDevBuildUIImages.getImage("IMG_HELP_IMAGE")); //$NON-NLS-1$
				// This tag is what getHoverContent uses to pick the help text for the label.
				helpThreadLabel.setData(BUTTON_DATA_THREAD);
				// fIC must already exist here. createControl creates it before setVisible can call
				// generateOptions.
				WizardTextHover.addHoverListenerToControl(fIC, helpThreadLabel, this);
				helpThreadLabel.addMouseTrackListener(new MouseTrackListener(){

					@Override
					public void mouseEnter(MouseEvent arg0) {
						// The cursor is set on whichever control is under the pointer, which on
						// enter is this help label. On exit it is set back to the arrow.
						DpDevBuildPlugin.getStandardDisplay().getCursorControl().setCursor(handCursor);
					}

					@Override
					public void mouseExit(MouseEvent arg0) {
						DpDevBuildPlugin.getStandardDisplay().getCursorControl().setCursor(arrowCursor);
					}

					@Override
					public void mouseHover(MouseEvent arg0) {
					}});
	
				// XBee option
				xbeeButton = new Button(buttonsComposite,SWT.CHECK);
				xbeeButton.setText("My Device will be XBee based");
				xbeeButton.addSelectionListener( new SelectionListener(){

					@Override
					public void widgetDefaultSelected(SelectionEvent arg0) {
					}

					@Override
					public void widgetSelected(SelectionEvent arg0) {
						// Sleep and sample rate settings are enabled only while XBee is checked.
						// Unchecking XBee also unchecks both of them.
						sleepButton.setEnabled(xbeeButton.getSelection());
						samplerateButton.setEnabled(xbeeButton.getSelection());
						if (!xbeeButton.getSelection()){
							sleepButton.setSelection(false);
							samplerateButton.setSelection(false);
						}
							
						
						// The XBee button has its own listener rather than checkButtonListener, so
						// isXBee is stored only here. The related list is then refreshed with the
						// new flag.
						isXBee = xbeeButton.getSelection();
						isSleep = sleepButton.getSelection();
						isSampleRate = samplerateButton.getSelection();
						obtainRelatedElements();
						relatedElementsTable.setInput(relatedElements);
						
					}});	
				helpXBeeLabel = new Label(buttonsComposite,SWT.NONE);
				helpXBeeLabel.setLayoutData(new GridData(SWT.END,SWT.CENTER, true,false,1,1));
				helpXBeeLabel.setImage(DpDevBuildUIImages.getImage("IMG_HELP_IMAGE")); //$NON-NLS-1$
				helpXBeeLabel.setData(BUTTON_DATA_XBEE);
				WizardTextHover.addHoverListenerToControl(fIC, helpXBeeLabel, this);
				helpXBeeLabel.addMouseTrackListener(new MouseTrackListener(){

					@Override
					public void mouseEnter(MouseEvent arg0) {
						DpDevBuildPlugin.getStandardDisplay().getCursorControl().setCursor(handCursor);
					}

					@Override
					public void mouseExit(MouseEvent arg0) {
						DpDevBuildPlugin.getStandardDisplay().getCursorControl().setCursor(arrowCursor);
					}

					@Override
					public void mouseHover(MouseEvent arg0) {
					}});
	
				// XBee sleep option
				sleepButton = new Button(buttonsComposite,SWT.CHECK);
				sleepButton.setText("Add XBee Sleep configuration");
				GridData data = new GridData(SWT.NONE);
				data.horizontalIndent=20;					
				sleepButton.setLayoutData(data);
				// Disabled until XBee is checked; see the XBee listener.
				sleepButton.setEnabled(false);
				sleepButton.addSelectionListener(checkButtonListener);
					
				helpSleepLabel = new Label(buttonsComposite,SWT.NONE);
				helpSleepLabel.setLayoutData(new GridData(SWT.END,SWT.CENTER, true,false,1,1));
				helpSleepLabel.setImage(DpDevBuildUIImages.getImage("IMG_HELP_IMAGE")); //$NON-NLS-1$
				helpSleepLabel.setData(BUTTON_DATA_SLEEP);
				WizardTextHover.addHoverListenerToControl(fIC, helpSleepLabel, this);
				helpSleepLabel.addMouseTrackListener(new MouseTrackListener(){

					@Override
					public void mouseEnter(MouseEvent arg0) {
						DpDevBuildPlugin.getStandardDisplay().getCursorControl().setCursor(handCursor);
					}

					@Override
					public void mouseExit(MouseEvent arg0) {
						DpDevBuildPlugin.getStandardDisplay().getCursorControl().setCursor(arrowCursor);
					}

					@Override
					public void mouseHover(MouseEvent arg0) {
					}});
				
				// XBee sample rate option
				samplerateButton = new Button(buttonsComposite,SWT.CHECK);
				samplerateButton.setText("Add XBee Sample Rate configuration");
				data = new GridData(SWT.NONE);
				data.horizontalIndent=20;					
				samplerateButton.setLayoutData(data);
				samplerateButton.setEnabled(false);
				samplerateButton.addSelectionListener(checkButtonListener);
					
				helpSampleRateLabel = new Label(buttonsComposite,SWT.NONE);
				helpSampleRateLabel.setLayoutData(new GridData(SWT.END,SWT.CENTER, true,false,1,1));
				helpSampleRateLabel.setImage(DpDevBuildUIImages.getImage("IMG_HELP_IMAGE")); //$NON-NLS-1$
				helpSampleRateLabel.setData(BUTTON_DATA_SAMPLE);
				WizardTextHover.addHoverListenerToControl(fIC, helpSampleRateLabel, this);
				helpSampleRateLabel.addMouseTrackListener(new MouseTrackListener(){
	
					@Override
					public void mouseEnter(MouseEvent arg0) {
						DpDevBuildPlugin.getStandardDisplay().getCursorControl().setCursor(handCursor);
					}
	
					@Override
					public void mouseExit(MouseEvent arg0) {
						DpDevBuildPlugin.getStandardDisplay().getCursorControl().setCursor(arrowCursor);
					}
	
					@Override
					public void mouseHover(MouseEvent arg0) {
					}});
			}
			else if (selectedElement.equals("iDigi Dia Presentation")){ //$NON-NLS-1$
				threadButton = new Button(buttonsComposite,SWT.CHECK);
				threadButton.setText("My Presentation will behave as a thread.");
				threadButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
				threadButton.addSelectionListener(checkButtonListener);
				
				helpThreadLabel = new Label(buttonsComposite,SWT.NONE);
				helpThreadLabel.setLayoutData(new GridData(SWT.END,SWT.CENTER, false,false,1,1));
				helpThreadLabel.setImage(DpDevBuildUIImages.getImage("IMG_HELP_IMAGE")); //$NON-NLS-1$
				helpThreadLabel.setData(BUTTON_DATA_THREAD);
				WizardTextHover.addHoverListenerToControl(fIC, helpThreadLabel, this);
				helpThreadLabel.addMouseTrackListener(new MouseTrackListener(){

					@Override
					public void mouseEnter(MouseEvent arg0) {
						DpDevBuildPlugin.getStandardDisplay().getCursorControl().setCursor(handCursor);
					}

					@Override
					public void mouseExit(MouseEvent arg0) {
						DpDevBuildPlugin.getStandardDisplay().getCursorControl().setCursor(arrowCursor);
					}

					@Override
					public void mouseHover(MouseEvent arg0) {
					}});
			}
			else if (selectedElement.equals("iDigi Dia Logger")){ //$NON-NLS-1$
				Label loggerLabel = new Label(buttonsComposite,SWT.NONE);
				// The italic font uses the label's current font name and height, taken from its
				// first FontData entry.
				FontData fontData = loggerLabel.getFont().getFontData()[0];
				final Font italicFont =
				new Font(loggerLabel.getDisplay(),fontData.getName(),fontData.getHeight(),SWT.ITALIC);
				loggerLabel.setFont(italicFont);
				loggerLabel.addDisposeListener(new DisposeListener(){
					public void widgetDisposed(DisposeEvent e) {
						italicFont.dispose();
					}});
				loggerLabel.setText("Logger elements do not have special settings");
			}
			else if (selectedElement.equals("iDigi Dia Service")){ //$NON-NLS-1$
				threadButton = new Button(buttonsComposite,SWT.CHECK);
				threadButton.setText("My Service will behave as a thread.");
				threadButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
				threadButton.addSelectionListener(checkButtonListener);
				
				helpThreadLabel = new Label(buttonsComposite,SWT.NONE);
				helpThreadLabel.setLayoutData(new GridData(SWT.END,SWT.CENTER, false,false,1,1));
				helpThreadLabel.setImage(DpDevBuildUIImages.getImage("IMG_HELP_IMAGE")); //$NON-NLS-1$
				helpThreadLabel.setData(BUTTON_DATA_THREAD);
				WizardTextHover.addHoverListenerToControl(fIC, helpThreadLabel, this);
				helpThreadLabel.addMouseTrackListener(new MouseTrackListener(){

					@Override
					public void mouseEnter(MouseEvent arg0) {
						DpDevBuildPlugin.getStandardDisplay().getCursorControl().setCursor(handCursor);
					}

					@Override
					public void mouseExit(MouseEvent arg0) {
						DpDevBuildPlugin.getStandardDisplay().getCursorControl().setCursor(arrowCursor);
					}

					@Override
					public void mouseHover(MouseEvent arg0) {
					}});
			}
		}

	/**
	 * Creates and generates the Related Elements block in the UI
	 * 
	 * @param selectedElement
	 */
	private void generateRelatedElements(String selectedElement){
		
		listComposite = new Composite(relatedElementsGroup,SWT.NONE);
		GridLayout layout = new GridLayout(1,false);
		layout.marginWidth=0;
		layout.marginHeight = 0;
		listComposite.setLayout(layout);		
		listComposite.setLayoutData(new GridData(GridData.FILL_BOTH));

		Label relatedText = new Label(listComposite, SWT.WRAP);
		GridData data = new GridData(SWT.FILL,SWT.TOP,false,false);
		// A zero width hint lets the wrapping label take its width from the layout. Without it,
		// the label would ask for the width of its whole unwrapped text and widen the page instead
		// of wrapping.
		data.widthHint=0;
		relatedText.setLayoutData(data);
		
		if (selectedElement.equals("iDigi Dia Device")){ //$NON-NLS-1$
			relatedText.setText(	"The " +
					"following devices have the same structure as the device you want to develop. " +
					"Selected devices will be opened in background as reference.");
			}
		else if (selectedElement.equals("iDigi Dia Presentation")){ //$NON-NLS-1$
			relatedText.setText(	"The " +
					"following presentations have the same structure as the presentation you want to develop. " +
					"Selected presentations will be opened in background as reference.");
		}
		else if (selectedElement.equals("iDigi Dia Logger")){ //$NON-NLS-1$
			relatedText.setText(	"The " +
					"following loggers have the same structure as the logger you want to develop. " +
					"Selected loggers will be opened in background as reference.");
		}
		else if (selectedElement.equals("iDigi Dia Service")){ //$NON-NLS-1$
			relatedText.setText(	"The " +
					"following services have the same structure as the service you want to develop. " +
					"Selected services will be opened in background as reference.");
		}
		
		Table table = new Table(listComposite,SWT.CHECK|SWT.BORDER|SWT.V_SCROLL|SWT.SINGLE|SWT.FULL_SELECTION);
		relatedElementsTable = new CheckboxTableViewer(table);
		data = new GridData(SWT.FILL, SWT.FILL, true, true,1,1);
		// The table keeps at least 60 pixels of height and asks for 100.
		data.minimumHeight = 60;
		data.heightHint = 100;
		relatedElementsTable.getTable().setLayoutData(data);
		
		// Set the Content and Label providers for the table
		relatedElementsTable.setContentProvider(new DiaComponentsContentProvider());
		relatedElementsTable.setLabelProvider(new DiaComponentsLabelProvider());
		relatedElementsTable.addCheckStateListener(new ICheckStateListener() {
			public void checkStateChanged(CheckStateChangedEvent event) {
				Object select = event.getElement();
				
				// Only AbstractYMlElement rows are tracked. Checking adds the element and
				// unchecking removes it, so selectedElements mirrors the table's checked rows.
				if (select != null && select instanceof AbstractYMlElement){
					if (event.getChecked())
						selectedElements.add((AbstractYMlElement) event.getElement());
					else
						selectedElements.remove((AbstractYMlElement) event.getElement());
				}
			}
		});
	
	}
	
	/**
	 * Adds help context information to the input control.
	 * 
	 * @param control Control to add help context information.
	 */
	protected void addHelpContext(Composite control) {
		
		DPDevPlugin.getDefault().getWorkbench().getHelpSystem().setHelp(control, 
				"com.pelviza.dpdev.build.dia_element_settings_page");		 //$NON-NLS-1$
	}

	/**
	 * Returns <code>true</code> if the Dia Element component is Thread Based.
	 * 
	 * @return <code>true</code> if the Dia Element component is Thread Based.
	 */
	public boolean isThreadBased() {
		return isThread;
	}
	
	/**
	 * Returns <code>true</code> if the Dia Element component is XBee Based.
	 * 
	 * @return <code>true</code> if the Dia Element component is XBee Based.
	 */
	public boolean isXBeeBased() {
		return isXBee;
	}
	/**
	 * Returns <code>true</code> if the Dia Element component has Sleep Configuration.
	 * 
	 * @return <code>true</code> if the Dia Element component has Sleep Configuration.
	 */
	public boolean isXBeeSleep() {
		return isSleep;
	}
	/**
	 * Returns <code>true</code> if the Dia Element component has Sample Rate Configuration.
	 * 
	 * @return <code>true</code> if the Dia Element component has Sample Rate Configuration.
	 */
	public boolean isXBeeSampleRate() {
		return isSampleRate;
	}
	
	/*
	 * @see IDialogPage#setVisible(boolean)
	 */
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		
		if (visible) {
			getControl().setFocus();
			// Page 0 of the wizard must be a DiaComponentNameWizardPage, or this cast throws. The
			// element type chosen there decides which options and related elements are built here.
			elementType = ((DiaComponentNameWizardPage)getWizard().getPages()[0]).getElementType();
			// The flags are reset and both blocks rebuilt only when this test passes. Otherwise
			// the options, flags and related list from the previous visit are kept as they were.
			if (elementType != oldElementType){
				
			// The placeholder is replaced with the chosen type. For example, "iDigi Dia Device"
			// gives the title "iDigi Dia Device settings".
			setTitle(TITLE.replace(TAG_DEVICE_TYPE, elementType));
			setDescription(DESCRIPTION.replace(TAG_DEVICE_TYPE, elementType));
			// All four flags start unchecked for the new type, matching the freshly created,
			// unchecked buttons.
			isThread=false;
			isXBee=false;
			isSleep=false;
			isSampleRate=false;
			
			// The old option and list composites are disposed before new ones are created in the
			// same groups, or both sets would be stacked. Button fields that are not recreated for
			// the new type keep pointing at disposed widgets.
			if (buttonsComposite!=null) buttonsComposite.dispose();
			if (listComposite!=null) listComposite.dispose();
			generateOptions(elementType);
			generateRelatedElements(elementType);
			// The groups and work area are laid out again because their children were just
			// replaced.
			settingsGroup.layout();
			relatedElementsGroup.layout();
			workArea.layout();
			// The related list is built only after the flags are reset, so it starts with elements
			// that have no options set.
			obtainRelatedElements();
			relatedElementsTable.setInput(relatedElements);
			
			// Set last element type;
			oldElementType = elementType;
			}
			validatePage();
		}
	}

	
	/**
	 * Obtains a list of Elements from the worksapce that match the requisites
	 * to be add to the Table.
	 */
	private void obtainRelatedElements(){
		// Both lists are cleared on every refresh. setInput rebuilds the table with all rows
		// unchecked, so clearing selectedElements keeps it matching the table. Any change of a
		// setting therefore drops the user's earlier checks.
		relatedElements.clear();
		selectedElements.clear();
		
		// An element type matching none of these strings leaves both lists empty.
		if (elementType.equals("iDigi Dia Device")){ //$NON-NLS-1$
			for (DeviceElement e: ((DpDevDiaComponentWizard)getWizard()).getDevices().values()){
				// A device is listed only when all four flags match exactly. For example, with
				// only "thread" checked, just devices with isThread true and XBee, sleep and
				// sample rate all false are shown.
				if (isXBeeBased()==e.isXBee() && isThreadBased()==e.isThread()
						&& isXBeeSleep()==e.isSleep() && isXBeeSampleRate()==e.isSampleRate())
						relatedElements.add(e);
			}
			return;
		}
		else if (elementType.equals("iDigi Dia Presentation")){ //$NON-NLS-1$
			for (PresentationElement e: ((DpDevDiaComponentWizard)getWizard()).getPresentations().values()){
				if (isThreadBased()==e.isThread())
					relatedElements.add(e);
			}
			return;
			
		}
		else if (elementType.equals("iDigi Dia Service")){ //$NON-NLS-1$
			for (ServiceElement e: ((DpDevDiaComponentWizard)getWizard()).getServices().values()){
				if (isThreadBased()==e.isThread())
					relatedElements.add(e);
			}
			return;
		}	
		else if (elementType.equals("iDigi Dia Logger")){ //$NON-NLS-1$
			for (LoggerElement e: ((DpDevDiaComponentWizard)getWizard()).getLoggers().values()){
				// Loggers have no settings, so every logger is listed.
				relatedElements.add(e);
			}
			return;
		}	
	}
	
	/**
	 * Obtains a list with the Selected Elements in the Related Elements Table.
	 * 
	 * @return An Array with all selected elements that were checked in the 
	 * related Elements Table.
	 */
	public ArrayList<AbstractYMlElement> getSelectedElements(){
		// This returns the live list, not a copy. Any later refresh of the related elements clears
		// it.
		return selectedElements;
	}
	
	/**
	* Validating the page.
	*/
	private void validatePage() {
	 
		setErrorMessage(null);
		// No setting on this page is required, so the page is always complete once shown.
		setPageComplete(true);
	}
	
		
	/*
	 * @see com.pelviza.dpdev.build.providers.IControlHoverContentProvider#getHoverContent(org.eclipse.swt.widgets.Control)
	 */	
	public String getHoverContent(Control control) {
		if (control instanceof Label){
			Label label = ((Label)control);
			// The hover provider is registered only on the four help labels, and each carries one
			// of the BUTTON_DATA tags.
			if (label.getData().equals(BUTTON_DATA_THREAD))
				return HELP_THREAD;
			else if (label.getData().equals(BUTTON_DATA_XBEE))
				return HELP_XBEE;
			else if (label.getData().equals(BUTTON_DATA_SLEEP))
				return HELP_SLEEP;
			else if (label.getData().equals(BUTTON_DATA_SAMPLE))
				return HELP_SAMPLE;
		}
		// A control without a known tag gets no hover text.
		return null;
	}
	
	/**
	 * Creates a Text Hover the the Wizard Page.
	 * 
	 * @param control The main control of the Wizard Page
	 */
	protected void createTextHover(Control control){		
		
		// Create the Information Control
		fIC = WizardTextHover.getInformationControlCreator().createInformationControl(control.getShell());
		
		// Set the size of the IControl
		fIC.setSizeConstraints(300, 600);		
	}
}
