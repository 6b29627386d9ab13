package draletro.recarga.database;

import androidx.room.g0;
import androidx.room.o0;
import androidx.room.q0;
import androidx.room.z;
import androidx.room.y0.c_2;
import androidx.room.y0.f_2;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room implementation of the database. It holds exactly one table, notif_recarga, and the schema
 * must match NotificationEntity column for column.
 */
@SuppressWarnings("unchecked")
public final class NotificationRoomDatabase_Impl extends NotificationRoomDatabase {
    private volatile NotificationDao notificationDao;

    @Override
    protected d.p.a.c_2 f(z config) {
        final q0 _openCallback = new q0(config, new q0.a(1) {
            @Override
            public void a(d.p.a.b db) {
                // phoneNumber is the primary key, so there is at most one row per number. type_id
                // is the only nullable column.
                db.g("CREATE TABLE IF NOT EXISTS `notif_recarga` (`phoneNumber` INTEGER NOT NULL, `pack_id` INTEGER NOT NULL, `type_id` TEXT, `days` INTEGER NOT NULL, `created` INTEGER NOT NULL, `before_end` INTEGER NOT NULL, `end_time` INTEGER NOT NULL, PRIMARY KEY(`phoneNumber`))");
                db.g("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // This hash must stay identical to the first hash string passed after the callback
                // below. Changing the schema without updating both makes the stored and expected
                // identity disagree.
                db.g("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '4b2b7abdd802eefc7c9e8b1cc612cce9')");
            }

            @Override
            public void b(d.p.a.b db) {
                // Dropping the table discards every stored row; nothing is carried over.
                db.g("DROP TABLE IF EXISTS `notif_recarga`");
                if (h != null) {
                    final int _size = h.size();
                    for (int _i = 0; _i < _size; _i++) {
                        h.get(_i).b(db);
                    }
                }
            }

            @Override
            protected void c(d.p.a.b db) {
                if (h != null) {
                    final int _size = h.size();
                    for (int _i = 0; _i < _size; _i++) {
                        h.get(_i).a(db);
                    }
                }
            }

            @Override
            public void d(d.p.a.b db) {
                // The handle is stored first, so everything later in this method already sees the
                // open database.
                a_4 = db;
                r(db);
                if (h != null) {
                    final int _size = h.size();
                    for (int _i = 0; _i < _size; _i++) {
                        h.get(_i).c(db);
                    }
                }
            }

            @Override
            public void e(d.p.a.b db) {
            }

            @Override
            public void f(d.p.a.b db) {
                c_2.a(db);
            }

            @Override
            protected q0.b g(d.p.a.b db) {
                final HashMap<String, f_2.a> _columnsNotifRecarga = new HashMap<String, f_2.a>(7);
                // The 1 on phoneNumber matches its PRIMARY KEY in the CREATE statement. The true
                // flags match its NOT NULL columns, and type_id alone is false.
                _columnsNotifRecarga.put("phoneNumber", new f_2.a("phoneNumber", "INTEGER", true, 1, null, 1));
                _columnsNotifRecarga.put("pack_id", new f_2.a("pack_id", "INTEGER", true, 0, null, 1));
                _columnsNotifRecarga.put("type_id", new f_2.a("type_id", "TEXT", false, 0, null, 1));
                _columnsNotifRecarga.put("days", new f_2.a("days", "INTEGER", true, 0, null, 1));
                _columnsNotifRecarga.put("created", new f_2.a("created", "INTEGER", true, 0, null, 1));
                _columnsNotifRecarga.put("before_end", new f_2.a("before_end", "INTEGER", true, 0, null, 1));
                _columnsNotifRecarga.put("end_time", new f_2.a("end_time", "INTEGER", true, 0, null, 1));
                final HashSet<f_2.b> _foreignKeysNotifRecarga = new HashSet<f_2.b>(0);
                final HashSet<f_2.d_2> _indicesNotifRecarga = new HashSet<f_2.d_2>(0);
                final f_2 _infoNotifRecarga = new f_2("notif_recarga", _columnsNotifRecarga, _foreignKeysNotifRecarga, _indicesNotifRecarga);
                final f_2 _existingNotifRecarga = f_2.a(db, "notif_recarga");
                // Any difference in columns, keys or indices from the table on disk fails
                // validation. The message shows expected versus found.
                if (!_infoNotifRecarga.equals(_existingNotifRecarga)) {
                    return new q0.b(false, "notif_recarga(draletro.recarga.database.NotificationEntity).\n"
                            + " Expected:\n" + _infoNotifRecarga + "\n"
                            + " Found:\n" + _existingNotifRecarga);
                }
                return new q0.b(true, null);
            }
        }, "4b2b7abdd802eefc7c9e8b1cc612cce9", "71979920e75411a6c857568d55cd2243");
        final d.p.a.c_2.b.a _sqliteConfigBuilder = d.p.a.c_2.b.a(config.b);
        _sqliteConfigBuilder.c(config.c);
        _sqliteConfigBuilder.b(_openCallback);
        final d.p.a.c_2.b _sqliteConfig = _sqliteConfigBuilder.a();
        final d.p.a.c_2 _helper = config.a.a(_sqliteConfig);
        return _helper;
    }

    @Override
    protected g0 e() {
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        // notif_recarga is the only table tracked; there are no shadow tables or views.
        return new g0(this, _shadowTablesMap, _viewTables, "notif_recarga");
    }

    @Override
    protected Map<Class<?>, List<Class<?>>> l() {
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        // No type converters are needed because every column is a primitive or a String.
        _typeConvertersMap.put(NotificationDao.class, NotificationDaoImpl.getRequiredConverters());
        return _typeConvertersMap;
    }

    @Override
    public NotificationDao notificationDao() {
        // volatile plus the second null check inside the lock ensures only one DAO instance is
        // ever created.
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
