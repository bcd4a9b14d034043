/*
 * For one slicing criterion, builds the caller's unit graph with exceptional edges and runs one
 * ObjectEventRecorder per tracked parameter index, writing each history to the shared writer as a
 * line "Obj i: (m, id);(m, id);".
 */
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import main.slicer.backward.SlicingCriteria;

import soot.Body;
import soot.SootMethod;
import soot.toolkits.graph.ExceptionalUnitGraph;
import soot.toolkits.graph.UnitGraph;

public class IntraHistoryExtractor {

	public IntraHistoryExtractor(SlicingCriteria sc) throws IOException {
		CryptoAPIFinder.log.info("Record Histories for " + sc.toString());
		CryptoAPIFinder.writer.write("Record Histories for callsite " + sc.toString() + "----------------\n");
		SootMethod caller = sc.getMethodCallSiteInfo().getCaller().getMethod();
		Body b = caller.getActiveBody();
		UnitGraph graph = new ExceptionalUnitGraph(b);
		Set<Integer> params = sc.getParameters();
		for (Integer i : params) {
			ObjectEventRecorder eventRecorder = new ObjectEventRecorder(graph, sc, i);
			List<Event> history = eventRecorder.getHistory();
			CryptoAPIFinder.writer.write("Obj " + i + ": ");
			// Events are collected walking backward from the callsite, so reversing turns that
			// order around.
			for (Event e: Lists.reverse(history)) {
				CryptoAPIFinder.writer.write(e.toString() + ";");
			}
			CryptoAPIFinder.writer.write("\n");
		}
	}

}
