/*
 * Kinds of edges the legacy graph source puts into its graph.
 */
package kos.dc.server.service.qknow.netapi;

public enum EdgeType {
    INTERACTION
}
