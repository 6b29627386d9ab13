/*
 * Pairs a notification action kind with its string argument and makes the pair Parcelable so it
 * can travel in Android parcels. The kind is written with writeValue and read back with readValue,
 * so the write order in writeToParcel must match the read order in the parcel constructor.
 */
package task.config

import android.os.Parcel
import android.os.Parcelable

class NotificationAction(private val actionType: NotificationTypes, private val action: String) : Parcelable {
    enum class NotificationTypes(val key: String) {
        OPEN_URL("url"), OPEN_APP("app"), SEND_MAIL("mail"), NONE("");

        companion object {
            /**
             * Matches keys without regard to case; an unknown name such as "web" falls through to
             * NONE, and an empty name also matches NONE.
             */
            fun fromKey(name: String): NotificationTypes {
                for (type in values()) {
                    if (name.equals(type.key, true)) {
                        return type
                    }
                }
                return NONE
            }
        }
    }

    companion object CREATOR : Parcelable.Creator<NotificationAction> {
        override fun createFromParcel(parcel: Parcel): NotificationAction {
            return NotificationAction(parcel)
        }

        override fun newArray(size: Int): Array<NotificationAction?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * A null string read from the parcel becomes an empty action.
     */
    constructor(parcel: Parcel) : this(
        parcel.readValue(NotificationTypes::class.java.classLoader) as NotificationTypes,
        parcel.readString() ?: ""
    )

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeValue(actionType)
        dest.writeString(action)
    }
}
