package draletro.recarga.database;

import android.content.Context;

import androidx.room.n0;
import androidx.room.o0;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class NotificationRoomDatabase extends o0 {
    static final ExecutorService databaseWriteExecutor = Executors.newFixedThreadPool(4);
    /**
     * volatile lets the unsynchronized first check see a fully built instance.
     */
    private static volatile NotificationRoomDatabase INSTANCE;

    public abstract NotificationDao notificationDao();

    // Lazily builds the single shared database instance (double-checked locking)
    static NotificationRoomDatabase getInstance(final Context context) {
        if (INSTANCE == null) {
            synchronized (NotificationRoomDatabase.class) {
                if (INSTANCE == null) {
                    // The application context keeps the long-lived singleton from holding an
                    // Activity. "notif-database" is the database file name.
                    INSTANCE = n0.a(context.getApplicationContext(),
                            NotificationRoomDatabase.class, "notif-database")
                            .a();
                }
            }
        }
        return INSTANCE;
    }
}
