/* Stand-in for PyDev's StringSubstitution, written for DPDev: only the members DPDev calls. */
package org.python.pydev.core.docutils;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.variables.VariablesPlugin;
import org.python.pydev.core.IPythonNature;

/**
 * Resolves the Eclipse string variables (${workspace_loc:...}, ${project_loc}, ...) of an
 * expression, for the project of a Python nature.
 */
public class StringSubstitution {

	private final IPythonNature nature;

	/**
	 * @param nature the nature of the project the expression belongs to; may be null.
	 */
	public StringSubstitution(IPythonNature nature) {
		this.nature = nature;
	}

	/**
	 * @return the nature given at construction, possibly null.
	 */
	public IPythonNature getNature() {
		return nature;
	}

	/**
	 * Replaces the variables of the expression with their values, through the workspace's string
	 * variable manager.
	 *
	 * @param expression the text to resolve; null gives null.
	 * @param reportUndefinedVariables true to fail on an undefined variable, false to leave it in
	 *        the text.
	 * @throws CoreException when a variable cannot be resolved (or is undefined and reported).
	 */
	public String performStringSubstitution(String expression, boolean reportUndefinedVariables) throws CoreException {
		if (expression == null || expression.indexOf("${") < 0) {
			return expression;
		}
		return VariablesPlugin.getDefault().getStringVariableManager()
				.performStringSubstitution(expression, reportUndefinedVariables);
	}
}
