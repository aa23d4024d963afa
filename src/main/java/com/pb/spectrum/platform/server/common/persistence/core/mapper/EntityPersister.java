/*
 * Builds an entity from a vertex by reflection. It creates an instance through the no-argument
 * constructor, then walks the type's persistent fields and copies each one from the vertex
 * property named by its column. A composite key field goes through the same routine again, applied
 * to the key class and reading its columns from the same flat property map. Numbers are narrowed
 * to the field's declared number type before they are set.
 */
package com.pb.spectrum.platform.server.common.persistence.core.mapper;

import com.pb.spectrum.api.persistence.PersistenceException;
import com.pb.spectrum.api.persistence.graph.Vertex;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.field.CompositeKeyPersistentField;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.field.PersistentField;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.NodeEntityPersistentType;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;

/**
 * Turns a vertex into an instance of a node entity type.
 */
public class EntityPersister {

    private final NodeEntityPersistentType persistentType;

    public EntityPersister(NodeEntityPersistentType persistentType) {
        this.persistentType = persistentType;
    }

    /**
     * Each field is set from the vertex property of its column name; a composite key is built from
     * the properties of its columns.
     */
    public Object load(Vertex vertex) {
        return load(persistentType.getType(), persistentType.getPersistentFields(), vertex.getProperties());
    }

    private static Object load(Class<?> type, List<PersistentField> fields, Map<String, Object> properties) {
        try {
            // A declared no-argument constructor is required; if it is missing,
            // NoSuchMethodException is wrapped as a PersistenceException.
            Constructor<?> constructor = type.getDeclaredConstructor();
            // Lets private constructors be used as well.
            constructor.setAccessible(true);
            Object instance = constructor.newInstance();
            for (PersistentField field : fields) {
                Class<?> fieldType = field.getField().getType();
                // Key class columns are read from the vertex's own properties; for example, key
                // fields a and b come from properties a and b.
                Object value = field instanceof CompositeKeyPersistentField //
                        ? load(fieldType, ((CompositeKeyPersistentField) field).getPersistentFields(), properties) //
                        : convert(properties.get(field.getColumnName()), fieldType);
                // A missing property leaves the field at its constructor default, which also keeps
                // null out of primitive fields.
                if (value != null) {
                    field.getField().set(instance, value);
                }
            }
            return instance;
        } catch (ReflectiveOperationException e) {
            // Wraps constructor and field-access failures; a value of the wrong type passed to set
            // raises IllegalArgumentException instead, which is not caught here.
            throw new PersistenceException(e);
        }
    }

    /**
     * The graph keeps whole numbers as long and others as double: they become the field's number
     * type.
     */
    private static Object convert(Object value, Class<?> type) {
        // Values that are not numbers, including null and strings, pass through unchanged.
        if (!(value instanceof Number)) {
            return value;
        }
        Number number = (Number) value;
        if (type == int.class || type == Integer.class) {
            // intValue truncates: a Long of 2^32 + 5 becomes 5, and a Double of 3.9 becomes 3.
            return number.intValue();
        }
        if (type == long.class || type == Long.class) {
            return number.longValue();
        }
        if (type == short.class || type == Short.class) {
            return number.shortValue();
        }
        if (type == byte.class || type == Byte.class) {
            return number.byteValue();
        }
        if (type == float.class || type == Float.class) {
            return number.floatValue();
        }
        if (type == double.class || type == Double.class) {
            return number.doubleValue();
        }
        // Other field types, such as Object or BigDecimal, get the value exactly as the graph
        // returned it.
        return value;
    }
}
