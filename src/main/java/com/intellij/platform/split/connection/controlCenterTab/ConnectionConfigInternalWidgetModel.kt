/*
 * Builds the reactive model behind an internal connection-configuration widget. It turns ping
 * counts into padded text, keeps editable duration properties for injected ping delays and
 * connection settings, and mirrors those properties into a persisted state object. The constructor
 * sets things up in a fixed order: it creates the properties, attaches connect listeners to the
 * stored wires, loads values from state, subscribes the state to later edits and starts the UI
 * delay processor. Edits flow from a property's change callback to a settings setter, a wire delay
 * controller or the UI delay processor, with wire delays gated by the widget service's enabled
 * flag. Display strings come from a lazily filled string table kept in the companion.
 */
package com.intellij.platform.split.connection.controlCenterTab

import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.mapIntoUiProperty
import com.intellij.openapi.rd.util.launchChildOnUi
import com.intellij.openapi.rd.util.launchNonUrgentBackground
import com.intellij.platform.split.connection.wire.registry.storage.WireStorage
import com.intellij.platform.split.connection.wire.ConnectionStatus
import com.intellij.platform.split.connection.controlCenterTab.property.ConnectionConfigDurationProperty
import com.intellij.platform.split.connection.controlCenterTab.property.ConnectionConfigProperty
import com.intellij.platform.split.connection.controlCenterTab.property.ConnectionPropertyFactory
import com.intellij.platform.split.connection.controlCenterTab.state.ConnectionConfigDurationStateProperty
import com.intellij.platform.split.connection.controlCenterTab.state.ConnectionConfigurationWidgetState
import com.intellij.platform.split.connection.settings.transport.ConnectionSettings
import com.intellij.platform.split.connection.widget.WireStatsPresentationUtil
import com.intellij.platform.split.connection.widget.WireStatsRegistryService
import com.intellij.util.application
import com.jetbrains.rd.platform.util.subscribe
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.adviseNotNull

import kotlin.time.Duration
import kotlin.time.DurationUnit

import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

import org.jetbrains.annotations.ApiStatus

/**
 * Subclasses supply componentState, the ping sources and wireStorage. The base constructor reads
 * all of them, so they must work before the subclass's own initializers have run.
 */
