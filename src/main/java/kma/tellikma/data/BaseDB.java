/*
 * Base SQLite helper that supplies null-tolerant column readers to subclasses. Each reader looks
 * up the column by name and checks it for SQL NULL. The plain variants return 0, 0.0 or "" when
 * the column is missing or NULL, and the *Null variants return null in those cases. This lets
 * callers tell "absent" apart from a stored zero. The lifecycle callbacks do nothing here, so
 * schema creation and migration are left to whatever opens the database.
 */
package kma.tellikma.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BaseDB extends SQLiteOpenHelper {

    public BaseDB(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    /**
     * The base helper's default reaction to a lower requested version is to throw. This empty
     * override lets opening at a lower version go ahead without any schema change.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    protected long getLong(Cursor cursor, String fieldName) {
        // getColumnIndex returns -1 for an unknown column name. The guard turns that case into the
        // default value instead of letting the cursor throw.
        int fieldIndex = cursor.getColumnIndex(fieldName);
        return fieldIndex >= 0 && !cursor.isNull(fieldIndex)
                ? cursor.getLong(fieldIndex) : 0;
    }

    protected Long getLongNull(Cursor cursor, String fieldName) {
        int fieldIndex = cursor.getColumnIndex(fieldName);
        return fieldIndex >= 0 && !cursor.isNull(fieldIndex)
                ? cursor.getLong(fieldIndex) : null;
    }

    protected int getInt(Cursor cursor, String fieldName) {
        int fieldIndex = cursor.getColumnIndex(fieldName);
        return fieldIndex >= 0 && !cursor.isNull(fieldIndex)
                ? cursor.getInt(fieldIndex) : 0;
    }

    protected Integer getIntNull(Cursor cursor, String fieldName) {
        int fieldIndex = cursor.getColumnIndex(fieldName);
        return fieldIndex >= 0 && !cursor.isNull(fieldIndex)
                ? cursor.getInt(fieldIndex) : null;
    }

    protected double getDouble(Cursor cursor, String fieldName) {
        int fieldIndex = cursor.getColumnIndex(fieldName);
        return fieldIndex >= 0 && !cursor.isNull(fieldIndex)
                ? cursor.getDouble(fieldIndex) : 0;
    }

    protected Double getDoubleNull(Cursor cursor, String fieldName) {
        int fieldIndex = cursor.getColumnIndex(fieldName);
        return fieldIndex >= 0 && !cursor.isNull(fieldIndex)
                ? cursor.getDouble(fieldIndex) : null;
    }

    protected String getString(Cursor cursor, String fieldName) {
        int fieldIndex = cursor.getColumnIndex(fieldName);
        return fieldIndex >= 0 && !cursor.isNull(fieldIndex)
                ? cursor.getString(fieldIndex) : "";
    }

    protected String getStringNull(Cursor cursor, String fieldName) {
        int fieldIndex = cursor.getColumnIndex(fieldName);
        return fieldIndex >= 0 && !cursor.isNull(fieldIndex)
                ? cursor.getString(fieldIndex) : null;
    }

    /**
     * Only a stored value of exactly 1 gives TRUE; 0, 2 or any other number gives FALSE. The
     * column is looked up a second time inside getInt, but the NULL check has already happened
     * here.
     */
    protected Boolean getBoolNull(Cursor cursor, String fieldName) {
        int fieldIndex = cursor.getColumnIndex(fieldName);
        return fieldIndex >= 0 && !cursor.isNull(fieldIndex)
                ? (getInt(cursor, fieldName) == 1) : null;
    }
}
