package com.pb.spectrum.platform.server.common.persistence.core.metadata.field;

import com.pb.spectrum.api.persistence.PersistenceException;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

/**
 * The @Id field of a node entity: one column holding the key itself.
 */
public class KeyPersistentField extends PersistentField {

    public KeyPersistentField(Field field) {
        super(field);
    }

    public Serializable get(Object entity) {
        return (Serializable) read(this, entity);
    }

    public boolean isComposite() {
        return false;
    }

    public List<String> getColumnNames() {
        return Collections.singletonList(getColumnName());
    }

    /**
     * One value per column, in the order of getColumnNames().
     */
    public List<Serializable> getKeyValues(Serializable key) {
        return Collections.singletonList(key);
    }

    static Object read(PersistentField field, Object instance) {
        try {
            return field.getField().get(instance);
        } catch (IllegalAccessException e) {
            throw new PersistenceException(e);
        }
    }
}
