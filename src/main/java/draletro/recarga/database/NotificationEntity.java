/*
 * Plain holder for one notif_recarga row, filled in column order by the constructor. phoneNumber
 * is the primary key, and typeId is the only field that may be null.
 */
package draletro.recarga.database;

// Row of the notif_recarga table
public class NotificationEntity {
    public long phoneNumber;
    public int packId;
    public String typeId;
    public int days;
    public long created;
    public long beforeEnd;
    public long endTime;

    public NotificationEntity(long phoneNumber, int packId, String typeId, int days, long created, long beforeEnd, long endTime) {
        this.phoneNumber = phoneNumber;
        this.packId = packId;
        this.typeId = typeId;
        this.days = days;
        this.created = created;
        this.beforeEnd = beforeEnd;
        this.endTime = endTime;
    }


}
