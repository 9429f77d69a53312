/*
 * Wraps one platform MediaCodec.CryptoInfo, made with each instance, for secure sample input.
 */
package decoding

import android.media.MediaCodec

class SampleCryptoInfo {
  @JvmField
  val platformInfo = MediaCodec.CryptoInfo()
}
