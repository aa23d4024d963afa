package com.pb.spectrum.api.persistence.graph.query;

import java.util.Map;

/**
 * A Cypher statement and the values of its parameters.
 */
public interface GraphStatement {

    String getText();

    Map<String, Object> getParameters();
}
