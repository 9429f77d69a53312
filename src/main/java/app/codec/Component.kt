/*
 * Declares an empty marker interface, and names a flow of nullable values UpstreamFlow.
 */
package app.codec

import kotlinx.coroutines.flow.Flow

interface Component

typealias UpstreamFlow = Flow<Any?>
