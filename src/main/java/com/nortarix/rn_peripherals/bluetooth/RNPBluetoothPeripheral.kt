/*
 * Wraps a Bluetooth Classic device as a serial-port peripheral that is connected, then read from
 * and written to with base64 strings. connect and disconnect move the state field through
 * connecting, connected, disconnecting and disconnected, sending a stateChanged event on the
 * delegate's global channel at each step, and do socket work on the IO dispatcher. read and write
 * put a Message on a shared queue and wait for its result. processMessages empties that queue one
 * message at a time in a single coroutine, so requests run in the order they were queued.
 */
package com.nortarix.rn_peripherals.bluetooth

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.util.Log
import com.nortarix.rn_peripherals.PeripheralException
import com.nortarix.rn_peripherals.utilities.decodedAsBase64
import com.nortarix.rn_peripherals.utilities.toBase64String
import java.io.IOException
import java.util.LinkedList
import java.util.Queue
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RNPBluetoothPeripheral(private val device: BluetoothDevice, private val bt: BluetoothClassicDelegate) {
	var isConnected = false
	var name: String
	var address: String
	private var socket: BluetoothSocket? = null

	/**
	 * Serial Port Profile service UUID, used for both secure and insecure RFCOMM sockets.
	 */
	private val sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

	/**
	 * Pending requests shared by read, write and processMessages; writeInProgress marks that a
	 * coroutine is already emptying this queue.
	 */
	private val messages: Queue<Message> = LinkedList()
	private var writeInProgress = false

	private var state: BluetoothDeviceState = BluetoothDeviceState.DISCONNECTED

	//region Computed Properties
	init {
		// Name and address are copied once at construction, with an empty name when the device
		// reports none.
		name = device.name ?: ""
		address = device.address
	}

	fun toWriteableMap(): Map<String, Any> {
		return mapOf(
			"deviceName" to name,
			"name" to name,
			"connected" to (state == BluetoothDeviceState.CONNECTED),
			"deviceUuid" to address,
			"deviceState" to state.name,
			"isPaired" to if (device.bondState == BluetoothDevice.BOND_BONDED) "1" else "0"
		)
	}
	//endregion

	//region Private Properties
	private var connectInProgress = false
	//endregion

	//region Public Methods
	suspend fun connect() {
		Log.i(TAG, "connect method in peripheral")

		// Repeated calls while connected or connecting return at once and send no event.
		if (isConnected) {
			Log.i(TAG, "already connected")
			return
		}

		if (connectInProgress) {
			Log.i(TAG, "connection in progress")
			return
		}

		connectInProgress = true
		state = BluetoothDeviceState.CONNECTING
		BtGlobalEvent.stateChanged(bt).sendEvent(bt.globalChannel)

		val bondState = BluetoothDeviceBondState.parseInt(device.bondState)

		// A secure socket is used only for a bonded device; any exception, including a failed
		// connect, yields (null, false), so the caller sees DISCONNECTED instead of an error.
		val (socket, isConnected) = withContext(Dispatchers.IO) {
			try {
				val socket = when (bondState) {
					BluetoothDeviceBondState.BONDED -> {
						Log.i(TAG, "secure socket retrieved")
						device.createRfcommSocketToServiceRecord(sppUuid)
					}
					else -> {
						Log.i(TAG, "insecure socket retrieved")
						device.createInsecureRfcommSocketToServiceRecord(sppUuid)
					}
				}

				try {
					socket.connect()
				} catch (err: IOException) {
					// The failed socket is closed before rethrowing so it is not left open.
					socket.close()
					throw err
				}
				return@withContext Pair(socket, true)
			} catch (err: Exception) {
				return@withContext Pair(null, false)
			}
		}

		state = if (isConnected) BluetoothDeviceState.CONNECTED else BluetoothDeviceState.DISCONNECTED
		BtGlobalEvent.stateChanged(bt).sendEvent(bt.globalChannel)

		this.socket = socket
		this.isConnected = isConnected
		connectInProgress = false
		Log.i(TAG, "connect finished isConnected: ${this.isConnected}")
	}

	// returns a bool indicating if it was disconnected
	suspend fun disconnect(): Boolean {
		// Returns false with no event when not connected; close errors are only logged and still
		// end in DISCONNECTED with the socket cleared.
		if (!isConnected) {
			return false
		}
		state = BluetoothDeviceState.DISCONNECTING
		BtGlobalEvent.stateChanged(bt).sendEvent(bt.globalChannel)

		withContext(Dispatchers.IO) {
			try {
				Log.i(TAG, "disconnecting...")
				socket?.inputStream?.close()
				socket?.outputStream?.close()
				socket?.close()
			} catch (err: IOException) {
				Log.e(TAG, "error in disconnect $err")
			}
		}
		state = BluetoothDeviceState.DISCONNECTED
		BtGlobalEvent.stateChanged(bt).sendEvent(bt.globalChannel)
		isConnected = false
		socket = null
		return true
	}

	//endregion

	private fun processMessages() {
		// A request added while the loop runs is picked up by the while loop rather than a second
		// coroutine.
		if (writeInProgress) {
			return
		}
		writeInProgress = true

		GlobalScope.launch(Dispatchers.Main) {
			while (messages.size > 0) {
				val (command, direction, result) = messages.remove()
				val bytes = command.decodedAsBase64()
				Log.i(TAG, "message ${direction}")
				try {
					when (direction) {
						Message.Direction.WRITE -> {
							val outputStream = socket?.outputStream ?: throw PeripheralException.custom("can't find device outputStream in sendMessage")
							withContext(Dispatchers.IO) {
								outputStream.write(bytes)
								outputStream.flush()
								// Each WRITE holds the queue for 3 seconds after flushing, so the
								// next message waits.
								delay(3000)
								Log.i(TAG, "WRITE wrote `${bytes.toString(Charsets.UTF_8)}`")
								result.complete("")
							}
						}
						Message.Direction.READ -> {
							val inputStream = socket?.inputStream ?: throw PeripheralException.custom("can't find device inputStream in sendMessage")
							// An empty command makes READ only listen, without sending anything.
							val outputStream = if (command.isNotEmpty()) {
								socket?.outputStream ?: throw PeripheralException.custom("can't find device outputStream in sendMessage")
							} else socket?.outputStream
							withContext(Dispatchers.IO) {
								if (command.isNotEmpty()) {
									outputStream!!.write(bytes)
									outputStream.flush()
									Log.i(TAG, "READ wrote `${bytes.toString(Charsets.UTF_8)}`")
								}

								// Checks at about 0, 200 and 400 ms; only bytes available at that
								// moment are read, so a reply arriving in pieces returns just its
								// first part.
								readResponse@ for (i in 0..2) {
									val bytesAvailable = inputStream.available()
									if (bytesAvailable > 0) {
										val resultBytes = ByteArray(bytesAvailable)
										inputStream.read(resultBytes)
										result.complete(resultBytes.toBase64String())
										break@readResponse
									}
									Thread.sleep(200) // 200ms per read
								}

								result.completeExceptionally(PeripheralException.custom("no response to READ send request"))
							}
						}
					}
				} catch (err: PeripheralException) {
					Log.e(TAG, "io error $err")
					result.completeExceptionally(err)
				} catch (err: Throwable) {
					Log.e(TAG, "io native error $err")
					result.completeExceptionally(PeripheralException.from(err))
				}
			}

			writeInProgress = false
		}
	}

	/**
	 * Sends the base64-decoded command, if any, and returns the received bytes as base64.
	 */
	suspend fun read(message: String): String {
		val request = Message(message, Message.Direction.READ)
		messages.add(request)
		processMessages()
		return request.result.await()
	}

	/**
	 * Resolves to an empty string once the bytes are flushed and the pause ends.
	 */
	suspend fun write(message: String): String {
		val request = Message(message, Message.Direction.WRITE)
		messages.add(request)
		processMessages()
		return request.result.await()
	}

	companion object {
		private const val TAG = "BTPeripheral"
	}
}
