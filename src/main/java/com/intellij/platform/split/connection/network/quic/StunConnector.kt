/*
 * Finds the public mapped address of a datagram socket by sending STUN binding requests to one or
 * more STUN/TURN servers over that shared socket. getStunnedAddress starts
 * maintainStunServerConnection for each server under one nested lifetime. Each of those runs a
 * daemon thread that re-sends a binding request at a fixed interval, while addStunPacketsHandler
 * decodes replies from that server's address and completes a per-server future. The first server
 * to answer completes a shared future that getStunnedAddress awaits with a timeout, and
 * terminating the nested lifetime afterwards stops every ping thread and packet handler. Log and
 * thread-name text comes from a string table filled at object initialization and decoded lazily,
 * with each result cached.
 */
package com.intellij.platform.split.connection.network.quic

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.text.Formats
import com.intellij.platform.split.connection.network.IDatagramSocketWrapper
import com.intellij.platform.split.connection.network.turn.attribute.TurnAttributeCollector
import com.intellij.platform.split.connection.network.turn.message.request.TurnRequestCreator
import com.jetbrains.codeWithMe.model.ReflectiveCalls
import com.jetbrains.rd.platform.codeWithMe.util.ThreadUtil
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.future.await
import kotlinx.coroutines.time.withTimeout
import org.ice4j.StunException
import org.ice4j.attribute.AttributeFactory
import org.ice4j.attribute.MappedAddressAttribute
import org.ice4j.message.Message
import org.ice4j.message.MessageFactory
import org.ice4j.stack.StunStack
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CompletableFuture

object StunConnector {
  // Per-position masks applied while unpacking the encoded string table
  private val unpackMasks = intArrayOf(95, 69, 51, 110, 15, 18, 2)

  // Key shifts indexed by the low byte of an encoded string's first character
  private val decodeShifts = intArrayOf(
    221, 82, 4, 38, 27, 203, 160, 9, 133, 212, 224, 79, 86, 15, 75, 45,
    220, 196, 117, 171, 144, 163, 202, 110, 183, 180, 241, 91, 174, 246, 201, 149,
    106, 98, 152, 139, 143, 211, 32, 137, 21, 214, 253, 236, 176, 123, 100, 0,
    234, 114, 177, 205, 16, 192, 121, 157, 193, 216, 127, 200, 118, 29, 30, 185,
    25, 52, 179, 138, 255, 55, 70, 225, 233, 146, 248, 35, 1, 97, 54, 215,
    5, 56, 194, 219, 14, 251, 43, 141, 184, 168, 206, 89, 96, 71, 218, 49,
    237, 109, 166, 59, 159, 245, 112, 33, 186, 113, 119, 57, 209, 39, 227, 20,
    147, 207, 178, 93, 136, 198, 181, 61, 83, 150, 170, 10, 7, 81, 92, 229,
    125, 124, 80, 191, 154, 148, 67, 87, 77, 167, 22, 128, 62, 252, 31, 126,
    84, 95, 250, 232, 102, 78, 199, 51, 195, 58, 50, 188, 204, 158, 187, 173,
    26, 182, 153, 94, 164, 66, 47, 40, 108, 226, 247, 12, 243, 129, 101, 111,
    208, 130, 72, 41, 217, 242, 197, 162, 17, 64, 99, 36, 122, 19, 8, 165,
    69, 105, 46, 44, 116, 140, 53, 104, 172, 190, 238, 120, 13, 107, 74, 239,
    145, 88, 42, 169, 222, 142, 254, 134, 151, 37, 223, 189, 24, 244, 34, 240,
    249, 235, 213, 135, 115, 156, 175, 2, 3, 28, 155, 76, 68, 63, 210, 18,
    65, 132, 48, 6, 85, 231, 230, 131, 23, 90, 161, 228, 60, 11, 73, 103,
  )

  /**
   * Both tables have 38 slots, so every index computed in decodeString must fall in 0..37;
   * decodedStrings caches the result for each slot.
   */
  private val encodedStrings = arrayOfNulls<String>(38)
  private val decodedStrings = arrayOfNulls<String>(38)

  /**
   * The second call starts filling at the slot count returned by the first, so the two packed
   * sources fill one contiguous table before any decodeString call can run.
   */
  init {
    val unpacked = unpackStrings("", 8, 91, 0)
    unpackStrings("", 9, 22, unpacked)
  }

