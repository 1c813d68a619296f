// Stands in for ActiveAndroid's @Column: a Model field stored in the SQLite column of that name;
// unique columns get "UNIQUE ON CONFLICT <onUniqueConflict>", and the columns of one of uniqueGroups
// are unique together ("UNIQUE (a, b) ON CONFLICT <onUniqueConflicts>").
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
    /**
     * ActiveAndroid also has ROLLBACK, FAIL and IGNORE.
     */
    enum ConflictAction { ABORT, REPLACE }

    String name();

    boolean unique() default false;

    ConflictAction onUniqueConflict() default ConflictAction.ABORT;

    String[] uniqueGroups() default {};

    ConflictAction[] onUniqueConflicts() default {};
}
