/*
 * Writes GML like the parent sink, but adds header lines that mark the output graph as a directed
 * multigraph.
 */
package kos.dc.netapi.utils;

import java.io.IOException;

import org.graphstream.stream.file.FileSinkGML;

public class FileSinkGMLDirectedMultigraph extends FileSinkGML {

	@Override
	protected void outputHeader() throws IOException {
		super.outputHeader();
		out.printf("multigraph 1%n");
		out.printf("directed 1%n");
	}
}