@ApiStatus.Internal
abstract class ConnectionConfigInternalWidgetModel(
  protected val lifetime: Lifetime,
  private val project: Project,
) {
  companion object {
    /**
     * Seven masks are cycled by character position in unmask, using index i % 7, and combined with
     * the key of each segment.
     */
    private val TABLE_MASKS = intArrayOf(104, 74, 61, 13, 64, 57, 41)

    // Masked string table, decoded lazily by decodeString
    private val encodedStrings: Array<String?> = arrayOfNulls<String>(27).also {
      // The first segment fills slots from 0 and returns the next free slot, where the second
      // segment continues. Together the segments must fit the 27 slots, or the array store throws.
      val count = unpackSegment("", 8, 97, it, 0)
      unpackSegment("", 13, 109, it, count)
    }
    /**
     * Cache parallel to encodedStrings, filled by decodeString so that each entry is decoded at
     * most once per slot.
     */
    private val decodedStrings = arrayOfNulls<String>(27)

    /**
     * A 256-entry lookup indexed by the low byte of an entry's first character. The value found is
     * subtracted from both starting masks in decodeString.
     */
    private val CHAR_SHIFTS = intArrayOf(
      168, 20, 65, 180, 209, 112, 231, 60, 249, 151,
      84, 62, 114, 81, 127, 179, 93, 181, 189, 79,
      186, 113, 141, 227, 123, 59, 43, 206, 134, 183,
      30, 109, 194, 196, 254, 7, 145, 224, 130, 67,
      217, 232, 238, 223, 199, 85, 49, 69, 100, 252,
      11, 14, 187, 157, 210, 164, 91, 228, 140, 184,
      242, 146, 234, 12, 177, 105, 159, 97, 23, 38,
      2, 129, 255, 143, 163, 44, 192, 144, 72, 45,
      9, 241, 116, 165, 202, 102, 171, 50, 41, 174,
      176, 90, 198, 101, 153, 215, 115, 26, 221, 132,
      110, 222, 218, 78, 52, 188, 121, 250, 125, 131,
      190, 99, 82, 149, 203, 162, 220, 3, 76, 54,
      211, 51, 230, 167, 104, 204, 6, 251, 161, 139,
      8, 74, 213, 10, 0, 156, 195, 152, 35, 212,
      216, 225, 253, 236, 73, 55, 16, 239, 182, 57,
      18, 56, 71, 122, 233, 46, 172, 53, 178, 135,
      208, 48, 226, 175, 87, 13, 197, 207, 142, 64,
      28, 205, 246, 25, 247, 235, 201, 36, 106, 103,
      133, 88, 185, 77, 117, 248, 147, 111, 200, 22,
      148, 126, 150, 154, 119, 32, 66, 160, 237, 21,
      243, 166, 39, 47, 80, 214, 244, 158, 15, 5,
      37, 96, 98, 40, 63, 137, 245, 83, 42, 4,
      17, 155, 19, 191, 229, 75, 34, 120, 95, 1,
      61, 193, 33, 108, 138, 128, 118, 27, 219, 124,
      240, 173, 70, 86, 24, 29, 31, 136, 92, 170,
      68, 169, 107, 89, 94, 58,
    )

    private val logger = Logger.getInstance(Companion::class.java)

    /**
     * Keeps the five units from milliseconds to days, in enum order.
     */
    val durationUnitValues =
      DurationUnit.entries.filterNot { it == DurationUnit.NANOSECONDS || it == DurationUnit.MICROSECONDS }

    // Entries are stored back to back; each following entry is preceded by its length
    private fun unpackSegment(packed: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
      // The index starts at -1 so the first increment lands on 0, since the first entry has no
      // length prefix. After each entry the index points at the next length character, which the
      // next increment skips.
      var count = start
      var length = firstLength
      var index = -1
      while (true) {
        index++
        table[count++] = unmask(packed.substring(index, index + length), key, TABLE_MASKS)
        index += length
        // Stops only when the cursor lands exactly on the end right after an entry, so the packed
        // text must end on an entry boundary.
        if (index >= packed.length) return count
        length = packed[index].code
      }
    }

    /**
     * Each character is XORed with key xor masks[i % 7]. XOR undoes itself, so the same call both
     * masks and unmasks, and the result is interned.
     */
    private fun unmask(text: String, key: Int, masks: IntArray): String {
      val chars = text.toCharArray()
      for (i in chars.indices) {
        chars[i] = (chars[i].code xor (key xor masks[i % 7])).toChar()
      }
      return String(chars).intern()
    }

    private fun decodeString(id: Int, seed: Int, key: Int): String {
      // The slot is the low 16 bits of id xor key xor a constant. Each caller's pair of
      // expressions must resolve to a slot in 0..26, or the lookup throws.
      val index = (id xor key xor 0xffff830e.toInt()) and 0xffff
      decodedStrings[index]?.let { return it }
      // The slot must have been filled by the companion initializer and be non-empty, because the
      // first character is read next.
      val chars = encodedStrings[index]!!.toCharArray()
      // The shift is picked from the first encoded character before the loop overwrites that
      // character.
      val shift = CHAR_SHIFTS[chars[0].code and 0xff]
      val mixed = seed xor key
      // The even mask comes from the low byte of seed xor key and the odd mask from the next byte,
      // each reduced by the shift and wrapped into 0..255. For example, a byte of 10 with a shift
      // of 30 gives -20, which becomes 236.
      var evenMask = (mixed and 0xff) - shift
      if (evenMask < 0) evenMask += 256
      var oddMask = ((mixed and 0xffff) ushr 8) - shift
      if (oddMask < 0) oddMask += 256
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenMask).toChar()
          // The mask is rotated right by 3 within 8 bits, so 1 becomes 32, then XORed with the
          // character just decoded. Each character therefore depends on the earlier characters of
          // the same parity, so decoding must run in order.
          evenMask = ((evenMask ushr 3 or (evenMask shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor oddMask).toChar()
          oddMask = ((oddMask ushr 3 or (oddMask shl 5)) xor chars[i].code) and 0xff
        }
      }
      return String(chars).intern().also { decodedStrings[index] = it }
    }
  }

  /**
   * Persisted values, read once at construction and rewritten on every later edit.
   */
  abstract val componentState: ConnectionConfigurationWidgetState

  /**
   * Both sources give integer millisecond values that delayPresentation turns into display text.
   */
  abstract fun getUiPings(project: Project): IPropertyView<Int>
  abstract fun getDirectPings(project: Project): IPropertyView<Int>

  abstract val wireStorage: WireStorage

  /**
   * Starts from the service flag. Changes write back to the service, and message-bus events from
   * subscribeOnProxyState set it.
   */
  val enabledProperty: IProperty<Boolean>

  val pingsDirectProperty: IPropertyView<String>
  val pingUiProperty: IPropertyView<String>
  /**
   * Holds the last transport delay derived from the direct ping delay. Wires that connect later
   * are given this value.
   */
  private val delayPingDirectOneSideProperty: IProperty<Duration> = Property(Duration.ZERO)
  val delayPingDirectProperty: ConnectionConfigDurationProperty
  val delayPingUiProperty: ConnectionConfigDurationProperty
  /**
   * Joined with the connection properties in _allConfigProperties so that resetConfiguration
   * covers both groups.
   */
  private val _pingDelayProperties: Array<ConnectionConfigProperty<*>>

  /**
   * Empty until the first tick of startWireStatsUpdater.
   */
  val transportSpeedStateProperty: IProperty<String> = Property("")
  val wireConnectionStateProperty: IPropertyView<String>

  /**
   * Although lazy, all three properties are forced in init when _connectionConfigProperties is
   * built. The setter runs only when the text parses to a duration, so unparsable input leaves the
   * setting unchanged.
   */
  private val connectionIdleTimeoutProperty: ConnectionConfigDurationProperty by lazy {
    ConnectionPropertyFactory.createDurationProperty(lifetime, ConnectionSettings.idleTimeoutSetting()) {
      it.toKotlinDurationOrNull()?.let { duration -> ConnectionSettings.setIdleTimeout(duration) }
    }
  }
  private val pingsIntervalProperty: ConnectionConfigDurationProperty by lazy {
    ConnectionPropertyFactory.createDurationProperty(lifetime, ConnectionSettings.pingsIntervalSetting()) {
      it.toKotlinDurationOrNull()?.let { duration -> ConnectionSettings.setPingsInterval(duration) }
    }
  }
  private val transportLifetimeTerminationDelayProperty: ConnectionConfigDurationProperty by lazy {
    ConnectionPropertyFactory.createDurationProperty(lifetime, ConnectionSettings.terminationDelaySetting()) {
      it.toKotlinDurationOrNull()?.let { duration -> ConnectionSettings.setTerminationDelay(duration) }
    }
  }
  private val _connectionConfigProperties: Array<ConnectionConfigProperty<*>>
  /**
   * Open, and resetConfiguration reads it, so an override changes what reset touches.
   * applyValuesFromState and the state subscriptions still use the private fields.
   */
  open val connectionConfigProperties: Array<ConnectionConfigProperty<*>> get() = _connectionConfigProperties
  /**
   * Recomputed on every access, producing a fresh concatenated array each time.
   */
  private val _allConfigProperties: Array<ConnectionConfigProperty<*>> get() = _pingDelayProperties + connectionConfigProperties

  /**
   * Runs on the coroutine scope of the model's lifetime and is launched at the end of init.
   */
  private val uiThreadDelayProcessor: ConnectionWidgetDelayableUiProcessor

  init {
    val widgetService = service<ConnectionConfigurationWidgetService>()
    enabledProperty = Property(widgetService.isEnabled)

    pingsDirectProperty = getDirectPings(project).mapIntoUiProperty(lifetime) { delayPresentation(it) }
    pingUiProperty = getUiPings(project).mapIntoUiProperty(lifetime) { delayPresentation(it) }

    // Entered in milliseconds. Input that parses to a duration is passed to
    // onDirectPingDelayChanged.
    delayPingDirectProperty = ConnectionPropertyFactory.createDurationProperty(
      lifetime,
      decodeString(-935970870 - 4902, -935970870 - 13424, 119379551954863L.toInt()),
      unit = DurationUnit.MILLISECONDS,
    ) {
      it.toKotlinDurationOrNull()
        ?.let(::onDirectPingDelayChanged)
    }
    delayPingUiProperty = ConnectionPropertyFactory.createDurationProperty(
      lifetime,
      decodeString(-935970870 - 4899, -935970870 - -6617, 119379551954863L.toInt()),
      unit = DurationUnit.MILLISECONDS,
    ) {
      it.toKotlinDurationOrNull()
        ?.let(::onUiPingDelayChanged)
    }

    _pingDelayProperties = arrayOf<ConnectionConfigProperty<*>>(delayPingDirectProperty, delayPingUiProperty)

    // Reads the abstract getter once, so every listener below, including the advise on the
    // one-side delay, uses the same storage instance.
    val wireStorage = wireStorage
    // Finds the current session's wire. If none is found, an error is logged and the state text
    // stays at NOT_CONNECTED.
    val wire = wireStorage.findWire(ClientSessionsUtil.getCurrentSession(application).clientId)
    wireConnectionStateProperty = wire?.let {
      // Listeners go on every wire stored at this moment, not only the current one. Wires added
      // later are not covered.
      wireStorage.allWires().forEach { wire ->
        val connectedProperty = wire.session().protocol().connected
        connectedProperty.advise(lifetime) { isConnected ->
          if (!isConnected) return@advise
          // Applying delay after connected only if widget is ON
          if (!service<ConnectionConfigurationWidgetService>().isEnabled) return@advise
          // A missing delay session or controller makes this a no-op.
          wire.session().protocol().delaySession()
            ?.delayController()
            ?.setDelay(delayPingDirectOneSideProperty.value)
        }
      }

      // The connection-state text follows only the current session's wire.
      it.session().protocol().connectionState().mapIntoUiProperty(lifetime) {
        "$it"
      }
    } ?: run {
      logger.error(decodeString(-935970870 - 4900, -935970870 - 13950, 119379551954863L.toInt()))
      Property("${ConnectionStatus.NOT_CONNECTED}")
    }

    _connectionConfigProperties = arrayOf<ConnectionConfigProperty<*>>(
      connectionIdleTimeoutProperty,
      pingsIntervalProperty,
      transportLifetimeTerminationDelayProperty,
    )

    uiThreadDelayProcessor = ConnectionWidgetDelayableUiProcessor(lifetime.coroutineScope)

    // The properties and the processor field exist before this point, because loading values and
    // attaching subscriptions can reach the change callbacks that use them.
    applyValuesFromState()
    subscribeStateOnPropertiesChange()
    uiThreadDelayProcessor.launchUiDelaysProcessor()

    // Each change is stored in the service, including changes pushed in by subscribeOnProxyState.
    enabledProperty.adviseNotNull(lifetime) {
      val widgetService = service<ConnectionConfigurationWidgetService>()
      widgetService.isEnabled = it
    }
    // The new delay reaches only the current session's controller, and only while the widget is
    // enabled. Otherwise the value is just kept for later connects. A missing delay session is
    // logged at info level.
    delayPingDirectOneSideProperty.advise(lifetime) { delay ->
      wireStorage.findDelaySession(ClientSessionsUtil.getCurrentSession(application).clientId)?.let { delaySession ->
        service<ConnectionConfigurationWidgetService>().let {
          if (it.isEnabled) {
            delaySession.delayController().setDelay(delay)
          }
        }
      } ?: run {
        logger.info(decodeString(-1926597930 - -10026, 1926597930 - 22392, 70847412115734L.toInt()))
      }
    }
  }

  /**
   * Listens on the application message bus for the caller's lifetime. Each call adds another
   * listener, and each event sets enabledProperty, which then updates the service.
   */
  fun subscribeOnProxyState(lifetime: Lifetime): Unit =
    application.messageBus.subscribe(
      lifetime,
      ConnectionConfigurationWidgetInternalListener.TOPIC,
      object : ConnectionConfigurationWidgetInternalListener {
        // The trace prefix is unmasked once per listener object.
        private val tracePrefix = unmask("", 116, intArrayOf(100, 82, 2, 109, 62, 52, 51))

        override fun onStateChanged(state: Boolean) {
          logger.trace { "$tracePrefix$state" }
          enabledProperty.set(state)
        }
      })

  /**
   * Each tick posts a UI update and then waits 500 ms, so the label refreshes about twice a second
   * until the lifetime ends. Each call starts a separate loop.
   */
  fun startWireStatsUpdater(lifetime: Lifetime) {
    lifetime.launchNonUrgentBackground {
      while (isActive) {
        launchChildOnUi {
          transportSpeedStateProperty.set(
            WireStatsPresentationUtil.getWireStatsPresentableText(WireStatsRegistryService.instance.registeredWires)
          )
        }
        delay(500)
      }
    }
  }

  /**
   * Resets only the properties that differ from their default, across both ping delays and
   * whatever connectionConfigProperties returns.
   */
  open fun resetConfiguration() {
    _allConfigProperties.forEach {
      if (it.isDefault) return@forEach
      it.reset()
    }
  }

  /**
   * After this runs, every edit of a value or unit is copied into componentState.
   */
  private fun subscribeStateOnPropertiesChange() {
    delayPingDirectProperty.updateStatePropertyOnChange(lifetime, componentState.delayPingDirect)
    delayPingUiProperty.updateStatePropertyOnChange(lifetime, componentState.delayPingUi)
    connectionIdleTimeoutProperty.updateStatePropertyOnChange(lifetime, componentState.connectionIdleTimeout)
    pingsIntervalProperty.updateStatePropertyOnChange(lifetime, componentState.pingsInterval)
    transportLifetimeTerminationDelayProperty.updateStatePropertyOnChange(
      lifetime,
      componentState.transportLifetimeTerminationDelay
    )
  }

  /**
   * The reverse direction: the stored numbers are written into the properties as text, then the
   * units.
   */
  private fun applyValuesFromState() {
    delayPingDirectProperty.applyStateProperty(componentState.delayPingDirect)
    delayPingUiProperty.applyStateProperty(componentState.delayPingUi)
    connectionIdleTimeoutProperty.applyStateProperty(componentState.connectionIdleTimeout)
    pingsIntervalProperty.applyStateProperty(componentState.pingsInterval)
    transportLifetimeTerminationDelayProperty.applyStateProperty(componentState.transportLifetimeTerminationDelay)
  }

  /**
   * The direct delay is converted by toTransportDelay. The advise on the one-side property then
   * applies the result to the current session.
   */
  private fun onDirectPingDelayChanged(delay: Duration) {
    delayPingDirectOneSideProperty.set(toTransportDelay(delay))
  }

  private fun onUiPingDelayChanged(delay: Duration) {
    uiThreadDelayProcessor.setDelay(delay)
  }

  /**
   * Values of 1000 or more are shown as seconds, formatted and padded to 5, so 1500 is formatted
   * from 1.5. Smaller values, including negatives, are shown as integers padded to 4, so 250
   * becomes " 250", followed by a suffix.
   */
  private fun delayPresentation(valueMs: Int): String =
    when (valueMs) {
      in 1000..Int.MAX_VALUE -> "${
        String.format(
          decodeString(1956088680 - 52721, -1956088680 + 59314, 90304026328690L.toInt()),
          valueMs / 1000.0
        ).padStart(5)
      }${decodeString(1956088680 - 52727, -1956088680 + 56696, 90304026328690L.toInt())}"
      else -> "${valueMs.toString().padStart(4)}${
        decodeString(1956088680 - 52722, 1956088680 - 45960, 90304026328690L.toInt())
      }"
    }

  protected fun ConnectionConfigDurationProperty.updateStatePropertyOnChange(
    lifetime: Lifetime, stateProperty: ConnectionConfigDurationStateProperty,
  ) {
    subscribeOnChange(lifetime) {
      // Text that does not parse as a Long is stored as 0.
      stateProperty.value = it.value.toLongOrNull() ?: 0L
      stateProperty.unit = it.unit
    }
  }

  protected fun ConnectionConfigDurationProperty.applyStateProperty(
    property: ConnectionConfigDurationStateProperty,
  ) {
    value.set(property.value.toString())
    unit.set(property.unit)
  }
}
