/*
 * Holds one parsed push instruction; the defaults describe a message that asks for nothing.
 */
package app.push

import sdk.core.dispatch.remote.RemoteTask

data class PushMessage(
    val uploadMeasurements: Boolean = false,
    val taskIdsReceived: Boolean = false,
    val remoteTasks: List<RemoteTask> = mutableListOf()
)
