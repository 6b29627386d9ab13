package task.config

/**
 * Represents notification elements for tasks.
 *
 */
data class ActionElement(
    val notificationTickerTxt: String,
    val notificationTitle: String,
    val notificationSummary: String,
    val notificationContent: String,
    private val url: String,
    val isNotificationToneEnabled: Boolean,
    val notificationAction: NotificationAction?,
    val type: String
)
