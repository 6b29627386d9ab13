/*
 * Implements NotificationDao on a RoomDatabase for the notif_recarga table. insert runs an
 * EntityInsertionAdapter with INSERT OR REPLACE inside a transaction. findByEndTime,
 * findByBeforeEnd and getAll each acquire a pooled RoomSQLiteQuery, run it through DBUtil.query,
 * copy every row column by column into a new NotificationEntity, and close the cursor and release
 * the statement in finally. getAllLive hands the same row mapping to the database's invalidation
 * tracker, so its query runs again whenever notif_recarga changes. The synchronous reads and the
 * insert first assert that no suspending transaction is active.
 */
package draletro.recarga.database;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings("unchecked")
public final class NotificationDaoImpl implements NotificationDao {
    /**
     * Shared by the insertion adapter and by every query method; all statements run against this
     * one database.
     */
    private final RoomDatabase database;
    /**
     * Reused for every insert so the statement text from createQuery is prepared once and only
     * rebound per row.
     */
    private final EntityInsertionAdapter<NotificationEntity> insertionAdapter;

    public NotificationDaoImpl(RoomDatabase database) {
        this.database = database;
        this.insertionAdapter = new EntityInsertionAdapter<NotificationEntity>(database) {
            @Override
            public String createQuery() {
                // phoneNumber is the table's primary key, so inserting a row whose phone number
                // already exists replaces that whole row instead of failing. The seven
                // placeholders follow the column list in order, and bind must fill them with the
                // same indices.
                return "INSERT OR REPLACE INTO `notif_recarga` (`phoneNumber`,`pack_id`,`type_id`,`days`,`created`,`before_end`,`end_time`) VALUES (?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, NotificationEntity value) {
                // Bind indices are 1-based and match the placeholder order above; reordering
                // either side stores values in the wrong columns.
                statement.bindLong(1, value.phoneNumber);
                statement.bindLong(2, value.packId);
                // type_id is the only nullable column, so a null typeId is bound as SQL NULL
                // instead of being passed to bindString.
                if (value.typeId == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, value.typeId);
                }
                statement.bindLong(4, value.days);
                statement.bindLong(5, value.created);
                statement.bindLong(6, value.beforeEnd);
                statement.bindLong(7, value.endTime);
            }
        };
        new EntityDeletionOrUpdateAdapter<NotificationEntity>(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM `notif_recarga` WHERE `phoneNumber` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, NotificationEntity value) {
                statement.bindLong(1, value.phoneNumber);
            }
        };
    }

    /**
     * No type converters are needed because every entity field is a primitive or a String;
     * NotificationRoomDatabase_Impl reports this list for NotificationDao.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    @Override
    public List<NotificationEntity> findByEndTime(long endTime) {
        // Matches only rows whose end_time equals the argument exactly; there is no range, so
        // findByEndTime(1000) skips a row with end_time 999.
        final String _sql = "SELECT * FROM notif_recarga WHERE end_time = ?";
        // The second argument is the number of placeholders. The statement comes from a shared
        // pool, so it must be released in the finally block below.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        _statement.bindLong(1, endTime);
        // Throws if called from inside a suspending transaction, where a blocking query is not
        // allowed.
        database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
            // Column positions are looked up by name once, before the loop, and then reused for
            // every row. getColumnIndexOrThrow throws if the table lacks a column, for example
            // after a schema change that the mapping doesn't follow.
            final int _cursorIndexOfPhoneNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "phoneNumber");
            final int _cursorIndexOfPackId = CursorUtil.getColumnIndexOrThrow(_cursor, "pack_id");
            final int _cursorIndexOfTypeId = CursorUtil.getColumnIndexOrThrow(_cursor, "type_id");
            final int _cursorIndexOfDays = CursorUtil.getColumnIndexOrThrow(_cursor, "days");
            final int _cursorIndexOfCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "created");
            final int _cursorIndexOfBeforeEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "before_end");
            final int _cursorIndexOfEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "end_time");
            // The list is presized from the row count. An empty result gives an empty list, never
            // null.
            final List<NotificationEntity> _result = new ArrayList<NotificationEntity>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final long _tmpPhoneNumber;
                _tmpPhoneNumber = _cursor.getLong(_cursorIndexOfPhoneNumber);
                final int _tmpPackId;
                _tmpPackId = _cursor.getInt(_cursorIndexOfPackId);
                final String _tmpTypeId;
                // A NULL type_id is mapped back to a null String, keeping the round trip with bind
                // above symmetric.
                if (_cursor.isNull(_cursorIndexOfTypeId)) {
                    _tmpTypeId = null;
                } else {
                    _tmpTypeId = _cursor.getString(_cursorIndexOfTypeId);
                }
                final int _tmpDays;
                _tmpDays = _cursor.getInt(_cursorIndexOfDays);
                final long _tmpCreated;
                _tmpCreated = _cursor.getLong(_cursorIndexOfCreated);
                final long _tmpBeforeEnd;
                _tmpBeforeEnd = _cursor.getLong(_cursorIndexOfBeforeEnd);
                final long _tmpEndTime;
                _tmpEndTime = _cursor.getLong(_cursorIndexOfEndTime);
                // Arguments must follow the NotificationEntity constructor order: phoneNumber,
                // packId, typeId, days, created, beforeEnd, endTime.
                _result.add(new NotificationEntity(_tmpPhoneNumber, _tmpPackId, _tmpTypeId, _tmpDays, _tmpCreated, _tmpBeforeEnd, _tmpEndTime));
            }
            return _result;
        } finally {
            // The cursor is closed before the pooled statement is returned, even when the mapping
            // throws.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public void insert(NotificationEntity notification) {
        database.assertNotSuspendingTransaction();
        // If insert throws, setTransactionSuccessful is skipped and endTransaction rolls the write
        // back.
        database.beginTransaction();
        try {
            insertionAdapter.insert(notification);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public LiveData<List<NotificationEntity>> getAllLive() {
        final String _sql = "SELECT * FROM notif_recarga";
        // Acquired once and reused each time the LiveData query runs, which is why it is released
        // only in finalize rather than after each run.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // The array lists the tables to watch, and false means the query is not wrapped in a
        // transaction. Room runs the Callable off the main thread while the LiveData has active
        // observers and again after every change to notif_recarga.
        return database.getInvalidationTracker().createLiveData(new String[]{"notif_recarga"}, false, new Callable<List<NotificationEntity>>() {
            @Override
            public List<NotificationEntity> call() {
                final Cursor _cursor = DBUtil.query(database, _statement, false, null);
                try {
                    final int _cursorIndexOfPhoneNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "phoneNumber");
                    final int _cursorIndexOfPackId = CursorUtil.getColumnIndexOrThrow(_cursor, "pack_id");
                    final int _cursorIndexOfTypeId = CursorUtil.getColumnIndexOrThrow(_cursor, "type_id");
                    final int _cursorIndexOfDays = CursorUtil.getColumnIndexOrThrow(_cursor, "days");
                    final int _cursorIndexOfCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "created");
                    final int _cursorIndexOfBeforeEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "before_end");
                    final int _cursorIndexOfEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "end_time");
                    final List<NotificationEntity> _result = new ArrayList<NotificationEntity>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final long _tmpPhoneNumber;
                        _tmpPhoneNumber = _cursor.getLong(_cursorIndexOfPhoneNumber);
                        final int _tmpPackId;
                        _tmpPackId = _cursor.getInt(_cursorIndexOfPackId);
                        final String _tmpTypeId;
                        if (_cursor.isNull(_cursorIndexOfTypeId)) {
                            _tmpTypeId = null;
                        } else {
                            _tmpTypeId = _cursor.getString(_cursorIndexOfTypeId);
                        }
                        final int _tmpDays;
                        _tmpDays = _cursor.getInt(_cursorIndexOfDays);
                        final long _tmpCreated;
                        _tmpCreated = _cursor.getLong(_cursorIndexOfCreated);
                        final long _tmpBeforeEnd;
                        _tmpBeforeEnd = _cursor.getLong(_cursorIndexOfBeforeEnd);
                        final long _tmpEndTime;
                        _tmpEndTime = _cursor.getLong(_cursorIndexOfEndTime);
                        _result.add(new NotificationEntity(_tmpPhoneNumber, _tmpPackId, _tmpTypeId, _tmpDays, _tmpCreated, _tmpBeforeEnd, _tmpEndTime));
                    }
                    return _result;
                } finally {
                    // Only the cursor is closed here; the statement stays acquired for the next
                    // run.
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                // Returns the pooled statement once the Callable itself is garbage-collected.
                _statement.release();
            }
        });
    }

    @Override
    public List<NotificationEntity> findByBeforeEnd(long beforeEnd) {
        // Exact-match lookup on before_end, with the same row mapping as findByEndTime.
        // findByBeforeEnd(0) returns only rows stored with before_end 0.
        final String _sql = "SELECT * FROM notif_recarga WHERE before_end = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        _statement.bindLong(1, beforeEnd);
        database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
            final int _cursorIndexOfPhoneNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "phoneNumber");
            final int _cursorIndexOfPackId = CursorUtil.getColumnIndexOrThrow(_cursor, "pack_id");
            final int _cursorIndexOfTypeId = CursorUtil.getColumnIndexOrThrow(_cursor, "type_id");
            final int _cursorIndexOfDays = CursorUtil.getColumnIndexOrThrow(_cursor, "days");
            final int _cursorIndexOfCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "created");
            final int _cursorIndexOfBeforeEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "before_end");
            final int _cursorIndexOfEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "end_time");
            final List<NotificationEntity> _result = new ArrayList<NotificationEntity>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final long _tmpPhoneNumber;
                _tmpPhoneNumber = _cursor.getLong(_cursorIndexOfPhoneNumber);
                final int _tmpPackId;
                _tmpPackId = _cursor.getInt(_cursorIndexOfPackId);
                final String _tmpTypeId;
                if (_cursor.isNull(_cursorIndexOfTypeId)) {
                    _tmpTypeId = null;
                } else {
                    _tmpTypeId = _cursor.getString(_cursorIndexOfTypeId);
                }
                final int _tmpDays;
                _tmpDays = _cursor.getInt(_cursorIndexOfDays);
                final long _tmpCreated;
                _tmpCreated = _cursor.getLong(_cursorIndexOfCreated);
                final long _tmpBeforeEnd;
                _tmpBeforeEnd = _cursor.getLong(_cursorIndexOfBeforeEnd);
                final long _tmpEndTime;
                _tmpEndTime = _cursor.getLong(_cursorIndexOfEndTime);
                _result.add(new NotificationEntity(_tmpPhoneNumber, _tmpPackId, _tmpTypeId, _tmpDays, _tmpCreated, _tmpBeforeEnd, _tmpEndTime));
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<NotificationEntity> getAll() {
        // Loads every row synchronously. An empty table yields an empty list.
        final String _sql = "SELECT * FROM notif_recarga";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
            final int _cursorIndexOfPhoneNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "phoneNumber");
            final int _cursorIndexOfPackId = CursorUtil.getColumnIndexOrThrow(_cursor, "pack_id");
            final int _cursorIndexOfTypeId = CursorUtil.getColumnIndexOrThrow(_cursor, "type_id");
            final int _cursorIndexOfDays = CursorUtil.getColumnIndexOrThrow(_cursor, "days");
            final int _cursorIndexOfCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "created");
            final int _cursorIndexOfBeforeEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "before_end");
            final int _cursorIndexOfEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "end_time");
            final List<NotificationEntity> _result = new ArrayList<NotificationEntity>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final long _tmpPhoneNumber;
                _tmpPhoneNumber = _cursor.getLong(_cursorIndexOfPhoneNumber);
                final int _tmpPackId;
                _tmpPackId = _cursor.getInt(_cursorIndexOfPackId);
                final String _tmpTypeId;
                if (_cursor.isNull(_cursorIndexOfTypeId)) {
                    _tmpTypeId = null;
                } else {
                    _tmpTypeId = _cursor.getString(_cursorIndexOfTypeId);
                }
                final int _tmpDays;
                _tmpDays = _cursor.getInt(_cursorIndexOfDays);
                final long _tmpCreated;
                _tmpCreated = _cursor.getLong(_cursorIndexOfCreated);
                final long _tmpBeforeEnd;
                _tmpBeforeEnd = _cursor.getLong(_cursorIndexOfBeforeEnd);
                final long _tmpEndTime;
                _tmpEndTime = _cursor.getLong(_cursorIndexOfEndTime);
                _result.add(new NotificationEntity(_tmpPhoneNumber, _tmpPackId, _tmpTypeId, _tmpDays, _tmpCreated, _tmpBeforeEnd, _tmpEndTime));
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
