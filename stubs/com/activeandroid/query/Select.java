// Stands in for ActiveAndroid's Select query: rows of one model's table, filtered by where clauses
// (joined with AND, their values passed to SQLite as bind arguments), grouped and ordered as given.
package com.activeandroid.query;

import android.database.Cursor;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.List;

/**
 * Lacks ActiveAndroid's column list, joins, having, limit and offset; from, where, groupBy and
 * orderBy stay on Select itself, whereas ActiveAndroid's from returns a separate From object that
 * carries them.
 */
public class Select {
    private Class<? extends Model> type;
    private String where;
    private final List<String> args = new ArrayList<>();
    private String groupBy;
    private String orderBy;

    public Select from(Class<? extends Model> type) {
        this.type = type;
        return this;
    }

    public Select where(String clause, Object... values) {
        where = (where == null ? "" : where + " AND ") + "(" + clause + ")";
        for (Object value : values) {
            args.add(value instanceof Boolean ? ((Boolean) value ? "1" : "0") : String.valueOf(value));
        }
        return this;
    }

    public Select groupBy(String groupBy) {
        this.groupBy = groupBy;
        return this;
    }

    public Select orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    public <T extends Model> List<T> execute() {
        return query(null);
    }

    public <T extends Model> T executeSingle() {
        List<T> rows = query("1");
        return rows.isEmpty() ? null : rows.get(0);
    }

    @SuppressWarnings("unchecked")
    private <T extends Model> List<T> query(String limit) {
        String table = Model.tableOf(type);
        Cursor cursor = ActiveAndroid.getDatabase().query(table, null, where, args.toArray(new String[0]), groupBy, null, orderBy, limit);
        List<T> rows = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                rows.add((T) Model.fromCursor(type, cursor));
            }
        } finally {
            cursor.close();
        }
        return rows;
    }

    void delete() {
        String table = Model.tableOf(type);
        ActiveAndroid.getDatabase().delete(table, where, args.toArray(new String[0]));
    }
}
