/*
 * Holds a warning message with an optional text condition and decides whether the warning applies
 * for a given set of variable values. evaluateWarning replaces each variable name in the condition
 * with its value. It then tries the comparison operators one at a time through evaluateCondition,
 * which splits at the operator and compares the two sides. The first operator found in the
 * condition decides the result.
 */
package com.pelviza.dpdev.bitvalidator.models;

import com.pelviza.dpdev.core.VersionsComparator;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class DeviceWarning {

	public static final String FIRMWARE_VERSION_VALUE = "$$firmware$$";
	
	public static final String GREATER_THAN = ">";
	public static final String LESS_THAN = "<";
	public static final String EQUAL_TO = "==";
	public static final String GREATER_OR_EQUAL = ">=";
	public static final String LESS_OR_EQUAL = "<=";
	public static final String DIFFERENT_FROM = "!=";
	
	public static final String OR = "||";
	public static final String AND = "&&";
	
	private String message = null;
	private String condition = null;
	
	public DeviceWarning(String message, String condition) {
		this.message = message;
		this.condition = condition;
	}
	
	public String getMessage() {
		return message;
	}

	public boolean evaluateWarning(HashMap<String, String> variables) {
		// A missing or empty condition means the warning always applies.
		if (condition == null || condition.length() == 0) return true;
		
		// Replace the variables.
		String cond = condition;
		Set<String> varNames = variables.keySet(); 
		Iterator<String> it = varNames.iterator();
		while (it.hasNext()) {
			String varName = it.next();
			String value = variables.get(varName);
			// Replaces every literal occurrence of the key, anywhere in the condition, not just
			// whole words.
			cond = cond.replace(varName, value);
		}
		
		// Evaluate the condition.

		// Check GREATER_OR_EQUAL ('>=').
		int result = evaluateCondition(cond, GREATER_OR_EQUAL);
		// Two-character operators are tried before '>' and '<' because they contain them. "2.1 >=
		// 2.0" checked for '>' first would split into "2.1" and "= 2.0".
		if (result != -2) {
			if (result == 0 || result > 0) return true;
			return false;
		}

		// Check LESS_OR_EQUAL ('<=').
		result = evaluateCondition(cond, LESS_OR_EQUAL);
		if (result != -2) {
			if (result == 0 || result < 0) return true;
			return false;
		}

		// Check EQUAL_TO ('==').
		result = evaluateCondition(cond, EQUAL_TO);
		if (result != -2) {
			if (result == 0) return true;
			return false;
		}

		// Check DIFFERENT_FROM ('!=').
		result = evaluateCondition(cond, DIFFERENT_FROM);
		if (result != -2) {
			if (result != 0) return true;
			return false;
		}

		// Check GREATER_THAN ('>').
		result = evaluateCondition(cond, GREATER_THAN);
		if (result != -2) {
			if (result > 0) return true;
			return false;
		}

		// Check LESS_THAN ('<').
		result = evaluateCondition(cond, LESS_THAN);
		if (result != -2) {
			if (result < 0) return true;
			return false;
		}
		// A condition containing none of the operators is treated as true, the same as having no
		// condition.
		return true;
	}
	
	private int evaluateCondition(String condition, String operator) {
		// Get the condition operator index.
		int conditionIndex = condition.indexOf(operator);
		if (conditionIndex > -1) {
			// Splits at the first occurrence of the operator. The trimmed sides are compared as
			// versions, part by part, and as plain strings when they are not versions.
			String firstString = condition.substring(0, conditionIndex).trim();
			String secondString = condition.substring(conditionIndex + operator.length()).trim();
			switch (VersionsComparator.compareVersions(firstString, secondString)) {
			case VersionsComparator.GREATER: return 1;
			case VersionsComparator.LOWER: return -1;
			case VersionsComparator.EQUAL: return 0;
			}
			// Reached only when compareVersions returns none of the three constants; the sign of
			// the plain string comparison then gives 1, 0 or -1.
			return Integer.signum(firstString.compareTo(secondString));
		} else {
			// -2 can never come from a comparison, so callers use it to mean the operator is
			// absent.
			return -2;
		}
	}
}
