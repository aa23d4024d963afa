package com.pb.spectrum.api.persistence.graph;

/**
 * Direction of an edge, relative to the source vertex.
 */
public enum Direction {
    OUTGOING, INCOMING, BOTH
}
