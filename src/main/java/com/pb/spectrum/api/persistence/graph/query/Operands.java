/*
 * Builds operands: a property reference written as alias.key, or a value that becomes a parameter
 * when written.
 */
package com.pb.spectrum.api.persistence.graph.query;

public class Operands {

    public static Operand field(String alias, String key) {
        return new Operand(statement -> alias + "." + key);
    }

    public static Operand value(Object value) {
        return new Operand(statement -> statement.parameter(value));
    }
}
