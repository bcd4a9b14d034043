/*
 * Holds one call site as a triple that is never reassigned after construction; SlicingCriteria
 * reads it back, and the line is the source line Soot reports for the calling statement.
 */
package main.slicer.backward;

/**
 * A call from caller to callee at a source line of the caller.
 */
public class MethodCallSiteInfo {
	private MethodInfo caller;
	private MethodInfo callee;
	private int line_number;

	public MethodCallSiteInfo(MethodInfo caller, MethodInfo callee, int line_number) {
		this.caller = caller;
		this.callee = callee;
		this.line_number = line_number;
	}

	public MethodInfo getCaller() {
		return caller;
	}

	public MethodInfo getCallee() {
		return callee;
	}

	public int getLineNumber() {
		return line_number;
	}
}
