/*
 * Declares the edge operations that the persistence layer offers, with no implementation here. A
 * vertex is named in one of three ways: by an entity object, by a class and its key, or by a label
 * with a key property name and value. Edge properties come as a trailing varargs list of
 * RelationshipProperty, so callers may leave them out.
 */
package com.pb.spectrum.api.persistence;

import com.pb.spectrum.api.persistence.graph.Direction;

import java.io.Serializable;
import java.util.List;

/**
 * Relates, unrelates, finds and counts edges between vertices, for entity objects, for class and
 * key, and for label and key.
 */
public interface RelationshipManager {

    /**
     * The source and target vertices are named by class and key, and any given properties go on
     * the new edge.
     */
    void relate(Class<?> fromType, Serializable fromKey, //
            String type, //
            Class<?> toType, Serializable toKey, RelationshipProperty... properties);

    void relate(Object fromEntity, String type, Object toEntity, RelationshipProperty... properties);

    void relate(String fromLabel, String fromKeyName, Object fromKey, //
            String type, //
            String toLabel, String toKeyName, Object toKey, RelationshipProperty... properties);

    void relate(String fromLabel, String fromKeyName, Object fromKey, //
            String type, //
            Object toEntity, RelationshipProperty... properties);

    void relate(Object fromEntity, String type, //
            String toLabel, String toKeyName, Object toKey, RelationshipProperty... properties);

    void unrelate(Class<?> fromType, Serializable fromKey, //
            String type, //
            Class<?> toType, Serializable toKey);

    void unrelate(String fromLabel, String fromKeyName, Object fromKey, //
            String type, //
            Object toEntity);

    void unrelate(Object fromEntity, String type, //
            String toLabel, String toKeyName, Object toKey);

    void unrelate(Object fromEntity, String type, Object toEntity);

    /**
     * No target is given here, only the source entity and the edge type.
     */
    void unrelate(Object fromEntity, String type);

    void unrelate(Class<?> fromType, Serializable fromKey, String type);

    /**
     * The direction is taken relative to the source vertex: OUTGOING, INCOMING or BOTH.
     */
    void unrelate(Class<?> fromType, Serializable fromKey, String type, Direction direction);

    void unrelate(Object entity, String type, Direction direction);

    void unrelate(String fromLabel, String fromKeyName, Object fromKey, String type);

    <T> ResultSet<T> findRelated(Object fromEntity, String type, Class<T> toType);

    <T> ResultSet<T> findRelated(Class<?> fromType, Serializable fromKey, String type, Class<T> toType);

    <T> ResultSet<T> findRelated(Class<?> fromType, Serializable fromKey, //
            String type, //
            Class<T> toType, //
            Direction direction);

    <T> ResultSet<T> findRelated(String fromLabel, String fromKeyName, Object fromKey, //
            String type, //
            Class<T> toType, Direction direction);

    /**
     * Unlike findRelated, this returns a list of strings instead of a ResultSet of entities, so no
     * entity class is needed for the target side.
     */
    List<String> findRelatedIds(String fromLabel, String fromKeyName, Object fromKey, //
            String type, //
            String toLabel, String toKeyName, Direction direction);

    /**
     * The source is given as a class with a String key, not as an entity.
     */
    long countRelated(Class<?> objType, String key, String type, Class<?> toType);

    /**
     * The target side is named only by a label string, not by a class.
     */
    long countRelated(Object entity, String type, String label);
}
