package com.nortarix.rn_peripherals.bluetoothLE

import android.Manifest
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.ParcelUuid
import android.util.Log
import androidx.core.content.ContextCompat
import com.nortarix.rn_peripherals.EventChannelDelegate
import com.nortarix.rn_peripherals.GlobalEventDelegate
import com.nortarix.rn_peripherals.PeripheralException
import com.nortarix.rn_peripherals.PeripheralInterfaceDelegate
import com.nortarix.rn_peripherals.RnpState
import com.nortarix.rn_peripherals.formatUuidString
import com.nortarix.rn_peripherals.getUuidOrNull
import com.nortarix.rn_peripherals.utilities.getRegularExpressionValue
import com.nortarix.rn_peripherals.utilities.getUUIDArray
import com.nortarix.rn_peripherals.utilities.toBase64String
import java.util.UUID
import java.util.regex.Pattern
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class BluetoothLeDelegate(
  private val globalChannel: GlobalEventDelegate,
  val reactContext: Context
) : PeripheralInterfaceDelegate {
  /**
   * Maps a connection handle to a device address. disconnect with an unknown handle does nothing.
   */
  private val activeConnections = mutableMapOf<String, String>()
  /**
   * Maps an event channel to a device address, so unsubscribe needs only the channel.
   */
  private val activeSubscriptions = mutableMapOf<String, String>()
  private val bleManager = reactContext.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
  /**
   * Devices are keyed by address and kept across discoveries.
   */
  private var devices: MutableMap<String, BluetoothLeDevice> = mutableMapOf()

  private fun permissionGranted(): Boolean {
    if (ContextCompat.checkSelfPermission(reactContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      Log.i(TAG, "Bluetooth ACCESS_FINE_LOCATION permission denied")
      return false
    }

    return true
  }

  private var activeDiscovery: DiscoveryManager? = null
  var state: RnpState = RnpState.ON

  override suspend fun getState(): Map<String, Any> {
    return mapOf(
      "state" to state.name,
      "devices" to devices.values.map { it.toWritableMap() }
    )
  }

  override suspend fun discoverDevices(
    opts: Map<String, Any>,
    eventChannel: EventChannelDelegate
  ) {
    if (!permissionGranted()) { throw BluetoothLeException.PERMISSION_DENIED }
    // Only one discovery can run at a time. It is cleared only by cancelDiscovery with the
    // matching channel.
    if (activeDiscovery != null) throw BluetoothLeException.BAD_STATE

    // Duplicates are dropped so each UUID gets one ScanFilter. An empty list means no filters, so
    // the scan reports every advertising device.
    val advertisementUuids = getUUIDArray("advertisementUuids", opts)?.distinct() ?: emptyList()
    val deviceNameRegex = getRegularExpressionValue("deviceNameRegex", opts)

    // Notify the global channel
    BleGlobalEvent.DISCOVERY_STARTED.sendEvent(globalChannel)

    // Setup filters for only those requested
    val filters = advertisementUuids.map { uuid ->
      ScanFilter.Builder()
        .setServiceUuid(ParcelUuid(UUID.fromString(uuid.formatUuidString())))
        .build()
    }

    // Execute the DiscoveryManager
    activeDiscovery = DiscoveryManager(eventChannel, deviceNameRegex, filters)
    // startDiscovery suspends until the first scan result, a scan failure or a stop. A failure or
    // a stop is rethrown here, so the state change and the event below are skipped and the state
    // stays ON.
    activeDiscovery!!.startDiscovery()
    state = RnpState.SCANNING
    // This is built after the assignment above, so it carries SCANNING.
    BleGlobalEvent.stateChanged(this).sendEvent(globalChannel)
  }

  override suspend fun cancelDiscovery(channel: String) {
    val activeDiscovery = activeDiscovery ?: return

    // Ensure channel matches before stopping
    val success = activeDiscovery.stopDiscovery(channel)
    // A mismatched channel leaves the scan running and the state unchanged.
    if (!success) {
      Log.i(TAG, "unexpected!  cancelDiscovery called with unknown channel")
      return
    }

    // State is reset before the events are sent, so stateChanged reports ON.
    this.activeDiscovery = null
    this.state = RnpState.ON
    BleGlobalEvent.DISCOVERY_FINISHED.sendEvent(globalChannel)
    BleGlobalEvent.stateChanged(this).sendEvent(globalChannel)
  }

  override suspend fun connect(opts: Map<String, Any>, handle: String) {
    val deviceAddress = getDeviceUuid(opts) ?: throw PeripheralException.missingParameter("deviceUuid")

    activeConnections[handle] = deviceAddress
    val device = devices[deviceAddress] ?: throw PeripheralException.custom("device with given deviceUuid not found")
    device.connect()
  }

  override suspend fun disconnect(handle: String) {
    activeConnections.remove(handle)?.let {
      devices[it]?.disconnect()
    }
  }

  override suspend fun ping(opts: Map<String, Any>) {
    TODO("Not yet implemented")
  }

  override suspend fun send(opts: Map<String, Any>): Map<String, Any> {
    Log.i(TAG, "pi :: send called")
    val address = getDeviceUuid(opts)!!
    val serviceUuidString = opts.getUuidOrNull("serviceUuid") ?: throw PeripheralException.missingParameter("serviceUuid")
    val characteristicUuidString = opts.getUuidOrNull("characteristicUuid") ?: throw PeripheralException.missingParameter("characteristicUuid")
    val value = opts["value"]?.toString()
    val device = devices[address] ?: throw PeripheralException.custom("device with given deviceUuid not found")
    // Behavior is matched against the enum names as strings. Any other value, including a missing
    // one, throws.
    return when (opts["behavior"]) {
      Behavior.READ.name -> {
        val bytes = device.read(serviceUuidString, characteristicUuidString)
        // Raw characteristic bytes are returned as a Base64 string.
        val data = bytes.toBase64String()
        mapOf("data" to data)
      }
      Behavior.WRITE.name -> {
        // A value is required only for WRITE, and READ ignores it.
        if (value == null) throw PeripheralException.missingParameter("value")
        device.write(serviceUuidString, characteristicUuidString, value)
        mapOf("succeeded" to true)
      }
      else -> {
        throw PeripheralException.UNEXPECTED
      }
    }
  }

  override suspend fun subscribe(opts: Map<String, Any>, eventChannel: EventChannelDelegate) {
    val deviceAddress = getDeviceUuid(opts)!!
    val serviceUuid = opts.getUuidOrNull("serviceUuid") ?: throw PeripheralException.missingParameter("serviceUuid")
    val characteristicUuid = opts.getUuidOrNull("characteristicUuid") ?: throw PeripheralException.missingParameter("characteristicUuid")

    val device = devices[deviceAddress] ?: throw PeripheralException.custom("device with given deviceUuid not found")
    activeSubscriptions[eventChannel.channel] = deviceAddress

    device.subscribeCharacteristic(serviceUuid, characteristicUuid, eventChannel)
  }

  override suspend fun unsubscribe(channel: String) {
    // An unknown channel throws instead of being ignored.
    val deviceUuid = activeSubscriptions.remove(channel) ?: throw PeripheralException.custom("unexpected :: channel not found in LE Module unsubscribe")
    devices[deviceUuid]?.unsubscribeCharacteristic(channel)
  }

  /**
   * Called when a device is newly found and for each known device when discovery starts
   */
  internal suspend fun onDeviceFound(bleDevice: BluetoothLeDevice, eventChannel: EventChannelDelegate) {
    // Send to the discovery channel
    DiscoveryChannelEvent.deviceFound(bleDevice).sendEvent(eventChannel)

    // Send on the global channel too
    BleGlobalEvent.stateChanged(this@BluetoothLeDelegate).sendEvent(globalChannel)
  }

  inner class DiscoveryManager(
    private val eventChannel: EventChannelDelegate,
    private val deviceNamePattern: Pattern?,
    private val filters: List<ScanFilter>
  ): ScanCallback() {
    // The adapter has no scanner while Bluetooth is off.
    private val scanner: BluetoothLeScanner = bleManager.adapter.bluetoothLeScanner ?: throw BluetoothLeException.BAD_STATE
    val startComplete = CompletableDeferred<Unit>()

    /**
     * Starts the Discovery / Scanning process
     */
    suspend fun startDiscovery() {
      // Low-latency mode reports results quickly, which also shortens the wait in startDiscovery.
      val settings = ScanSettings.Builder()
        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
        .build()

      // Process the known devices immediately before starting the scan
      devices.values.forEach { device -> onDeviceFound(device, eventChannel) }

      // Start the scan
      scanner.startScan(filters, settings, this)

      // Wait for the scan to start
      startComplete.await()
    }

    /**
     * Cuts off the Scan and Discovery process
     */
    suspend fun stopDiscovery(channel: String): Boolean {
      // Ensure the given channel matches the expected channel
      if (channel != this.eventChannel.channel) return false

      // The scan is identified by this callback instance, so it must be the same object that was
      // passed to startScan.
      scanner.stopScan(this)
      this.eventChannel.closeChannel()
      // A startDiscovery still waiting for its first result fails, so its call returns.
      startComplete.completeExceptionally(PeripheralException.custom("discovery stopped before a scan result"))
      return true
    }

    /**
     * Basic batch results handling.  Dispatches the handling to the main thread.
     */
    override fun onBatchScanResults(results: MutableList<ScanResult>) {
      Log.i("BLE", "batchScanResults ${results.joinToString(", ") { it.device.name ?: "" }}")
      // Handle the scan results
      GlobalScope.launch (Dispatchers.Main) {
        // Only the first completion counts and later calls return false, so every result after the
        // first just falls through. With no result, failure or stop, startDiscovery keeps waiting.
        startComplete.complete(Unit)
        results.forEach { handleDeviceFound(it) }
      }
    }

    /**
     * Basic scan failed handling.  Dispatches the handling to the main thread.
     */
    override fun onScanFailed(errorCode: Int) {
      Log.i("BLE", "scanFailed $errorCode")
      GlobalScope.launch (Dispatchers.Main) {
        // This makes the awaiting startDiscovery throw. If the scan had already reported a result,
        // it has no effect.
        startComplete.completeExceptionally(PeripheralException.custom("scan failed: $errorCode"))
      }
    }

    /**
     * Basic scan result handling.  Dispatches the handling to the main thread.
     */
    override fun onScanResult(callbackType: Int, result: ScanResult) {
      Log.i("BLE", "scanResult ${result.device.name ?: ""}")
      GlobalScope.launch (Dispatchers.Main) {
        startComplete.complete(Unit)
        handleDeviceFound(result)
      }
    }

    /**
     * On device found.  Passes off to Global instance of onDeviceFound.
     */
    suspend fun handleDeviceFound(result: ScanResult) {
      val device = result.device
      val rssi = result.rssi
      val scanRecord = result.scanRecord

      // Match any device name regex
      val matchedName = if (deviceNamePattern != null) {
        // The whole name must match and a missing name is tested as "". For example, "Jolt" does
        // not match "Jolt-1".
        Pattern.matches(deviceNamePattern.pattern(), device.name ?: "")
      } else { true }

      // A known address is never re-created or re-reported from scan results, and its rssi is not
      // refreshed. Known devices are already reported when each discovery starts.
      if (devices[device.address] == null && matchedName) {
        BluetoothLeDevice(this@BluetoothLeDelegate, device, rssi, scanRecord).also {
          devices[device.address] = it
          onDeviceFound(it, this.eventChannel)
        }
      }
    }
  }

  companion object {
    private const val TAG = "BluetoothLeModule"
  }
}
