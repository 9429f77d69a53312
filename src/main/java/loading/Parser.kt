/*
 * Declares the parsing of loaded media from a URI and its input stream, which may fail with
 * IOException.
 */
package loading

import android.net.Uri
import java.io.IOException
import upstream.SourceInputStream

interface Parser {
  @Throws(IOException::class)
  fun loadMedia(uri: Uri, input: SourceInputStream): Any
}
