/*
 * Keeps the registry of session users and records who follows whom, exposing both as reactive maps
 * that other code can observe. registerUser adds a user's model, properties and color bucket, then
 * binds everything it added to the given lifetime so that ending that lifetime removes the user
 * and every follow link pointing to or from it. registerFollower stores each follow link after
 * resolving one hop of an existing follow, and hands any such redirect to the subclass. Log and
 * assertion messages are built from a packed table that the companion unpacks once and decodes
 * lazily per entry.
 */
package com.intellij.cwm.plugin.following

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.common.control.CodeWithMeColors
import com.intellij.cwm.plugin.common.users.ConnectableUser
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.RdUserProperties
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IViewableMap
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableMap
import com.jetbrains.rd.util.reactive.flowInto
import com.jetbrains.rdserver.BackendUserSettings

/**
 * Subclasses must supply the thread check and the retarget callback; the constructor lifetime
 * bounds the mirroring of users into connectable users.
 */
abstract class FollowMeManager(private val lifetime: Lifetime) {
  private var nextId = 0
  /**
   * Keyed by session client; one model per client, enforced by the assertion in registerUser.
   */
  private val myUsers = ViewableMap<ClientId, RdUserModel>()

  private val myUserProperties = ViewableMap<RdUserId, RdUserProperties>()
  /**
   * Maps a follower to the client it follows, so each client follows at most one other at a time.
   */
  private val myFollowers = ViewableMap<ClientId, ClientId>()
  /**
   * Filled only by the flowInto in init, never written directly.
   */
  private val myConnectableUsers = ViewableMap<ClientId, ConnectableUser>()
  val telephonyUsersCounter: OptProperty<Int> = OptProperty(0)

  /**
   * A list rather than a set, so a bucket shared by two users is held twice and releasing one user
   * frees only one copy.
   */
  private val occupiedColorBuckets = mutableListOf<Int>()

  init {
    // Every user put into myUsers gets a ConnectableUser whose connected flag starts true, and
    // entries leave when the user leaves.
    myUsers.flowInto(lifetime, myConnectableUsers) { user -> ConnectableUser(user, Property(true)) }
  }

  val users: IViewableMap<ClientId, RdUserModel>
    get() = myUsers

  val connectableUsers: IViewableMap<ClientId, ConnectableUser>
    get() = myConnectableUsers

  /**
   * Builds a fresh copy on each read, so callers get a snapshot that does not update later.
   */
  val connectedUsers: Map<ClientId, ConnectableUser>
    get() = myConnectableUsers.toMap().filter {
        clientIdConnectableServerUserEntry -> clientIdConnectableServerUserEntry.value.connected.value
    }

  val userProperties: IViewableMap<RdUserId, RdUserProperties>
    get() = myUserProperties

  val followers: IViewableMap<ClientId, ClientId>
    get() = myFollowers

  /**
   * Every registry and follow-link method calls this first; the isFollowing family and
   * getFollowers do not.
   */
  protected abstract fun assertIsDispatchThread()

  /**
   * @param who who starts following whom
   * @param transitiveFollowId if whom starts following someone, the transitive follow id
   * @param whomUser user who starts being followed
   */
  protected abstract fun onFollowingRetargeted(transitiveFollowId: ClientId, who: ClientId, whomUser: RdUserModel)

  /**
   * Uses the local client id, so it can run only once per manager before registerUser's duplicate
   * assertion fails.
   */
  protected fun initializeHostUser(lifetime: Lifetime) {
    registerUser(lifetime, ClientId.localId, BackendUserSettings.hostUserName)
  }

