/*
 * Pairs a call site with the set of positions to follow there; the set is stored as given, so its
 * order in toString is the caller's order, which is ascending for the TreeSet that CryptoAPIFinder
 * builds.
 */
package main.slicer.backward;

import java.util.Set;

/**
 * A call site and the objects to track there: 0 the receiver, n the n-th argument.
 */
public class SlicingCriteria {
	private MethodCallSiteInfo callsite;
	private Set<Integer> parameters;

	public SlicingCriteria(MethodCallSiteInfo callsite, Set<Integer> parameters) {
		this.callsite = callsite;
		this.parameters = parameters;
	}

	public MethodCallSiteInfo getMethodCallSiteInfo() {
		return callsite;
	}

	public Set<Integer> getParameters() {
		return parameters;
	}

	@Override
	public String toString() {
		return callsite.getCallee() + " in " + callsite.getCaller() + " at line " + callsite.getLineNumber()
				+ ", parameters " + parameters;
	}
}
