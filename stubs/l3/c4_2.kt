// Stand-in for two shrunken Google library internals (not served as usable jars):
// c4_2 is the library's one instance, whose field i holds its config e3_2.
package l3

import android.content.Context

class e3_2

object c4_2 {
    @JvmField
    val i = e3_2()

    fun s(context: Context?, a: Any?, b: Any?): c4_2 = this

    fun k(x: Any?) {
        if (x == null) throw NullPointerException()
    }
}
