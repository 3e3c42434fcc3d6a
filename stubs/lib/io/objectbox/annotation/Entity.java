package io.objectbox.annotation;

// Stand-in for ObjectBox's @Entity annotation: marks a class stored by the in-memory BoxStore.
public @interface Entity {
}
