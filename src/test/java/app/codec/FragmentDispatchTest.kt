package app.codec

import androidx.fragment.app.FragmentHost
import androidx.fragment.app.s0_2
import androidx.fragment.app.x_2
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Kind 6: lifecycle dispatches of a fragment manager whose fragment sits two managers deep. */
@RunWith(RobolectricTestRunner::class)
class FragmentDispatchTest {
  private val host = FragmentHost(RuntimeEnvironment.getApplication())
  private val top = s0_2(host, null)
  private val child = s0_2(host, x_2(s0_2(host, x_2(top))))
  private val fragment = x_2(child)

  @Suppress("UNCHECKED_CAST")
  private fun callbacks(manager: s0_2) = manager.n.secondary as CopyOnWriteArrayList<Any?>

  @Test
  fun dispatchReachesTopOfParentChain() {
    val dispatches = listOf<(CodecHolder, x_2, Boolean) -> Unit>(
      CodecHolder::dispatchOnPreCreate, CodecHolder::dispatchOnAttach, CodecHolder::dispatchOnCreate,
      CodecHolder::dispatchOnActivityCreated, CodecHolder::dispatchOnViewCreated, CodecHolder::dispatchOnStart,
      CodecHolder::dispatchOnResume, CodecHolder::dispatchOnPause, CodecHolder::dispatchOnStop,
      CodecHolder::dispatchOnViewDestroyed, CodecHolder::dispatchOnDestroy, CodecHolder::dispatchOnDetach,
      { holder, fragment, recursive -> holder.dispatchOnSaveInstanceState(fragment, null, recursive) })
    dispatches.forEach { it(child.n, fragment, false) }
    callbacks(top).add(Any())
    dispatches.forEach { dispatch ->
      assertThrows(UnsupportedOperationException::class.java) { dispatch(child.n, fragment, false) }
    }
  }

  @Test
  fun nullFirstCallbackThrows() {
    callbacks(child).add(null)
    assertThrows(NullPointerException::class.java) { child.n.dispatchOnResume(fragment, false) }
  }
}
