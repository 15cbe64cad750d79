/*
 * Wraps one discovered BLE peripheral and also acts as its BluetoothGattCallback, turning the
 * callback-based GATT API into suspend functions. Each operation starts a GATT request and then
 * awaits a CompletableDeferred, which the matching callback completes, usually after switching to
 * Dispatchers.Main. The bluetoothGatt handle is set only when onConnectionStateChange reports a
 * connection, so connect must finish before other operations can reach the device. Writes are
 * driven one payload at a time by processJob and onCharacteristicWrite, and notifications fan out
 * through activeSubscriptions to every registered channel.
 */
package com.nortarix.rn_peripherals.bluetoothLE

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothDevice.TRANSPORT_LE
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_INDICATE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.util.Log

import com.nortarix.rn_peripherals.EventChannelDelegate
import com.nortarix.rn_peripherals.PeripheralException
import com.nortarix.rn_peripherals.RnpState
import com.nortarix.rn_peripherals.getShortUuidString
import com.nortarix.rn_peripherals.utilities.decodedAsBase64
import com.nortarix.rn_peripherals.utilities.serviceToWritableMap
import com.nortarix.rn_peripherals.utilities.toBase64String

import java.util.UUID

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Chunk limit passed to every WriteReadJob that write creates; it is independent of any size
 * negotiated through setMtu.
 */
private const val MAX_MTU_SIZE = 512

/**
 * Standard Client Characteristic Configuration descriptor UUID; writing this descriptor turns
 * notifications or indications on or off at the peripheral.
 */
internal val CLIENT_CHARACTERISTIC_CONFIG =
  UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

/**
 * This class represents a particular bluetooth device that's been discovered.
 */
