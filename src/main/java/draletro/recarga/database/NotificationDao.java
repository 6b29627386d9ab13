package draletro.recarga.database;

import androidx.lifecycle.LiveData;

import java.util.List;

public interface NotificationDao {


    // Inserts or replaces the row with the same phone number
    void insert(NotificationEntity notification);

    /**
     * Exact match on end_time; no range is applied.
     */
    List<NotificationEntity> findByEndTime(long endTime);

    // Return LiveData so that changes in the database are reflected in the UI
    LiveData<List<NotificationEntity>> getAllLive();

    /**
     * Returns the same rows as getAllLive, read once and not observed.
     */
    List<NotificationEntity> getAll();

    /**
     * Exact match on before_end; no range is applied.
     */
    List<NotificationEntity> findByBeforeEnd(long beforeEnd);

}
