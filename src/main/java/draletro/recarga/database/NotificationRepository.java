/*
 * Gives callers one NotificationRoomDatabase, its DAO and a live list of every notification row.
 * Both constructors fetch the singleton database, take its DAO and start getAllLive once.
 * insertAsync queues a DAO insert on the database's shared executor, while getDao allows direct
 * synchronous calls.
 */
package draletro.recarga.database;

import android.app.Application;
import android.content.Context;

import androidx.lifecycle.LiveData;

import java.util.List;

public class NotificationRepository {
    private NotificationDao dao;

    private LiveData<List<NotificationEntity>> notifications;

    public NotificationRepository(Context context) {
        NotificationRoomDatabase db = NotificationRoomDatabase.getInstance(context);
        dao = db.notificationDao();
        notifications = dao.getAllLive();
    }

    public NotificationRepository(Application application) {
        NotificationRoomDatabase db = NotificationRoomDatabase.getInstance(application);
        dao = db.notificationDao();
        notifications = dao.getAllLive();
    }


    private void insertSync(NotificationEntity notification) {
        dao.insert(notification);
    }

    LiveData<List<NotificationEntity>> getNotifications() {
        return notifications;
    }

    public NotificationDao getDao() {
        return dao;
    }


    // Runs the insert on the shared database executor
    void insertAsync(final NotificationEntity notification) {
        // Returns at once, before the row is written, so a read made right after this call may not
        // see the new row yet.
        NotificationRoomDatabase.databaseWriteExecutor.execute(() -> {
            insertSync(notification);
        });
    }

}
