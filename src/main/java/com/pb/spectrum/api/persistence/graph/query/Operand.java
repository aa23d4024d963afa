package com.pb.spectrum.api.persistence.graph.query;

import java.util.function.Function;

/**
 * One side of a comparison: a vertex's property or a value passed as a parameter.
 */
public class Operand {

    final Function<Match, String> cypher;

    Operand(Function<Match, String> cypher) {
        this.cypher = cypher;
    }
}
