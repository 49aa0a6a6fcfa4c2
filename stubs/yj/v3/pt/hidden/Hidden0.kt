// Stand-in for the packer's class initializer hook (not served). It does nothing and decodes nothing.
package yj.v3.pt.hidden

object Hidden0 {
    @JvmStatic
    fun special_clinit_0_1200(type: Class<*>) {}
}
