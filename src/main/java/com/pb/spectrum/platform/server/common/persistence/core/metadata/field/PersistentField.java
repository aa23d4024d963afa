package com.pb.spectrum.platform.server.common.persistence.core.metadata.field;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A persisted field, stored as the vertex property named after it.
 */
public class PersistentField {

    private final Field field;

    public PersistentField(Field field) {
        field.setAccessible(true);
        this.field = field;
    }

    /**
     * The non-static, non-transient fields declared by the type.
     */
    public static List<PersistentField> persistentFields(Class<?> type) {
        return Arrays.stream(type.getDeclaredFields()) //
                .filter(field -> (field.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0) //
                .map(PersistentField::new).collect(Collectors.toList());
    }

    public Field getField() {
        return field;
    }

    public String getColumnName() {
        return field.getName();
    }
}
