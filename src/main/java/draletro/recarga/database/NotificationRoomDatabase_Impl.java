/*
 * Concrete NotificationRoomDatabase that Room instantiates. createOpenHelper wires a
 * RoomOpenHelper delegate for schema version 1 that creates, drops, validates and opens
 * notif_recarga, then builds the SQLite open helper from it. notificationDao lazily creates a
 * single NotificationDaoImpl per database, and the invalidation tracker watches notif_recarga so
 * that LiveData queries rerun after writes.
 */
package draletro.recarga.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("unchecked")
public final class NotificationRoomDatabase_Impl extends NotificationRoomDatabase {
    /**
     * Volatile so the double-checked lazy creation in notificationDao publishes a fully built DAO
     * to other threads.
     */
    private volatile NotificationDao notificationDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
        // The delegate's version number is compared with the version stored in the database file
        // when deciding whether to create, migrate or just open it.
        final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase db) {
                // phoneNumber is the single-column primary key, and type_id is the only column
                // without NOT NULL. This DDL must stay in step with the insert statement in
                // NotificationDaoImpl and with the TableInfo built in onValidateSchema.
                db.execSQL("CREATE TABLE IF NOT EXISTS `notif_recarga` (`phoneNumber` INTEGER NOT NULL, `pack_id` INTEGER NOT NULL, `type_id` TEXT, `days` INTEGER NOT NULL, `created` INTEGER NOT NULL, `before_end` INTEGER NOT NULL, `end_time` INTEGER NOT NULL, PRIMARY KEY(`phoneNumber`))");
                // Room keeps the schema identity in this table. The hash written here must equal
                // the first hash passed to RoomOpenHelper below.
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '4b2b7abdd802eefc7c9e8b1cc612cce9')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase db) {
                // Runs on destructive migration: the table is dropped and every registered
                // callback is told so.
                db.execSQL("DROP TABLE IF EXISTS `notif_recarga`");
                if (mCallbacks != null) {
                    final int _size = mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        mCallbacks.get(_i).onDestructiveMigration(db);
                    }
                }
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase db) {
                if (mCallbacks != null) {
                    final int _size = mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        mCallbacks.get(_i).onCreate(db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                // The database reference is stored before the invalidation tracker is initialised,
                // since the tracker works through it.
                mDatabase = db;
                internalInitInvalidationTracker(db);
                if (mCallbacks != null) {
                    final int _size = mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        mCallbacks.get(_i).onOpen(db);
                    }
                }
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase db) {
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase db) {
                DBUtil.dropFtsSyncTriggers(db);
            }

            @Override
            protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                // The expected schema, with arguments name, type, notNull, primary-key position,
                // default value and creation source. phoneNumber has key position 1 and every
                // other column has 0, meaning it is not part of the key.
                final HashMap<String, TableInfo.Column> _columnsNotifRecarga = new HashMap<String, TableInfo.Column>(7);
                _columnsNotifRecarga.put("phoneNumber", new TableInfo.Column("phoneNumber", "INTEGER", true, 1, null, 1));
                _columnsNotifRecarga.put("pack_id", new TableInfo.Column("pack_id", "INTEGER", true, 0, null, 1));
                _columnsNotifRecarga.put("type_id", new TableInfo.Column("type_id", "TEXT", false, 0, null, 1));
                _columnsNotifRecarga.put("days", new TableInfo.Column("days", "INTEGER", true, 0, null, 1));
                _columnsNotifRecarga.put("created", new TableInfo.Column("created", "INTEGER", true, 0, null, 1));
                _columnsNotifRecarga.put("before_end", new TableInfo.Column("before_end", "INTEGER", true, 0, null, 1));
                _columnsNotifRecarga.put("end_time", new TableInfo.Column("end_time", "INTEGER", true, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysNotifRecarga = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesNotifRecarga = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoNotifRecarga = new TableInfo("notif_recarga", _columnsNotifRecarga, _foreignKeysNotifRecarga, _indicesNotifRecarga);
                final TableInfo _existingNotifRecarga = TableInfo.read(db, "notif_recarga");
                // Any difference in columns, types, nullability, keys or indices yields an invalid
                // result with the expected and found schemas in its message, which makes opening
                // the database fail.
                if (!_infoNotifRecarga.equals(_existingNotifRecarga)) {
                    return new RoomOpenHelper.ValidationResult(false, "notif_recarga(draletro.recarga.database.NotificationEntity).\n"
                            + " Expected:\n" + _infoNotifRecarga + "\n"
                            + " Found:\n" + _existingNotifRecarga);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "4b2b7abdd802eefc7c9e8b1cc612cce9", "71979920e75411a6c857568d55cd2243");
        final SupportSQLiteOpenHelper.Configuration.Builder _sqliteConfigBuilder = SupportSQLiteOpenHelper.Configuration.builder(config.context);
        _sqliteConfigBuilder.name(config.name);
        _sqliteConfigBuilder.callback(_openCallback);
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = _sqliteConfigBuilder.build();
        final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    public void clearAllTables() {
        // Throws on the main thread, because the delete and VACUUM below block.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            // Rows are deleted inside a transaction, so either every row goes or none does.
            _db.execSQL("DELETE FROM `notif_recarga`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // After the transaction ends, the write-ahead log is checkpointed. VACUUM then runs
            // only if no outer transaction is still open, because SQLite refuses VACUUM inside a
            // transaction.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        // Only notif_recarga is tracked, and there are no shadow or view tables to map.
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "notif_recarga");
    }

    @Override
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        _typeConvertersMap.put(NotificationDao.class, NotificationDaoImpl.getRequiredConverters());
        return _typeConvertersMap;
    }

    @Override
    public NotificationDao notificationDao() {
        // Fast path without locking once the DAO exists; the synchronized block rechecks so that
        // two threads never create two DAOs.
        if (notificationDao != null) {
            return notificationDao;
        } else {
            synchronized (this) {
                if (notificationDao == null) {
                    notificationDao = new NotificationDaoImpl(this);
                }
                return notificationDao;
            }
        }
    }
}
