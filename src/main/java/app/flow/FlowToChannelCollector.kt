/*
 * Collects the held flow with a ChannelSender built around the held channel.
 */
package app.flow

import channels.Channel
import collectors.ChannelSender
import flows.Flow

class FlowToChannelCollector(
    val flow: Flow<Any?>,
    val channel: Channel<Any?>,
) {

    suspend fun collectToChannel() {
        flow.collect(ChannelSender(2, channel))
    }
}