  /**
   * Everything added here is undone by the termination handler below, so the given lifetime owns
   * this user's registration.
   */
  fun registerUser(lifetime: Lifetime, clientId: ClientId, userName: String) {
    assertIsDispatchThread()
    // With JVM assertions off, a duplicate registration is not rejected; its map entries are
    // overwritten and a second color bucket is occupied.
    assert(!myUsers.containsKey(clientId)) { decryptString(646797806, -646798426, 40913211663919L.toInt()) + clientId }

    // The bucket is picked with the currently occupied ones in view, then recorded so later users
    // see it taken.
    val colorBucket = CodeWithMeColors.calculateColorBucketForUser(userName, occupiedColorBuckets)
    occupiedColorBuckets += colorBucket

    val rdUserId = RdUserId(clientId.value)
    val userProperties = RdUserProperties().apply {
      // The view is set up before the user enters myUsers, so the ConnectableUser created by
      // flowInto at that moment is caught and its connected flag feeds these properties until that
      // entry is removed.
      myConnectableUsers.view(lifetime) { connectableUserLifetime, event ->
        if (event.key.value == rdUserId.clientIdValue) {
          event.value.connected.flowInto(connectableUserLifetime, this.connected)
        }
      }
    }

    // Properties are stored before the model, so a listener reacting to the new entry in users can
    // already look them up.
    myUserProperties[rdUserId] = userProperties

    val userModel = RdUserModel(rdUserId, userName, colorBucket)

    myUsers[clientId] = userModel
    // The lambda runs only when debug logging is enabled, so the message is not built otherwise.
    LOG.debug {
      decryptString(646797807, 646795213, 40913211663919L.toInt()) + userName +
      decryptString(646797804, 646801325, 40913211663919L.toInt()) + clientId.value
    }

    // Runs once when the registration lifetime ends and releases the color bucket, model and
    // properties, then clears follow links in both directions.
    lifetime.onTermination {
      assertIsDispatchThread()
      assert(myUsers.containsKey(clientId)) { decryptString(503441341, 503429226, 6454832404581L.toInt()) + clientId.value }
      LOG.debug {
        decryptString(503441342, -503428686, 6454832404581L.toInt()) + userName +
        decryptString(503441343, 503427003, 6454832404581L.toInt()) + clientId.value
      }
      // Removes the first matching element, not an index, because the argument is an Int element
      // of a MutableList<Int>.
      occupiedColorBuckets.remove(colorBucket)
      myUsers.remove(clientId)

      myUserProperties.remove(rdUserId)

      // If this user was following something, it should stop
      myFollowers.remove(clientId)
      // if anything was following this user, it should stop
      for ((follower, followed) in followers.toList()) {
        // Iterates a copied list because removing from the live map while walking its entries
        // would disturb the iteration.
        if (followed == clientId) myFollowers.remove(follower)
      }
    }
  }

  /**
   * Throws IllegalStateException for an unregistered client instead of returning null.
   */
  fun getUser(clientId: ClientId): RdUserModel {
    assertIsDispatchThread()
    return myUsers[clientId]
           ?: error(decryptString(-872063811, 872068309, 73088330539888L.toInt()) + clientId)
  }

  /**
   * Returns null for an unknown id, unlike the overload below, which throws.
   */
  fun getUserProperties(rdUserId: RdUserId): RdUserProperties? {
    assertIsDispatchThread()
    return myUserProperties[rdUserId]
  }

  // To be removed after ClientId -> RdUserId
  @Deprecated("Do not use. To be removed after ClientId -> RdUserId")
  fun getUserProperties(clientId: ClientId): RdUserProperties {
    // Builds the RdUserId from the same string value that registerUser used, so lookups match its
    // entries.
    assertIsDispatchThread()
    return myUserProperties[RdUserId(clientId.value)]
           ?: error(decryptString(-830294993, -830285202, 38561046678496L.toInt()) + clientId)
  }


  /**
   * Example: C already follows A, and B starts following C, so whomFollowId is A, B is stored as
   * following A, and onFollowingRetargeted(A, B, model of C) runs. If instead A follows B and B
   * starts following A, takeIf discards B, B is stored as following A, and no callback runs, which
   * gives a full sync.
   */
  fun registerFollower(who: ClientId, whom: ClientId) {
    assertIsDispatchThread()
    assert(who != whom) { decryptString(636047739, -636037206, 73151246937779L.toInt()) + who }

    // Both lookups throw before any state changes if either client is not registered.
    val whoUser = getUser(who)
    val whomUser = getUser(whom)
    val whoName = whoUser.name
    val whomName = whomUser.name

    LOG.info(decryptString(636047736, -636027286, 73151246937779L.toInt()) + whoName +
             decryptString(636047737, -636039672, 73151246937779L.toInt()) + who +
             decryptString(636047718, -636050700, 73151246937779L.toInt()) + whomName +
             decryptString(636047719, -636036288, 73151246937779L.toInt()) + whom)

    // Resolves a single hop only; a longer chain is not walked further.
    val whomFollowId = myFollowers[whom]?.takeIf { it != who }

    // Replaces any earlier target of who, keeping one link per follower.
    myFollowers[who] = whomFollowId ?: whom

    // No redirect happened, so the subclass is not notified.
    if (whomFollowId == null) return

    onFollowingRetargeted(whomFollowId, who, whomUser)
  }

  /**
   * getUser throws for an unregistered client; removing a client that follows no one leaves the
   * map unchanged.
   */
  fun unregisterFollower(who: ClientId) {
    assertIsDispatchThread()
    val whoUser = getUser(who)
    val whoName = whoUser.name

    LOG.info(decryptString(-1702904890, 1702913107, 10047631410192L.toInt()) + whoName +
             decryptString(-1702904895, -1702908600, 10047631410192L.toInt()) + who +
             decryptString(-1702904896, -1702905535, 10047631410192L.toInt()))
    myFollowers.remove(who)
  }

  fun isHostFollowingClient(whom: ClientId): Boolean {
    return isFollowing(ClientId.localId, whom)
  }