  private val logger = Logger.getInstance(StunConnector::class.java)

  /**
   * One shared stack, used here only to encode the binding request.
   */
  private val stunStack = StunStack()

  /**
   * The returned future is completed by the first reply the handler sees; later replies call
   * complete again, which has no effect on a completed CompletableFuture. The thread keeps sending
   * after that first answer, until the lifetime ends. If the lifetime is already dead after the
   * host lookup, or the lookup fails, this code leaves the future incomplete.
   */
  fun maintainStunServerConnection(
    lifetime: Lifetime,
    socket: IDatagramSocketWrapper,
    stunTurnUrl: StunTurnUrl,
    pingDelay: Duration = Duration.ofSeconds(1),
  ): CompletableFuture<InetSocketAddress> {
    // toInt() keeps only the low 32 bits of the literal, and that value is the seed passed to
    // decodeString.
    val stringSeed = 108740769890634L.toInt()
    val result = CompletableFuture<InetSocketAddress>()
    val threadName = decodeString(787896101, -787875570, stringSeed) + socket.localAddress
    val thread = kotlin.concurrent.thread(isDaemon = true, name = threadName) {
      val threadSeed = 132444620277451L.toInt()
      try {
        logger.info(decodeString(713773227, 713775134, threadSeed) + stunTurnUrl)
        // The host is resolved inside the thread, so a slow lookup does not block the caller; a
        // lookup failure reaches the Throwable catch and is logged as an error.
        val stunTurnAddress = InetSocketAddress(InetAddress.getByName(stunTurnUrl.host), stunTurnUrl.portNotNull)
        // Checked after the possibly slow lookup, so a lifetime that ended in the meantime starts
        // no handler and sends nothing.
        if (lifetime.isNotAlive) {
          logger.debug(threadName + decodeString(713773228, 713773557, threadSeed))
          return@thread
        }
        // The reply handler is registered before the first send, so an early reply cannot arrive
        // unobserved.
        addStunPacketsHandler(lifetime, socket, stunTurnUrl) { inetAddress ->
          result.complete(inetAddress)
        }
        // The request, which carries a CHANGE-REQUEST attribute, is encoded once, and the same
        // bytes are re-sent on every iteration.
        val bindingRequest = TurnRequestCreator.create(decodeString(713773229, 713758420, threadSeed)) {
          MessageFactory.createBindingRequest().apply {
            putAttribute(AttributeFactory.createChangeRequestAttribute())
          }
        }.encode(stunStack)

        // Thread.interrupted() also clears the flag; either an interrupt or the end of the
        // lifetime ends the loop.
        while (lifetime.isAlive && !Thread.interrupted()) {
          if (logger.isTraceEnabled) {
            logger.trace(decodeString(713773230, -713759923, threadSeed) + stunTurnUrl.protocol.name +
                         decodeString(713773231, 713774355, threadSeed) + socket.localAddress +
                         decodeString(713773232, 713767367, threadSeed) + stunTurnAddress)
          }
          // A failed send is only logged, and the loop retries after the next delay.
          try {
            socket.send(bindingRequest, stunTurnAddress)
          }
          catch (e: Throwable) {
            logger.debug(decodeString(713773233, -713779356, threadSeed) + stunTurnUrl.protocol.name +
                         decodeString(713773234, -713778850, threadSeed) + socket.localAddress +
                         decodeString(713773235, -713777038, threadSeed) + stunTurnAddress +
                         decodeString(713773236, 713753096, threadSeed) + e.message, e)
          }
          // If the thread is interrupted while sleeping, sleep throws InterruptedException, which
          // the outer catch handles by ending the thread quietly.
          Thread.sleep(pingDelay.toMillis())
        }
      }
      catch (e: InterruptedException) {
        if (logger.isTraceEnabled) {
          logger.trace(threadName + decodeString(713773237, -713772770, threadSeed))
        }
      }
      catch (e: Throwable) {
        logger.error(threadName + decodeString(713773238, 713757587, threadSeed) + e.message, e)
      }
    }
    // When the lifetime ends, the ping thread is joined, so the thread does not outlive the
    // lifetime's teardown.
    lifetime.onTermination { ThreadUtil.gracefullyJoinThread(thread) }
    return result
  }

