/*
 * Builds Cypher text in the order of method calls, starting from the MATCH patterns, and gathers
 * values as numbered parameters. Patterns, WHERE conditions and edge properties are written by
 * functions that call back into parameter(), so parameter names follow the order in which the text
 * is appended.
 */
package com.pb.spectrum.api.persistence.graph.query;

import com.pb.spectrum.api.persistence.graph.Edge;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * A statement that starts with MATCH; each method adds its clause and returns this statement.
 */
public class Match implements GraphStatement {

    private final StringBuilder text = new StringBuilder("MATCH ");
    private final Map<String, Object> parameters = new LinkedHashMap<>();

    Match(Criteria... criteria) {
        // Each pattern writes itself here, registering its values as parameters of this statement
        // before any later clause does.
        text.append(Arrays.stream(criteria).map(pattern -> pattern.toCypher(this)).collect(Collectors.joining(", ")));
    }

    public Match where(Operator operator) {
        return clause("WHERE", operator.cypher.apply(this));
    }

    public Match with(Result... results) {
        return clause("WITH", results);
    }

    public Match merge(String fromAlias, String edgeAlias, String toAlias, Edge edge) {
        // Edge properties also become parameters; for example, after $p0 and $p1 already exist,
        // one property is written as {key: $p2}.
        return clause("MERGE", "(" + fromAlias + ")-[" + edgeAlias + ":" + edge.getType() //
                + properties(Arrays.asList(edge.getProperties())) + "]->(" + toAlias + ")");
    }

    public Match delete(boolean detach, Result... results) {
        return clause(detach ? "DETACH DELETE" : "DELETE", results);
    }

    public Match returnValue(Result... results) {
        return clause("RETURN", results);
    }

    @Override
    public String getText() {
        return text.toString();
    }

    @Override
    public Map<String, Object> getParameters() {
        return parameters;
    }

    /**
     * Adds the value as a new parameter of this statement and returns its reference.
     */
    String parameter(Object value) {
        // Each name comes from the current count, so values get $p0, $p1 and so on; entries are
        // never removed, so no name repeats.
        String name = "p" + parameters.size();
        parameters.put(name, value);
        return "$" + name;
    }

    /**
     * An empty list writes nothing; on a fresh statement, properties name and age give ' {name:
     * $p0, age: $p1}'.
     */
    String properties(List<Property> properties) {
        return properties.isEmpty() ? "" : properties.stream() //
                .map(property -> property.getKey() + ": " + parameter(property.getValue())) //
                .collect(Collectors.joining(", ", " {", "}"));
    }

    private Match clause(String keyword, Result... results) {
        return clause(keyword, Arrays.stream(results).map(Result::toString).collect(Collectors.joining(", ")));
    }

    private Match clause(String keyword, String body) {
        // Clauses are separated by one space and appended in call order, with no check on their
        // sequence.
        text.append(' ').append(keyword).append(' ').append(body);
        return this;
    }
}
