// Stand-in for the host runtime's Android helper: the app context that the host hands over at start, and its paths.
package io.dcloud.uts

import android.content.Context
import java.io.File

object UTSAndroid {
    private var context: Context? = null

    @JvmStatic
    fun setAppContext(context: Context?) {
        this.context = context
    }

    @JvmStatic
    fun getAppContext(): Context? = context

    // A relative path is resolved against the directory the host runs in.
    @JvmStatic
    fun convert2AbsFullPath(path: String): String = File(path).absolutePath
}
