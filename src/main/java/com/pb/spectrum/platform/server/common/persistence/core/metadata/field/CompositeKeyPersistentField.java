package com.pb.spectrum.platform.server.common.persistence.core.metadata.field;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

/**
 * An @Id field whose type is a key class of several fields; each of them is a column of the key.
 */
public class CompositeKeyPersistentField extends KeyPersistentField {

    private final List<PersistentField> persistentFields;

    public CompositeKeyPersistentField(Field field) {
        super(field);
        persistentFields = persistentFields(field.getType());
    }

    public List<PersistentField> getPersistentFields() {
        return persistentFields;
    }

    @Override
    public boolean isComposite() {
        return true;
    }

    @Override
    public List<String> getColumnNames() {
        return persistentFields.stream().map(PersistentField::getColumnName).collect(Collectors.toList());
    }

    @Override
    public List<Serializable> getKeyValues(Serializable key) {
        return persistentFields.stream().map(field -> (Serializable) read(field, key)).collect(Collectors.toList());
    }
}
