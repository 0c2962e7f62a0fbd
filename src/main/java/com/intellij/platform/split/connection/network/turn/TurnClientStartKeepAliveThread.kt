/*
 * Runs a periodic keep-alive for a TURN client: while the given lifetime is alive, it waits
 * refreshDelay, reads the client's active allocation, refreshes it when needed and then rebinds
 * every channel that reports it needs a refresh. Failures inside one round are logged and the loop
 * carries on, while errors outside a round end the loop. Log text comes from the companion, whose
 * init fills a table of encoded entries once and whose decodeString decodes an entry on first use
 * and caches it.
 */
package com.intellij.platform.split.connection.network.turn

import com.intellij.platform.split.connection.network.turn.data.AllocationInfo
import com.intellij.platform.split.connection.network.turn.data.ChannelInfo
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlinx.coroutines.delay
import org.ice4j.Transport
import org.ice4j.TransportAddress

internal class TurnClientStartKeepAliveThread(private val client: TurnClient, private val lifetime: Lifetime, private val refreshDelay: Duration) {
    suspend operator fun invoke() {
        try {
            // Set before the first delay, so the client sees the loop as running for its whole
            // wait.
            client.isKeepAliveThreadRunning.set(true)
            TurnClient.logger.info(decodeString(-1383240894, 1383248333, 37742789345252L.toInt()))
            // The lifetime is checked only at the top of each round, so a lifetime that ends after
            // the delay has begun still lets that round's body run unless the delay itself throws.
            while (lifetime.isAlive) {
                // Waiting comes first, so the first refresh happens one refreshDelay after start;
                // a cancelled delay throws CancellationException, which is handled below.
                delay(refreshDelay)

                if (TurnClient.logger.isDebugEnabled) {
                    TurnClient.logger.debug(decodeString(-1383240893, -1383239082, 37742789345252L.toInt()))
                }
                // Read once per round so that the null check, the lifetime check and the refresh
                // decision all apply to the same allocation.
                var allocation: AllocationInfo? = client.activeAllocationOrNull
                if (TurnClient.logger.isDebugEnabled) {
                    TurnClient.logger.debug(decodeString(-1383240896, -1383250864, 37742789345252L.toInt()) + allocation?.relayedAddress)
                }

                // With no allocation there is nothing to refresh; the loop just waits for the next
                // round.
                if (allocation == null) {
                    TurnClient.logger.info(decodeString(-1383240895, -1383246030, 37742789345252L.toInt()))
                    continue
                }

                // An allocation whose own lifetime has ended is skipped rather than refreshed.
                if (allocation.lifetime.isNotAlive) {
                    TurnClient.logger.info(decodeString(-1383240890, -1383263169, 37742789345252L.toInt()))
                    continue
                }

                // Errors are caught per round so one failed refresh or bind does not stop later
                // rounds; if the allocation refresh throws, the channel pass is skipped for that
                // round.
                try {
                    // The allocation decides when it needs a refresh; the channel pass below runs
                    // whether or not it did.
                    if (allocation.isRefreshRequired()) {
                        client.refreshAllocation()
                    }
                    if (TurnClient.logger.isDebugEnabled) {
                        TurnClient.logger.debug(decodeString(-1383240889, 1383239034, 37742789345252L.toInt()))
                    }

                    // Each channel is rebound with its own number and peer address over UDP, only
                    // when that channel says a refresh is required.
                    for (channel: ChannelInfo in client.socket.peersByChannel.values) {
                        if (channel.isRefreshRequired()) {
                            client.channelBind(channel.channelNumber, TransportAddress(channel.peerAddress, Transport.UDP))
                        }
                    }
                } catch (e: TurnError) {
                    TurnClient.logger.error(decodeString(-1383240891, 1383259553, 37742789345252L.toInt()) + e.message, e)
                } catch (e: Throwable) {
                    TurnClient.logger.error(decodeString(-1383240886, -1383256150, 37742789345252L.toInt()) + e.message, e)
                }
            }

            // Reached only when the lifetime ends and the loop exits normally.
            TurnClient.logger.info(decodeString(-1383240885, 1383267435, 37742789345252L.toInt()))
        } catch (e: InterruptedException) {
            TurnClient.logger.info(decodeString(-1383240888, 1383246137, 37742789345252L.toInt()))
        } catch (e: CancellationException) {
            TurnClient.logger.info(decodeString(-1383240887, -1383236376, 37742789345252L.toInt()))
        } catch (e: Throwable) {
            TurnClient.logger.error(decodeString(-1383240882, 1383238773, 37742789345252L.toInt()) + e.message, e)
        }
    }

