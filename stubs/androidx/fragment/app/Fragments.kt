// Stand-in for the fragment library's (obfuscated) manager, fragment and host classes, with just
// what CodecHolder's lifecycle dispatch reads of them; the fragment library itself is not served here.
package androidx.fragment.app

import android.content.Context
import app.codec.CodecHolder

/** The host of a fragment manager; Y is its context. */
class FragmentHost(@JvmField val Y: Context)

/** A fragment manager: v is its host, x the fragment it is the child manager of, n its lifecycle dispatcher. */
class s0_2(@JvmField val v: FragmentHost, @JvmField val x: x_2?) {
  @JvmField
  val n = CodecHolder(this)
}

/** A fragment, belonging to the manager that e() gives. */
class x_2(private val manager: s0_2) {
  fun e(): s0_2 = manager
}
