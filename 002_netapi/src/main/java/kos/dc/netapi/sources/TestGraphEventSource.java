/*
 * Emits a fixed two-step graph for tests. Step 1 adds nodes A and B with labels. Step 2 adds node
 * C and a directed edge from A to B. As a prototype bean, each lookup yields a fresh instance.
 */
package kos.dc.netapi.sources;

import java.util.Date;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("TestGraphEventSource")
@Scope("prototype")
public class TestGraphEventSource extends ReplayToSource {

	/**
	 * The date is ignored; every call emits the same events.
	 */
	@Override
	public void replayTo(Date date) {

		// -------------------------------------------------------------------------------
		// Erste Ausgabe (T1)
		// -------------------------------------------------------------------------------
		sendStepBegins(sourceId, 1.0);
		
		sendNodeAdded(sourceId, "A");
		sendNodeAttributeAdded(sourceId, "A", "label", "Node - A");
		sendNodeAdded(sourceId, "B");
		sendNodeAttributeAdded(sourceId, "B", "label", "Node - B");
		

		// -------------------------------------------------------------------------------
		// Zweite Ausgabe (T2)
		// -------------------------------------------------------------------------------
		sendStepBegins(sourceId, 2.0);
		// -------------------------------------------------------------------------------
		sendNodeAdded(sourceId, "C");
		sendNodeAttributeAdded(sourceId, "C", "label", "Node - C (T2)");
		
		// The edge refers to A and B from step 1, so a sink must still hold them.
		sendEdgeAdded(sourceId, "AB", "A", "B", true);

	}
	
	
}
