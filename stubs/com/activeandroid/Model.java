// Stands in for ActiveAndroid's Model: a row of the table named by the class's @Table, with an
// "Id" INTEGER PRIMARY KEY AUTOINCREMENT column and one column per @Column field (whole numbers and
// booleans as INTEGER, floating point as REAL, Strings as TEXT, Maps and Lists as JSON TEXT).
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rows are read and written straight through SQLite with no entity cache, unlike ActiveAndroid,
 * which keeps loaded models in a cache by id. save returns nothing here, while ActiveAndroid's
 * save returns the row id.
 */
public abstract class Model {
    private Long id;

    public final Long getId() {
        return id;
    }

    /** Updates this model's row, or inserts a new one when it has none. */
    public final void save() {
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        String table = tableOf(getClass());
        ContentValues values = new ContentValues();
        try {
            for (Field field : columns(getClass())) {
                put(values, field.getAnnotation(Column.class).name(), field.get(this));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        if (id == null || db.update(table, values, "Id = ?", new String[]{id.toString()}) == 0) {
            id = db.insertOrThrow(table, null, values);
        }
    }

    public final void delete() {
        ActiveAndroid.getDatabase().delete(tableOf(getClass()), "Id = ?", new String[]{String.valueOf(id)});
    }

    /** For the stub's query classes: the table name, creating the table on first use. */
    public static String tableOf(Class<? extends Model> type) {
        String name = type.getAnnotation(Table.class).name();
        synchronized (ActiveAndroid.class) {
            if (ActiveAndroid.createdTables.add(type)) {
                StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(name)
                        .append(" (Id INTEGER PRIMARY KEY AUTOINCREMENT");
                Map<String, List<String>> groups = new LinkedHashMap<>();
                Map<String, Column.ConflictAction> actions = new HashMap<>();
                for (Field field : columns(type)) {
                    Column column = field.getAnnotation(Column.class);
                    sql.append(", ").append(column.name()).append(' ').append(sqlType(field.getType()));
                    if (column.unique()) {
                        sql.append(" UNIQUE ON CONFLICT ").append(column.onUniqueConflict().name());
                    }
                    for (int i = 0; i < column.uniqueGroups().length; i++) {
                        groups.computeIfAbsent(column.uniqueGroups()[i], g -> new ArrayList<>()).add(column.name());
                        actions.put(column.uniqueGroups()[i], column.onUniqueConflicts()[i]);
                    }
                }
                for (Map.Entry<String, List<String>> group : groups.entrySet()) {
                    sql.append(", UNIQUE (").append(String.join(", ", group.getValue())).append(") ON CONFLICT ")
                            .append(actions.get(group.getKey()).name());
                }
                ActiveAndroid.getDatabase().execSQL(sql.append(')').toString());
            }
        }
        return name;
    }

    /** For the stub's query classes: a model built from the cursor's current row. */
    public static <T extends Model> T fromCursor(Class<T> type, Cursor cursor) {
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            T model = constructor.newInstance();
            ((Model) model).id = cursor.getLong(cursor.getColumnIndexOrThrow("Id"));
            for (Field field : columns(type)) {
                int index = cursor.getColumnIndexOrThrow(field.getAnnotation(Column.class).name());
                if (!cursor.isNull(index)) {
                    field.set(model, read(cursor, index, field));
                } else if (!field.getType().isPrimitive()) {
                    field.set(model, null);
                }
            }
            return model;
        } catch (ReflectiveOperationException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<Field> columns(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = type; c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(Column.class)) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    private static boolean isWhole(Class<?> t) {
        return t == long.class || t == Long.class || t == int.class || t == Integer.class
                || t == boolean.class || t == Boolean.class;
    }

    private static boolean isReal(Class<?> t) {
        return t == double.class || t == Double.class || t == float.class || t == Float.class;
    }

    private static String sqlType(Class<?> t) {
        return isWhole(t) ? "INTEGER" : isReal(t) ? "REAL" : "TEXT";
    }

    private static void put(ContentValues values, String name, Object value) {
        if (value == null) {
            values.putNull(name);
        } else if (value instanceof Boolean) {
            values.put(name, (Boolean) value ? 1L : 0L);
        } else if (value instanceof Double || value instanceof Float) {
            values.put(name, ((Number) value).doubleValue());
        } else if (value instanceof Number) {
            values.put(name, ((Number) value).longValue());
        } else if (value instanceof Map) {
            values.put(name, new JSONObject((Map<?, ?>) value).toString());
        } else if (value instanceof List) {
            values.put(name, new JSONArray((List<?>) value).toString());
        } else {
            values.put(name, value.toString());
        }
    }

    private static Object read(Cursor cursor, int index, Field field) throws JSONException {
        Class<?> t = field.getType();
        if (t == long.class || t == Long.class) {
            return cursor.getLong(index);
        } else if (t == int.class || t == Integer.class) {
            return cursor.getInt(index);
        } else if (t == boolean.class || t == Boolean.class) {
            return cursor.getLong(index) != 0;
        } else if (t == double.class || t == Double.class) {
            return cursor.getDouble(index);
        } else if (t == float.class || t == Float.class) {
            return cursor.getFloat(index);
        } else if (Map.class.isAssignableFrom(t)) {
            JSONObject json = new JSONObject(cursor.getString(index));
            HashMap<String, String> map = new HashMap<>();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, json.getString(key));
            }
            return map;
        } else if (List.class.isAssignableFrom(t)) {
            JSONArray json = new JSONArray(cursor.getString(index));
            boolean longs = ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0] == Long.class;
            ArrayList<Object> list = new ArrayList<>();
            for (int i = 0; i < json.length(); i++) {
                list.add(longs ? (Object) json.getLong(i) : json.get(i));
            }
            return list;
        }
        return cursor.getString(index);
    }
}
