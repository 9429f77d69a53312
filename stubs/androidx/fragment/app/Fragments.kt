// Stand-in for the fragment library's manager and fragment classes, with just what CodecHolder's
// lifecycle dispatch reads of them; the fragment library itself is not served here.
package androidx.fragment.app

import app.codec.CodecHolder

/** parent is the fragment whose child manager this is, or null for a top-level manager. */
class FragmentManager(@JvmField val parent: Fragment?) {
  @JvmField
  val lifecycleCallbacksDispatcher = CodecHolder(this)
}

/**
 * The manager is fixed at construction; AndroidX's getter throws for a fragment that is not
 * attached.
 */
class Fragment(@JvmField val parentFragmentManager: FragmentManager)
