package com.dalmeria.studio.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteProgram;
import android.database.sqlite.SQLiteQuery;
import android.database.sqlite.SQLiteStatement;

import com.dalmeria.studio.Global;
import com.dalmeria.studio.LogCat;
import com.dalmeria.studio.Polyglot;
import com.dalmeria.studio.RemoteContent;
import com.dalmeria.studio.Synchronization;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public abstract class SQLModel extends RecordSet {

    private static final long serialVersionUID = 1L;

    protected Table mTable = null;
    protected Database mDatabase = null;
    private final HashMap<String, String> mColumnsDefinition = new HashMap<String, String>();
    private String name = null;

    // Maximum number of SELECTs joined with UNION in a single insert by saveAll.
    public final static int MAX_SELECTS = 500;

    // separator to use to serialize arrays in SQLite databases. Should give enough
    // protection to return the same string after unserializing.
    private static final String SERIALIZE_SEPARATOR = "############";

    /**
     * Class constructor
     *
     * @param context Activity context
     * @param data    model attributes
     */
    public SQLModel(Context context, Record data) {
        mContext = context;
        set(data);

        // simple class name of the model
        name = this.getClass().toString();
        // getClass().toString() gives "class a.b.Foo", so the text after the last dot is "Foo".
        name = name.substring(name.lastIndexOf('.') + 1);
        // Databases live in the databases folder next to the app's files directory.
        dbBase = context.getFilesDir().getPath() + "/../";
        dbPath = dbBase + "databases/";

        // get specific model settings
        mDatabase = setDatabase();
        // With a null table no column definitions are built. setDatabase must not return null,
        // since the helper needs its name and version.
        mTable = setTable();

        // set the columns definition
        if (mTable != null) {
            // The built-in columns are put around the declared ones. A declared "id" would replace
            // this entry, while "modified" and "created" always end up as DATETIME.
            mColumnsDefinition.put("id", "INTEGER PRIMARY KEY");
            for (String column : mTable.getColumns()) {
                try {
                    String sColumn = "";
                    String sType = "";
                    // A column spec splits at its first space, or its first tab if there is no
                    // space. "title TEXT NOT NULL" -> title / TEXT NOT NULL; a bare "price" gets
                    // TEXT.
                    Integer index = column.indexOf(" ");
                    if (index == -1) {
                        index = column.indexOf("\t");
                    }
                    if (index != -1) {
                        sColumn = column.substring(0, index);
                        sType = column.substring(index + 1);
                    } else {
                        sColumn = column;
                        sType = "TEXT";
                    }
                    mColumnsDefinition.put(sColumn, sType);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            mColumnsDefinition.put("modified", "DATETIME");
            mColumnsDefinition.put("created", "DATETIME");
        }

        // initialize the handle
        helper = new LocalOpenHelper(this, dbPath + mDatabase.getName(), mDatabase.getVersion());
    }


    /**
     * Constructor
     *
     * @param context Activity context from where we'ere calling
     */
    public SQLModel(Context context) {
        this(context, new Record());
    }

    /**
     * Delete a single record id from the table
     *
     * @param id the id of the row to delete
     */
    public void delete(int id) {
        query("DELETE FROM `" + this.mTable.getName() + "` WHERE `id` = " + id);
    }

    /**
     * Set the data
     *
     * @param data the model data
     */
    public Record set(Record data) {
        this.set(new RecordSet(data));
        return data;
    }

    /**
     * Save a record in the table. Can be insert or update.
     *
     * @param data a Record hashmap with the keys to save.
     */
    public Integer save(Record data) throws InvalidKeyException, IOException {
        Integer id = null;
        try {
            // An empty id is dropped so SQLite assigns the rowid. If reading it throws, id stays
            // null and the record is inserted.
            if (!data.isEmpty("id")) {
                id = data.getInt("id");
            } else {
                data.remove("id");
            }
        } catch (Exception e) {
        }
        ContentValues values = recordToContentValues(data, Global.getDateAndTime());
        openHandle();
        // A given id that isn't in the table is inserted with that id rather than updated.
        if (id != null && this.exists(id)) {
            try {
                handle.update(this.mTable.getName(), values, "`id` = " + id, null);
            } catch (Exception e) {
                // On any update error the update is retried, ignoring constraint conflicts.
                handle.updateWithOnConflict(this.mTable.getName(), values, "`id` = " + id, null, SQLiteDatabase.CONFLICT_IGNORE);
                e.printStackTrace();
            }
        } else {
            long row;
            try {
                row = handle.insertOrThrow(this.mTable.getName(), null, values);
            } catch (SQLException e) {
                row = handle.insertWithOnConflict(this.mTable.getName(), null, values, SQLiteDatabase.CONFLICT_IGNORE);
                e.printStackTrace();
            }
            // Only runs when the caller gave no id and a row was inserted (an ignored insert gives
            // -1 and leaves the record without an id). getLastInsertId runs while this method still
            // holds the handle open, so it sees the connection that did the insert.
            // last_insert_rowid is per connection.
            if (id == null && row != -1) {
                id = getLastInsertId();
                data.put("id", id);
            }
        }
        this.set(data);
        closeHandle();
        return data.getInt("id");
    }

    public void save() throws Exception {
        this.saveAll(this);
    }

    /**
     * Retrieves the content of this model already in record format.
     *
     * @return Record the first record in this model
     * @throws NullPointerException model data is empty
     */
    public Record record() throws NullPointerException {
        if (this.size() > 0) {
            return this.get(0);
        }
        throw new NullPointerException("Model data is empty");
    }

    /**
     * Get the column definition based on a value in the model data.
     * It's used to know if the key should be saved or not.
     *
     * @param columnParam the value in the model data that we want
     *                    to know the column definition for
     * @return string of keyword
     */
    public String getColumnDefinition(String columnParam) {
        return mColumnsDefinition.get(columnParam);
    }

    public HashMap<String, String> getColumnDefinition() {
        return mColumnsDefinition;
    }


    public boolean hasColumn(String columnName) {
        return mColumnsDefinition.get(columnName) != null;
    }


    private ContentValues recordToContentValues(Record data, String date) throws InvalidKeyException, IOException {
        ContentValues newRecord = new ContentValues();
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            String key = entry.getKey();
            String columnType = this.getColumnDefinition(key);
            // Keys with no column definition are not stored, only logged.
            if (columnType == null || newRecord.containsKey(entry.getKey())) {
                if (columnType == null) {
                    LogCat.debug("Column not `" + key + "` not found in table " + this.getTable().getName());
                }
                continue;
            }
            key = "`" + key + "`";
            Object value = entry.getValue();
            if (value == null) {
                newRecord.putNull(key);
            } else if (value instanceof Integer) {
                newRecord.put(key, (Integer) value);
            } else if (value instanceof Float) {
                newRecord.put(key, (Float) value);
            } else if (value instanceof Byte) {
                newRecord.put(key, (Byte) value);
            } else if (value instanceof Boolean) {
                // Booleans are stored as 1 or 0. Object arrays become one string joined by
                // SERIALIZE_SEPARATOR.
                newRecord.put(key, (Boolean) value ? 1 : 0);
            } else if (value instanceof Object[]) {
                newRecord.put(key, serializeArray(value));
            } else if (value instanceof byte[]) {
                // A byte array, as extract reads a BLOB, is stored as bytes, not as its toString.
                newRecord.put(key, (byte[]) value);
            } else {
                newRecord.put(key, value.toString());
            }
            newRecord.put("modified", date);
            // For a BLOB column holding an ftp/http/https URL, the stored value becomes what
            // RemoteContent.readBinary returns. If that throws, the URL text stays.
            if (columnType.equals("BLOB") && value != null && value.toString().matches("(ftp|https?)://.*")) {
                try {
                    newRecord.put(key, RemoteContent.readBinary(value.toString()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return newRecord;
    }


    private ArrayList<String> extractColumns(ContentValues values) {
        ArrayList<String> columns = new ArrayList<String>();
        for (Map.Entry<String, Object> c : values.valueSet()) {
            columns.add(c.getKey());
        }
        return columns;
    }


    /**
     * Save multiple records in the table. Can be insert or update.
     * This performs and UNION on multiple SELECT queries to insert
     * all records at once.
     *
     * @param recordSet a RecordSet with all keys to save
     */
    public void saveAll(RecordSet recordSet) throws InvalidKeyException, IOException {
        int inserts = 0;
        StringBuilder insertBuilder = new StringBuilder();
        String insertColumns = "";
        HashMap<String, ContentValues> updates = new HashMap<String, ContentValues>();

        String date = Global.getDateAndTime();

        openHandle();
        rows:
        for (int i = 0; i < recordSet.size(); i++) {
            Record item = recordSet.get(i);
            ContentValues values = recordToContentValues(item, date);
            // Within one record, the column list and the SELECT values come from the same valueSet
            // iteration, so their order matches.
            ArrayList<String> columns = extractColumns(values);
            Integer id = values.getAsInteger("`id`");

            // An id of 0, or one not yet in the table, goes to the batched INSERT. Any other id
            // becomes an update.
            if (id == null || id == 0 || !exists(id)) {
                inserts++;
                // "created" is only set on inserts, and a caller-supplied value is kept.
                if (!columns.contains("created")) {
                    values.put("created", date);
                    columns.add("created");
                }

                int j = 0;
                int start = insertBuilder.length();
                insertBuilder.append(" SELECT ");
                for (String column : columns) {
                    Object val = values.get(column);
                    // A byte array can't be written into the SQL text, so that row is inserted on
                    // its own through ContentValues.
                    if (val instanceof byte[]) {
                        inserts--;
                        // insert binary stuff in one shot before trying a multiple insert
                        try {
                            handle.insertOrThrow(this.mTable.getName(), null, values);
                        } catch (SQLException e) {
                            handle.insertWithOnConflict(this.mTable.getName(), null, values, SQLiteDatabase.CONFLICT_IGNORE);
                            e.printStackTrace();
                        }
                        // its SELECT is dropped, and the row takes no part in the batch
                        insertBuilder.setLength(start);
                        continue rows;
                    }
                    if (val == null) {
                        insertBuilder.append("null");
                    } else {
                        try {
                            // Values that parse as an int are written bare and everything else is
                            // quoted. For example, 12 -> 12, 12.5 -> '12.5', O'Neil -> 'O''Neil'.
                            Integer.parseInt(val.toString());
                            insertBuilder.append(val);
                        } catch (Exception e) {
                            insertBuilder.append("'" + sanitize(val.toString()) + "'");
                        }
                    }
                    if (columns.size() - 1 != j) {
                        insertBuilder.append(", ");
                        j++;
                    }
                }
                // The INSERT column list comes only from the last record batched. Every record
                // in one batch must therefore yield the same columns in the same order. For
                // example, "[`id`, `title`, created]" becomes "`id`, `title`, created".
                insertColumns = columns.toString().substring(1, columns.toString().length() - 1);
                // A batch is sent when MAX_SELECTS SELECTs have piled up, and what is left after
                // the loop. For example, 1200 new rows are sent as 500, 500 and 200.
                if (inserts > 0) {
                    if (inserts == MAX_SELECTS) {
                        String insert = insertBuilder.toString();
                        // 7 is the length of " UNION ".
                        if (!insert.equals("")) {
                            // remove trailing UNION if not last record
                            if ((insert.substring(insert.length() - 7)).equals(" UNION ")) {
                                insert = insert.substring(0, insert.length() - 7);
                            }
                            queryRaw("INSERT INTO '" + this.mTable.getName() + "' (" + insertColumns + ")  " + insert);
                        }
                        inserts = 0;
                        insertBuilder = new StringBuilder("");
                    } else {
                        insertBuilder.append(" UNION ");
                    }
                }
            } else {
                // Updates are keyed by id, so a repeated id in one call keeps only its last
                // values. Updates run after all inserts.
                updates.put(id + "", values);
            }
        }
        // The inserts still batched after the last record; the builder ends with " UNION ".
        if (inserts > 0)
            queryRaw("INSERT INTO '" + this.mTable.getName() + "' (" + insertColumns + ")  " + insertBuilder.substring(0, insertBuilder.length() - 7));

        if (updates.size() > 0) {
            for (Map.Entry<String, ContentValues> u : updates.entrySet()) {
                handle.update(this.mTable.getName(), u.getValue(), "`id` = " + u.getKey(), null);
            }
        }

        closeHandle();
    }


    // escapes single quotes for use inside an SQL string literal
    private static String sanitize(final String s) {
        // "O'Neil" becomes "O''Neil".
        return s.replace("'", "''");
    }

    /**
     * Question if an entry exists using a identified name and parameter (id_name)
     *
     * @param id_name   : the field to check in.
     * @param parameter : id name to use in the search
     * @return Return a boolean. True if exists and False otherwise.
     */
    public boolean exists(String id_name, Integer parameter) {
        return this.query("SELECT 1 FROM " + this.mTable.getName() + " WHERE " + id_name + " = " + parameter + " LIMIT 1").size() > 0 ? true : false;
    }

    /**
     * Question if an entry exists using an id.
     *
     * @param parameter Question if an entry exists using a id name parameter (id_name)
     * @return Return a boolean. True if exists and False otherwise.
     */
    public boolean exists(Integer parameter) {
        return this.exists("id", parameter);
    }

    public int getLastInsertId() {
        // Selecting FROM the table yields one row per table row, all carrying the same value, and
        // get(0) takes the first.
        RecordSet last = this.query("SELECT last_insert_rowid() AS `id` FROM `" + this.mTable.getName() + "`");
        return last != null ? last.get(0).getInt("id") : 0;
    }

    /**
     * Runs a raw query against SQLite database
     *
     * @param sql query to be used
     */
    private RecordSet queryRaw(String sql) {
        if (debugEnabled())
            LogCat.debug(sql);
        // The caller must already hold the handle open. rawQuery is also used for INSERT and
        // DELETE, and such a statement only runs once the cursor is stepped, which extract does
        // with moveToFirst.
        Cursor cursor = handle.rawQuery(sql, null);
        RecordSet result = this.extract(cursor);
        cursor.close();
        if (debugEnabled())
            LogCat.debug("Affected: " + result.size());
        return result;
    }

    /**
     * Runs a query against SQLite database binding the given values to its parameters
     *
     * @param sql  query to be used
     * @param data array of objects to replace bindings (?) in Statement.
     */
    private RecordSet queryBound(String sql, final Object... data) {
        if (debugEnabled())
            LogCat.debug(sql);
        // Values are bound directly into the SQLiteQuery as the cursor is built, so no selection
        // args are passed. Parameters whose type bind does not handle stay unbound and read as
        // NULL in SQLite.
        Cursor cursor = handle.rawQueryWithFactory(new SQLiteDatabase.CursorFactory() {
            @Override
            public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver masterQuery, String editTable, SQLiteQuery query) {
                bind(query, data);
                return new SQLiteCursor(masterQuery, editTable, query);
            }
        }, sql, null, null);
        RecordSet result = this.extract(cursor);
        cursor.close();
        if (debugEnabled())
            LogCat.debug("Affected: " + result.size());
        return result;
    }

    /**
     * Runs a query against SQLite database using opened handle
     *
     * @param sql query to be used
     */
    public RecordSet query(String sql) {
        openHandle();
        RecordSet result = queryRaw(sql);
        closeHandle();
        return result;
    }

    /**
     * Runs a raw query against SQLite database using binded parameters
     *
     * @param sql  query to be used
     * @param data array of objects to replace bindings (?) in Statement.
     */
    public RecordSet query(String sql, Object... data) throws NullPointerException {
        openHandle();
        RecordSet result = queryBound(sql, data);
        closeHandle();
        return result;
    }


    public Record querySingle(String sql) throws NullPointerException {
        openHandle();
        RecordSet result = queryRaw(sql);
        closeHandle();
        // Expects at least one row.
        return result.get(0);
    }

    public Record querySingle(String sql, Object... data) throws NullPointerException {
        openHandle();
        RecordSet result = queryBound(sql, data);
        closeHandle();
        return result.get(0);
    }


    /**
     * truncate current table
     */
    public void truncate() {
        this.query("DELETE FROM `" + this.mTable.getName() + "`");
    }

    /**
     * Delete data from model
     *
     * @param where condition without "where"
     */
    public void delete(String where) {
        // A null or empty condition deletes every row.
        String deleteComplement = (where != null && !where.equals("") ?
                " WHERE " + where :
                "");
        String query = "DELETE FROM `" + this.mTable.getName() + "`" + deleteComplement;
        this.query(query);
        LogCat.debug(query);
    }

    /**
     * conditions to append to truncate. Used by client.
     */
    protected String getTruncateConditions() {
        return "";
    }


    /**
     * truncate current table
     *
     * @param limit maximum number of records to have
     */
    public void truncateCache(Integer limit) {
        String conditions = this.getTruncateConditions();
        LogCat.debug("Truncating table `" + this.mTable.getName() + "` to " + limit + " records");
        String where = "";
        if (conditions != "") {
            LogCat.debug("Trucate conditions: " + conditions);
            where = " WHERE " + conditions + " ";
        }
        // "LIMIT n, 100000" skips the first n rows in table order and returns up to 100000 after
        // them. With the default `id` DESC and n = 50, everything but the 50 highest ids is
        // selected.
        String sql = "SELECT `id` FROM `" + this.mTable.getName() + "`" + where + " ORDER BY " + this.mTable.getOrder() + " LIMIT " + limit + ", 100000";
        RecordSet recordSet = this.query(sql);
        if (recordSet.size() > 0) {
            // build comma-separated Ids
            String wipe = "";
            for (Record r : recordSet) {
                // Builds ",3,7", and substring(1) below drops the leading comma, giving "3,7".
                wipe += "," + r.get("id");
            }
            sql = "DELETE FROM `" + this.mTable.getName() + "` WHERE `id` IN(" + wipe.substring(1) + ")";
            this.query(sql);
            LogCat.debug("Deleted " + recordSet.size() + " records from `" + this.mTable.getName() + "` with: " + sql);
        } else {
            LogCat.debug("Nothing to truncate for table `" + this.mTable.getName() + "`");
        }
        LogCat.debug("-------------------");
    }


    /**
     * @param sql  a String with binded parameters
     * @param data array of objects to bind to String.
     */
    private String prepare(String sql, Object... data) {

        SQLiteStatement p = handle.compileStatement(sql);
        bind(p, data);
        return p.toString();
    }

    /**
     * @param p    a compiled program with binded parameters
     * @param data array of objects to bind to the program.
     */
    private static void bind(SQLiteProgram p, Object... data) {
        if (data == null) {
            return;
        }
        // SQLite parameter indexes are 1-based, so data[0] binds to index 1. Boolean and byte[]
        // values are skipped by this chain.
        for (int i = 1; i <= data.length; i++) {
            Object d = data[i - 1];
            if (d == null) {
                p.bindNull(i);
            } else if (d instanceof Integer) {
                p.bindLong(i, (Integer) d);
            } else if (d instanceof Long) {
                p.bindLong(i, (Long) d);
            } else if (d instanceof Float) {
                p.bindDouble(i, (Float) d);
            } else if (d instanceof Double) {
                p.bindDouble(i, (Double) d);
            } else if (d instanceof String) {
                p.bindString(i, (String) d);
            }
        }
    }


    /**
     * Find rows in the model table and create Record object
     *
     * @param fields     list of columns to select
     * @param conditions for SQL WHERE clause. Set to null to ignore.
     * @param order      for SQL ORDER BY clause. Set to null to ignore.
     * @param limit      SQL LIMIT. Set to null to ignore.
     * @param offset     SQL LIMIT OFFSET. Set to null to ignore.
     */
    public RecordSet find(String[] fields, String conditions, String order, Integer limit, Integer offset) {
        // An empty field list returns null, which read checks for.
        if (fields.length == 0) {
            try {
                throw new Exception("No fields specified in for the find.");
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return this.find(buildSelect(fields), conditions, order, limit, offset);
    }

    /**
     * Find rows in the model table and create Record object
     *
     * @param fields     list of columns to select
     * @param conditions for SQL WHERE clause. Set to null to ignore.
     * @param order      for SQL ORDER BY clause. Set to null to ignore.
     * @param limit      max number of records to return
     * @param offset     skip some records. Used when limit is set.
     */
    public RecordSet find(String fields, String conditions, String order, Integer limit, Integer offset) {
        // SELECT field_1, field_2 FROM {table} WHERE {conditions} ORDER BY {order} LIMIT {offset}, {limit}
        String sql = "SELECT " + fields;
        sql += " FROM `" + this.mTable.getName() + "`" +
                buildConditions(conditions) +
                buildOrderBy(order) +
                buildLimit(limit, offset);
        // The result also becomes this model's data.
        return this.set(this.query(sql));
    }

    public RecordSet find(String[] fields) {
        return this.find(fields, null, null, null, null);
    }

    public RecordSet find(String[] fields, String conditions) {
        return this.find(fields, conditions, null, null, null);
    }

    /**
     * @param condition condition selecting the single record to find
     */
    public Record read(String[] fields, String condition) {
        RecordSet records = this.find(fields, condition, null, 1, null);
        return (records != null && records.size() == 1 ? records.get(0) : null);
    }

    /**
     * @param id single record Id to find
     */
    public Record read(String[] fields, Integer id) {
        RecordSet records = this.find(fields, "id = " + id, null, 1, null);
        return (records != null && records.size() == 1 ? records.get(0) : null);
    }


    /**
     * Transforms a sqlite rawQuery result into a RecordSet
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected RecordSet extract(Cursor c) {
        RecordSet recordSet = new RecordSet();
        try {
            if (c.moveToFirst()) {
                do {
                    Record fields = new Record();
                    for (int i = 0; i < c.getColumnCount(); i++) {
                        String field = c.getColumnName(i);
                        try {
                            // Every non-blob value comes back as a String. BLOB columns throw on
                            // getString and are read as bytes.
                            fields.put(field, c.getString(i));
                        } catch (SQLiteException e) {
                            fields.put(field, c.getBlob(i));
                        }
                    }
                    recordSet.add(fields);
                }
                while (c.moveToNext());
            }
        } catch (Exception e) {
            LogCat.debug("Error while extracting from query. "+e.toString()+": " + e.getMessage());
            e.printStackTrace();
        }
        return recordSet;
    }


    /*
     *  Database handling.
     */
    private static Context mContext = null;
    private static SQLiteDatabase handle = null;
    /**
     * helper, handle, mContext and handleLevel are static, so every model shares them. Each
     * SQLModel constructor replaces helper and mContext, which means openHandle opens the database
     * of the most recently constructed model.
     */
    private static LocalOpenHelper helper = null;
    /**
     * Counts openHandle calls not yet matched by closeHandle. Every openHandle must be paired with
     * exactly one closeHandle, or the shared handle stays open or closes under another caller.
     */
    private static Integer handleLevel = 0;
    private String dbBase = "";
    private String dbPath = null;

    public class LocalOpenHelper extends SQLiteOpenHelper {
        protected SQLModel mMaster;
        private final String dbName;
        private final String dbPath;

        public LocalOpenHelper(SQLModel master, String database, Integer version) {
            super(mContext, database, null, version);
            this.mMaster = master;
            // database is the full path the helper opens; checks, copy and part names take the
            // plain name below dbPath
            this.dbName = master.getDatabase().getName();
            this.dbPath = master.dbPath;
            try {
                // The asset copy only happens when the subclass enables buildFromAssets, no
                // database opens at the path, and assets/db lists something.
                if (buildFromAssets() && !checkDataBase() && inAssets()) {
                    try {
                        createDataBaseFromAssets(false);
                    } catch (Exception e) {
                        LogCat.debug("Could not copy database from assets");
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private boolean inAssets() {
            try {
                String list[] = mContext.getAssets().list("db");
                return (list.length > 0);
            } catch (Exception e) {

            }
            return false;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // When assets/db has files, the schema is expected to come from the copied file, so no
            // tables are created here.
            if (!inAssets()) {
                ArrayList<String> queries = mMaster.createDbSyntax();
                for (String query : queries) {
                    // execSQL runs a single statement, so each createSyntax result ("DROP ...;"
                    // then "CREATE ...") is split on ";". A ";" inside a column definition would
                    // split that statement too.
                    for (String statement : query.split(";")) {
                        db.execSQL(statement);
                    }
                }
                LogCat.debug("Database created with the query:\n " + queries);
            }
        }


        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // need to resync, basically
            Synchronization.resetTime(SQLModel.this.getContext());
            // Sync time is reset before the model decides how to upgrade.
            try {
                // Returning false recreates every registered table through DROP TABLE, which loses
                // its rows.
                if (!mMaster.onUpgrade(oldVersion, newVersion)) {
                    this.onCreate(db);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        public void createDataBaseFromAssets(boolean purge) throws IOException {
            boolean dbExist = false;
            if (!purge) {
                try {
                    dbExist = checkDataBase();
                } catch (SQLiteException e) {
                }
            }
            if (purge || !dbExist) {
                try {
                    copyDataBase();
                    LogCat.debug("Database created from assets");
                } catch (IOException e) {
                    LogCat.debug(e.toString() + ": " + e.getMessage());
                    // Copy failures surface as an Error, not an IOException.
                    throw new Error("Error copying database");
                }
            }
        }


        private boolean checkDataBase() {
            SQLiteDatabase checkDB = null;
            try {
                // Opened read-only only to test that a database exists. Any SQLiteException counts
                // as absent.
                checkDB = SQLiteDatabase.openDatabase(dbPath + dbName, null, SQLiteDatabase.OPEN_READONLY);
            } catch (SQLiteException e) {
            }
            if (checkDB != null) checkDB.close();
            return (checkDB == null) ? false : true;
        }

        private void copyDataBase() throws IOException {
            // Path to the just created empty db
            File outFile = new File(dbPath, dbName);

            AssetManager manager = mContext.getAssets();

            // The databases folder may not exist yet on first run.
            outFile.getParentFile().mkdirs();
            outFile.createNewFile();

            // Open the empty db as the output stream
            OutputStream myOutput = new FileOutputStream(outFile);
            int size;
            byte[] buffer = new byte[1024];

            // list the split database parts
            String[] fileList = manager.list("db");
            // Sorted because binarySearch below needs a sorted array.
            Arrays.sort(fileList);
            int i = 1;

            // Parts are appended in order _part1, _part2, and so on, stopping at the first missing
            // one and never past _part49.
            while (i < 50) {
                String database = dbName + "_part" + i;
                if (Arrays.binarySearch(fileList, database) < 0) {
                    break;
                }
                InputStream myInput = manager.open("db/" + database);
                while ((size = myInput.read(buffer)) != -1) {
                    myOutput.write(buffer, 0, size);
                }
                myInput.close();
                i++;
            }

            // Close the streams
            myOutput.flush();
            myOutput.close();
        }
    }


    public static void openHandle() {
        try {
            if (handle == null || !handle.isOpen()) {
                handle = helper.getWritableDatabase();
            }
            handleLevel += 1;
        } catch (Exception e) {
            LogCat.debug(e.toString() + ": " + e.getMessage());
            e.printStackTrace();
        }
    }

    public static void closeHandle() {
        // close only if we're on the first level. Should avoid trying to query a closed database as it would happen with multi-threading
        handleLevel -= 1;
        // The handle is closed only when the outermost caller closes it. Nested calls such as save
        // -> exists -> query therefore keep using the same open connection.
        if (handleLevel == 0) {
            if (handle.isOpen()) {
                handle.close();
            } else {
                LogCat.debug("Attempted to close unopened handle.");
            }
        }
    }

    /*
     * 	Helper methods
     */

    protected abstract SQLModel[] registeredModels();

    protected abstract Database setDatabase();

    protected abstract Table setTable();

    protected abstract boolean debugEnabled();

    /**
     * Called when the SQLite database version changes.
     *
     * @param oldVersion the old version the SQLite database
     * @param newVersion the new version of the SQLite database
     * @return false to have the tables recreated
     */
    protected abstract boolean onUpgrade(int oldVersion, int newVersion);

    protected boolean buildFromAssets() {
        return false;
    }


    /**
     * @return code of the current locale
     */
    protected String getLocale() {
        return Polyglot.getLocale(mContext);
    }

    /**
     * Gets the right field name to be selected in the query
     */
    protected String buildSelect(String[] fields) {
        String locale = getLocale();
        StringBuilder outputBuilder = new StringBuilder("");
        for (String f : fields) {
            // A localized column replaces the plain one under the plain name. For example, title
            // with locale en becomes `title__en` AS `title`.
            if (locale != null && hasColumn(f + "__" + locale)) {
                outputBuilder.append("`");
                outputBuilder.append(f);
                outputBuilder.append("__");
                outputBuilder.append(locale);
                outputBuilder.append("` AS `");
                outputBuilder.append(f);
                outputBuilder.append("`, ");
            } else if (mColumnsDefinition.containsKey(f)) {
                outputBuilder.append("`");
                outputBuilder.append(f);
                outputBuilder.append("`, ");
            } else {
                if (f.equals("*")) {
                    int c = 0;
                    for (String key : mColumnsDefinition.keySet()) {
                        if (!key.contains("__")) {
                            outputBuilder.append("`");
                            outputBuilder.append(key);
                            outputBuilder.append("`");
                            // c never reaches the key count inside this loop, so a comma always
                            // follows, and the trailing ", " is cut off below. Any fields listed
                            // after "*" are ignored because of the break.
                            if (mColumnsDefinition.keySet().size() > c) {
                                outputBuilder.append(", ");
                            }
                        } else if (key.contains("__" + locale)) {
                            outputBuilder.append("`");
                            outputBuilder.append(key);
                            outputBuilder.append("` AS `");
                            outputBuilder.append(key.replace("__" + locale, ""));
                            outputBuilder.append("`");
                            if (mColumnsDefinition.keySet().size() > c) {
                                outputBuilder.append(", ");
                            }
                        }
                        c++;
                    }
                    break;
                } else {
                    String inflection = (locale != null ? " nor field `" + f + "__" + locale + "`" : "");
                    LogCat.debug("Table `" + mTable.getName() + "` does not have field `" + f + "`" + inflection + ".");
                    (new Throwable()).printStackTrace();
                }
            }
        }
        String output = outputBuilder.toString();
        String query = "";
        StringBuilder finalQueryBuilder = new StringBuilder();
        if (output.length() > 2) {
            // Drops the final ", ". If no field matched, an empty select list is returned.
            finalQueryBuilder.append(outputBuilder.substring(0, output.length() - 2));
            query = finalQueryBuilder.toString();
        }
        return query;
    }


    protected String buildConditions(String conditions) {
        String locale = getLocale();
        String query = "";
        // if is only a integer
        if (conditions != null && conditions.matches("^[0-9]+$")) {
            // A condition made only of digits is taken as an id: "42" -> "`id` = 42".
            conditions = "`id` = " + conditions;
        }
        if (locale != null && hasColumn("is_translated__" + locale)) {
            conditions = "`is_translated__" + locale + "` = 1" + (conditions != null ? " AND (" + conditions + ")" : "");
        }
        // verify for active
        if (this.hasColumn("is_active")) {
            // The filters wrap in this order, e.g. "`is_active` = 1 AND (`is_translated__en` = 1
            // AND (`id` = 42))".
            conditions = (conditions != null ? "`is_active` = 1 AND (" + conditions + ")" : "`is_active` = 1");
        }
        // prepare condition
        if (conditions != null && !conditions.equals("")) {
            query += " WHERE " + conditions;
        }
        return query;
    }


    protected String buildOrderBy(String order) {
        String query = "";

        // load default ordering.
        if (order == null) {
            // null means the table's default order.
            order = this.mTable.getOrder();
        }
        if (order != null && order != "") {
            query += " ORDER BY " + order;
        }

        return query;
    }

    protected String buildLimit(Integer limit, Integer offset) {
        String query = "";
        if (limit != null) {
            // SQLite "LIMIT offset, count" form: limit 10, offset 20 -> " LIMIT 20,10". Offset is
            // ignored without a limit.
            query = " LIMIT " + (offset != null ? offset + "," : "") + limit;
        }
        return query;
    }

    protected String buildLimit(Integer limit) {
        return this.buildLimit(limit, null);
    }

    /**
     * Create this model's table syntax for SQLite database.
     *
     * @return string of SQL create table syntax.
     */
    protected String createSyntax() {
        String fields = "";
        for (HashMap.Entry<String, String> entry : mColumnsDefinition.entrySet()) {
            fields += "\t`" + entry.getKey() + "` " + entry.getValue() + ", \n";
        }
        // Strips the last ", \n". Column order follows HashMap iteration, not the declared order.
        fields = fields.substring(0, fields.length() - 3);
        // DROP TABLE will be added to make sure that old versions are not left behind.
        String drop = "DROP TABLE IF EXISTS `" + this.mTable.getName() + "`;";
        // The DROP comes first so recreating on upgrade replaces an older table.
        String query = "CREATE TABLE `" + this.mTable.getName() + "` (\n" + fields + "\n)\n\n";

        return drop + "\n" + query;
    }

    /**
     * Get all models' create table query
     *
     * @return String with the query used to create the database
     */
    protected ArrayList<String> createDbSyntax() {
        SQLModel[] models = registeredModels();
        ArrayList<String> queries = new ArrayList<String>();

        // Let every model create their own table in the database
        for (SQLModel model : models) {
            // generate SQLite syntax
            queries.add(model.createSyntax());
        }
        return queries;
    }

    /**
     * Get model database properties
     */
    public Database getDatabase() {
        return mDatabase;
    }

    /**
     * Get model table properties
     */
    public Table getTable() {
        return mTable;
    }


    /**
     * Get model context
     */
    public Context getContext() {
        return mContext;
    }


    private String serializeArray(Object arrayObj) {
        String output = "";
        if (arrayObj instanceof Object[]) {
            StringBuilder list = new StringBuilder();
            Object[] array = (Object[]) arrayObj;
            for (Object a : array) {
                if (list.length() > 0) {
                    list.append(SQLModel.SERIALIZE_SEPARATOR);
                }
                // The separator is long so joined items can be split back; a null element throws
                // here. ["a","b"] -> "a############b".
                list.append(a.toString());
            }
            output = list.toString();
        }
        return output;
    }

    private String[] unserializeArray(String list) {
        // String.split drops trailing empty items.
        return list.split(SQLModel.SERIALIZE_SEPARATOR);
    }


    /**
     * Internal classes
     */

    public class Database {
        private final String mName;
        private final int mVersion;

        public Database(String name, int version) {
            mName = name;
            mVersion = version;
        }

        public String getName() {
            return mName;
        }

        public int getVersion() {
            return mVersion;
        }
    }

    public class Table {
        private final String[] mColumns;
        private final String mName, mOrder;

        public Table(String name, String[] allColumns) {
            // Default ordering is newest id first.
            this(name, allColumns, "`id` DESC");
        }

        public Table(String name, String[] allColumns, String order) {
            mName = name;
            mOrder = order;
            mColumns = allColumns;
        }

        public String getName() {
            return mName;
        }

        public String getOrder() {
            return mOrder;
        }

        public String[] getColumns() {
            return mColumns;
        }
    }
}
