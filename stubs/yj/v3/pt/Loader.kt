// Stand-in for the packer's runtime loader (not served; its native library is not had). It binds
// nothing: MainActivity's members have Kotlin bodies.
package yj.v3.pt

object Loader {
    @JvmStatic
    fun registerNativesForClass(index: Int, type: Class<*>) {}
}