    /**
     * decodeString reads encodedStrings, which init fills, so init must finish before any log call
     * can be made.
     */
    companion object {
        // Start offsets for the second decoding stage, chosen by the first char of an entry.
        private val decodeTable = intArrayOf(
            207, 167, 49, 81, 194, 221, 38, 137, 78, 244, 64, 165, 208, 20, 222, 243,
            252, 238, 122, 36, 206, 228, 14, 185, 57, 11, 181, 148, 153, 246, 128, 190,
            21, 145, 155, 126, 77, 251, 89, 151, 97, 9, 76, 136, 54, 152, 219, 47,
            231, 154, 5, 104, 15, 176, 79, 232, 65, 85, 141, 174, 66, 144, 110, 193,
            162, 69, 10, 146, 109, 224, 184, 161, 23, 19, 3, 191, 121, 44, 39, 40,
            0, 42, 166, 133, 132, 63, 107, 26, 188, 108, 74, 100, 80, 123, 168, 171,
            62, 147, 105, 164, 118, 183, 179, 119, 140, 192, 177, 216, 215, 237, 93, 117,
            48, 58, 226, 31, 90, 134, 217, 91, 250, 34, 241, 223, 178, 41, 83, 182,
            29, 248, 112, 114, 218, 88, 195, 95, 203, 158, 198, 212, 187, 27, 50, 8,
            169, 204, 180, 213, 200, 253, 240, 53, 163, 46, 202, 235, 150, 129, 71, 175,
            156, 94, 186, 52, 70, 55, 127, 98, 116, 143, 61, 210, 160, 120, 173, 247,
            124, 2, 35, 220, 17, 211, 22, 189, 102, 138, 73, 56, 199, 125, 157, 7,
            130, 75, 43, 254, 68, 227, 92, 82, 96, 242, 245, 30, 234, 149, 236, 196,
            86, 4, 214, 113, 239, 32, 84, 159, 72, 229, 170, 101, 18, 249, 172, 28,
            59, 131, 205, 60, 51, 111, 139, 25, 24, 45, 225, 142, 6, 230, 135, 12,
            197, 201, 67, 87, 233, 255, 115, 103, 16, 209, 1, 106, 33, 99, 13,
        )

        // Per-position masks for the first decoding stage.
        private val entryMask = intArrayOf(38, 120, 51, 30, 121, 42, 86)

        /**
         * Holds each decoded entry once it has been built; a null slot means that entry has not
         * been decoded yet.
         */
        private var decodedStrings = arrayOfNulls<String>(14)
        private var encodedStrings = arrayOfNulls<String>(14)

        /**
         * Runs once when the companion is loaded and decodes the two blocks in order, so their
         * entries take consecutive slots in containers.
         */
        init {
            val containers = arrayOfNulls<String>(14)
            var elementIndex = 0

            run {
                var offset = ""
                var length = offset.length
                var step: Char = '8'
                var index = -1
                var mask = 5
                // Each entry is prefixed by its length; the first block uses mask 5.
                while (true) {
                    // The char code of step gives the entry length, and the pre-increment skips
                    // the length char itself.
                    val s = offset.substring(++index, index + step.code)
                    val c = s.toCharArray()
                    val size = c.size
                    var i2 = 0
                    do {
                        // Each char is XORed with the block mask combined with a mask that repeats
                        // every seven positions.
                        c[i2] = (c[i2].code xor (mask xor entryMask[i2 % 7])).toChar()
                        i2++
                    } while (i2 < size)

                    containers[elementIndex++] = String(c).intern()
                    // Moves to the next length char; the loop ends once it runs past the end of
                    // the block.
                    index += step.code
                    if (index >= length) {
                        break
                    }

                    step = offset[index]
                }

                offset = ""
                length = offset.length
                step = '='
                index = -1
                mask = 117

                // The second block uses mask 117.
                while (true) {
                    val s2 = offset.substring(++index, index + step.code)
                    val c = s2.toCharArray()
                    val size = c.size
                    var i = 0
                    do {
                        c[i] = (c[i].code xor (mask xor entryMask[i % 7])).toChar()
                        i++
                    } while (i < size)

                    containers[elementIndex++] = String(c).intern()
                    index += step.code
                    if (index >= length) {
                        break
                    }

                    step = offset[index]
                }

                // The decode cache is reset here, so every entry is decoded again from
                // encodedStrings on first use.
                encodedStrings = containers
                decodedStrings = arrayOfNulls(14)
            }
        }

        // Decodes and caches the table entry selected by the given keys.
        private fun decodeString(mask: Int, code1: Int, code2: Int): String {
            // Only the low 16 bits of the combined keys pick the slot, and it must fall within the
            // 14-slot tables.
            val line = (mask xor code2 xor 21670) and 65535
            val decodedString = decodedStrings[line]
            if (decodedString == null) {
                val chars = encodedStrings[line]!!.toCharArray()
                // The low byte of the first char picks a start offset, and 37 is used when that
                // byte is past the end of decodeTable.
                val decodeOffset = if (((chars[0].code and 255)) < decodeTable.size) decodeTable[(chars[0].code and 255)] else 37

                // With a combined key of 0x1234 and an offset of 0x40, k1 = 0x34 - 0x40 = -12,
                // which wraps to 244; k2 below becomes 0x12 - 0x40 = -46, which wraps to 210.
                val strLen = ((code1 xor code2) and 255) - decodeOffset
                var k1 = if (strLen < 0) strLen + 256 else strLen

                val strLen1 = (((code1 xor code2) and 65535) shr 8) - decodeOffset
                var k2 = if (strLen1 < 0) strLen1 + 256 else strLen1

                // Even positions use k1 and odd positions use k2; after each char, its key becomes
                // that decoded char XOR the key rotated left by five bits within a byte.
                for (i in chars.indices) {
                    if (i % 2 == 0) {
                        chars[i] = (chars[i].code xor k1).toChar()
                        k1 = (chars[i].code xor (k1 shl 5 or (k1 ushr 3))) and 255
                        continue
                    }

                    chars[i] = (chars[i].code xor k2).toChar()
                    k2 = (chars[i].code xor (k2 shl 5 or (k2 ushr 3))) and 255
                }

                // Cached, so later calls with the same slot skip decoding and return the same
                // interned string.
                decodedStrings[line] = String(chars).intern()
            }

            return decodedStrings[line]!!
        }
    }
}
