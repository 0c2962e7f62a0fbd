/*
 * Applies a nonce-carrying channel binding result exactly as the plain bind does, so both paths
 * leave identical channel state.
 */
package com.intellij.platform.split.connection.network.turn

import com.intellij.platform.split.connection.network.turn.data.ChannelState
import java.net.InetSocketAddress
import org.ice4j.TransportAddress
import org.ice4j.message.Message

internal class TurnClientChannelBindWithNonceRequest(
  private val turnClient: TurnClient,
  private val channelNumber: Char,
  private val peerAddress: TransportAddress,
) {
  suspend operator fun invoke(message: Message): Message {
    // The record is marked active before its lifetime is refreshed, and the message is returned
    // untouched.
    turnClient.getOrPutChannelInfo(channelNumber, peerAddress as InetSocketAddress).also {
      it.state.set(ChannelState.ACTIVE)
      it.updateChannelLifetimeFromNow()
    }
    return message
  }
}
