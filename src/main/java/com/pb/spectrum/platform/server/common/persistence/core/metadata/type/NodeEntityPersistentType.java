/*
 * Reads a node entity class's persistent fields once, at construction. It then swaps the @Id
 * field, if there is one, for a key field object in the same list position, so EntityPersister
 * meets the key in field order.
 */
package com.pb.spectrum.platform.server.common.persistence.core.metadata.type;

import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.field.CompositeKeyPersistentField;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.field.KeyPersistentField;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.field.PersistentField;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Metadata of a @NodeEntity class: its persistent fields and the @Id field among them.
 */
public class NodeEntityPersistentType extends PersistentType {

    private final List<PersistentField> persistentFields;
    private KeyPersistentField keyPersistentField;

    public NodeEntityPersistentType(Class<?> type) {
        super(type);
        persistentFields = PersistentField.persistentFields(type);
        for (int i = 0; i < persistentFields.size(); i++) {
            Field field = persistentFields.get(i).getField();
            if (field.isAnnotationPresent(Id.class)) {
                Class<?> keyType = field.getType();
                // Primitives and JDK types such as Long or String make single-column keys; any
                // other type is treated as a key class whose fields are the columns.
                keyPersistentField = keyType.isPrimitive() || keyType.getName().startsWith("java.") //
                        ? new KeyPersistentField(field) : new CompositeKeyPersistentField(field);
                // Replacing by index keeps the field order; if there are several @Id fields, each
                // is replaced, but only the last one is kept as the key.
                persistentFields.set(i, keyPersistentField);
            }
        }
    }

    public List<PersistentField> getPersistentFields() {
        return persistentFields;
    }

    /**
     * The @Id field, or null when the class has none.
     */
    public KeyPersistentField getKeyPersistentField() {
        return keyPersistentField;
    }
}
