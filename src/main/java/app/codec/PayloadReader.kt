/*
 * Parses JSON text into an org.json JSONObject, which throws JSONException when the text is
 * malformed.
 */
package app.codec

import org.json.JSONObject

object PayloadReader {
  @JvmStatic
  fun read(payload: String): JSONObject = JSONObject(payload)
}
