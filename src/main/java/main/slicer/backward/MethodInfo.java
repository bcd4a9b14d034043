/*
 * Wraps a SootMethod so that call sites can hand it back and print it by its Soot signature.
 */
package main.slicer.backward;

import soot.SootMethod;

/**
 * A method on either end of a call site; prints as its Jimple signature.
 */
public class MethodInfo {
	private SootMethod method;

	public MethodInfo(SootMethod method) {
		this.method = method;
	}

	public SootMethod getMethod() {
		return method;
	}

	@Override
	public String toString() {
		return method.getSignature();
	}
}
