// Stand-in for View.semSetBlurMode(...) of the vendor's framework, which no registry serves. The
// blur behind a view is a rendering effect of the device; here the view is drawn without it.
package android.view

@Suppress("UNUSED_PARAMETER")
fun View.semSetBlurMode(mode: Int, radius: Float, strength: Int, params: Any?) {
}
