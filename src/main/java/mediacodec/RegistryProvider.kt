/*
 * Supplies the same loudness registry object on every get call.
 */
package mediacodec

import providers.Provider
import support.LoudnessRegistry

class RegistryProvider(private val registry: LoudnessRegistry) : Provider {
  override fun get(): Any = registry
}
