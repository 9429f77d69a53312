/*
 * Names a flow of nullable values SourceFlow, so that signatures read as a source.
 */
package sources

import kotlinx.coroutines.flow.Flow

typealias SourceFlow = Flow<Any?>