  /**
   * Returns the mapped address from whichever server answers first, or null on timeout or when the
   * combined server futures fail.
   */
  suspend fun getStunnedAddress(
    lifetime: Lifetime,
    servers: List<StunTurnUrl>,
    socket: IDatagramSocketWrapper,
    timeout: Duration = Duration.ofSeconds(4),
  ): InetSocketAddress? {
    val stringSeed = 89467166157615L.toInt()
    val firstRespondedServerFuture = CompletableFuture<InetSocketAddress?>()
    val startTimeArguments = ReflectiveCalls.arguments()
    // The start timestamp comes from a method resolved at runtime and invoked without a receiver.
    // InvocationTargetException is unwrapped so callers see the method's own exception.
    val startTimeMethod: Method = ReflectiveCalls.resolveMethod(7684444913456962696L, 89467166157615L)
    val getStunnedAddressStartTime = try {
      startTimeMethod.invoke(null, *startTimeArguments) as Long
    }
    catch (e: InvocationTargetException) {
      throw e.targetException
    }
    // All per-server connections share this nested lifetime; the finally block terminates it on
    // success, timeout or exception, stopping every ping thread and packet handler.
    val nestedLifetime = lifetime.createNested()
    try {
      val futures = mutableListOf<CompletableFuture<*>>()
      for (stunServer in servers) {
        if (logger.isDebugEnabled) {
          logger.debug(decodeString(-1297580734, -1297607921, stringSeed) + stunServer, null)
        }

        // The callback runs on whichever thread completes the per-server future. Only the first
        // complete on the shared future takes effect, so later servers' addresses are only logged.
        val serverFuture = maintainStunServerConnection(nestedLifetime.lifetime, socket, stunServer).whenComplete { stunnedAddress, throwable ->
          val callbackSeed = 31216382146844L.toInt()
          if (logger.isTraceEnabled) {
            logger.trace(decodeString(559837038, 559828075, callbackSeed) + stunnedAddress)
          }
          // A failed server is logged and leaves the shared future untouched, so another server
          // can still win.
          if (throwable != null) {
            logger.error(decodeString(559837037, -559830021, callbackSeed) + stunServer, throwable)
            return@whenComplete
          }

          val endTimeArguments = ReflectiveCalls.arguments()
          val endTimeMethod: Method = ReflectiveCalls.resolveMethod(8689674408851066555L, 31216382146844L)
          val endTime = try {
            endTimeMethod.invoke(null, *endTimeArguments) as Long
          }
          catch (e: InvocationTargetException) {
            throw e.targetException
          }
          // Elapsed time is the end value minus the start value, in whatever unit the reflective
          // method returns; for example, start 1000 and end 1350 log 350.
          logger.info(decodeString(559837036, 559826431, callbackSeed) + stunnedAddress +
                      decodeString(559837035, -559810816, callbackSeed) + stunServer +
                      decodeString(559837034, -559828171, callbackSeed) + (endTime - getStunnedAddressStartTime) +
                      decodeString(559837033, -559822611, callbackSeed))

          firstRespondedServerFuture.complete(stunnedAddress)
        }

        futures.add(serverFuture)
      }

      // allOf completes only after every server future has completed, and exceptionally only if
      // one of them failed. In that case null is offered, and it is ignored if an address already
      // won.
      CompletableFuture.allOf(*futures.toTypedArray<CompletableFuture<*>?>()).whenComplete { _, throwable ->
        if (throwable != null) {
          firstRespondedServerFuture.complete(null)
        }
      }

      // On expiry withTimeout throws TimeoutCancellationException, which becomes a null result;
      // with the default timeout, the wait is four seconds.
      val stunnedAddress = try {
        withTimeout(timeout) { firstRespondedServerFuture.await() }
      }
      catch (e: TimeoutCancellationException) {
        logger.info(decodeString(-1297580733, -1297581774, stringSeed) + Formats.formatDuration(timeout))
        null
      }
      // Both a timeout and a null from the failure path reach this log.
      if (stunnedAddress == null) {
        logger.info(decodeString(-1297580724, -1297612137, stringSeed) + servers)
      }

      return stunnedAddress
    } finally {
      nestedLifetime.terminate()
    }
  }

