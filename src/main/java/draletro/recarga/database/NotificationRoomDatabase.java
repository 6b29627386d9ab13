/*
 * Declares the Room database that holds notif_recarga, together with a process-wide accessor.
 * getInstance builds the database named notif-database on its first call under a class lock; later
 * calls return the same volatile instance. databaseWriteExecutor is a shared pool of four threads
 * used for writes.
 */
package draletro.recarga.database;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class NotificationRoomDatabase extends RoomDatabase {
    static final ExecutorService databaseWriteExecutor = Executors.newFixedThreadPool(4);
    private static volatile NotificationRoomDatabase INSTANCE;

    public abstract NotificationDao notificationDao();

    // Lazily builds the single shared database instance (double-checked locking)
    static NotificationRoomDatabase getInstance(final Context context) {
        if (INSTANCE == null) {
            synchronized (NotificationRoomDatabase.class) {
                if (INSTANCE == null) {
                    // Using the application context keeps the singleton from holding on to
                    // whichever Activity or Service called first.
                    INSTANCE = Room.databaseBuilder(context.getApplicationContext(),
                            NotificationRoomDatabase.class, "notif-database")
                            .build();
                }
            }
        }
        return INSTANCE;
    }
}
