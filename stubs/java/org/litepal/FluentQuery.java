/* Stand-in for LitePal (org.litepal), which no registry serves: where(...).order(...).find(Class) as one parameterised query. */
package org.litepal;

import android.database.Cursor;

import org.litepal.crud.LitePalSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FluentQuery {
    private final String selection;
    private final String[] selectionArgs;
    private String orderBy;

    FluentQuery(String... conditions) {
        if (conditions == null || conditions.length == 0) {
            selection = null;
            selectionArgs = null;
        } else {
            selection = conditions[0];
            selectionArgs = Arrays.copyOfRange(conditions, 1, conditions.length);
        }
    }

    /**
     * e.g. "timestamp DESC"
     */
    public FluentQuery order(String column) {
        this.orderBy = column;
        return this;
    }

    public <T> List<T> find(Class<T> modelClass) {
        List<T> list = new ArrayList<>();
        try (Cursor cursor = LitePal.getDatabase().query(LitePal.tableName(modelClass), null, selection,
                selectionArgs, null, null, orderBy)) {
            while (cursor.moveToNext()) {
                list.add(LitePalSupport.fromCursor(cursor, modelClass));
            }
        }
        return list;
    }
}
