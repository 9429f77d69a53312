package upstream

import java.io.FilterInputStream
import java.io.InputStream

/** The stream of loaded data that a parser reads. */
class SourceInputStream(input: InputStream) : FilterInputStream(input)