  fun isClientFollowingHost(who: ClientId): Boolean {
    return isFollowing(who, ClientId.localId)
  }

  /**
   * Checks only the stored link, so after a redirected registerFollower the follower counts as
   * following the resolved target, not the client it asked for.
   */
  fun isFollowing(who: ClientId, whom: ClientId): Boolean {
    return myFollowers[who] == whom
  }

  /**
   * True only when both links exist, such as after the mutual case in registerFollower.
   */
  fun isFullSyncBetween(user1: ClientId, user2: ClientId): Boolean {
    return isFollowing(user1, user2) && isFollowing(user2, user1)
  }

  fun isFullSyncBetweenHostAndClient(client: ClientId): Boolean {
    return (isFollowing(ClientId.localId, client)
            && isFollowing(client, ClientId.localId))
  }

  /**
   * Scans all entries, so the cost grows with the number of followers.
   */
  fun getFollowers(whom: ClientId): List<ClientId> = myFollowers.entries.filter { it.value == whom }.map { it.key }.toList()
  fun getFollowersWithoutHost(whom: ClientId): List<ClientId> = getFollowers(whom).filterNot { it == ClientId.localId }.toList()

  companion object {
    // Both tables hold 33 entries; every index computed in decryptString must fall below that.
    private val encryptedStrings = arrayOfNulls<String>(33)
    private val decryptedStrings = arrayOfNulls<String>(33)

    // Unpacks the length-prefixed message table in two parts, each with its own seed.
    init {
      var count = 0
      var packed = ""
      var packedLength = packed.length
      var chunkLength = 8
      var offset = -1
      var seed = 118
      var secondPart = false
      // Each pass reads chunkLength characters after offset, unmasks them and stores one table
      // entry; the character that follows gives the next chunk's length.
      while (true) {
        offset++
        val chars = packed.substring(offset, offset + chunkLength).toCharArray()
        var j = 0
        do {
          // The mask mixes the part's seed with a key that cycles through seven positions.
          chars[j] = (chars[j].code xor (seed xor unpackKey(j % 7))).toChar()
          j++
        } while (j < chars.size)
        encryptedStrings[count++] = String(chars).intern()
        offset += chunkLength
        if (offset < packedLength) {
          chunkLength = packed[offset].code
          continue
        }
        // The first part's end switches to the second part with its own seed and first length, and
        // the second part's end stops the loop.
        if (secondPart) break
        packed = ""
        packedLength = packed.length
        chunkLength = 13
        offset = -1
        seed = 41
        secondPart = true
      }
    }

    // Shared by all instances, since it is in the companion.
    private val LOG = Logger.getInstance(FollowMeManager::class.java)

    // Resolves the project-level service registered for this abstract type, so a concrete subclass
    // must be registered under it.
    fun getInstance(project: Project): FollowMeManager = project.service()

    // j % 7 limits the argument to 0 through 6.
    private fun unpackKey(position: Int): Int = when (position) {
      0 -> 7
      1 -> 69
      2 -> 67
      3 -> 58
      4 -> 56
      5 -> 95
      else -> 108
    }

    // Decodes an entry of the message table on first use and caches it.
    private fun decryptString(key: Int, seed: Int, salt: Int): String {
      // Keeps the low 16 bits, which must index an existing entry of the 33-slot tables.
      val index = (key xor salt xor 0xffffffc5.toInt()) and 0xffff
      if (decryptedStrings[index] == null) {
        val chars = encryptedStrings[index]!!.toCharArray()
        // The first character's low byte selects the offset subtracted from both starting keys.
        val shift = keyOffset(chars[0].code and 0xff)
        val mixed = seed xor salt
        // Subtraction can go negative, so 256 is added to keep the key within 0 to 255; for
        // example 10 minus 20 gives 246.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) evenKey += 256
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) oddKey += 256
        for (j in chars.indices) {
          if (j % 2 == 0) {
            chars[j] = (chars[j].code xor evenKey).toChar()
            // Rotates the 8-bit key right by three and mixes in the decoded character, so each key
            // depends on the text before it; for example 9 rotates to 33.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
          }
          else {
            chars[j] = (chars[j].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
          }
        }
        // Caching means each entry is decoded once; later calls return the stored string.
        decryptedStrings[index] = String(chars).intern()
      }
      return decryptedStrings[index]!!
    }

    // The argument is masked to 0 through 255, so 255 is the only masked value that reaches the
    // else branch.
    private fun keyOffset(index: Int): Int = when (index) {
      0 -> 69
      1 -> 120
      2 -> 245
      3 -> 134
      4 -> 128
      5 -> 15
      6 -> 153
      7 -> 211
      8 -> 231
      9 -> 45
      10 -> 226
      11 -> 141
      12 -> 75
      13 -> 156
      14 -> 248
      15 -> 242
      16 -> 62
      17 -> 167
      18 -> 218
      19 -> 146
      20 -> 55
      21 -> 171
      22 -> 189
      23 -> 83
      24 -> 243
      25 -> 106
      26 -> 254
      27 -> 162
      28 -> 199
      29 -> 77
      30 -> 220
      31 -> 102
      32 -> 7
      33 -> 50
      34 -> 148
      35 -> 186
      36 -> 221
      37 -> 33
      38 -> 170
      39 -> 137
      40 -> 215
      41 -> 54
      42 -> 194
      43 -> 99
      44 -> 111
      45 -> 177
      46 -> 57
      47 -> 76
      48 -> 180
      49 -> 22
      50 -> 125
      51 -> 195
      52 -> 160
      53 -> 70
      54 -> 116
      55 -> 236
      56 -> 24
      57 -> 181
      58 -> 164
      59 -> 197
      60 -> 20
      61 -> 3
      62 -> 145
      63 -> 81
      64 -> 175
      65 -> 11
      66 -> 17
      67 -> 227
      68 -> 200
      69 -> 225
      70 -> 108
      71 -> 149
      72 -> 6
      73 -> 184
      74 -> 255
      75 -> 136
      76 -> 192
      77 -> 51
      78 -> 118
      79 -> 31
      80 -> 12
      81 -> 174
      82 -> 8
      83 -> 98
      84 -> 124
      85 -> 110
      86 -> 222
      87 -> 58
      88 -> 40
      89 -> 201
      90 -> 217
      91 -> 165
      92 -> 0
      93 -> 202
      94 -> 158
      95 -> 126
      96 -> 101
      97 -> 88
      98 -> 89
      99 -> 14
      100 -> 29
      101 -> 10
      102 -> 244
      103 -> 203
      104 -> 4
      105 -> 117
      106 -> 63
      107 -> 103
      108 -> 73
      109 -> 163
      110 -> 64
      111 -> 150
      112 -> 216
      113 -> 107
      114 -> 74
      115 -> 94
      116 -> 229
      117 -> 241
      118 -> 53
      119 -> 23
      120 -> 228
      121 -> 155
      122 -> 92
      123 -> 240
      124 -> 1
      125 -> 142
      126 -> 187
      127 -> 5
      128 -> 143
      129 -> 178
      130 -> 129
      131 -> 112
      132 -> 230
      133 -> 138
      134 -> 19
      135 -> 191
      136 -> 113
      137 -> 114
      138 -> 32
      139 -> 49
      140 -> 97
      141 -> 100
      142 -> 48
      143 -> 115
      144 -> 166
      145 -> 179
      146 -> 104
      147 -> 198
      148 -> 140
      149 -> 38
      150 -> 86
      151 -> 72
      152 -> 2
      153 -> 246
      154 -> 207
      155 -> 251
      156 -> 41
      157 -> 232
      158 -> 210
      159 -> 172
      160 -> 168
      161 -> 237
      162 -> 18
      163 -> 25
      164 -> 26
      165 -> 252
      166 -> 96
      167 -> 82
      168 -> 238
      169 -> 121
      170 -> 28
      171 -> 235
      172 -> 105
      173 -> 139
      174 -> 144
      175 -> 130
      176 -> 84
      177 -> 135
      178 -> 109
      179 -> 95
      180 -> 239
      181 -> 35
      182 -> 253
      183 -> 123
      184 -> 247
      185 -> 52
      186 -> 9
      187 -> 80
      188 -> 131
      189 -> 212
      190 -> 79
      191 -> 47
      192 -> 34
      193 -> 30
      194 -> 91
      195 -> 208
      196 -> 182
      197 -> 59
      198 -> 176
      199 -> 43
      200 -> 93
      201 -> 173
      202 -> 56
      203 -> 39
      204 -> 219
      205 -> 214
      206 -> 161
      207 -> 209
      208 -> 223
      209 -> 46
      210 -> 13
      211 -> 127
      212 -> 60
      213 -> 68
      214 -> 122
      215 -> 90
      216 -> 154
      217 -> 169
      218 -> 213
      219 -> 206
      220 -> 133
      221 -> 65
      222 -> 36
      223 -> 193
      224 -> 152
      225 -> 190
      226 -> 66
      227 -> 85
      228 -> 132
      229 -> 44
      230 -> 27
      231 -> 119
      232 -> 224
      233 -> 183
      234 -> 250
      235 -> 204
      236 -> 188
      237 -> 78
      238 -> 42
      239 -> 37
      240 -> 159
      241 -> 233
      242 -> 87
      243 -> 157
      244 -> 21
      245 -> 151
      246 -> 67
      247 -> 234
      248 -> 185
      249 -> 147
      250 -> 61
      251 -> 205
      252 -> 249
      253 -> 71
      254 -> 196
      else -> 16
    }
  }
}
