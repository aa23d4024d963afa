package com.pb.spectrum.api.persistence.graph.query;

import java.util.function.Function;

/**
 * A condition of a WHERE clause.
 */
public class Operator {

    final Function<Match, String> cypher;

    Operator(Function<Match, String> cypher) {
        this.cypher = cypher;
    }
}