internal class BluetoothLeDevice constructor(
    private val ble: BluetoothLeDelegate,
    val device: BluetoothDevice,
    private val rssi: Int,
    private val scanRecord: ScanRecord?
) : BluetoothGattCallback() {

    // Stays null until onConnectionStateChange reports STATE_CONNECTED, because connect discards
    // the handle that connectGatt returns.
    var bluetoothGatt: BluetoothGatt? = null
    private var mtuCallback: MtuCallback? = null
    // Exists only while a read is pending, so onCharacteristicRead has a target only then.
    internal var readComplete: CompletableDeferred<ByteArray>? = null
    // The pending write; every completion or failure path clears it so later write callbacks are
    // ignored.
    var writeReadJob: WriteReadJob? = null
    // A CompletableDeferred completes once, so after a successful connect, a later non-connected
    // state change does not affect it.
    internal val connectComplete = CompletableDeferred<Unit>()
    private val disconnectComplete = CompletableDeferred<Unit>()
    internal val descriptorWriteComplete = CompletableDeferred<Unit>()
    private val services: MutableList<BluetoothGattService> = mutableListOf()
    // Subscribers per characteristic, keyed by channel name: one characteristic can feed several
    // channels, but a channel name holds one delegate per characteristic.
    private val activeSubscriptions =
        mutableMapOf<CharacteristicKey, MutableMap<String, EventChannelDelegate>>()

    // autoConnect is false and the LE transport is forced; this suspends until
    // onConnectionStateChange or onServicesDiscovered resolves connectComplete.
    suspend fun connect() {
        device.connectGatt(ble.reactContext, false, this, TRANSPORT_LE)
        connectComplete.await()
    }

    suspend fun disconnect() {
        // With the adapter OFF this returns at once; otherwise it waits until
        // onConnectionStateChange reports STATE_DISCONNECTED.
        when (ble.state){
            RnpState.OFF->{ return }
            else->{/*ignore*/}
        }

        bluetoothGatt?.disconnect()
        disconnectComplete.await()
    }

    suspend fun subscribeCharacteristic(
        serviceUuid: UUID, characteristicUuid: UUID,
        eventChannel: EventChannelDelegate
    ) {
        val service = bluetoothGatt?.getService(serviceUuid)
            ?: throw PeripheralException.custom("in subscribe: serviceUuid not supported on device")

        val characteristic = service.getCharacteristic(characteristicUuid)
            ?: throw PeripheralException.custom("in subscribe: characteristicUuid not supported on device")
        val key = CharacteristicKey(service.uuid, characteristic.uuid)
        val properties = characteristic.properties
        // Registering the same channel name again replaces the earlier delegate for this
        // characteristic.
        val subs = activeSubscriptions.getOrPut(key) { mutableMapOf() }
        subs[eventChannel.channel] = eventChannel

        Log.i(TAG,"in subscribeCharacteristic")

        // Indication wins when both properties are set: PROPERTY_INDICATE 0x20 plus
        // PROPERTY_NOTIFY 0x10 gives 0x30, which selects ENABLE_INDICATION_VALUE; neither flag
        // throws.
        val value = when {
            properties and PROPERTY_INDICATE != 0 -> BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
            properties and PROPERTY_NOTIFY != 0 -> BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            else -> throw PeripheralException.UNKNOWN_SUBSCRIPTION_HANDLE
        }

        val descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG)
        // Enables local delivery to onCharacteristicChanged; the peripheral starts sending only
        // once the descriptor write below succeeds.
        if (bluetoothGatt?.setCharacteristicNotification(characteristic, true) == false) {
            throw PeripheralException.UNKNOWN_SUBSCRIPTION_HANDLE
        }

        descriptor.setValue(value)
        bluetoothGatt?.writeDescriptor(descriptor)

        // Suspends until onDescriptorWrite reports; a failure status surfaces here as
        // UNKNOWN_SUBSCRIPTION_HANDLE.
        descriptorWriteComplete.await()

    }

    suspend fun unsubscribeCharacteristic(channel: String) {
        if (activeSubscriptions.isEmpty()) return // then we're not subscribed, so just bail

        // Walks every characteristic, because one channel may be subscribed to several; the
        // explicit iterator allows removing entries during the loop.
        val iterator = activeSubscriptions.entries.iterator()
        while (iterator.hasNext()) {
            val (key, delegates) = iterator.next()
            val serviceUuid = key.serviceUuid
            val characteristicUuid = key.characteristicUuid

            // Only characteristics where this channel was registered are disabled, and the
            // descriptor write here is not awaited.
            delegates.remove(channel)?.let {
                val service = bluetoothGatt?.getService(serviceUuid)
                    ?: throw PeripheralException.custom("in subscribe: serviceUuid not supported on device")

                val characteristic = service.getCharacteristic(characteristicUuid)
                    ?: throw PeripheralException.custom("in subscribe: characteristicUuid not supported on device")

                bluetoothGatt?.setCharacteristicNotification(characteristic, false)

                // if there's no more active delegates, then clean up the map
                if (delegates.isEmpty()) iterator.remove()

                it.closeChannel()

                val descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG)
                if (bluetoothGatt?.setCharacteristicNotification(characteristic, false) == false) {
                    throw PeripheralException.UNKNOWN_SUBSCRIPTION_HANDLE
                }
                descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)
                bluetoothGatt?.writeDescriptor(descriptor)
            }
        }
    }

    // The callback is stored before the request so onMtuChanged can find it; without bluetoothGatt
    // nothing is requested and the callback never fires.
    fun setMtu(size: Int, callback: MtuCallback) {
        mtuCallback = callback

        bluetoothGatt?.requestMtu(size)
    }

    suspend fun read(serviceUuid: UUID, characteristicUuid: UUID): ByteArray {
        val gatt = bluetoothGatt ?: throw PeripheralException.UNEXPECTED
        val service = gatt.getService(serviceUuid) ?: throw PeripheralException.UNEXPECTED
        val characteristic = service.getCharacteristic(characteristicUuid) ?: throw PeripheralException.UNEXPECTED

        // setup the coroutine synchronization noise, start the read, and return
        readComplete = CompletableDeferred()
        gatt.readCharacteristic(characteristic)
        // Completed by onCharacteristicRead, which returns an empty array when the characteristic
        // value is null; clearing it afterwards leaves stray callbacks nothing to complete.
        val readBytes = readComplete!!.await()
        readComplete = null
        return readBytes
    }

    suspend fun write(serviceUuid: UUID, characteristicUuid: UUID, value: String): ByteArray {
        Log.i(TAG,"**** in write ****")

        // The value arrives as base64 text; a missing gatt throws, while a missing service or
        // characteristic returns an empty array without writing.
        var bytesWritten = ByteArray(0)
            val gatt = bluetoothGatt ?: throw PeripheralException.UNEXPECTED
            val service = gatt.getService(serviceUuid)
            if(service != null) {
                val characteristic = service.getCharacteristic(characteristicUuid)
                if(characteristic != null) {
                    val decodedValue = value.decodedAsBase64()

                    // Acknowledged writes make onCharacteristicWrite fire after each payload,
                    // which drives the next one.
                    characteristic.writeType = WRITE_TYPE_DEFAULT
                    val job =
                        WriteReadJob(
                            characteristic,
                            decodedValue,
                            MAX_MTU_SIZE
                        )
                    writeReadJob = job
                    // Sends the first payload; onCharacteristicWrite calls processJob for the rest
                    // until job.done() is true.
                    processJob()
                    // The success path completes finished with an empty array, so a successful
                    // write returns zero bytes.
                    bytesWritten = job.finished.await()

                    Log.i(TAG,"**** in write :: wrote ****")
                }
            }

        Log.i(TAG,"**** in write :: done ****")
        return bytesWritten
    }

    private fun processJob() {
        // Each failure completes the job exceptionally and clears writeReadJob, so the suspended
        // write resumes with an error.
        val job = writeReadJob ?: return // might have finished
        Log.i(TAG,"**** process Job ****")

        val gatt = bluetoothGatt
        if (gatt == null) {
            job.finished.completeExceptionally(PeripheralException.UNEXPECTED)
            writeReadJob = null
            return
        }

        val characteristic = job.characteristic
        val payload = job.next()
        if (!characteristic.setValue(payload)) {
            job.finished.completeExceptionally(PeripheralException.UNEXPECTED)
            writeReadJob = null
            return
        }
        if (!gatt.writeCharacteristic(characteristic)) {
            job.finished.completeExceptionally(PeripheralException.UNEXPECTED)
            writeReadJob = null
        }

        Log.i(TAG,"**** wrote ${payload.size} bytes ****")
    }

    //region BluetoothGattCallback Implementation
    /**
     * Called when connection state is changed
     */
    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        // Callbacks arrive off the main thread; the state changes they make run on the main
        // dispatcher.
        GlobalScope.launch(Dispatchers.Main) {
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    bluetoothGatt = gatt
                    // Null or empty services trigger discovery; only an already populated list
                    // completes the connect at once.
                    if (bluetoothGatt?.services?.isEmpty() != false) {
                        gatt.discoverServices()
                        // arrives at `onServicesDiscovered`
                    } else {
                        connectComplete.complete(Unit)
                    }
                }
                else -> {
                    // Any state other than connected fails a pending connect; only
                    // STATE_DISCONNECTED releases disconnect.
                    connectComplete.completeExceptionally(PeripheralException.UNEXPECTED)
                    if (newState == BluetoothProfile.STATE_DISCONNECTED) disconnectComplete.complete(Unit)
                }
            }
        }
    }

    override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
        // Runs on the callback thread without switching to Main; without a stored callback the
        // result is dropped.
        val callback = mtuCallback ?: return
        if (status == BluetoothGatt.GATT_SUCCESS) {
            callback.onMtuChange(this, mtu)
        } else {
            callback.onMtuChangeFail(this, mtu)
        }
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        GlobalScope.launch(Dispatchers.Main) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Replaces the cached list that toWritableMap reports.
                services.clear()
                services.addAll(gatt.services)
                connectComplete.complete(Unit)
            } else {
                connectComplete.completeExceptionally(PeripheralException.UNEXPECTED)
            }
        }
    }

    override fun onCharacteristicRead(
        gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?,
        status: Int
    ) {
        GlobalScope.launch(Dispatchers.Main) {
            val result = readComplete
            if (status == BluetoothGatt.GATT_SUCCESS) {
                result?.complete(characteristic?.value ?: byteArrayOf())
            } else {
                result?.completeExceptionally(PeripheralException.UNEXPECTED)
            }
        }
    }

    override fun onCharacteristicWrite(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        status: Int
    ) {
        Log.i(TAG, "onCharacteristicWrite ${status}")

        GlobalScope.launch(Dispatchers.Main) {
            // No job means the write already finished or failed, so late callbacks are dropped.
            val job = writeReadJob ?: return@launch // might have been cancelled
            if (status != BluetoothGatt.GATT_SUCCESS) {
                job.finished.completeExceptionally(PeripheralException.UNEXPECTED)
                writeReadJob = null
            }
            // On completion the job is cleared, so processJob below returns early; otherwise it
            // sends the next payload.
            if (job.done()) {
                Log.i(TAG, "onCharacteristicWrite job done")

                job.finished.complete(byteArrayOf())
                writeReadJob = null
            }
            processJob()
        }
    }

    override fun onDescriptorWrite(
        gatt: BluetoothGatt?,
        descriptor: BluetoothGattDescriptor?,
        status: Int
    ) {
        Log.i(TAG, "onDescriptorWrite: ${descriptor}")

        GlobalScope.launch(Dispatchers.Main) {
            // A failure reaches the waiting subscribeCharacteristic as
            // UNKNOWN_SUBSCRIPTION_HANDLE.
            if (status == BluetoothGatt.GATT_SUCCESS)
                descriptorWriteComplete.complete(Unit)
            else
                descriptorWriteComplete.completeExceptionally(PeripheralException.UNKNOWN_SUBSCRIPTION_HANDLE)
        }
    }

    override fun onCharacteristicChanged(
        gatt: BluetoothGatt?,
        characteristic: BluetoothGattCharacteristic?
    ) {
        Log.i(TAG, "onCharacteristicChanged ${characteristic?.value?.toBase64String()}")

        var didNotify = false
        // The UUIDs and value are captured on the callback thread before launching; a
        // characteristic without a service throws here.
        val serviceUuid = characteristic?.service?.uuid ?: throw PeripheralException.custom("in subscribe: serviceUuid not supported on device")

        val characteristicUuid = characteristic.uuid
        val key = CharacteristicKey(serviceUuid, characteristicUuid)
        // A null value becomes an empty string.
        val value = characteristic.value?.toBase64String() ?: ""

        GlobalScope.launch(Dispatchers.Main) {
            // Every channel subscribed to this service and characteristic pair gets the same
            // event, tagged with the device address.
            activeSubscriptions[key]?.values?.forEach {
                SubscriptionEvent.updatedValue(device.address, serviceUuid, characteristicUuid, value).sendEvent(it)
                didNotify = true
            }
            if (!didNotify) {
                BleGlobalEvent.UNEXPECTED
            }
        }
    }
    //endregion


    //region Public Functions
    fun toWritableMap(): MutableMap<String, Any> {
        // Combines device fields, the scan record and the services cached by onServicesDiscovered;
        // scan-record fields are null when no record was supplied.
        val deviceName = device.name ?: ""
        val serviceDataMap = scanRecord?.serviceData?.mapKeys { it.key.toString() }?.mapValues { it.value.toBase64String() }
        val serviceUuids = scanRecord?.serviceUuids?.map { it.toString().getShortUuidString() }
        // isConnectable is true only when advertiseFlags equals 2 exactly; flags of 6 give false.
        val map: MutableMap<String, Any> = mutableMapOf(
            "deviceName" to deviceName,
            "advertisement" to mutableMapOf<String, Any?>(
                "isConnectable" to (scanRecord?.advertiseFlags == 2),
                "name" to scanRecord?.deviceName,
                "manufacturer" to scanRecord?.manufacturerSpecificData.toString(),
                "serviceData" to serviceDataMap,
                "serviceUUIDs" to serviceUuids
            ),
            "deviceUuid" to device.address,
            "rssi" to rssi,
            "services" to services.map { serviceToWritableMap(it) }
        )

        return map
    }
    //endregion


    companion object {
        private const val TAG = "BluetoothLeDevice"
    }
}
