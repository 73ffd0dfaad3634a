/*
 * Supplies the graphic editor's side of category handling. It builds unique names for new elements
 * from the name maps of their category. It links a dependence to the element it needs:
 * automatically when one candidate matches or when the owner setting already names one, and
 * otherwise by asking the user in a list dialog over the editor's shell.
 */
package com.pelviza.dpdev.ui.editors.internal;

import com.pelviza.dpdev.diaelements.AbstractYMlElement;
import com.pelviza.dpdev.diaelements.CategorySet;
import com.pelviza.dpdev.diaelements.Dependence;
import com.pelviza.dpdev.diaelements.DeviceElement;
import com.pelviza.dpdev.diaelements.LoggerElement;
import com.pelviza.dpdev.diaelements.PresentationElement;
import com.pelviza.dpdev.diaelements.ServiceElement;
import com.pelviza.dpdev.diautils.AbstractCategoriesHandler;
import com.pelviza.dpdev.ui.editors.YMLGraphicEditor;
import com.pelviza.dpdev.ui.editors.providers.DependenceLabelProvider;

import java.util.ArrayList;
import java.util.HashMap;

import org.eclipse.jface.window.Window;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;

/**
 * The categories handler of the YML graphic editor.
 */
public class CategoriesHandler extends AbstractCategoriesHandler {

	/**
	 * Returned by getEditor, and its site shell is the parent of the dependence dialog.
	 */
	private YMLGraphicEditor editor;

	public CategoriesHandler(CategorySet categories, YMLGraphicEditor editor) {
		super(categories);
		this.editor = editor;
	}

	/**
	 * The element's default name followed by the first index (from 0) no element of its category
	 * uses.
	 */
	@Override
	public String getFirstElementFreeName(AbstractYMlElement element) {
		// The map is chosen by the element's class, and any class not listed falls to the static
		// elements.
		HashMap<String, Object> elements;
		if (element instanceof DeviceElement)
			elements = getDevices();
		else if (element instanceof LoggerElement)
			elements = getLoggers();
		else if (element instanceof PresentationElement)
			elements = getPresentations();
		else if (element instanceof ServiceElement)
			elements = getServices();
		else
			elements = getStaticElements();
		int idx = 0;
		// Counts up from 0 until the default name plus index is not a key. For example, default
		// name "dev" with "dev0" and "dev1" taken gives "dev2". The element must have a default
		// name.
		while (elements.containsKey(element.getDefaultName() + idx))
			idx++;
		return element.getDefaultName() + idx;
	}

	@Override
	public Object getEditor() {
		return editor;
	}

	/**
	 * Associates the dependence with the element of the file it needs. With several candidates the
	 * one the owner setting already names is taken, or else the user chooses.
	 */
	@Override
	public boolean associateDependence(Dependence dependence) {
		ArrayList<AbstractYMlElement> elements = findPossibleElements(dependence.getDependenceElementID());
		// With no candidate the dependence stays unassociated, and with exactly one it is taken
		// without asking.
		if (elements.size() == 0)
			return false;
		if (elements.size() == 1) {
			dependence.setAssociatedElement(elements.get(0));
			return true;
		}
		// Among several candidates, the one whose name equals the owner setting's current value
		// wins without a dialog.
		if (dependence.getOwnerSetting() != null)
			for (AbstractYMlElement element : elements)
				if (element.getName().equals(dependence.getOwnerSetting().getValue())) {
					dependence.setAssociatedElement(element);
					return true;
				}
		// With no owner element the owner text in the title and message is empty.
		String owner = dependence.getOwnerElement() != null ? dependence.getOwnerElement().getName() : "";
		// The first candidate's label is used twice in the message.
		String label = elements.get(0).getLabel();
		ElementListSelectionDialog dialog = new ElementListSelectionDialog(editor.getSite().getShell(),
				new DependenceLabelProvider());
		dialog.setTitle(DEPENDENCE_TITLE + owner);
		dialog.setMessage(DEPENDENCE_MESSAGE_PART_1 + owner + DEPENDENCE_MESSAGE_PART_2 + label
				+ DEPENDENCE_MESSAGE_PART_3 + label + DEPENDENCE_MESSAGE_PART_4);
		dialog.setElements(elements.toArray());
		dialog.setMultipleSelection(false);
		// Cancelling, or confirming with nothing chosen, leaves the dependence unassociated and
		// returns false.
		if (dialog.open() != Window.OK || dialog.getFirstResult() == null)
			return false;
		dependence.setAssociatedElement((AbstractYMlElement) dialog.getFirstResult());
		return true;
	}
}
