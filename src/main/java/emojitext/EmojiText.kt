/*
 * Supplies an Editable factory that builds SpannableBuilder text for emoji edit fields, and a text
 * watcher whose callbacks change nothing.
 */
package emojitext

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import support.SpannableBuilder

/**
 * Watches an emoji EditText's edits. No emoji metadata is bundled to look glyphs up in, so an edit
 * needs no more work here.
 */
class EmojiTextWatcher(editText: EditText) : TextWatcher {
  override fun beforeTextChanged(text: CharSequence, start: Int, count: Int, after: Int) {
  }

  override fun onTextChanged(text: CharSequence, start: Int, before: Int, count: Int) {
  }

  override fun afterTextChanged(text: Editable) {
  }
}

/** Makes the editable text of emoji EditTexts, as a SpannableBuilder. */
class EditableFactory : Editable.Factory() {
  /**
   * Each call makes a new builder over a copy of the characters and spans of source.
   */
  override fun newEditable(source: CharSequence): Editable = SpannableBuilder(source)

  companion object {
    @JvmField
    val LOCK = Any()

    // Volatile, so a factory written on one thread is seen by reads on other threads.
    @JvmField
    @Volatile
    var instance: EditableFactory? = null

    @JvmField
    var watcherClass: Class<*>? = null
  }
}
