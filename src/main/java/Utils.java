/*
 * Prints which Jimple statement kinds a unit belongs to, for debugging, and steps through jumps to
 * reach a statement that makes a call.
 */
import soot.Unit;
import soot.jimple.AssignStmt;
import soot.jimple.DefinitionStmt;
import soot.jimple.GotoStmt;
import soot.jimple.IdentityStmt;
import soot.jimple.IfStmt;
import soot.jimple.InvokeStmt;
import soot.jimple.NopStmt;
import soot.jimple.RetStmt;
import soot.jimple.ReturnStmt;
import soot.jimple.Stmt;

public class Utils {

	/**
	 * The tests are independent, so one unit may print several kinds, e.g. an assignment prints
	 * both DefinitionStmt and AssignStmt; the final cast requires the unit to be a Stmt.
	 */
	public static void SootUnitSubClass(Unit u){
		System.out.println("Check subclass of Unit: " + u);
		if (u instanceof DefinitionStmt) {
			System.out.println("is DefinitionStmt");
		}
		if (u instanceof AssignStmt) {
			System.out.println("is AssignStmt");
		}
		if (u instanceof IdentityStmt) {
			System.out.println("is IdentityStmt");
		}
		if (u instanceof InvokeStmt) {
			System.out.println("is InvokeStmt");
		}
		if (u instanceof GotoStmt) {
			System.out.println("is GotoStmt");
		}
		if (u instanceof NopStmt) {
			System.out.println("NopStmt");
		}
		if (u instanceof RetStmt) {
			System.out.println("RetStmt");
		}
		if (u instanceof ReturnStmt) {
			System.out.println("ReturnStmt");
		}
		if (u instanceof IfStmt) {
			System.out.println("IfStmt");
		}
		
		if (((Stmt) u).containsInvokeExpr()) {
			System.out.println("contains InvokeExpr");
		}else {
			System.out.println("does not contain InvokeExpr");
		}
}
	
	// Follows goto/if targets until a statement with an invoke expression is reached
	public static Stmt unwrap_invokeExpr(Unit u) {
		// Only branch targets are followed, never the fall-through; any other statement stops the
		// walk, so the result may still lack an invoke and callers must check it.
		Stmt s = (Stmt) u;
		while (!s.containsInvokeExpr()) {
			if (s instanceof GotoStmt) {
				s = (Stmt) ((GotoStmt) s).getTarget();
			}
			else if (s instanceof IfStmt) {
				s = (Stmt) ((IfStmt) s).getTarget();
			}
			else {
				break;
			}
		}
		return s;
	}
}
