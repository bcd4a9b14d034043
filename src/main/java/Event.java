/*
 * Records one use of a tracked value at a Soot statement as a pair: the invoked method's signature
 * and the value's position in that call. equals, hashCode and toString all rest on that pair, so
 * events compare and print as (method, id).
 */
import java.util.Objects;

import soot.Unit;
import soot.Value;
import soot.ValueBox;
import soot.jimple.DefinitionStmt;
import soot.jimple.InvokeExpr;
import soot.jimple.Stmt;

public class Event {
	private String method;
	private Integer obj_id;
	
	/**
	 * The method is set only when the unit itself holds an invoke expression; otherwise it stays
	 * null, and a warning is logged if the unwrapped statement has no invoke either.
	 */
	public Event(Unit u, Value v) {
		obj_id = getParamId(u, v);
		if (((Stmt) u).containsInvokeExpr()) {
			method = ((Stmt) u).getInvokeExpr().getMethod().toString();
		}
		else {
			Stmt s = Utils.unwrap_invokeExpr(u);
			if (!s.containsInvokeExpr()) {
				CryptoAPIFinder.log.warning("Meet an unexpected case to construct event by");
				CryptoAPIFinder.log.warning("Unit: " + u);
				CryptoAPIFinder.log.warning("Value: " + v);
			}
		}
	}
	
	/**
	 * For r1 = virtualinvoke r2.<C: T m(A)>(r3), r1 gives -1, r3 gives 1 and r2 gives 0; the
	 * result is checked first, and arguments count from 1 so 0 is left for the other uses.
	 */
	public Integer getParamId(Unit u, Value v) {
		if (((Stmt) u).containsInvokeExpr()) {
			if (u instanceof DefinitionStmt) {
				Value def = ((DefinitionStmt) u).getDefBoxes().get(0).getValue();
				if (def.equivTo(v)) {
					return -1;
				}
			}
			InvokeExpr invokeExpr = ((Stmt) u).getInvokeExpr();
			for (int i = 1; i <= invokeExpr.getArgCount(); i++) {
				Value arg = invokeExpr.getArg(i - 1);
				if (arg.equivTo(v)) {
					return i;
				}
			}
			for (ValueBox vb : ((Stmt) u).getInvokeExprBox().getValue().getUseBoxes()) {
				Value use = vb.getValue();
				if (use.equivTo(v)) {
					return 0;
				}
			}
			// A value not found in the call ends the whole process with exit status 2.
			System.out.println("Cannot find value " + v +" in this unit " + u);
			System.exit(2);
			return null;
		}
		System.out.println("Event in Unit " + u + " for variable " + v);
		return null;
	}
	
	public String getMethod() {
		return method;
	}

	public Integer getObjId() {
		return obj_id;
	}

	@Override
	public boolean equals(Object o) { 
		if(this == o)
            return true;
        if(o == null)
            return false;
        if(getClass() != o.getClass())
            return false;
        
        Event event = (Event) o;
        return Objects.equals(method, event.getMethod()) &&
               Objects.equals(obj_id, event.getObjId());
	}
	
	@Override
    public int hashCode() {
        return Objects.hash(this.method, this.obj_id);
    }
	
	@Override
	public String toString() {
	    return "(" + method + ", " + obj_id + ")";
	}

}
