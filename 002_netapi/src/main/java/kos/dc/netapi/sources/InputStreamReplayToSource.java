package kos.dc.netapi.sources;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.graphstream.stream.SinkAdapter;
import org.graphstream.stream.file.FileSource;
import org.graphstream.stream.file.FileSourceDGS;

/**
 * Spielt einen DGS-Datenstrom bis zu einem Zeitpunkt ab.
 */
public class InputStreamReplayToSource extends ReplayToSource {

	private static Logger logger = LogManager.getLogger();
	private InputStream in;

	/**
	 * Setzt die Datei mit den Daten
	 * @param f Datei
	 * @throws IOException Fehlerbehandlung beim Zugriff auf die Datei
	 */
	public void setFile(File f) throws  IOException {
		// The stream opened here is closed at the end of replayTo.
		this.in = new FileInputStream(f);
	}
	
	/**
	 * Setzt den zu benutzenden InputStream mit daten
	 * @param in
	 */
	public void setInputStream(InputStream in) {
		this.in = in;
	}

	@Override
	public void replayTo(Date date) throws Exception {

		// Wichtig wegen "nextStep" darf auf keinen Fall null sein...
		Date effectiveBound = (date != null ? date : new Date(Long.MAX_VALUE));
		logger.info("effectiveBound: " + effectiveBound);
		// TODO: Über Mime-Type ermitteln?!
		FileSource source = new FileSourceDGS();
		source.addSink(this);

		// Haken setzen um Steps zu identifizieren - und so einen nextStep zu verhindern
		StepSink stepSink = new StepSink(source, effectiveBound.getTime());
		source.addSink(stepSink);

		try {

			source.begin(this.in);

			// The loop runs until the stream ends or the step last begun is later than the bound.
			// nextStep reads that step's events too; StepSink keeps them from this source's sinks.
			while (source.nextStep() && stepSink.step <= effectiveBound.getTime()) {
			}

		} finally {
			// Runs even on error: ends the source, detaches this sink and closes the stream.
			source.end();
			source.removeSink(this);
			in.close();
		}

	}

	/**
	 * 
	 * Von außen kann man sich nicht in den "stepBegins"-Event einklinken :-(
	 *
	 */
	class StepSink extends SinkAdapter {
		/**
		 * Keeps the values of the last stepBegins event seen.
		 */
		long timeId;
		double step;
		private FileSource source;
		private long bound;

		StepSink(FileSource source, long bound) {
			this.source = source;
			this.bound = bound;
		}

		@Override
		public void stepBegins(String sourceId, long timeId, double step) {
			this.timeId = timeId;
			this.step = step;
			if (step > bound) {
				source.removeSink(InputStreamReplayToSource.this);
			}
		}
	}

}
