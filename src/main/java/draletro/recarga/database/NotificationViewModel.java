/*
 * AndroidViewModel that builds a NotificationRepository from the application and forwards insert
 * to insertAsync, so writes run off the calling thread.
 */
package draletro.recarga.database;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;

public class NotificationViewModel extends AndroidViewModel {

    private NotificationRepository repository;

    public NotificationViewModel (Application application) {
        super(application);
        repository = new NotificationRepository(application);
        repository.getNotifications();
    }

    public void insert(NotificationEntity notification) { repository.insertAsync(notification); }
}
