/*
 * Shows a two-table chooser for the template of a new element. The left table lists category
 * names, and picking one fills the right table with that category's template map, sorted by label.
 * The OK button is enabled only while a template is selected, and both selection listeners check
 * this again. After createDialogArea builds the tables, createButtonsForButtonBar selects the
 * default category, which fires the listener that loads the templates. OK, or a double-click on a
 * template, stores the chosen template in selectedItem for getSelectedItem.
 */
package com.pelviza.dpdev.ui.editors.dialogs;

import com.pelviza.dpdev.diaelements.AbstractYMlElement;
import com.pelviza.dpdev.diaelements.Category;
import com.pelviza.dpdev.diaelements.CategorySet;
import com.pelviza.dpdev.ui.DpDevUIPlugin;
import com.pelviza.dpdev.ui.IDPDevContextIds;
import com.pelviza.dpdev.ui.editors.providers.CategoryLabelProvider;
import com.pelviza.dpdev.ui.editors.providers.TemplatesContentProvider;
import com.pelviza.dpdev.ui.editors.providers.TemplatesLabelProvider;

import java.util.ArrayList;
import java.util.HashMap;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Lets the user choose the template of a new DIA element: the categories on the left, the
 * templates of the chosen category on the right.
 */
public class AddYMLElement extends TitleAreaDialog {

	private String title;
	private String description;
	private Category defaultCategory;
	private CategorySet categories;
	private TableViewer categoriesViewer;
	private TableViewer templatesViewer;
	/**
	 * Set only by okPressed, so it stays null when the dialog is cancelled or closed.
	 */
	private Object selectedItem;

	public AddYMLElement(Shell parentShell, String title, String description, Category defaultCategory,
			CategorySet categories) {
		super(parentShell);
		this.title = title;
		this.description = description;
		this.defaultCategory = defaultCategory;
		this.categories = categories;
		// Adds resizing to the inherited shell style so the tables can be enlarged.
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(title);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		setTitle(title);
		setMessage(description);
		PlatformUI.getWorkbench().getHelpSystem().setHelp(area, IDPDevContextIds.ADD_YML_ELEMENTS);

		Composite composite = new Composite(area, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		categoriesViewer = new TableViewer(composite, SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION);
		// The category column keeps its width hint and takes no extra width, while the templates
		// table created next grabs it.
		GridData data = new GridData(SWT.FILL, SWT.FILL, false, true);
		data.widthHint = 150;
		data.heightHint = 250;
		categoriesViewer.getTable().setLayoutData(data);
		categoriesViewer.setContentProvider(ArrayContentProvider.getInstance());
		categoriesViewer.setLabelProvider(new CategoryLabelProvider());
		// The table's input is the list of category names, not the Category objects, so selections
		// are name strings, as the listener and the default selection both expect.
		ArrayList<String> names = new ArrayList<String>();
		for (Category category : categories.getCategories())
			names.add(category.getName());
		categoriesViewer.setInput(names);

		templatesViewer = new TableViewer(composite, SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION);
		data = new GridData(SWT.FILL, SWT.FILL, true, true);
		data.widthHint = 300;
		templatesViewer.getTable().setLayoutData(data);
		templatesViewer.setContentProvider(new TemplatesContentProvider());
		templatesViewer.setLabelProvider(new TemplatesLabelProvider());
		// Sorts templates by label ignoring case, so "alpha" comes before "Beta". Every template
		// in the input must be an AbstractYMlElement or the cast fails.
		templatesViewer.setComparator(new ViewerComparator() {
			@Override
			public int compare(Viewer viewer, Object e1, Object e2) {
				return ((AbstractYMlElement) e1).getLabel().compareToIgnoreCase(((AbstractYMlElement) e2).getLabel());
			}
		});

		categoriesViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				String name = (String) ((IStructuredSelection) event.getSelection()).getFirstElement();
				HashMap<String, ?> templates = getTemplates(name);
				// A name with no template map, including a null name from an empty selection,
				// gives an empty map, so the table is cleared instead of keeping the previous
				// category's templates.
				templatesViewer.setInput(templates != null ? templates : new HashMap<String, Object>());
				updateOkButton();
			}
		});
		templatesViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				updateOkButton();
			}
		});
		templatesViewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				// A double-click with nothing selected does nothing; otherwise it acts like OK.
				if (!templatesViewer.getSelection().isEmpty())
					okPressed();
			}
		});
		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
		// This is done here because the OK button only exists after super creates it, so the
		// listener's updateOkButton can reach it. With no default category the first category is
		// taken, which needs at least one category.
		categoriesViewer.setSelection(new StructuredSelection(defaultCategory != null ? defaultCategory.getName()
				: categories.getCategories().get(0).getName()));
		updateOkButton();
	}

	private void updateOkButton() {
		// getButton returns null until the button bar is built, so calls made before then are
		// skipped.
		if (getButton(IDialogConstants.OK_ID) != null)
			getButton(IDialogConstants.OK_ID).setEnabled(!templatesViewer.getSelection().isEmpty());
	}

	/**
	 * Maps the fixed category names to the plug-in's template maps; any other name gives null.
	 */
	private static HashMap<String, ?> getTemplates(String categoryName) {
		if ("Devices".equals(categoryName))
			return DpDevUIPlugin.getDeviceTemplates();
		if ("Loggers".equals(categoryName))
			return DpDevUIPlugin.getLoggerTemplates();
		if ("Presentations".equals(categoryName))
			return DpDevUIPlugin.getPresentationTemplates();
		if ("Services".equals(categoryName))
			return DpDevUIPlugin.getServiceTemplates();
		if ("Static Elements".equals(categoryName))
			return DpDevUIPlugin.getStaticTemplates();
		return null;
	}

	@Override
	protected void okPressed() {
		// Read before super.okPressed closes the dialog and disposes the viewer.
		selectedItem = ((IStructuredSelection) templatesViewer.getSelection()).getFirstElement();
		super.okPressed();
	}

	/**
	 * @return the chosen template, or null
	 */
	public Object getSelectedItem() {
		return selectedItem;
	}
}
