/* Stand-in for PyDev's Tuple: only the members DPDev calls. */
package org.python.pydev.core;

/**
 * A pair of values.
 */
public class Tuple<X, Y> {

	public X o1;
	public Y o2;

	public Tuple(X o1, Y o2) {
		this.o1 = o1;
		this.o2 = o2;
	}
}
