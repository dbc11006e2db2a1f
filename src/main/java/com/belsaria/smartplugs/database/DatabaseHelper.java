/*
 * Stores plugs as rows of one SQLite table and gives the rest of the app column-level reads and
 * writes keyed by the row's _id. The schema is built once in onCreate from SQL statements held in
 * a raw XML resource. Getters run a query per call and fall back to a caller-supplied default when
 * no row matches, while setters update a single column. insertOrUpdatePlug matches rows by their
 * uuid column, so the same device found again updates its row instead of adding one. One helper
 * per process is shared through getInstance.
 */
package com.belsaria.smartplugs.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.belsaria.smartplugs.R;
import com.belsaria.smartplugs.objects.Plug;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class DatabaseHelper extends SQLiteOpenHelper {
  private static final String TAG = DatabaseHelper.class.getSimpleName();

  private static final String DATABASE_NAME = "database.sqlite";
  private static final int DATABASE_VERSION = 1;

  private static final String TABLE_PLUGS = "plugs";

  /**
   * Created on the first getInstance call and reused afterwards. It holds the application context,
   * so no activity is kept alive by it.
   */
  private static DatabaseHelper sInstance;
  private final Context context;

  /**
   * Synchronized so two threads making the first call cannot each build a helper.
   */
  public static synchronized DatabaseHelper getInstance(Context context) {
    if (sInstance == null) {
      sInstance = new DatabaseHelper(context.getApplicationContext());
    }
    return sInstance;
  }

  private DatabaseHelper(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
    this.context = context;
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    try {
      // Each <statement> element's first child text is run as one SQL statement. Any parse or SQL
      // failure is thrown on, so the creation is rolled back and no version is recorded.
      InputStream in = context.getResources().openRawResource(R.raw.sql);

      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      Document doc = factory.newDocumentBuilder().parse(in, null);
      in.close();

      NodeList statements = doc.getElementsByTagName("statement");
      for (int i = 0; i < statements.getLength(); i++) {
        String s = statements.item(i).getChildNodes().item(0).getNodeValue();
        db.execSQL(s);
      }
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
  }

  /** Plugs **/

  public Cursor getPlugs(String orderBy) {
    // All columns are returned, and orderBy is used as the SQL ORDER BY text. A null orderBy
    // leaves the order to the database. The caller must close the cursor.
    return getReadableDatabase().query(TABLE_PLUGS, null, null, null, null, null, orderBy);
  }

  public Plug getPlug(long id) {
    return new Plug(context, id);
  }

  /**
   * The loop keeps the value from the last matching row. When no row has this _id, defaultValue
   * comes back unchanged, e.g. id 42 with no row and default null returns null.
   */
  public String getPlugString(long id, String columnName, String defaultValue) {
    String s = defaultValue;
    Cursor cursor = getReadableDatabase().query(TABLE_PLUGS, null, "_id = ?", new String[] {String.valueOf(id)}, null, null, null);
    while (cursor.moveToNext()) {
      s = cursor.getString(cursor.getColumnIndex(columnName));
    }
    cursor.close();

    return s;
  }

  public int getPlugInt(long id, String columnName, int defaultValue) {
    int i = defaultValue;
    Cursor cursor = getReadableDatabase().query(TABLE_PLUGS, null, "_id = ?", new String[] {String.valueOf(id)}, null, null, null);
    while (cursor.moveToNext()) {
      i = cursor.getInt(cursor.getColumnIndex(columnName));
    }
    cursor.close();

    return i;
  }

  /**
   * Booleans are stored as integers and only 1 reads as true, so a stored 2 reads false. The
   * default is mapped to 1 or 0 first, so a missing row with default true still returns true.
   */
  public boolean getPlugBoolean(long id, String columnName, boolean defaultValue) {
    return getPlugInt(id, columnName, defaultValue ? 1 : 0) == 1;
  }

  public long getPlugsCount() {
    return DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE_PLUGS);
  }

  /**
   * Only updates an existing row. If no row has this id, nothing is written and no error is
   * raised.
   */
  public void setPlugString(long id, String columnName, String value) {
    ContentValues values = new ContentValues();
    values.put(columnName, value);

    getWritableDatabase().update(TABLE_PLUGS, values, "_id = ?", new String[] {String.valueOf(id)});
  }

  public void setPlugInt(long id, String columnName, int value) {
    ContentValues values = new ContentValues();
    values.put(columnName, value);

    getWritableDatabase().update(TABLE_PLUGS, values, "_id = ?", new String[] {String.valueOf(id)});
  }

  public void updatePlug(long id, ContentValues values) {
    getWritableDatabase().update(TABLE_PLUGS, values, "_id = ?", new String[] {String.valueOf(id)});
  }

  /**
   * With CONFLICT_IGNORE, a row that breaks a table constraint is skipped and -1 is returned
   * instead of an exception.
   */
  public long insertPlug(ContentValues values) {
    return getWritableDatabase().insertWithOnConflict(TABLE_PLUGS, null, values, SQLiteDatabase.CONFLICT_IGNORE);
  }

  /**
   * Looks the row up by the "uuid" entry of values and returns the first match's _id, or -1 when
   * none matches. The cursor is closed on both paths.
   */
  public long getId(ContentValues values) {
    Cursor cursor = getReadableDatabase().query(TABLE_PLUGS, new String[]{"_id"}, "uuid = ?", new String[]{values.getAsString("uuid")}, null, null, null, null);

    long id;

    if (cursor.moveToFirst()) {
      id = cursor.getLong(cursor.getColumnIndex("_id"));
      cursor.close();
    }
    else {
      cursor.close();
      id = -1;
    }

    return id;
  }

  /**
   * -1 from getId means the uuid is new, so the row is inserted and its new rowid returned.
   * Otherwise every column in values overwrites the existing row, whose id is returned. An insert
   * skipped by a conflict also yields -1.
   */
  public long insertOrUpdatePlug(ContentValues values) {
    long id = getId(values);

    if (id == -1) {
      id = insertPlug(values);
    }
    else {
      updatePlug(id, values);
    }

    return id;
  }

  /**
   * Returns the number of rows deleted. For ids {4, 9} the clause is "_id IN (?, ?)" with
   * arguments {"4", "9"}, so the ids are bound rather than pasted into the SQL.
   */
  public long removePlugs(long[] ids) {
    SQLiteDatabase db = getWritableDatabase();
    return db.delete(TABLE_PLUGS, "_id IN (" + getInClause(ids.length) + ")", getStringIds(ids));
  }

  /**
   * Builds count placeholders separated by ", ", e.g. count 3 gives "?, ?, ?"; it must match the
   * length of the argument array.
   */
  private String getInClause(int count) {
    String s = "";
    for (int i = 0; i < count; i++) {
      if (i > 0) {
        s += ", ";
      }
      s += "?";
    }

    return s;
  }

  /**
   * Selection arguments are bound as strings, so each id is converted in the same order as the
   * placeholders.
   */
  private String[] getStringIds(long[] ids) {
    String[] s = new String[ids.length];

    for (int i = 0; i < ids.length; i++) {
      s[i] = String.valueOf(ids[i]);
    }

    return s;
  }
}
