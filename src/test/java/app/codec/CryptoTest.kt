/*
 * Tests CodecHolder's crypto roles: registering primitive constructors by their key and primitive
 * types, building AES-SIV key parameters, and opening keyset preference editors. constructor and
 * index share the String and Int types, so index is the key that constructor is stored under.
 */
package app.codec

import android.content.SharedPreferences
import android.preference.PreferenceManager
import java.security.GeneralSecurityException
import java.security.InvalidAlgorithmParameterException
import keyparams.SivVariant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Primitive registry, AES-SIV parameters and keyset preferences. */
@RunWith(RobolectricTestRunner::class)
class CryptoTest {
  private val constructor = PrimitiveConstructor(String::class.java, Int::class.java)
  private val index = ConstructorIndex(String::class.java, Int::class.java)

  @Test
  fun registerConstructorStoresByIndex() {
    val holder = CodecHolder(23)
    holder.registerConstructor(constructor)
    // Registering the very same object again is accepted and leaves one entry.
    holder.registerConstructor(constructor)
    assertEquals(mapOf(index to constructor), holder.primary)
  }

  @Test
  fun registerConstructorRefusesConflict() {
    val holder = CodecHolder(PrimitiveRegistry(mapOf(index to constructor), mapOf()))
    // It has the same types but is a different object. PrimitiveConstructor equality is identity,
    // so this counts as a conflict.
    val other = PrimitiveConstructor(String::class.java, Int::class.java)
    assertThrows(GeneralSecurityException::class.java) { holder.registerConstructor(other) }
  }

  @Test
  fun buildKeyParamsGivesKeySizeAndVariant() {
    val holder = CodecHolder(0, null)
    // The variant is set through the holder's secondary slot before any parameters are built.
    holder.secondary = SivVariant()
    for (keySize in listOf(32, 48, 64)) {
      holder.setKeySize(keySize)
      val parameters = holder.buildKeyParams()!!
      assertEquals(keySize, parameters.keySize)
      // The parameters carry that very variant object, not a copy.
      assertSame(holder.secondary, parameters.variant)
    }
  }

  @Test
  fun sivRefusesBadKeySizeAndMissingVariant() {
    val holder = CodecHolder(0, null)
    // 16 is refused, while 32, 48 and 64 are accepted.
    assertThrows(InvalidAlgorithmParameterException::class.java) { holder.setKeySize(16) }
    holder.setKeySize(32)
    // A valid size alone is not enough: without a variant, the build fails.
    assertThrows(GeneralSecurityException::class.java) { holder.buildKeyParams() }
  }

  @Test
  fun keysetHolderEditsPreferences() {
    val context = RuntimeEnvironment.getApplication()
    // A null file name selects the app's default preferences, and a named one selects that file.
    fun editor(file: String?) = CodecHolder(context, "keyset", file).primary as SharedPreferences.Editor
    // commit writes synchronously, so the reads below see the values.
    editor("keys").putString("k", "named").commit()
    editor(null).putString("k", "default").commit()
    assertEquals("named", context.getSharedPreferences("keys", 0).getString("k", null))
    assertEquals("default", PreferenceManager.getDefaultSharedPreferences(context).getString("k", null))
    // A null keyset name is refused with NullPointerException.
    assertThrows(NullPointerException::class.java) { CodecHolder(context, null, "keys") }
  }
}
