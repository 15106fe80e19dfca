// Stand-in for a shrunken Google library internal (not served as a usable jar):
// k throws when it is given null.
package n5

object l0_2 {
    fun k(x: Any?) {
        if (x == null) throw NullPointerException()
    }
}
