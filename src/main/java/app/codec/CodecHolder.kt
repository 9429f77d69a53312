/*
 * CodecHolder bundles many unrelated roles into one class: a MediaCodec adapter, a
 * fragment-lifecycle forwarder, an event-message serializer, a transport-backend lookup, streaming
 * track setup, camera opening, motion-event and key-event handling, a primitive-constructor
 * registry, AES-SIV parameter building, emoji span building and flow collection. Each constructor
 * fixes `kind` and fills the untyped slots `primary` and `secondary` with the objects one role
 * needs. Most methods then cast those slots to the types their role expects. Calling a method on
 * an instance built for a different role therefore fails with a ClassCastException. Some methods
 * fill a slot lazily on first use and reuse it afterwards: createBackend, applySpan and
 * setKeySize.
 */
package app.codec

import android.animation.Animator
import android.animation.AnimatorSet
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.media.LoudnessCodecController
import android.media.MediaCodec
import android.media.MediaFormat
import android.net.Uri
import android.os.BaseBundle
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Trace
import android.preference.PreferenceManager
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.util.Log
import android.util.LongSparseArray
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Surface
import android.widget.EditText

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import callbacks.IndexedReply

import camera.CameraIds
import camera.CameraSession
import camera.SessionCallback

import channels.KeyEventChannel

import collect.Capacity
import collect.FixedList
import collect.ListFactory
import collect.SizeChecks

import com.google.android.datatransport.cct.CctBackendFactory
import com.google.android.datatransport.runtime.backends.TransportBackendDiscovery

import contexts.ContextHolder

import decoding.SampleCryptoInfo

import deferred.LazyRef

import embedding.CharacterCombiner
import embedding.KeyHandledCallback
import embedding.KeyResponder
import embedding.MotionEventId

import emojitext.EditableFactory
import emojitext.EmojiTextWatcher

import errors.Failures

import events.EventMessage

import extraction.ExtractorSink
import extraction.SeekIndex
import extraction.TrackSink

import factories.AdapterFactory

import flows.DistinctCollector
import flows.Equivalence
import flows.FlowErrors
import flows.PipeCollector

import futures.ResultCallback

import keyparams.SivParameters
import keyparams.SivVariant

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import loading.Parser

import manifests.FilterableManifest

import markers.EmptyMarker

import mediacodec.AdapterOptions
import mediacodec.CodecAdapter
import mediacodec.FrameRenderedBridge
import mediacodec.RegistryProvider

import mediautil.MediaUtil

import nulls.NullChecks

import parsing.ParseFailure

import pipes.Pipe

import preconditions.Arguments

import processing.ProcessorNode
import processing.ProcessorTask

import providers.Provider

import refs.ObjectHolder

import requests.Request

import runnables.IndexedRunnable

import security.SecurityErrors

import sentinels.FirstSentinel
import sentinels.SecondSentinel

import sources.SourceFlow

import statekeeping.StateHolder

import streaming.MediaDescription
import streaming.MediaTrack
import streaming.PeriodTask
import streaming.SessionDescription
import streaming.SessionHeaders
import streaming.SessionTiming
import streaming.StreamClient
import streaming.StreamPeriod
import streaming.TrackLoader

import support.CallbackGuard
import support.EmojiCallback
import support.EmojiGlyph
import support.EmojiSpan
import support.LoudnessRegistry
import support.SpannableBuilder

import surfaces.OutputConfig
import surfaces.OutputSurface

import targets.TargetNames

import threading.CameraThreads

import tracks.FixedTrack

import upstream.SourceInputStream

import util.Checks
import util.Logger
import util.Startup
import util.TextCase

import video.FrameRenderedCallback

import widgets.ViewState

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.IOException
import java.lang.reflect.InvocationTargetException
import java.nio.ByteBuffer
import java.security.GeneralSecurityException
import java.security.InvalidAlgorithmParameterException
import java.util.Arrays
import java.util.Collections
import java.util.PriorityQueue
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList

import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

