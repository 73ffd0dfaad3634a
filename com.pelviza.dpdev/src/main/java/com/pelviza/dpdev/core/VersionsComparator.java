/*
 * Compares two dot-separated numeric version strings part by part and returns one of four int
 * codes. The shorter version is padded with zeros. Null or empty input, or any part that
 * Integer.parseInt rejects, gives ERROR; a parse failure is also logged through the plugin.
 */
package com.pelviza.dpdev.core;

import com.pelviza.dpdev.DPDevPlugin;

import java.util.StringTokenizer;

public class VersionsComparator {
	public final static int ERROR = 0;
	public final static int LOWER = 1;
	public final static int GREATER = 2;
	public final static int EQUAL = 3;
	
	/**
	 * Compares two versions in the form 
	 * <number>.<number>.<number> ...
	 * 
	 * @param version1 the first version
	 * @param version2 the second version
	 * @return GREATER, LOWER or EQUAL for version1 relative to version2, or ERROR
	 */
	public static int compareVersions(String version1, String version2) {
		if (version1 == null || version1.length() == 0 || version2 == null || version2.length() == 0)
			return ERROR;
		
		StringTokenizer tokens1 = new StringTokenizer(version1, "."); //$NON-NLS-1$
		StringTokenizer tokens2 = new StringTokenizer(version2, "."); //$NON-NLS-1$
		
		int n1 = tokens1.countTokens();
		int n2 = tokens2.countTokens();
		
		// Both arrays take the longer token count, so 1.2 against 1.2.0 pads the missing part with
		// 0 and compares EQUAL.
		int[] verIntArray1 = new int[max(n1,  n2)];
		int[] verIntArray2 = new int[max(n1, n2)];
		
		try {
			for (int i = 0; i < verIntArray1.length; i++) {
				if (tokens1.hasMoreTokens())
					verIntArray1[i] = Integer.parseInt(tokens1.nextToken());
				else
					verIntArray1[i] = 0;
				if (tokens2.hasMoreTokens())
					verIntArray2[i] = Integer.parseInt(tokens2.nextToken());
				else
					verIntArray2[i] = 0;
			}
		}
		catch (NumberFormatException e) {
			DPDevPlugin.logError(e.getMessage(), e);
			return ERROR;
		}
			
		// The first differing part decides numerically: 1.10 against 1.9 compares 10 with 9 and
		// gives GREATER.
		for (int i = 0; i < verIntArray1.length; i++) {
			if (verIntArray1[i] > verIntArray2[i])
				return GREATER;
			if (verIntArray2[i] > verIntArray1[i])
				return LOWER;
		}
		
		return EQUAL;
	}
	
	public static int max(int a, int b) {
		return (a >= b? a : b);
	}
}
