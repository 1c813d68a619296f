// Stands in for ActiveAndroid's Delete query: removes the rows of one model's table that match the
// where clauses (same rules as Select).
package com.activeandroid.query;

import com.activeandroid.Model;

public class Delete {
    private final Select select = new Select();

    public Delete from(Class<? extends Model> type) {
        select.from(type);
        return this;
    }

    public Delete where(String clause, Object... values) {
        select.where(clause, values);
        return this;
    }

    public void execute() {
        select.delete();
    }
}
