/*
 * Checks CodecHolder in three roles: placing an emoji span over text, wiring EditTexts to emoji
 * editing, and forwarding key events through a KeyEventChannel whose sender here records each
 * message.
 */
package app.codec

import android.text.Spanned
import android.view.KeyEvent
import android.widget.EditText
import channels.KeyEventChannel
import emojitext.EditableFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import support.EmojiGlyph
import support.EmojiSpan
import support.SpannableBuilder

/** Emoji spans, emoji EditTexts and key events. */
@RunWith(RobolectricTestRunner::class)
class TextTest {
  private val messages = ArrayList<Map<String, Any>>()
  private val answers = ArrayList<Boolean>()
  /**
   * Every message is stored and answered as handled, so callbacks receive true.
   */
  private val holder = CodecHolder(KeyEventChannel { message, reply ->
    messages.add(message)
    reply.reply(mapOf("handled" to true))
  })

  @Test
  fun applySpanSetsEmojiSpan() {
    val emoji = CodecHolder(0, null, null)
    val glyph = EmojiGlyph(0)
    // The span covers offsets 1 to 3, the ":)" after "a", in the unchanged text. It is exclusive
    // at both ends, so text typed at its edges stays outside it.
    assertTrue(emoji.applySpan("a:)", 1, 3, glyph))
    val result = emoji.getResult() as SpannableBuilder
    val span = result.getSpans(0, 3, EmojiSpan::class.java).single()
    assertSame(glyph, span.glyph)
    assertEquals("a:)", result.toString())
    assertEquals(1, result.getSpanStart(span))
    assertEquals(3, result.getSpanEnd(span))
    assertEquals(Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, result.getSpanFlags(span))
  }

  @Test
  fun glyphWithFlagFourGetsNoSpan() {
    val emoji = CodecHolder(0, null, null)
    // A glyph built from 4 still makes the call return true, but it leaves no result at all.
    assertTrue(emoji.applySpan("a:)", 1, 3, EmojiGlyph(4)))
    assertNull(emoji.getResult())
  }

  @Test
  fun editTextsShareEditableFactory() {
    val first = EditText(RuntimeEnvironment.getApplication())
    val second = EditText(RuntimeEnvironment.getApplication())
    // secondary is the text watcher that the holder registered on first.
    val watcher = CodecHolder(first).secondary
    val factory = EditableFactory.instance
    CodecHolder(second)
    // Wrapping second keeps the same factory instance, so both views share it.
    assertSame(factory, EditableFactory.instance)
    assertTrue(shadowOf(first).watchers.contains(watcher))
    assertTrue(first.text is SpannableBuilder)
    assertTrue(second.text is SpannableBuilder)
  }

  @Test
  fun keyDownAndUpReachFramework() {
    holder.onKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0, KeyEvent.META_SHIFT_ON), answers::add)
    holder.onKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A), answers::add)
    assertEquals(listOf(true, true), answers)
    val (down, up) = messages
    // With Shift held, codePoint and character are "A", while plainCodePoint keeps 'a'; keyCode 29
    // is KEYCODE_A.
    assertEquals(listOf("keydown", 29, 'a'.code, 'A'.code, "A", KeyEvent.META_SHIFT_ON),
        listOf(down["type"], down["keyCode"], down["plainCodePoint"], down["codePoint"], down["character"], down["metaState"]))
    assertEquals("keyup", up["type"])
  }

  @Test
  fun otherActionIsNotSent() {
    holder.onKeyEvent(KeyEvent(KeyEvent.ACTION_MULTIPLE, KeyEvent.KEYCODE_A), answers::add)
    // A multiple-key action is answered false at once and is never sent.
    assertEquals(listOf(false), answers)
    assertTrue(messages.isEmpty())
  }
}
