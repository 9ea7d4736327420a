/*
 * Collects the held flow, sending each value into the held channel in order.
 */
package app.flow

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow

class FlowToChannelCollector(
    val flow: Flow<Any?>,
    val channel: Channel<Any?>,
) {

    suspend fun collectToChannel() {
        flow.collect { channel.send(it) }
    }
}
