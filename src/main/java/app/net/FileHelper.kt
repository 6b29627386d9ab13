package app.net

import android.content.Context
import app.ims.AndroidEnv
import java.io.File
import java.io.IOException

/**
 * Reads the SDK's files: the shipped ones from the app's assets, its own ones from the app's
 * private files folder.
 */
object FileHelper {

    @JvmStatic
    @Throws(IOException::class)
    fun readFile(context: Context, name: String): ByteArray =
        context.assets.open(name).use { it.readBytes() }

    @JvmStatic
    fun readCachedFile(context: Context, name: String): ByteArray? {
        val file = File(context.filesDir, name)
        return if (file.exists()) file.readBytes() else null
    }

    @JvmStatic
    fun deleteFile(context: Context, name: String) {
        context.deleteFile(name)
    }

    @JvmStatic
    @Throws(IOException::class)
    fun writeFile(data: ByteArray, name: String, mode: Int) {
        AndroidEnv.appContext.openFileOutput(name, mode).use { it.write(data) }
    }
}
