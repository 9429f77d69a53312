/*
 * Declares a manifest that can be copied down to a subset of its keys.
 */
package manifests

interface FilterableManifest {
  /** The manifest with just the given keys. */
  fun copy(keys: List<*>): FilterableManifest
}
