/*
 * Collects the history of one object around a callsite by running a Soot backward flow analysis
 * over the caller's unit graph. The flow sets are always empty and flowThrough never changes them,
 * so the analysis only drives the visit of units, and each visit may append Events to history.
 * Nothing is recorded until the callsite unit is reached, where the object is resolved from its
 * parameter index; after that, each visited unit holding an equivalent value adds events.
 */
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import main.slicer.backward.MethodCallSiteInfo;
import main.slicer.backward.SlicingCriteria;

import soot.Unit;
import soot.Value;
import soot.ValueBox;
import soot.jimple.DefinitionStmt;
import soot.jimple.InvokeExpr;
import soot.jimple.Stmt;
import soot.toolkits.graph.DirectedGraph;
import soot.toolkits.scalar.ArraySparseSet;
import soot.toolkits.scalar.BackwardFlowAnalysis;
import soot.toolkits.scalar.FlowSet;

public class ObjectEventRecorder extends BackwardFlowAnalysis{
	private FlowSet emptySet = new ArraySparseSet();
	protected Integer obj_id;
	private Value object;
	private MethodCallSiteInfo callsite;
	private boolean hasStart = false;
	private List<Event> history = new ArrayList<>();
	
	/**
	 * callsite and obj_id must be assigned before doAnalysis, because flowThrough reads them
	 * during the run; the field initializers have already run once super(graph) returns.
	 */
	public ObjectEventRecorder(DirectedGraph graph, SlicingCriteria sc, Integer param) {
		super(graph);
		callsite = sc.getMethodCallSiteInfo();
		obj_id = param;
		doAnalysis();
	}
	
	@Override
	protected void flowThrough(Object in, Object node, Object out) {
		Unit currUnit = (Unit) node;
		
		if (!hasStart) {
			// The callsite is matched by the callee's text appearing in the unit and by its source
			// line; the first visited unit matching both starts recording.
			if (currUnit.toString().contains(callsite.getCallee().toString()) && 
					currUnit.getJavaSourceStartLineNumber() == callsite.getLineNumber()) {
				try {
					object = getTargetValue(currUnit, obj_id);
				} catch (IOException e) {
					e.printStackTrace();
				}
				CryptoAPIFinder.log.info("Collect event for object " + object + " in Unit " + currUnit);
				record_event(currUnit, hasStart);
				hasStart = true;
			}
		}
		else {
			record_event(currUnit, hasStart);
		}		
	}
	
	private void record_event(Unit currUnit, boolean hasStart) {
		if (!hasStart) {
			Event e = new Event(currUnit, object);
			history.add(e);
		}
		else {
			List<Value> values = getAllValues(currUnit);
			for (Value v: values) {
				// One event is added per matching occurrence, so a value used twice in one call
				// yields two equal events.
				if (v.equivTo(object)) {
					Event e = new Event(currUnit, v);
					history.add(e);
				}
			}
		}

	}

	@Override
	protected void copy(Object source, Object dest) {
		FlowSet srcSet = (FlowSet) source;
		FlowSet destSet = (FlowSet) dest;
		srcSet.copy(destSet);
	}

	@Override
	protected void merge(Object in1, Object in2, Object out) {
		FlowSet inSet1 = (FlowSet) in1;
		FlowSet inSet2 = (FlowSet) in2;
		FlowSet outSet = (FlowSet) out;
		inSet1.union(inSet2, outSet);
	}

	@Override
	protected Object newInitialFlow() {
		return emptySet.clone();
	}

	@Override
	protected Object entryInitialFlow() {
		return emptySet.clone();
	}
	
	public List<Event> getHistory() {
		return history;
	}
	
	/**
	 * -1 picks the first defined value, a positive id picks argument id - 1, and 0 picks the first
	 * use of the invoke expression that is not an argument; exceptions are logged and give null.
	 */
	public Value getTargetValue(Unit u, Integer param_id) throws IOException {
		if (param_id == -1) {
			try {
				return u.getDefBoxes().get(0).getValue();
			} catch (Exception e) {
				CryptoAPIFinder.exception_writer.write("Debug Apk: " + CryptoAPIFinder.apk_name);
				e.printStackTrace();
				return null;
			}
		}
		Stmt s = Utils.unwrap_invokeExpr(u);
		try {
			InvokeExpr expr = s.getInvokeExpr();
			if (param_id > 0) {
				return expr.getArg(param_id - 1);
			}
			else {
				assert param_id == 0;
				// The base object is the use that is not one of the call arguments
				List<Value> args = expr.getArgs();
				List<ValueBox> uses = s.getInvokeExprBox().getValue().getUseBoxes();
				for (ValueBox use: uses) {
					if (!args.contains(use.getValue())) {
						return use.getValue();
					}
				}
				return null;
			}
		} catch (Exception e) {
			CryptoAPIFinder.exception_writer.write("Debug Apk: " + CryptoAPIFinder.apk_name);
			System.out.println("Unit: " + u + " doesn't have invokeExpr");
			Utils.SootUnitSubClass(u);
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Uses of the invoke expression come first, then any defined values; a unit with no invoke
	 * gives an empty list and so records nothing.
	 */
	public List<Value> getAllValues(Unit u) {
		List<Value> returnV = new ArrayList<>();
		
		if (((Stmt) u).containsInvokeExpr()) {
			List<ValueBox> vbs = ((Stmt) u).getInvokeExprBox().getValue().getUseBoxes();
			for (ValueBox vb: vbs) {
				returnV.add(vb.getValue());
			}
			if (u instanceof DefinitionStmt) {
				for (ValueBox vb: ((DefinitionStmt) u).getDefBoxes()) {
					returnV.add(vb.getValue());
				}
			}
	
		}
		
		return returnV;
	}

}
