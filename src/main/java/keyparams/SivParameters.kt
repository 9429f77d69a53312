/*
 * Holds an AES-SIV key size and the output variant chosen for it.
 */
package keyparams

/** How keys of these parameters mark their output; the caller picks one. */
class SivVariant

class SivParameters(@JvmField val keySize: Int, @JvmField val variant: SivVariant)
