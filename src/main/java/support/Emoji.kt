/*
 * Declares the callback that places emoji spans over the glyphs it finds, the glyph and span
 * types, and the spannable text builder they use.
 */
package support

import android.text.SpannableStringBuilder

interface EmojiCallback {
  fun getResult(): Any?
  fun applySpan(sequence: CharSequence, start: Int, end: Int, glyph: EmojiGlyph): Boolean
}

/** An emoji found in text; flag bit 4 marks one that is shown without a span. */
class EmojiGlyph(@JvmField val flags: Int)

class EmojiSpan(@JvmField val glyph: EmojiGlyph)

class SpannableBuilder(text: CharSequence) : SpannableStringBuilder(text)
