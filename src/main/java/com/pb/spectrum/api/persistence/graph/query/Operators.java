/*
 * Builds WHERE conditions that write their text only when applied to a statement, so values become
 * parameters left to right.
 */
package com.pb.spectrum.api.persistence.graph.query;

import java.util.Arrays;
import java.util.stream.Collectors;

public class Operators {

    public static Operator eq(Operand left, Operand right) {
        return new Operator(statement -> left.cypher.apply(statement) + " = " + right.cypher.apply(statement));
    }

    public static Operator and(Operator... operators) {
        // Joins the conditions with AND and no parentheses; two equalities give 'a.x = $p0 AND b.y
        // = $p1'.
        return new Operator(statement -> Arrays.stream(operators) //
                .map(operator -> operator.cypher.apply(statement)).collect(Collectors.joining(" AND ")));
    }
}
