/* Stand-in for LitePal (org.litepal), which no registry serves: base of a model stored as one row of its class's table. */
package org.litepal.crud;

import android.content.ContentValues;
import android.database.Cursor;

import org.litepal.LitePal;

import java.lang.reflect.Field;

public class LitePalSupport {
    /** row id, 0 while not saved */
    private transient long baseObjId;

    public long getBaseObjId() {
        return baseObjId;
    }

    public boolean isSaved() {
        return baseObjId > 0;
    }

    /**
     * Inserts the row, or updates it when this object was saved or loaded before.
     */
    public boolean save() {
        try {
            ContentValues values = new ContentValues();
            for (Field field : LitePal.columnFields(getClass())) {
                putValue(values, field.getName().toLowerCase(), field.get(this));
            }
            String table = LitePal.tableName(getClass());
            if (isSaved()) {
                return LitePal.getDatabase().update(table, values, "id = ?", new String[]{String.valueOf(baseObjId)}) == 1;
            }
            long id = LitePal.getDatabase().insert(table, null, values);
            if (id == -1) {
                return false;
            }
            baseObjId = id;
            return true;
        } catch (IllegalAccessException e) {
            return false;
        }
    }

    /**
     * Deletes this object's row; returns the number of rows deleted.
     */
    public int delete() {
        if (!isSaved()) {
            return 0;
        }
        int rows = LitePal.getDatabase().delete(LitePal.tableName(getClass()), "id = ?", new String[]{String.valueOf(baseObjId)});
        baseObjId = 0;
        return rows;
    }

    private static void putValue(ContentValues values, String column, Object value) {
        if (value == null) {
            values.putNull(column);
        } else if (value instanceof String) {
            values.put(column, (String) value);
        } else if (value instanceof Boolean) {
            values.put(column, (Boolean) value ? 1 : 0);
        } else if (value instanceof Float || value instanceof Double) {
            values.put(column, ((Number) value).doubleValue());
        } else {
            values.put(column, ((Number) value).longValue());
        }
    }

    /** one loaded row; used by LitePal's queries */
    public static <T> T fromCursor(Cursor cursor, Class<T> modelClass) {
        try {
            T model = modelClass.getDeclaredConstructor().newInstance();
            // columnFields leaves out a field named id, so such a field is never filled with the
            // row id here, while LitePal itself fills a model's id field when it loads or saves
            // the row.
            for (Field field : LitePal.columnFields(modelClass)) {
                int index = cursor.getColumnIndex(field.getName().toLowerCase());
                if (index < 0 || cursor.isNull(index)) {
                    continue;
                }
                Class<?> type = field.getType();
                if (type == String.class) {
                    field.set(model, cursor.getString(index));
                } else if (type == int.class || type == Integer.class) {
                    field.set(model, cursor.getInt(index));
                } else if (type == long.class || type == Long.class) {
                    field.set(model, cursor.getLong(index));
                } else if (type == short.class || type == Short.class) {
                    field.set(model, cursor.getShort(index));
                } else if (type == boolean.class || type == Boolean.class) {
                    field.set(model, cursor.getInt(index) != 0);
                } else if (type == float.class || type == Float.class) {
                    field.set(model, cursor.getFloat(index));
                } else {
                    field.set(model, cursor.getDouble(index));
                }
            }
            ((LitePalSupport) model).baseObjId = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
            return model;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot build " + modelClass.getName(), e);
        }
    }
}
