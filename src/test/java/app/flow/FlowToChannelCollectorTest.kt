/*
 * Collects a four-value flow that includes a null into a channel and checks that the values arrive
 * unchanged and in order.
 */
package app.flow

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class FlowToChannelCollectorTest {
    @Test
    fun everyValueOfTheFlowArrivesInTheChannelInOrder() = runBlocking {
        // Unlimited, so collecting never waits for the receives that follow.
        val channel = Channel<Any?>(Channel.UNLIMITED)
        FlowToChannelCollector(flowOf("a", 1, null, 2L), channel).collectToChannel()
        assertEquals(listOf("a", 1, null, 2L), List(4) { channel.receive() })
    }
}
