/*
 * Wraps the app's SQLite database, which holds a single messages table, and maps its rows to and
 * from DBItems. Each query or write opens the database and closes it before returning, so callers
 * get detached DBItems objects or plain numbers and never hold a cursor. The read methods fetch
 * columns by position 0 to 8, so SELECT * must return id, rid, type, message, time, parent, img,
 * fb and btn in the order onCreate defines. Rows with type below 10 are treated as received items
 * by lastPush and by the inbox's where clause.
 */
package com.prironix.micra;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHandler extends SQLiteOpenHelper {
	 
    // All Static variables
    // Database Version
    private static final int DATABASE_VERSION = 1;  
    // Old database name
    private static final String DATABASE_OLD = "databaseManager";
     
    // Messages table name
    private static final String TABLENAME = "messages";
     
    // Messages table column names
    private static final String KEY_ID = "id";
    private static final String KEY_RID = "rid";
    private static final String KEY_TYPE = "type";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_TIME = "time";
    private static final String KEY_PARENT = "parent";
    private static final String KEY_IMAGE = "img";
    private static final String KEY_FACEBOOK = "fb";
    private static final String KEY_BUTTON = "btn";
     
    public DatabaseHandler(Context context) {
        super(context, CommonUtilities.DATABASE_NAME, null, DATABASE_VERSION);
        // deleteDatabase returns true only when a database under the old name existed and was
        // removed. Only then is a private file with the current database name also deleted, so
        // later constructions skip that step.
        boolean success = context.deleteDatabase(DATABASE_OLD);
        if(success) {
        	context.deleteFile(CommonUtilities.DATABASE_NAME);
        }
    }
    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS lets MainActivity call onCreate directly on an already created database
        // without an error.
        String CREATE_MESSAGES_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLENAME + "("
                + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + KEY_RID + " INTEGER,"
        		+ KEY_TYPE + " INTEGER," + KEY_MESSAGE + " TEXT," + KEY_TIME + " INTEGER,"
                + KEY_PARENT + " INTEGER," + KEY_IMAGE + " TEXT," + KEY_FACEBOOK + " TEXT,"
                + KEY_BUTTON + " TEXT" + ")";
        db.execSQL(CREATE_MESSAGES_TABLE);
    }
     
    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLENAME);
         
        // Create tables again
        onCreate(db);
    }
     
    /**
     * All CRUD(Create, Read, Update, Delete) Operations
     */
    // Adding new item
    void addItems(DBItems item) {
        // The id is not put, so AUTOINCREMENT assigns it; the row id returned by insert is not
        // kept.
        SQLiteDatabase db = this.getWritableDatabase();
 
        ContentValues values = new ContentValues();
        values.put(KEY_RID, item.getRID()); 
        values.put(KEY_TYPE, item.getType());
        values.put(KEY_MESSAGE, item.getMessage());
        values.put(KEY_TIME, item.getTime());
        values.put(KEY_PARENT, item.getParent());
        values.put(KEY_IMAGE, item.getImg());
        values.put(KEY_FACEBOOK, item.getFacebook());
        values.put(KEY_BUTTON, item.getButton());
        db.insert(TABLENAME, null, values);
        db.close();
    }
     
    // Getting single item, null when none has the id
    DBItems getItem(int id) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLENAME, new String[] { KEY_ID,
        		KEY_RID, KEY_TYPE, KEY_MESSAGE, KEY_TIME, KEY_PARENT,
        		KEY_IMAGE, KEY_FACEBOOK, KEY_BUTTON }, KEY_ID + "=?",
                new String[] { String.valueOf(id) }, null, null, null, null);
        // An unknown id gives an empty cursor, so moveToFirst fails; both the cursor and the
        // database are closed before returning. Otherwise the cursor stays on the first row for
        // the reads below, and since id is the primary key, at most one row matches.
        if (cursor != null && !cursor.moveToFirst()) {
            cursor.close();
            db.close();
            return null;
        }
        // Integer columns are read back as text and parsed, so they must hold non-null numbers.
        DBItems item = new DBItems(Integer.parseInt(cursor.getString(0)), Integer.parseInt(cursor.getString(1)),
                Integer.parseInt(cursor.getString(2)), cursor.getString(3),
                Integer.parseInt(cursor.getString(4)),Integer.parseInt(cursor.getString(5)),
        		cursor.getString(6),cursor.getString(7),cursor.getString(8));
        // return item
        cursor.close();
        db.close();
        return item;
    }
     
    // Getting all items
    public List<DBItems> getAllItems() {
        List<DBItems> itemList = new ArrayList<DBItems>();
        // Select All Query
        String selectQuery = "SELECT * FROM " + TABLENAME;
 
        // Without ORDER BY, the rows come in whatever order SQLite returns them.
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
 
        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                DBItems item = new DBItems();
                item.setID(Integer.parseInt(cursor.getString(0)));
                item.setRID(Integer.parseInt(cursor.getString(1)));
                item.setType(Integer.parseInt(cursor.getString(2)));
                item.setMessage(cursor.getString(3));
                item.setTime(Integer.parseInt(cursor.getString(4)));
                item.setParent(Integer.parseInt(cursor.getString(5)));
                item.setImg(cursor.getString(6));
                item.setFacebook(cursor.getString(7));
                item.setButton(cursor.getString(8));
                itemList.add(item);
            } while (cursor.moveToNext());
        }
        cursor.close();
        // return item list
        db.close();
        return itemList;
    }
    
    // Getting items matching a raw where clause
    public List<DBItems> getWhereItems(String where) {
        List<DBItems> itemList = new ArrayList<DBItems>();
        // Select All Query
        String selectQuery = "SELECT * FROM " + TABLENAME + " where " + where;
 
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
 
        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                DBItems item = new DBItems();
                item.setID(Integer.parseInt(cursor.getString(0)));
                item.setRID(Integer.parseInt(cursor.getString(1)));
                item.setType(Integer.parseInt(cursor.getString(2)));
                item.setMessage(cursor.getString(3));
                item.setTime(Integer.parseInt(cursor.getString(4)));
                item.setParent(Integer.parseInt(cursor.getString(5)));
                item.setImg(cursor.getString(6));
                item.setFacebook(cursor.getString(7));
                item.setButton(cursor.getString(8));
                itemList.add(item);
            } while (cursor.moveToNext());
        }
        cursor.close();
        // return item list
        db.close();
        return itemList;
    }
 
    // Updating single item
    public int updateItem(DBItems item) {
        SQLiteDatabase db = this.getWritableDatabase();
 
        ContentValues values = new ContentValues();
        values.put(KEY_RID, item.getRID()); 
        values.put(KEY_TYPE, item.getType());
        values.put(KEY_MESSAGE, item.getMessage());
        values.put(KEY_TIME, item.getTime());
        values.put(KEY_PARENT, item.getParent());
        values.put(KEY_IMAGE, item.getImg());
        values.put(KEY_FACEBOOK, item.getFacebook());
        values.put(KEY_BUTTON, item.getButton());
 
        // updating row
        int ret = db.update(TABLENAME, values, KEY_ID + " = ?",
                new String[] { String.valueOf(item.getID()) });
        db.close();
        return ret;
    }
 
    // Deleting single item
    public void deleteItem(DBItems item) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Only the id picks the row; the item's other fields are ignored.
        db.delete(TABLENAME, KEY_ID + " = ?",
                new String[] { String.valueOf(item.getID()) });
        db.close();
    }
 
    // Getting item count
    public int getItemCount() {
        String countQuery = "SELECT  * FROM " + TABLENAME;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        // The count is the cursor's row count, so every row is selected just to be counted.
        int ret = cursor.getCount();
        cursor.close();
        // return count
        db.close();
        return ret;
    }
    
    // Checking whether an item with the given parent exists
    public Boolean isSend(String id) {
        // The id is bound as text through ?, so "5" finds rows whose parent is 5.
        String countQuery = "SELECT * FROM " + TABLENAME + " WHERE parent=?";
        SQLiteDatabase db = this.getReadableDatabase();
        // an unbound parameter is NULL, which matches no rows
        Cursor cursor = db.rawQuery(countQuery, id == null ? null : new String[] { id });
        int count = cursor.getCount();
        cursor.close();
        db.close();
        // return whether any rows matched
        if(count > 0) {
        	return true;
        }
        else {
        	return false;
        }
    }
    
    //getting last push
    public int lastPush() {
    	// Highest id among received rows (type below 10) is the last stored push; sent replies
    	// carry their parent's older rid. Returns 0 when no push is stored.
    	String Query = "SELECT " + KEY_RID + " FROM " + TABLENAME + " where " + KEY_TYPE + "<10 order by " + KEY_ID + " desc limit 1";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(Query, null);
        int ret = 0;
        // If the newest received row has rid 42, this returns 42; MainActivity appends that number
        // to its last-push request.
        if (cursor.moveToFirst()) {
            ret = Integer.parseInt(cursor.getString(0));
        }
        cursor.close();
        // return last rid
        db.close();
        return ret;
    }
}
