// Stand-in for the host runtime's script globals (console, Date) and its JavaScript-style extensions.
package io.dcloud.uts

object console {
    fun log(vararg args: Any?) = println(args.joinToString(" "))

    fun error(vararg args: Any?) = System.err.println(args.joinToString(" "))
}

object Date {
    fun now(): Number = System.currentTimeMillis()
}

fun String.toLowerCase(): String = lowercase()

fun Number.toString(radix: Int): String = java.lang.Long.toString(toLong(), radix)
