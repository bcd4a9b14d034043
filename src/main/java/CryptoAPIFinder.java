/*
 * Loads an APK into Soot, scans every concrete method body of its application classes for calls
 * whose callee is declared in a javax.crypto or java.security package, and hands each such call
 * site, with the positions of its receiver and arguments, to an IntraHistoryExtractor. The static
 * writers are opened before any extractor runs and closed only after the scan, so the results for
 * all call sites land in the two files given as arguments.
 */
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Logger;

import main.slicer.backward.MethodCallSiteInfo;
import main.slicer.backward.MethodInfo;
import main.slicer.backward.SlicingCriteria;

import soot.Scene;
import soot.SootClass;
import soot.SootMethod;
import soot.Unit;
import soot.jimple.InstanceInvokeExpr;
import soot.jimple.InvokeExpr;
import soot.jimple.Stmt;
import soot.options.Options;

/**
 * The start: finds each call into javax.crypto or java.security in an APK and writes the history
 * of each object that the call uses.
 * Arguments: the APK, an android.jar, the histories file, the exceptions file.
 */
public class CryptoAPIFinder {
	public static Logger log = Logger.getLogger(CryptoAPIFinder.class.getName());
	public static Writer writer;
	public static Writer exception_writer;
	public static String apk_name;

	public static void main(String[] args) throws IOException {
		apk_name = args[0];
		writer = new FileWriter(args[2]);
		exception_writer = new FileWriter(args[3]);

		Options.v().set_src_prec(Options.src_prec_apk);
		Options.v().set_process_dir(Collections.singletonList(apk_name));
		Options.v().set_force_android_jar(args[1]);
		// The android.jar holds only android.*; the JDK gives javax.crypto and java.security
		Options.v().set_soot_classpath("VIRTUAL_FS_FOR_JDK");
		Options.v().set_prepend_classpath(true);
		Options.v().set_keep_line_number(true);
		Options.v().set_allow_phantom_refs(true);
		Options.v().set_output_format(Options.output_format_none);
		Scene.v().loadNecessaryClasses();

		// Loops over copies, so the scene's class and method lists may change while bodies are
		// built without disturbing the iteration.
		for (SootClass c : new ArrayList<>(Scene.v().getApplicationClasses())) {
			for (SootMethod m : new ArrayList<>(c.getMethods())) {
				// Abstract and native methods have no body to retrieve, so they are skipped.
				if (!m.isConcrete()) {
					continue;
				}
				for (Unit u : m.retrieveActiveBody().getUnits()) {
					if (!((Stmt) u).containsInvokeExpr()) {
						continue;
					}
					InvokeExpr expr = ((Stmt) u).getInvokeExpr();
					SootMethod callee = expr.getMethod();
					// The added dot makes the prefix test match whole package names:
					// javax.crypto.spec. passes, while a package named javax.cryptox does not.
					String pkg = callee.getDeclaringClass().getPackageName() + ".";
					if (!pkg.startsWith("javax.crypto.") && !pkg.startsWith("java.security.")) {
						continue;
					}
					// A static call with one argument yields {1}; an instance call with two
					// arguments yields {0, 1, 2}, kept in ascending order.
					Set<Integer> params = new TreeSet<>();
					if (expr instanceof InstanceInvokeExpr) {
						params.add(0);
					}
					for (int i = 1; i <= expr.getArgCount(); i++) {
						params.add(i);
					}
					MethodCallSiteInfo callsite = new MethodCallSiteInfo(new MethodInfo(m), new MethodInfo(callee),
							u.getJavaSourceStartLineNumber());
					// The extractor does its work when it is constructed, so the new object is not
					// kept.
					new IntraHistoryExtractor(new SlicingCriteria(callsite, params));
				}
			}
		}
		writer.close();
		exception_writer.close();
	}
}
