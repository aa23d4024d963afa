package com.pb.spectrum.api.persistence.graph.query;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * One path pattern of a MATCH clause. Its parts are written when the statement takes it, so
 * that its values become that statement's parameters.
 */
public class Criteria {

    protected final List<Function<Match, String>> parts = new ArrayList<>();

    public static VertexCriteria match(String alias, String... labels) {
        return new VertexCriteria(alias, labels);
    }

    String toCypher(Match statement) {
        return parts.stream().map(part -> part.apply(statement)).collect(Collectors.joining());
    }
}