class CodecHolder : Component, ResultCallback, EmojiCallback, CodecAdapter, Flow<Any?>, Parser, KeyResponder,
    ExtractorSink, Provider {

  /**
   * Role selector. Only the (kind) constructor and collect branch on it; the other constructors
   * hard-code it.
   */
  @JvmField
  val kind: Int

  /**
   * First untyped slot. Its type depends entirely on the constructor used, and every reader casts
   * it.
   */
  @JvmField
  var primary: Any? = null

  /**
   * Second untyped slot, cast like primary. createBackend also treats null here as "backend map
   * not built yet".
   */
  @JvmField
  var secondary: Any? = null

  /**
   * Picks the slot contents by kind. 12 gets the two sentinels. 16 gets the event array and
   * ascending id queue that pollMotionEvent drains. 23 gets two empty maps. Any other value gets
   * the stream pair that serialize writes through.
   */
  constructor(kind: Int) {
    this.kind = kind
    when (kind) {
      12 -> {
        primary = FirstSentinel.INSTANCE
        secondary = SecondSentinel.INSTANCE
      }
      16 -> {
        primary = LongSparseArray<MotionEvent>()
        secondary = PriorityQueue<Long>()
      }
      23 -> {
        primary = HashMap<Any?, Any?>()
        secondary = HashMap<Any?, Any?>()
      }
      else -> {
        // The DataOutputStream writes into this same 512-byte buffer, so serialize can reset it
        // and read the bytes back after writing.
        val stream = ByteArrayOutputStream(512)
        primary = stream
        secondary = DataOutputStream(stream)
      }
    }
  }

  /**
   * The arguments are stored crosswise: first goes to secondary and second to primary. fromRequest
   * depends on this order.
   */
  constructor(kind: Int, first: Any?, second: Any?) {
    this.kind = kind
    secondary = first
    primary = second
  }

  /**
   * The flag is unused and both slots stay null. setKeySize and applySpan fill primary later.
   */
  constructor(kind: Int, flag: Boolean) {
    this.kind = kind
  }

  /**
   * The flag is unused. Unlike the (kind, first, second) form, first goes to primary here.
   */
  constructor(first: Any?, second: Any?, kind: Int, flag: Boolean) {
    this.kind = kind
    primary = first
    secondary = second
  }

  /**
   * Stores the options and a fresh StateHolder, then runs Startup.init() once per construction.
   * createDefault builds instances this way.
   */
  constructor(options: AdapterOptions) {
    kind = 26
    secondary = StateHolder()
    primary = options
    Startup.init()
  }

  /**
   * The empty listener list in secondary is what every dispatchOn* method inspects after
   * forwarding to the parent manager.
   */
  constructor(manager: FragmentManager) {
    kind = 6
    primary = manager
    secondary = CopyOnWriteArrayList<Any?>()
  }

  /**
   * One combiner lives for the holder's lifetime, so onKeyEvent feeds every key event through the
   * same instance.
   */
  constructor(channel: KeyEventChannel) {
    kind = 15
    secondary = CharacterCombiner()
    primary = channel
  }

  constructor(kind: Int, value: Any?) {
    this.kind = kind
    primary = value
    secondary = null
  }

  /**
   * Shallow copies of the registry's maps. Later registerConstructor calls add only to this
   * holder's map, never to the registry's.
   */
  constructor(registry: PrimitiveRegistry) {
    kind = 23
    primary = HashMap(registry.constructors)
    secondary = HashMap(registry.wrappers)
  }

  /**
   * A null keysetName is rejected. The explicit throw ends construction even if nullArgument
   * returns normally. primary becomes an editor on the default preferences when no file name is
   * given, otherwise on that private file, opened from the application context.
   */
  constructor(context: Context, keysetName: String?, prefFileName: String?) {
    kind = 21
    if (keysetName == null) {
      Arguments.nullArgument("keysetName cannot be null")
      throw NullPointerException()
    }
    secondary = keysetName
    val applicationContext = context.applicationContext
    if (prefFileName == null) {
      primary = PreferenceManager.getDefaultSharedPreferences(applicationContext).edit()
    } else {
      primary = applicationContext.getSharedPreferences(prefFileName, Context.MODE_PRIVATE).edit()
    }
  }

  /**
   * On API 35 and above with a registry, the codec joins the loudness controller. It is recorded
   * in registry.codecs only when there is no controller or addMediaCodec succeeds. checkState
   * fails if the set already held this codec, since add returns false on a duplicate. release
   * undoes the recording through unregister.
   */
  constructor(codec: MediaCodec, registry: LoudnessRegistry?) {
    kind = 3
    primary = codec
    secondary = registry
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM && registry != null) {
      val controller = registry.controller as LoudnessCodecController?
      if (controller == null || controller.addMediaCodec(codec)) {
        Checks.checkState(registry.codecs.add(codec))
      }
    }
  }

  constructor(session: CameraSession, callback: SessionCallback) {
    kind = 22
    primary = session
    secondary = callback
  }

  /**
   * The camera manager is resolved through the LazyRef only when openCamera runs.
   */
  constructor(cameraManager: LazyRef, threads: CameraThreads) {
    kind = 17
    primary = cameraManager
    secondary = threads
  }

  constructor(state: ViewState) {
    kind = 27
    primary = state
    secondary = EmptyMarker.INSTANCE
  }

  /**
   * The AnimatorSet is created here and told to play the given animator; primary stays null.
   */
  constructor(animator: Animator) {
    kind = 5
    primary = null
    val set = AnimatorSet()
    secondary = set
    set.play(animator)
  }

  /**
   * Attaches an emoji watcher, then installs a process-wide EditableFactory. The factory is
   * created once under double-checked locking on EditableFactory.LOCK. The class lookup does not
   * initialize the class. If the lookup fails, watcherClass stays unset but the factory is still
   * installed.
   */
  constructor(text: EditText) {
    kind = 13
    primary = text
    val watcher = EmojiTextWatcher(text)
    secondary = watcher
    text.addTextChangedListener(watcher)
    if (EditableFactory.instance == null) {
      synchronized(EditableFactory.LOCK) {
        if (EditableFactory.instance == null) {
          val factory = EditableFactory()
          try {
            EditableFactory.watcherClass = Class.forName("android.text.DynamicLayout\$ChangeWatcher", false,
                EditableFactory::class.java.classLoader)
          } catch (e: Throwable) {
            // the watcher class is optional
          }
          EditableFactory.instance = factory
        }
      }
    }
    text.setEditableFactory(EditableFactory.instance)
  }

  /**
   * primary receives a handler from MediaUtil.createHandler(null); the client is kept in secondary
   * for prepareTracks and finishSeek.
   */
  constructor(client: StreamClient) {
    kind = 18
    secondary = client
    primary = MediaUtil.createHandler(null)
  }

  /**
   * The bridge wraps the listener together with this holder before registering it on the codec.
   */
  override fun setFrameMetadataListener(listener: FrameRenderedCallback, handler: Handler) {
    (primary as MediaCodec).setOnFrameRenderedListener(FrameRenderedBridge(this, listener, 1), handler)
  }

  /**
   * A timeout of 0 makes this return immediately, with a negative value when no input buffer is
   * free.
   */
  override fun dequeueInputBufferIndex(): Int {
    return (primary as MediaCodec).dequeueInputBuffer(0L)
  }

  override fun subscribeVendorParameters(list: ArrayList<String>) {
    (primary as MediaCodec).subscribeToVendorParameters(list)
  }

  /**
   * Kind 9 collects the upstream while capturing its failure, then hands the failure to the stored
   * suspend handler. Kind 10 filters through a DistinctCollector using the stored Equivalence.
   * Every other kind pipes values through a PipeCollector over the stored Pipe.
   */
  override suspend fun collect(collector: FlowCollector<Any?>) {
    when (kind) {
      9 -> {
        // The block either returns at once or suspends until collectCatching resumes the
        // continuation. A null result means the upstream finished without an exception, so the
        // handler is skipped.
        val exception = suspendCoroutineUninterceptedOrReturn<Any?> { continuation ->
          FlowErrors.collectCatching(primary as CodecHolder, collector, continuation)
        } as Throwable?
        if (exception != null) {
          (secondary as suspend (FlowCollector<Any?>, Throwable) -> Unit)(collector, exception)
        }
      }
      10 -> {
        // A new holder per collect call keeps the distinct filter's state separate between
        // collectors.
        val holder = ObjectHolder()
        (primary as UpstreamFlow).collect(DistinctCollector(holder, collector, secondary as Equivalence))
      }
      else -> {
        (primary as SourceFlow).collect(PipeCollector(1, collector, secondary as Pipe))
      }
    }
  }

  override fun unsubscribeVendorParameters(list: ArrayList<String>) {
    (primary as MediaCodec).unsubscribeFromVendorParameters(list)
  }

  /**
   * Every dispatchOn* method has this shape. It first forwards to the parent manager's dispatcher
   * with `true`, if the manager has a parent. Then it looks only at the first registered entry. An
   * empty list returns quietly. A null first entry throws NullPointerException whether or not
   * `recursive` is set. Any other entry ends in CallbackGuard.reject().
   */
  fun dispatchOnAttach(fragment: Fragment, recursive: Boolean) {
    val parent = (primary as FragmentManager).parent
    if (parent != null) {
      parent.parentFragmentManager.lifecycleCallbacksDispatcher.dispatchOnAttach(fragment, true)
    }
    val iterator = (secondary as CopyOnWriteArrayList<*>).iterator()
    if (iterator.hasNext()) {
      if (iterator.next() == null) {
        if (recursive) {
          throw NullPointerException()
        }
        throw NullPointerException()
      }
      CallbackGuard.reject()
    }
  }

  fun dispatchOnCreate(fragment: Fragment, recursive: Boolean) {
    val parent = (primary as FragmentManager).parent
    if (parent != null) {
      parent.parentFragmentManager.lifecycleCallbacksDispatcher.dispatchOnCreate(fragment, true)
    }
    val iterator = (secondary as CopyOnWriteArrayList<*>).iterator()
    if (iterator.hasNext()) {
      if (iterator.next() == null) {
        if (recursive) {
          throw NullPointerException()
        }
        throw NullPointerException()
      }
      CallbackGuard.reject()
    }
  }

  fun dispatchOnActivityCreated(fragment: Fragment, recursive: Boolean) {
    val parent = (primary as FragmentManager).parent
    if (parent != null) {
      parent.parentFragmentManager.lifecycleCallbacksDispatcher.dispatchOnActivityCreated(fragment, true)
    }
    val iterator = (secondary as CopyOnWriteArrayList<*>).iterator()
    if (iterator.hasNext()) {
      if (iterator.next() == null) {
        if (recursive) {
          throw NullPointerException()
        }
        throw NullPointerException()
      }
      CallbackGuard.reject()
    }
  }

  fun dispatchOnStart(fragment: Fragment, recursive: Boolean) {
    val parent = (primary as FragmentManager).parent
    if (parent != null) {
      parent.parentFragmentManager.lifecycleCallbacksDispatcher.dispatchOnStart(fragment, true)
    }
    val iterator = (secondary as CopyOnWriteArrayList<*>).iterator()
    if (iterator.hasNext()) {
      if (iterator.next() == null) {
        if (recursive) {
          throw NullPointerException()
        }
        throw NullPointerException()
      }
      CallbackGuard.reject()
    }
  }

  fun dispatchOnResume(fragment: Fragment, recursive: Boolean) {
    val parent = (primary as FragmentManager).parent
    if (parent != null) {
      parent.parentFragmentManager.lifecycleCallbacksDispatcher.dispatchOnResume(fragment, true)
    }
    val iterator = (secondary as CopyOnWriteArrayList<*>).iterator()
    if (iterator.hasNext()) {
      if (iterator.next() == null) {
        if (recursive) {
          throw NullPointerException()
        }
        throw NullPointerException()
      }
      CallbackGuard.reject()
    }
  }

  fun dispatchOnPause(fragment: Fragment, recursive: Boolean) {
    val parent = (primary as FragmentManager).parent
    if (parent != null) {
      parent.parentFragmentManager.lifecycleCallbacksDispatcher.dispatchOnPause(fragment, true)
    }
    val iterator = (secondary as CopyOnWriteArrayList<*>).iterator()
    if (iterator.hasNext()) {
      if (iterator.next() == null) {
        if (recursive) {
          throw NullPointerException()
        }
        throw NullPointerException()
      }
      CallbackGuard.reject()
    }
  }

  fun dispatchOnStop(fragment: Fragment, recursive: Boolean) {
    val parent = (primary as FragmentManager).parent
    if (parent != null) {
      parent.parentFragmentManager.lifecycleCallbacksDispatcher.dispatchOnStop(fragment, true)
    }
    val iterator = (secondary as CopyOnWriteArrayList<*>).iterator()
    if (iterator.hasNext()) {
      if (iterator.next() == null) {
        if (recursive) {
          throw NullPointerException()
        }
        throw NullPointerException()
      }
      CallbackGuard.reject()
    }
  }

  fun dispatchOnDestroy(fragment: Fragment, recursive: Boolean) {
    val parent = (primary as FragmentManager).parent
    if (parent != null) {
      parent.parentFragmentManager.lifecycleCallbacksDispatcher.dispatchOnDestroy(fragment, true)
    }
    val iterator = (secondary as CopyOnWriteArrayList<*>).iterator()
    if (iterator.hasNext()) {
      if (iterator.next() == null) {
        if (recursive) {
          throw NullPointerException()
        }
        throw NullPointerException()
      }
      CallbackGuard.reject()
    }
  }

  fun dispatchOnDetach(fragment: Fragment, recursive: Boolean) {
    val parent = (primary as FragmentManager).parent
    if (parent != null) {
      parent.parentFragmentManager.lifecycleCallbacksDispatcher.dispatchOnDetach(fragment, true)
    }
    val iterator = (secondary as CopyOnWriteArrayList<*>).iterator()
    if (iterator.hasNext()) {
      if (iterator.next() == null) {
        if (recursive) {
          throw NullPointerException()
        }
        throw NullPointerException()
      }
      CallbackGuard.reject()
    }
  }

  /**
   * Same shape as dispatchOnAttach. outState is passed to the parent's dispatcher unchanged.
   */
  fun dispatchOnSaveInstanceState(fragment: Fragment, outState: Bundle?, recursive: Boolean) {
    val parent = (primary as FragmentManager).parent
    if (parent != null) {
      parent.parentFragmentManager.lifecycleCallbacksDispatcher
          .dispatchOnSaveInstanceState(fragment, outState, true)
    }
    val iterator = (secondary as CopyOnWriteArrayList<*>).iterator()
    if (iterator.hasNext()) {
      if (iterator.next() == null) {
        if (recursive) {
          throw NullPointerException()
        }
        throw NullPointerException()
      }
      CallbackGuard.reject()
    }
  }

  fun dispatchOnViewCreated(fragment: Fragment, recursive: Boolean) {
    val parent = (primary as FragmentManager).parent
    if (parent != null) {
      parent.parentFragmentManager.lifecycleCallbacksDispatcher.dispatchOnViewCreated(fragment, true)
    }
    val iterator = (secondary as CopyOnWriteArrayList<*>).iterator()
    if (iterator.hasNext()) {
      if (iterator.next() == null) {
        if (recursive) {
          throw NullPointerException()
        }
        throw NullPointerException()
      }
      CallbackGuard.reject()
    }
  }

  fun dispatchOnViewDestroyed(fragment: Fragment, recursive: Boolean) {
    val parent = (primary as FragmentManager).parent
    if (parent != null) {
      parent.parentFragmentManager.lifecycleCallbacksDispatcher.dispatchOnViewDestroyed(fragment, true)
    }
    val iterator = (secondary as CopyOnWriteArrayList<*>).iterator()
    if (iterator.hasNext()) {
      if (iterator.next() == null) {
        if (recursive) {
          throw NullPointerException()
        }
        throw NullPointerException()
      }
      CallbackGuard.reject()
    }
  }

  fun dispatchOnPreCreate(fragment: Fragment, recursive: Boolean) {
    val parent = (primary as FragmentManager).parent
    if (parent != null) {
      parent.parentFragmentManager.lifecycleCallbacksDispatcher.dispatchOnPreCreate(fragment, true)
    }
    val iterator = (secondary as CopyOnWriteArrayList<*>).iterator()
    if (iterator.hasNext()) {
      if (iterator.next() == null) {
        if (recursive) {
          throw NullPointerException()
        }
        throw NullPointerException()
      }
      CallbackGuard.reject()
    }
  }

  /**
   * Layout: scheme bytes, a 0 byte, value bytes, a 0 byte, durationMs and id as 8-byte big-endian
   * longs, then the raw data. writeBytes keeps only the low byte of each char. Example: scheme
   * "ab", value "c" and 2 data bytes give 2+1+1+1+8+8+2 = 23 bytes.
   */
  fun serialize(message: EventMessage): ByteArray? {
    val output = secondary as DataOutputStream
    val buffer = primary as ByteArrayOutputStream
    // The buffer is shared by every call on this holder. Without the reset, earlier messages would
    // prefix the result.
    buffer.reset()
    try {
      output.writeBytes(message.scheme)
      output.writeByte(0)
      output.writeBytes(message.value)
      output.writeByte(0)
      output.writeLong(message.durationMs)
      output.writeLong(message.id)
      output.write(message.data)
      output.flush()
      return buffer.toByteArray()
    } catch (e: IOException) {
      // Failures.propagate handles the IOException; null is returned only if it returns normally.
      Failures.propagate(e)
      return null
    }
  }

  /**
   * Resolves a backend name to a factory instance. On the first call it builds a name-to-class map
   * from the metadata of the TransportBackendDiscovery service and caches it in secondary. A
   * missing package manager, missing service info or NameNotFoundException all cache an empty map,
   * so the lookup is not retried.
   */
  fun createBackend(name: String): CctBackendFactory? {
    if (secondary == null) {
      val context = primary as Context
      var bundle: BaseBundle?
      try {
        val packageManager = context.packageManager
        if (packageManager == null) {
          Log.w("BackendRegistry", "Context has no PackageManager.")
          bundle = null
        } else {
          val serviceInfo: ServiceInfo? = packageManager.getServiceInfo(
              ComponentName(context, TransportBackendDiscovery::class.java), PackageManager.GET_META_DATA)
          if (serviceInfo != null) {
            bundle = serviceInfo.metaData
          } else {
            Log.w("BackendRegistry", "TransportBackendDiscovery has no service info.")
            bundle = null
          }
        }
      } catch (e: PackageManager.NameNotFoundException) {
        Log.w("BackendRegistry", "Application info not found.")
        bundle = null
      }
      val map: Map<String, String>
      if (bundle == null) {
        Log.w("BackendRegistry", "Could not retrieve metadata, returning empty list of transport backends.")
        map = Collections.emptyMap()
      } else {
        val backends = HashMap<String, String>()
        for (key in bundle.keySet()) {
          val value = bundle.get(key)
          // entries look like "backend:<class name>" -> "<name>,<name>,..."
          if (value is String && key.startsWith("backend:")) {
            for (entry in value.split(",")) {
              val trimmed = entry.trim { it <= ' ' }
              if (!trimmed.isEmpty()) {
                // 8 is the length of "backend:", so the class name is whatever follows the prefix.
                backends[trimmed] = key.substring(8)
              }
            }
          }
        }
        map = backends
      }
      secondary = map
    }
    val className = (secondary as Map<*, *>)[name] as String?
    if (className == null) {
      return null
    }
    try {
      // The class needs a no-argument constructor. asSubclass throws ClassCastException for a
      // class outside CctBackendFactory, and that exception is not caught below. The five caught
      // reflection failures are logged and lead to null.
      return Class.forName(className).asSubclass(CctBackendFactory::class.java)
          .getDeclaredConstructor().newInstance()
    } catch (e: ClassNotFoundException) {
      Log.w("BackendRegistry", "Class " + className + " is not found.", e)
    } catch (e: IllegalAccessException) {
      Log.w("BackendRegistry", "Could not instantiate " + className + ".", e)
    } catch (e: InstantiationException) {
      Log.w("BackendRegistry", "Could not instantiate " + className + ".", e)
    } catch (e: NoSuchMethodException) {
      Log.w("BackendRegistry", "Could not instantiate " + className, e)
    } catch (e: InvocationTargetException) {
      Log.w("BackendRegistry", "Could not instantiate " + className, e)
    }
    return null
  }

  /**
   * Builds tracks from a parsed session description. primary of the response holds the headers,
   * and secondary holds the description. A malformed "range" attribute reports an SDP error and
   * returns before tracksReady is set. Without a range, the DEFAULT timing is used.
   */
  fun prepareTracks(response: CodecHolder) {
    val client = secondary as StreamClient
    var timing = SessionTiming.DEFAULT
    val range = (response.secondary as SessionDescription).attributes.get("range")
    if (range != null) {
      try {
        timing = SessionTiming.parse(range)
      } catch (e: ParseFailure) {
        client.listener.reportError("SDP format error.", e)
        return
      }
    }
    val uri = client.uri
    // Starts a growable array of 4 slots; Capacity.expand decides the new size when a track would
    // overflow it.
    SizeChecks.requireNonNegative(4, "initialCapacity")
    var elements = arrayOfNulls<Any>(4)
    var index = 0
    var size = 0
    while (true) {
      val descriptions = (response.secondary as SessionDescription).media
      if (index >= descriptions.length) {
        break
      }
      val media = descriptions.get(index) as MediaDescription
      // Upper-casing makes the match case-insensitive: "h264" becomes "H264" and maps to 7. Any
      // encoding outside the 17 listed names maps to -1 and is skipped.
      val encoding = TextCase.upper(media.rtpMap.encoding)
      val type = when (encoding) {
        "MPEG4-GENERIC" -> 0
        "L8" -> 1
        "AC3" -> 2
        "AMR" -> 3
        "L16" -> 4
        "VP8" -> 5
        "VP9" -> 6
        "H264" -> 7
        "H265" -> 8
        "OPUS" -> 9
        "PCMA" -> 10
        "PCMU" -> 11
        "MP4A-LATM" -> 12
        "AMR-WB" -> 13
        "MP4V-ES" -> 14
        "H263-1998" -> 15
        "H263-2000" -> 16
        else -> -1
      }
      when (type) {
        in 0..16 -> {
          // only supported encodings become tracks
          val track = MediaTrack(response.primary as SessionHeaders, media, uri)
          val next = size + 1
          val capacity = Capacity.expand(elements.size, next)
          if (capacity > elements.size) {
            elements = Arrays.copyOf(elements, capacity)
          }
          elements[size] = track
          size = next
        }
        else -> {
        }
      }
      index++
    }
    // Only the first `size` slots are valid; the rest of the array may be unused capacity.
    val tracks = ListFactory.fromArray(size, elements)
    val listener = client.listener
    // If every media entry has an unsupported encoding, an error is reported and no loaders are
    // started.
    if (tracks.isEmpty()) {
      listener.reportError("No playable track.", null)
      return
    }
    val stopMs = timing.stopMs
    val period = listener.period
    // The loop index is the track's position in the list and becomes the loader's index. Each
    // loader starts loading immediately with the period's shared callback.
    for (trackIndex in 0 until tracks.length) {
      val track = tracks.get(trackIndex) as MediaTrack
      val trackLoader = TrackLoader(period, track, trackIndex, period.channelFactory)
      period.loaders.add(trackLoader)
      trackLoader.loader.startLoading(trackLoader.loadInfo.loadable, period.loaderCallback, 0)
    }
    val source = period.sourceListener.source
    // Example: a range from 0 to 30000 ms gives a duration of 30,000,000 us. An unset stop time
    // marks the source live and not seekable.
    source.durationUs = MediaUtil.msToUs(stopMs - timing.startMs)
    source.seekable = !(stopMs == MediaUtil.TIME_UNSET)
    source.live = stopMs == MediaUtil.TIME_UNSET
    source.placeholder = false
    source.notifySourceInfoRefreshed()
    client.tracksReady = true
  }

  /**
   * Only valid in state 2; checkState fails otherwise. It moves to state 1 and clears the seek
   * request. If a seek position is pending, playback restarts there in milliseconds, e.g.
   * 5,000,000 us becomes play(5000).
   */
  fun finishSeek() {
    val client = secondary as StreamClient
    Checks.checkState(client.state == 2)
    client.state = 1
    client.seekRequested = false
    val pendingSeekUs = client.pendingSeekUs
    if (pendingSeekUs != MediaUtil.TIME_UNSET) {
      client.play(MediaUtil.usToMs(pendingSeekUs))
    }
  }

  /**
   * API 28 and above use the executor overload of openCamera, and older versions use the handler
   * overload. The trace section is named after the camera id and is ended in `finally`, so it
   * closes even if opening throws.
   */
  fun openCamera(cameraId: String, callback: CameraDevice.StateCallback) {
    val threads = secondary as CameraThreads
    val manager = (primary as LazyRef).get() as CameraManager
    val section = CameraIds.traceName(cameraId) + "#openCamera"
    try {
      Trace.beginSection(section)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        val executor = threads.executor.value
        manager.openCamera(cameraId, executor, callback)
      } else {
        manager.openCamera(cameraId, callback, threads.handler())
      }
    } finally {
      Trace.endSection()
    }
  }

  /**
   * The queue yields ids in ascending order. Every stored event with a smaller id is discarded,
   * then the requested id is dropped from the queue. Example: ids [3, 5, 8] and a request for 5
   * remove event 3, return event 5 and leave 8. A request for an id never stored returns null.
   */
  fun pollMotionEvent(eventId: MotionEventId): MotionEvent? {
    val id = eventId.id
    val events = primary as LongSparseArray<MotionEvent>
    val ids = secondary as PriorityQueue<Long>
    // discard events older than the requested one
    while (!ids.isEmpty() && ids.peek() < id) {
      events.remove(ids.poll())
    }
    if (!ids.isEmpty() && ids.peek() == id) {
      ids.poll()
    }
    val event = events.get(id)
    events.remove(id)
    return event
  }

  /**
   * Constructors are keyed by key type plus primitive type. Re-registering an equal constructor is
   * a no-op, with equality checked in both directions. A non-equal one for an existing key goes to
   * SecurityErrors.failFor. A null constructor goes to NullChecks.fail.
   */
  @Throws(GeneralSecurityException::class)
  fun registerConstructor(constructor: PrimitiveConstructor?) {
    val map = primary as HashMap<Any?, Any?>
    if (constructor != null) {
      val index = ConstructorIndex(constructor.keyType, constructor.primitiveType)
      if (map.containsKey(index)) {
        val existing = map.get(index) as PrimitiveConstructor
        if (existing == constructor && constructor == existing) {
          return
        }
        SecurityErrors.failFor(index,
            "Attempt to register non-equal PrimitiveConstructor object for already existing object of type: ")
        return
      }
      map.put(index, constructor)
      return
    }
    NullChecks.fail("primitive constructor must be non-null")
  }

  /**
   * Once the processor is released, the surface is closed directly. Otherwise closing is scheduled
   * through runSafely with a task and a second runnable over the same output.
   */
  override fun closeImage(value: Any?) {
    val output = value as OutputSurface
    val processor = (secondary as ProcessorNode).processor
    if (processor.released.get()) {
      output.close()
    } else {
      val task = ProcessorTask(1, processor, output)
      processor.runSafely(task, IndexedRunnable(9, output))
    }
  }

  /**
   * Accepts only 32, 48 or 64 bytes and throws for anything else. The size is stored in primary,
   * where buildKeyParams reads it.
   */
  @Throws(InvalidAlgorithmParameterException::class)
  fun setKeySize(keySize: Int) {
    if (keySize != 32 && keySize != 48 && keySize != 64) {
      throw InvalidAlgorithmParameterException(String.format(
          "Invalid key size %d; only 32-byte, 48-byte and 64-byte AES-SIV keys are supported",
          keySize))
    }
    primary = keySize
  }

  /**
   * Returns primary unchanged: for the span builder this is the SpannableBuilder, or null if
   * applySpan never added a span.
   */
  override fun getResult(): Any? {
    return primary
  }

  /**
   * A glyph with flag bit 4 set gets no span, but true is still returned. The builder is created
   * on the first span: a Spannable input is wrapped directly, and anything else is copied into a
   * SpannableString. Every call returns true.
   */
  override fun applySpan(sequence: CharSequence, start: Int, end: Int, glyph: EmojiGlyph): Boolean {
    if ((glyph.flags and 4) > 0) {
      return true
    }
    if (primary == null) {
      primary = SpannableBuilder(if (sequence is Spannable) sequence else SpannableString(sequence))
    }
    val span = EmojiSpan(glyph)
    (primary as SpannableBuilder).setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    return true
  }

  override fun onKeyEvent(event: KeyEvent, callback: KeyHandledCallback) {
    val action = event.action
    // Only down and up actions are forwarded; any other action is reported unhandled at once and
    // never reaches the combiner.
    if (action != KeyEvent.ACTION_DOWN && action != KeyEvent.ACTION_UP) {
      callback.onHandled(false)
      return
    }
    val character = (secondary as CharacterCombiner).combine(event.unicodeChar)
    val channel = (primary as KeyEventChannel).channel
    val map = HashMap<String, Any>()
    map.put("type", if (action != KeyEvent.ACTION_DOWN) "keyup" else "keydown")
    map.put("keymap", "android")
    map.put("flags", event.flags)
    // Passing meta state 0 gives the code point the key produces with no modifiers, alongside the
    // real codePoint from the event's meta state.
    map.put("plainCodePoint", event.getUnicodeChar(0))
    map.put("codePoint", event.unicodeChar)
    map.put("keyCode", event.keyCode)
    map.put("scanCode", event.scanCode)
    map.put("metaState", event.metaState)
    map.put("character", character.toString())
    map.put("source", event.source)
    map.put("deviceId", event.deviceId)
    map.put("repeatCount", event.repeatCount)
    // The map is sent over the channel, and the callback receives the reply through the two nested
    // IndexedReply wrappers.
    channel.send(map, IndexedReply(14, IndexedReply(1, callback)))
  }

  /**
   * Posting makes the PeriodTask run on the period's handler thread rather than on the caller's
   * thread.
   */
  override fun onTracksEnded() {
    val period = secondary as StreamPeriod
    period.handler.post(PeriodTask(period, 0))
  }

  override fun flush() {
    (primary as MediaCodec).flush()
  }

  /**
   * Needs both a key size in primary and a variant in secondary. A missing part goes to
   * SecurityErrors.fail, and null is returned if that returns.
   */
  fun buildKeyParams(): SivParameters? {
    val keySize = primary as Int?
    if (keySize != null) {
      if (secondary != null) {
        return SivParameters(keySize, secondary as SivVariant)
      }
      SecurityErrors.fail("Variant is not set")
    } else {
      SecurityErrors.fail("Key size is not set")
    }
    return null
  }

  /**
   * Each call builds a new AdapterFactory from the held context and the registry that the provider
   * returns.
   */
  override fun get(): Any {
    val context = (primary as ContextHolder).context
    val registry = (secondary as RegistryProvider).get()
    return AdapterFactory(context, registry as LoudnessRegistry)
  }

  override fun setCodecParameters(bundle: Bundle) {
    (primary as MediaCodec).setParameters(bundle)
  }

  /**
   * Offset 0: the sample always starts at the beginning of the input buffer.
   */
  override fun queueSecureInput(index: Int, cryptoInfo: SampleCryptoInfo, timeUs: Long, flags: Int) {
    (primary as MediaCodec).queueSecureInputBuffer(index, 0, cryptoInfo.platformInfo, timeUs, flags)
  }

  override fun queueInput(index: Int, size: Int, timeUs: Long, flags: Int) {
    (primary as MediaCodec).queueInputBuffer(index, 0, size, timeUs, flags)
  }

  /**
   * Loops past INFO_OUTPUT_BUFFERS_CHANGED so callers never see that code. Other negative codes
   * are returned, such as try-again-later or output-format-changed.
   */
  override fun dequeueOutputBufferIndex(info: MediaCodec.BufferInfo): Int {
    var index: Int
    do {
      index = (primary as MediaCodec).dequeueOutputBuffer(info, 0L)
    } while (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
    return index
  }

  /**
   * Passing a timestamp asks the codec to render the buffer at that system time.
   */
  override fun releaseOutput(renderTimeNs: Long, index: Int) {
    (primary as MediaCodec).releaseOutputBuffer(index, renderTimeNs)
  }

  /**
   * Passing false releases the buffer without rendering it.
   */
  override fun releaseOutputFrame(index: Int) {
    (primary as MediaCodec).releaseOutputBuffer(index, false)
  }

  override fun setScalingMode(mode: Int) {
    (primary as MediaCodec).setVideoScalingMode(mode)
  }

  override fun getOutputFormat(): MediaFormat {
    return (primary as MediaCodec).outputFormat
  }

  /**
   * The wrapped parser loads the manifest. A non-empty key list in secondary returns a filtered
   * copy, while a null or empty list returns the manifest unchanged.
   */
  @Throws(IOException::class)
  override fun loadMedia(uri: Uri, input: SourceInputStream): Any {
    val manifest = (primary as Parser).loadMedia(uri, input) as FilterableManifest
    val keys = secondary as List<*>?
    return if (keys != null && !keys.isEmpty()) manifest.copy(keys) else manifest
  }

  /**
   * On API 30 through 32 the codec is stopped before release. If stop throws, the codec is still
   * unregistered, where applicable, and released before the exception is rethrown. Unregistering
   * happens only on API 35 and above with a registry, matching the registration in the
   * constructor.
   */
  override fun release() {
    val registry = secondary as LoudnessRegistry?
    val codec = primary as MediaCodec
    val sdkInt: Int
    try {
      sdkInt = Build.VERSION.SDK_INT
      if (sdkInt >= Build.VERSION_CODES.R && sdkInt < Build.VERSION_CODES.TIRAMISU) {
        codec.stop()
      }
    } catch (e: Throwable) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM && registry != null) {
        registry.unregister(codec)
      }
      codec.release()
      throw e
    }
    if (sdkInt >= Build.VERSION_CODES.VANILLA_ICE_CREAM && registry != null) {
      registry.unregister(codec)
    }
    codec.release()
  }

  override fun detachOutputSurface() {
    (primary as MediaCodec).detachOutputSurface()
  }

  /**
   * Does nothing with the seek index.
   */
  override fun setCallback(seekIndex: SeekIndex) {
  }

  override fun getInputBuffer(index: Int): ByteBuffer? {
    return (primary as MediaCodec).getInputBuffer(index)
  }

  /**
   * When the target value is 2, a CancellationException is logged at debug level only. Every other
   * failure is logged as a warning with the described target.
   */
  override fun onFailure(error: Throwable) {
    val targets = (primary as OutputConfig).targets
    if (targets == 2 && error is CancellationException) {
      Logger.debug("DualSurfaceProcessorNode", "Downstream VideoCapture failed to provide Surface.")
      return
    }
    Logger.warn("DualSurfaceProcessorNode",
        "Downstream node failed to provide Surface. Target: " + TargetNames.describe(targets), error)
  }

  override fun setOutputSurface(surface: Surface) {
    (primary as MediaCodec).setOutputSurface(surface)
  }

  override fun getOutputBuffer(index: Int): ByteBuffer? {
    return (primary as MediaCodec).getOutputBuffer(index)
  }

  /**
   * Ignores id and type and returns the same FixedTrack for every request.
   */
  override fun getTrack(id: Int, type: Int): TrackSink {
    return primary as FixedTrack
  }

  companion object {
    /**
     * A shared, mutable static slot that any caller can replace.
     */
    @JvmField
    var instance: CodecHolder? = null

    @JvmStatic
    fun createDefault(): CodecHolder {
      return CodecHolder(AdapterOptions())
    }

    @JvmStatic
    fun fromRequest(request: Request): CodecHolder {
      // Through the crosswise constructor, the request lands in secondary and the parsed payload
      // in primary.
      return CodecHolder(0, request, PayloadReader.read(request.payload()))
    }
  }
}
