/*
 * Tests the finder end to end and its helpers: a one-time setup compiles a small class with a
 * SecretKeySpec and Cipher call chain, converts it to dex with Soot, zips it into an APK, runs
 * CryptoAPIFinder.main and keeps the histories text. The setup also builds Jimple locals r and s
 * and equals calls on them, which the other tests use to check Event numbering,
 * Utils.unwrap_invokeExpr and ObjectEventRecorder.getTargetValue against the scene that setup
 * leaves loaded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.tools.ToolProvider;

import main.slicer.backward.MethodCallSiteInfo;
import main.slicer.backward.MethodInfo;
import main.slicer.backward.SlicingCriteria;

import org.junit.BeforeClass;
import org.junit.Test;

import soot.G;
import soot.Local;
import soot.RefType;
import soot.Scene;
import soot.jimple.InvokeExpr;
import soot.jimple.Jimple;
import soot.jimple.NullConstant;
import soot.jimple.Stmt;
import soot.toolkits.graph.ExceptionalUnitGraph;

public class CryptoAPIFinderTest {
	private static final String SAMPLE = "import javax.crypto.Cipher;\n"
			+ "import javax.crypto.spec.SecretKeySpec;\n"
			+ "public class Sample {\n"
			+ "	public static byte[] encrypt(byte[] key, byte[] data) throws Exception {\n"
			+ "		SecretKeySpec spec = new SecretKeySpec(key, \"AES\");\n"
			+ "		Cipher cipher = Cipher.getInstance(\"AES/ECB/PKCS5Padding\");\n"
			+ "		cipher.init(Cipher.ENCRYPT_MODE, spec);\n"
			+ "		return cipher.doFinal(data);\n"
			+ "	}\n"
			+ "	public static int plain(int a) { return a + 1; }\n"
			+ "}\n";
	private static String histories;
	private static Jimple j;
	private static Local r, s;
	private static InvokeExpr r_equals_r, s_equals_r, r_equals_null;

	/** Makes an APK from SAMPLE as the README does, and runs the program on it. */
	@BeforeClass
	public static void analyseSample() throws Exception {
		Path dir = Files.createTempDirectory("sample");
		Path source = Files.writeString(dir.resolve("Sample.java"), SAMPLE);
		// The -g flag keeps debug info, including the line tables that the call sites report.
		ToolProvider.getSystemJavaCompiler().run(null, null, null, "-g", "-d", dir + "/classes", source.toString());
		// Each Soot run starts from a fresh global state, and -pp puts the running JDK on the
		// class path so that Cipher resolves.
		G.reset();
		soot.Main.main(new String[] {"-pp", "-src-prec", "c", "-output-format", "dex", "-process-dir",
				dir + "/classes", "-keep-line-number", "-allow-phantom-refs", "-d", dir + "/out"});
		Path apk = dir.resolve("sample.apk");
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(apk))) {
			zip.putNextEntry(new ZipEntry("classes.dex"));
			zip.write(Files.readAllBytes(dir.resolve("out/classes.dex")));
		}
		G.reset();
		CryptoAPIFinder.main(new String[] {apk.toString(), "target/android-4.1.1.4.jar", dir + "/histories.txt",
				dir + "/exceptions.txt"});
		histories = Files.readString(dir.resolve("histories.txt"));

		j = Jimple.v();
		RefType object = RefType.v("java.lang.Object");
		r = j.newLocal("r", object);
		s = j.newLocal("s", object);
		soot.SootMethodRef equals = Scene.v().getMethod("<java.lang.Object: boolean equals(java.lang.Object)>").makeRef();
		r_equals_r = j.newVirtualInvokeExpr(r, equals, r);
		s_equals_r = j.newVirtualInvokeExpr(s, equals, r);
		r_equals_null = j.newVirtualInvokeExpr(r, equals, NullConstant.v());
	}

	@Test
	public void writesTheHistoryOfEachObjectOfEachCryptoCallSite() {
		// Four call sites come from encrypt: the SecretKeySpec constructor, getInstance, init and
		// doFinal. Splitting with limit -1 keeps a trailing empty piece, so the number of pieces
		// minus one counts the headers.
		assertEquals(4, histories.split("Record Histories for callsite", -1).length - 1);
		assertFalse(histories.contains("plain"));
		// Entries 1 and 3 after the init header are Obj 0 and Obj 2: the receiver's history starts
		// at getInstance's return with id -1, and the key argument's starts at its constructor
		// with id 0.
		String init = histories.substring(histories.indexOf("Record Histories for callsite <javax.crypto.Cipher: void init"));
		assertEquals("Obj 0: (<javax.crypto.Cipher: javax.crypto.Cipher getInstance(java.lang.String)>, -1);"
				+ "(<javax.crypto.Cipher: void init(int,java.security.Key)>, 0);", init.split("\n")[1]);
		assertEquals("Obj 2: (<javax.crypto.spec.SecretKeySpec: void <init>(byte[],java.lang.String)>, 0);"
				+ "(<javax.crypto.Cipher: void init(int,java.security.Key)>, 2);", init.split("\n")[3]);
	}

	@Test
	public void paramIdPutsTheAssignedValueFirstThenArgumentsThenTheReceiver() {
		// In an assignment, r is tracked as the defined value with id -1; in the r.equals(r)
		// statement, r is found as argument 1 before the receiver; with a null argument, only the
		// receiver matches, with id 0.
		assertEquals(Integer.valueOf(-1), new Event(j.newAssignStmt(r, r_equals_r), r).getObjId());
		Event argument = new Event(j.newInvokeStmt(r_equals_r), r);
		assertEquals(Integer.valueOf(1), argument.getObjId());
		assertEquals(Integer.valueOf(0), new Event(j.newInvokeStmt(r_equals_null), r).getObjId());
		// Equal on method and obj_id alone, whatever the receiver
		assertEquals(argument, new Event(j.newInvokeStmt(s_equals_r), r));
		assertNotEquals(argument, new Event(j.newInvokeStmt(r_equals_null), r));
	}

	@Test
	public void unwrapFollowsGotoAndIfTargetsToTheCallAndStopsElsewhere() {
		// The goto leads to an if whose target is the call, and unwrap returns that call; a goto
		// to a nop returns the nop itself.
		Stmt call = j.newInvokeStmt(r_equals_null);
		Stmt branch = j.newIfStmt(j.newEqExpr(r, NullConstant.v()), call);
		assertSame(call, Utils.unwrap_invokeExpr(j.newGotoStmt(branch)));
		Stmt nop = j.newNopStmt();
		assertSame(nop, Utils.unwrap_invokeExpr(j.newGotoStmt(nop)));
	}

	@Test
	public void targetValueTakesTheDefinitionAnArgumentOrTheBaseAndLogsFailures() throws Exception {
		// Builds a recorder over plain's body only to call getTargetValue on statements that are
		// not in that body.
		MethodInfo plain = new MethodInfo(Scene.v().getSootClass("Sample").getMethodByName("plain"));
		SlicingCriteria sc = new SlicingCriteria(new MethodCallSiteInfo(plain, plain, -1), Collections.singleton(0));
		ObjectEventRecorder recorder = new ObjectEventRecorder(
				new ExceptionalUnitGraph(plain.getMethod().retrieveActiveBody()), sc, 0);
		// Index -1 gives the assigned local, n the n-th argument and 0 the base; for r.equals(r),
		// index 0 yields null.
		assertSame(s, recorder.getTargetValue(j.newAssignStmt(s, r_equals_r), -1));
		assertSame(r, recorder.getTargetValue(j.newInvokeStmt(s_equals_r), 1));
		assertSame(s, recorder.getTargetValue(j.newInvokeStmt(s_equals_r), 0));
		assertNull(recorder.getTargetValue(j.newInvokeStmt(r_equals_r), 0));

		// Swapping the static writer captures the failure log: asking for the definition of a bare
		// invoke statement returns null and writes the debug line with the APK name left by setup.
		CryptoAPIFinder.exception_writer = new StringWriter();
		assertNull(recorder.getTargetValue(j.newInvokeStmt(s_equals_r), -1));
		assertEquals("Debug Apk: " + CryptoAPIFinder.apk_name, CryptoAPIFinder.exception_writer.toString());
	}
}
