/*
 * Supplies the Graph that queries and commands run against.
 */
package com.pb.spectrum.api.persistence.graph;

public interface GraphProvider {

    Graph getGraph();
}
