/*
 * Calls CodecHolder the way an app would and prints each result without asserting on it: it
 * serializes an event message, creates the "cct" backend from the application context, parses a
 * JSON request, and builds a holder from the context with "keyset" and "example_prefs".
 */
package app.codec

import events.EventMessage
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import requests.Request

/** Uses the library as an app would and prints what came back: `mvn -q test -Dtest=Example`. */
@RunWith(RobolectricTestRunner::class)
class Example {
  @Test
  fun run() {
    val context = RuntimeEnvironment.getApplication()
    val bytes = CodecHolder(0).serialize(EventMessage("urn:scte", "1", 3000, 7, byteArrayOf(1, 2, 3)))
    // serialize returns a nullable array, and the !! turns a null result into an exception.
    println("event message: ${bytes!!.size} bytes")
    println("backend for \"cct\": ${CodecHolder(0, context).createBackend("cct")}")
    val parsed = CodecHolder.fromRequest(Request("{\"codec\": \"h264\"}"))
    println("request payload: ${parsed.primary}")
    val keys = CodecHolder(context, "keyset", "example_prefs")
    println("keyset preferences editor: ${keys.primary}")
  }
}
