package sdk.core.common

import android.content.Context
import app.ims.AndroidEnv
import java.io.File

/**
 * The SDK's tagged records in its private files: each is `name{value}` on its own line.
 */
object FileStore {

    @JvmStatic
    fun exists(fileName: String): Boolean = File(AndroidEnv.appContext.filesDir, fileName).exists()

    @JvmStatic
    fun pack(name: ByteArray, value: ByteArray): ByteArray? =
        if (name.isEmpty()) null else name + '{'.code.toByte() + value + "}\n".toByteArray()

    @JvmStatic
    @Synchronized
    fun delete(fileName: String) {
        AndroidEnv.appContext.deleteFile(fileName)
    }

    @JvmStatic
    @Synchronized
    fun write(data: ByteArray, fileName: String) {
        AndroidEnv.appContext.openFileOutput(fileName, Context.MODE_APPEND).use { it.write(data) }
    }
}
