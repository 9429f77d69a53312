/*
 * Builds a chain of stub managers and fragments, then checks that every CodecHolder dispatch reads
 * callback lists all the way up to the top-level manager, even when it is called on the innermost
 * manager's dispatcher.
 */
package app.codec

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Kind 6: lifecycle dispatches of a fragment manager whose fragment sits two managers deep. */
@RunWith(RobolectricTestRunner::class)
class FragmentDispatchTest {
  private val top = FragmentManager(null)
  /**
   * child's parent fragment lives in a middle manager, and that manager's parent fragment lives in
   * top.
   */
  private val child = FragmentManager(Fragment(FragmentManager(Fragment(top))))
  private val fragment = Fragment(child)
  private val dispatcher = child.lifecycleCallbacksDispatcher

  /**
   * Exposes a dispatcher's secondary value as the mutable callback list that the tests append to.
   */
  @Suppress("UNCHECKED_CAST")
  private fun callbacks(manager: FragmentManager) =
      manager.lifecycleCallbacksDispatcher.secondary as CopyOnWriteArrayList<Any?>

  @Test
  fun dispatchReachesTopOfParentChain() {
    val dispatches = listOf<(CodecHolder, Fragment, Boolean) -> Unit>(
      CodecHolder::dispatchOnPreCreate, CodecHolder::dispatchOnAttach, CodecHolder::dispatchOnCreate,
      CodecHolder::dispatchOnActivityCreated, CodecHolder::dispatchOnViewCreated, CodecHolder::dispatchOnStart,
      CodecHolder::dispatchOnResume, CodecHolder::dispatchOnPause, CodecHolder::dispatchOnStop,
      CodecHolder::dispatchOnViewDestroyed, CodecHolder::dispatchOnDestroy, CodecHolder::dispatchOnDetach,
      { holder, fragment, recursive -> holder.dispatchOnSaveInstanceState(fragment, null, recursive) })
    dispatches.forEach { it(dispatcher, fragment, false) }
    // With all lists empty, every dispatch returns; a single entry added only to top's list then
    // makes all thirteen dispatches throw.
    callbacks(top).add(Any())
    dispatches.forEach { dispatch ->
      assertThrows(UnsupportedOperationException::class.java) { dispatch(dispatcher, fragment, false) }
    }
  }

  @Test
  fun nullFirstCallbackThrows() {
    // A null entry in child's own list makes the dispatch fail with NullPointerException.
    callbacks(child).add(null)
    assertThrows(NullPointerException::class.java) { dispatcher.dispatchOnResume(fragment, false) }
  }
}
