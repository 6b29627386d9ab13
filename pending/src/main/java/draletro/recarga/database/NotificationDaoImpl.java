package draletro.recarga.database;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.b0;
import androidx.room.c0;
import androidx.room.o0;
import androidx.room.r0;
import androidx.room.y0.b;
import androidx.room.y0.c_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Maps NotificationEntity to notif_recarga rows by hand. Each query reads columns by name, so it
 * doesn't depend on column order in SELECT *.
 */
@SuppressWarnings("unchecked")
public final class NotificationDaoImpl implements NotificationDao {
    private final o0 database;
    private final c0<NotificationEntity> insertionAdapter;

    public NotificationDaoImpl(o0 database) {
        this.database = database;
        this.insertionAdapter = new c0<NotificationEntity>(database) {
            @Override
            public String d() {
                // OR REPLACE makes a second entity with the same phoneNumber overwrite the earlier
                // row instead of failing.
                return "INSERT OR REPLACE INTO `notif_recarga` (`phoneNumber`,`pack_id`,`type_id`,`days`,`created`,`before_end`,`end_time`) VALUES (?,?,?,?,?,?,?)";
            }

            @Override
            public void g(d.p.a.f_2 statement, NotificationEntity value) {
                // Bind positions 1 to 7 follow the column list in the INSERT string. Reordering
                // one requires reordering the other.
                statement.C(1, value.phoneNumber);
                statement.C(2, value.packId);
                // typeId is the only field that may be null, and null is bound as SQL NULL.
                if (value.typeId == null) {
                    statement.n(3);
                } else {
                    statement.h(3, value.typeId);
                }
                statement.C(4, value.days);
                statement.C(5, value.created);
                statement.C(6, value.beforeEnd);
                statement.C(7, value.endTime);
            }
        };
        new b0<NotificationEntity>(database) {
            @Override
            public String d() {
                return "DELETE FROM `notif_recarga` WHERE `phoneNumber` = ?";
            }
        };
    }

    /**
     * Empty because every field is a primitive or a String.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    @Override
    public List<NotificationEntity> findByEndTime(long endTime) {
        final String _sql = "SELECT * FROM notif_recarga WHERE end_time = ?";
        final r0 _statement = r0.y(_sql, 1);
        // end_time is bound as a long to the query's only placeholder.
        _statement.C(1, endTime);
        database.b();
        final Cursor _cursor = c_2.b(database, _statement, false, null);
        try {
            // Indexes are resolved from the column names once, before the loop.
            final int _cursorIndexOfPhoneNumber = b.e(_cursor, "phoneNumber");
            final int _cursorIndexOfPackId = b.e(_cursor, "pack_id");
            final int _cursorIndexOfTypeId = b.e(_cursor, "type_id");
            final int _cursorIndexOfDays = b.e(_cursor, "days");
            final int _cursorIndexOfCreated = b.e(_cursor, "created");
            final int _cursorIndexOfBeforeEnd = b.e(_cursor, "before_end");
            final int _cursorIndexOfEndTime = b.e(_cursor, "end_time");
            // The list is presized to the row count. No matches gives an empty list, never null.
            final List<NotificationEntity> _result = new ArrayList<NotificationEntity>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final long _tmpPhoneNumber;
                _tmpPhoneNumber = _cursor.getLong(_cursorIndexOfPhoneNumber);
                final int _tmpPackId;
                _tmpPackId = _cursor.getInt(_cursorIndexOfPackId);
                final String _tmpTypeId;
                // Only type_id is checked for NULL; the schema declares every other column NOT
                // NULL.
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
            // The cursor and statement are released even if reading a row throws.
            _cursor.close();
            _statement.J();
        }
    }

    @Override
    public void insert(NotificationEntity notification) {
        database.b();
        database.c();
        try {
            insertionAdapter.h(notification);
            database.A();
        } finally {
            // This runs in finally, so it executes whether the insert succeeds or throws.
            database.g();
        }
    }

    @Override
    public LiveData<List<NotificationEntity>> getAllLive() {
        final String _sql = "SELECT * FROM notif_recarga";
        final r0 _statement = r0.y(_sql, 0);
        // Only notif_recarga is listed, so only changes to that table refresh this LiveData.
        return database.i().e(new String[]{"notif_recarga"}, false, new Callable<List<NotificationEntity>>() {
            @Override
            public List<NotificationEntity> call() {
                // This runs on every refresh. The cursor is closed each time, but the statement is
                // reused.
                final Cursor _cursor = c_2.b(database, _statement, false, null);
                try {
                    final int _cursorIndexOfPhoneNumber = b.e(_cursor, "phoneNumber");
                    final int _cursorIndexOfPackId = b.e(_cursor, "pack_id");
                    final int _cursorIndexOfTypeId = b.e(_cursor, "type_id");
                    final int _cursorIndexOfDays = b.e(_cursor, "days");
                    final int _cursorIndexOfCreated = b.e(_cursor, "created");
                    final int _cursorIndexOfBeforeEnd = b.e(_cursor, "before_end");
                    final int _cursorIndexOfEndTime = b.e(_cursor, "end_time");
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
                }
            }

            @Override
            protected void finalize() {
                // The shared statement lives as long as the LiveData and is released only when
                // this callable is finalized.
                _statement.J();
            }
        });
    }

    @Override
    public List<NotificationEntity> findByBeforeEnd(long beforeEnd) {
        final String _sql = "SELECT * FROM notif_recarga WHERE before_end = ?";
        final r0 _statement = r0.y(_sql, 1);
        // before_end is bound as a long to the query's only placeholder.
        _statement.C(1, beforeEnd);
        database.b();
        final Cursor _cursor = c_2.b(database, _statement, false, null);
        try {
            final int _cursorIndexOfPhoneNumber = b.e(_cursor, "phoneNumber");
            final int _cursorIndexOfPackId = b.e(_cursor, "pack_id");
            final int _cursorIndexOfTypeId = b.e(_cursor, "type_id");
            final int _cursorIndexOfDays = b.e(_cursor, "days");
            final int _cursorIndexOfCreated = b.e(_cursor, "created");
            final int _cursorIndexOfBeforeEnd = b.e(_cursor, "before_end");
            final int _cursorIndexOfEndTime = b.e(_cursor, "end_time");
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
            // The statement is released after the cursor, even if reading a row throws.
            _statement.J();
        }
    }

    @Override
    public List<NotificationEntity> getAll() {
        final String _sql = "SELECT * FROM notif_recarga";
        // There are no placeholders, and every row is returned.
        final r0 _statement = r0.y(_sql, 0);
        database.b();
        final Cursor _cursor = c_2.b(database, _statement, false, null);
        try {
            final int _cursorIndexOfPhoneNumber = b.e(_cursor, "phoneNumber");
            final int _cursorIndexOfPackId = b.e(_cursor, "pack_id");
            final int _cursorIndexOfTypeId = b.e(_cursor, "type_id");
            final int _cursorIndexOfDays = b.e(_cursor, "days");
            final int _cursorIndexOfCreated = b.e(_cursor, "created");
            final int _cursorIndexOfBeforeEnd = b.e(_cursor, "before_end");
            final int _cursorIndexOfEndTime = b.e(_cursor, "end_time");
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
            _statement.J();
        }
    }
}
