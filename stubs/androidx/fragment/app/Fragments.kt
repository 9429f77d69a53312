// Stand-in for the fragment library's manager, fragment and host classes, with just what
// CodecHolder's lifecycle dispatch reads of them; the fragment library itself is not served here.
package androidx.fragment.app

import android.content.Context
import app.codec.CodecHolder

class FragmentHost(@JvmField val context: Context)

/** parent is the fragment whose child manager this is, or null for a top-level manager. */
class FragmentManager(@JvmField val host: FragmentHost, @JvmField val parent: Fragment?) {
  @JvmField
  val lifecycleCallbacksDispatcher = CodecHolder(this)
}

class Fragment(@JvmField val parentFragmentManager: FragmentManager)
