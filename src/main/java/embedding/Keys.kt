/*
 * Declares the key-event responder and its handled callback, a motion event id, and a combiner
 * that merges a dead key's accent with the character typed next.
 */
package embedding

import android.view.KeyCharacterMap
import android.view.KeyEvent

interface KeyResponder {
  fun onKeyEvent(event: KeyEvent, callback: KeyHandledCallback)
}

fun interface KeyHandledCallback {
  fun onHandled(handled: Boolean)
}

class MotionEventId(@JvmField val id: Long)

/** Combines a dead key's accent with the character typed after it. */
class CharacterCombiner {
  /**
   * The waiting accent, or 0 when none is waiting.
   */
  private var accent = 0

  fun combine(codePoint: Int): Char {
    if (codePoint and KeyCharacterMap.COMBINING_ACCENT != 0) {
      // A second dead key replaces any waiting accent, and the accent itself is returned as the
      // character.
      accent = codePoint and KeyCharacterMap.COMBINING_ACCENT_MASK
      return accent.toChar()
    }
    if (accent != 0) {
      val combined = KeyCharacterMap.getDeadChar(accent, codePoint)
      // Cleared whether or not getDeadChar finds a combination. It returns 0 when it finds none,
      // and the typed character then passes through alone.
      accent = 0
      if (combined != 0) {
        return combined.toChar()
      }
    }
    return codePoint.toChar()
  }
}