  private fun addStunPacketsHandler(
    lifetime: Lifetime,
    socketWrapper: IDatagramSocketWrapper,
    stunTurnUrl: StunTurnUrl,
    handler: (InetSocketAddress) -> Unit,
  ) {
    // Captured by the packet lambda per server, so only the first reply from each server is logged
    // at info level and later ones at trace.
    var loggedMappedAddress = false
    val serverAddress = InetSocketAddress(InetAddress.getByName(stunTurnUrl.host), stunTurnUrl.portNotNull)
    // Only packets whose source matches the resolved server address reach this handler.
    socketWrapper.adviseOnSpecificAddressPackets(lifetime, serverAddress) onPacket@{ packetBytes ->
      val packetSeed = 102500533389770L.toInt()
      // A packet that does not decode as a STUN message is logged and dropped without calling the
      // handler.
      val message = try {
        Message.decode(packetBytes, 0, packetBytes.size)
      }
      catch (e: StunException) {
        logger.warn(decodeString(1138876289, 1138855245, packetSeed), e)
        return@onPacket
      }
      // 0x0001 is the MAPPED-ADDRESS attribute type
      val mappedAddressAttr = message.getAttribute('\u0001') as? MappedAddressAttribute
      // The plain MAPPED-ADDRESS attribute is preferred; TurnAttributeCollector is consulted only
      // when that attribute is absent or of another type.
      val address = (mappedAddressAttr?.address ?: TurnAttributeCollector.getMappedAddress(message))
      val selfStunnedAddress = InetSocketAddress(address.address, address.port)
      if (!loggedMappedAddress) {
        logger.info(decodeString(1138876290, -1138865706, packetSeed) + stunTurnUrl.protocol.name +
                    decodeString(1138876293, -1138878939, packetSeed) + selfStunnedAddress)
        loggedMappedAddress = true
      }
      else {
        if (logger.isTraceEnabled) {
          logger.trace(decodeString(1138876288, 1138862648, packetSeed) + stunTurnUrl.protocol.name +
                       decodeString(1138876291, -1138884262, packetSeed) + selfStunnedAddress)
        }
      }
      // Called for every decoded reply, not only the first; the caller's future ignores repeats.
      handler(selfStunnedAddress)
    }
  }

  // Splits length-prefixed entries of the packed data into the encoded string table
  private fun unpackStrings(packed: String, firstLength: Int, key: Int, start: Int): Int {
    // count is the next free table slot. Each entry after the first is preceded by one char
    // holding its length; the first entry's length is given by firstLength.
    var count = start
    var offset = 0
    var length = firstLength
    while (true) {
      val chars = packed.substring(offset, offset + length).toCharArray()
      for (index in chars.indices) {
        // The mask cycles every seven positions, so position 9 of an entry uses unpackMasks[2]
        // combined with key.
        chars[index] = (chars[index].code xor (key xor unpackMasks[index % 7])).toChar()
      }
      encodedStrings[count++] = String(chars).intern()
      offset += length
      // Unpacking stops once the offset reaches the end of the packed data; the returned count is
      // where the next call continues.
      if (offset >= packed.length) {
        return count
      }
      length = packed[offset].code
      offset++
    }
  }

  private fun decodeString(selector: Int, keyBits: Int, seed: Int): String {
    // Only the low 16 bits select the slot; for example, if selector xor seed equals 0x166d, the
    // index is 6.
    val index = (selector xor seed xor 0x166b) and 0xffff
    decodedStrings[index]?.let { return it }
    val chars = encodedStrings[index]!!.toCharArray()
    // The shift is chosen by the first encoded char, read before any char is changed.
    val shift = decodeShifts[chars[0].code and 0xff]
    val keys = keyBits xor seed
    // Even positions start from the low byte of keys and odd positions from the second byte, each
    // minus the shift and wrapped into 0..255; for example, a low byte of 10 with shift 30 gives
    // -20 + 256 = 236.
    var evenKey = (keys and 0xff) - shift
    if (evenKey < 0) {
      evenKey += 256
    }
    var oddKey = ((keys and 0xffff) ushr 8) - shift
    if (oddKey < 0) {
      oddKey += 256
    }
    for (position in chars.indices) {
      if (position % 2 == 0) {
        chars[position] = (chars[position].code xor evenKey).toChar()
        // The key rotates right by three bits within a byte and is then mixed with the char just
        // decoded, so each char depends on the earlier ones at the same parity; for example, a key
        // of 1 rotates to 32.
        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
      }
      else {
        chars[position] = (chars[position].code xor oddKey).toChar()
        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
      }
    }
    // Interned and stored, so later calls for the same slot return the cached string without
    // decoding again.
    val decoded = String(chars).intern()
    decodedStrings[index] = decoded
    return decoded
  }
}
