/*
 * Holds the context and loudness registry that codec adapters are built with.
 */
package factories

import android.content.Context
import support.LoudnessRegistry

class AdapterFactory(@JvmField val context: Context, @JvmField val registry: LoudnessRegistry)
