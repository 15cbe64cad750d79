package com.evtenex.universal.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.os.ParcelUuid;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.evtenex.universal.ble.RNBluetoothLowEnergyModule.BleCharacteristics;
import com.evtenex.universal.ble.RNBluetoothLowEnergyModule.BleConnect;
import com.evtenex.universal.ble.RNBluetoothLowEnergyModule.BleMtu;
import com.evtenex.universal.ble.RNBluetoothLowEnergyModule.BleNotify;
import com.evtenex.universal.ble.RNBluetoothLowEnergyModule.BleServices;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * One instance is the GATT callback for a single peripheral. Every result goes to JS as an event
 * named "BLE_" + address, carrying a "type" string and a "payload" map.
 */
class BlePeripheral extends BluetoothGattCallback {
  private static final String TAG = "RNBluetoothLowEnergy";
  /**
   * Static and shared by all instances. Each constructor takes the current value and advances it,
   * so ids start at 1 and follow construction order.
   */
  private static long incrementing = 1;

  //BlePeriperhal device status
  private boolean disconnectCalled = false;
  /**
   * Holds the previous state while onConnectionStateChange picks an event type, because that
   * method overwrites it only at the end.
   */
  private int deviceState = BluetoothProfile.STATE_DISCONNECTED;
  // Define our own BluetoothGatt connection
  private BluetoothGatt mGatt;
  /**
   * 23 bytes is the BLE default ATT MTU. requestMtu only asks the stack for a value larger than
   * this.
   */
  private int mtuSize = 23;

  //Device Services and Characteristics
  private final List<BluetoothGattService> services;
  /**
   * Kept free of duplicates by addSubscribedCharacteristic.
   */
  private ArrayList<BluetoothGattCharacteristic> subscribedCharacteristics = new ArrayList<BluetoothGattCharacteristic>();

  // Define variables for keeping track of writeWithResponse messages and chunk
  private byte[] chunkedMessage;
  /**
   * While true, a successful onCharacteristicWrite sends the next chunk instead of emitting an
   * event.
   */
  private Boolean chunkedWriteInProgress = false;
  /**
   * Offset into chunkedMessage of the first byte not yet handed to the stack.
   */
  private int chunkIndex = 0;
  private int maxChunkSize;
  private BluetoothGattCharacteristic chunkCharacteristic;

  private final String name;
  private final String address;
  private int rssi;
  private final long id;
  private final BluetoothDevice device;
  private final ScanRecord scanRecord;
  private final ReactContext mReactContext;

  BlePeripheral(final String name, final String address, final ScanRecord scanRecord, final int rssi, final BluetoothDevice device, final ReactContext reactContext) {
    // Taken from the static counter, so ids are unique only within this process.
    this.id = incrementing;
    incrementing++;
    this.name = name;
    this.address = address;
    this.scanRecord = scanRecord;
    this.rssi = rssi;
    this.device = device;
    this.mReactContext = reactContext;
    services = new ArrayList<>();
  }

  public String getName() {
    return this.name;
  }

  public String getAddress() {
    return this.address;
  }

  public BluetoothDevice getDevice() {
    return this.device;
  }

  Boolean isConnected() {
    return deviceState == BluetoothGatt.STATE_CONNECTED;
  }

  BluetoothGatt getGatt() {
    return mGatt;
  }

  List<BluetoothGattService> getServices() {
    return this.services;
  }

  void setRssi(final int rssi){
    this.rssi = rssi;
  }

  int getDeviceState() {
    return deviceState;
  }

  ArrayList<BluetoothGattCharacteristic> getSubscribedCharacteristics() {
    return this.subscribedCharacteristics;
  }

  /*
   * Returns a string of the BlePeripheral object.
   *
   */
  @Override public String toString() {
    StringBuilder output = new StringBuilder();

    output.append("Name: ").append(name).append("\t\t");
    output.append("Address: ").append(address).append("\t\t");
    output.append("rssi: ").append(rssi);

    return output.toString();
  }

  /*
   * Returns the discovered service matching the given UUID, or null if there is none.
   *
   * @param serviceUuid The UUID of the BluetoothGattService to return
   */
  BluetoothGattService getService(final String serviceUuid) {
    if (getServices() != null) {
      for (BluetoothGattService service : getServices()) {
        if (service.getUuid().toString().equalsIgnoreCase(serviceUuid)) {
          return service;
        }
      }
    }
    return null;
  }

  /*
   * Returns a WritableMap of the device object. This is used to send events
   * to the SDK in an agreed format.
   */
  WritableMap toWritableMap() {
    WritableMap device = Arguments.createMap();
    // The platform may have no cached name for the device, so an empty string stands in for null.
    device.putString("name", this.device.getName() == null ? "" : this.device.getName());

    WritableMap advertisement = new WritableNativeMap();
    // Tests bit 1 (mask 0x02) of the advertised flags byte. For example, flags 0x06 give 1 and
    // flags 0x04 give 0.
    int isConnectable = (this.scanRecord.getAdvertiseFlags() & (1 << 1)) == (1 << 1) ? 1 : 0;
    advertisement.putInt("isConnectable", isConnectable);
    advertisement.putString("name", this.scanRecord.getDeviceName());
    if (this.scanRecord.getManufacturerSpecificData() != null) {
      advertisement.putString("manufacturerData: ", this.scanRecord.getManufacturerSpecificData().toString());
    }

    WritableMap serviceData = new WritableNativeMap();
    for (Map.Entry<ParcelUuid, byte[]> entry : this.scanRecord.getServiceData().entrySet()){
      serviceData.putString(entry.getKey().toString(), Utilities.convertBytesToHexString(entry.getValue()));
    }
    advertisement.putMap("serviceData", serviceData);

    WritableArray serviceUuids = new WritableNativeArray();
    if (this.scanRecord.getServiceUuids() != null) {
      for (ParcelUuid serviceUuid : this.scanRecord.getServiceUuids()) {
        serviceUuids.pushString(serviceUuid.toString());
      }
    }
    advertisement.putArray("serviceUuids", serviceUuids);
    device.putMap("advertisement", advertisement);

    // deviceUuid is the MAC address, the same 17-character value that checkDeviceUuid validates.
    device.putString("deviceUuid", this.device.getAddress());
    device.putInt("rssi", this.rssi);

    WritableArray serviceArray = new WritableNativeArray();
    if (getServices() != null) {
      for (BluetoothGattService service : getServices()) {
         serviceArray.pushMap(Utilities.serviceToWritableMap(service));
       }
    }
    device.putArray("services", serviceArray);
    return device;
  }

  /*
   * This function sets up the characteristic write, gets the data value ready to
   * write and sets the first chunk.
   *
   * @param value a byte array object containing the data that we want to send to the peripheral
   * @param characteristic a BluetoothGattCharacteristic object that we are sending the data to
   * @param chunkSize an integer representing the chunk size for writing to the characteristic
   */
  void beginChunkedWrite(byte[] value, BluetoothGattCharacteristic characteristic, int chunkSize) {
    // Reset the chunk index in case we are trying to write twice
    chunkIndex = 0;
    // Set the object that holds the entire set of data that we are going to chunk and send
    chunkedMessage = value.clone();
    maxChunkSize = chunkSize;
    chunkCharacteristic = characteristic;

    // Set the first chunk and update the index
    byte[] chunk = Arrays.copyOfRange(chunkedMessage, 0, Math.min(maxChunkSize, chunkedMessage.length));
    chunkIndex += maxChunkSize;
    // Set before the write is issued, so the completion of this first write is routed to
    // writeChunk while chunks remain. A value that fits in this one chunk completes as a plain write.
    chunkedWriteInProgress = chunkedMessage.length > maxChunkSize;
    if (chunkCharacteristic.setValue(chunk)) {
      // getGatt() is assigned only by a STATE_CONNECTED callback, so this must not run before the
      // peripheral has connected. A false return means the stack did not accept the write, so no
      // callback will follow. The flag is cleared for that reason.
      if (!getGatt().writeCharacteristic(chunkCharacteristic)) {
        Utilities.sendWriteCharacteristicFailed(mReactContext, "BLE_" + address, chunkCharacteristic, "characteristic write failed for unknown reason.");
        chunkedWriteInProgress = false;
      }
    } else {
      Utilities.sendWriteCharacteristicFailed(mReactContext, "BLE_" + address, chunkCharacteristic, "set characteristic failed.");
      chunkedWriteInProgress = false;
    }
  }

  // Used by the onCharacteristicWrite callback to set the next chunk until we reach the end of the overall message
  private void writeChunk() {
    // Does nothing once every byte has been handed out.
    if (chunkIndex < chunkedMessage.length) {
      int chunkLength = Math.min(chunkedMessage.length - chunkIndex, maxChunkSize);
      byte[] chunk = Arrays.copyOfRange(chunkedMessage, chunkIndex, chunkIndex + chunkLength);
      chunkIndex += chunkLength;
      // Cleared before the last chunk is written, so that chunk's completion falls through to the
      // single BLE_WRITE_CHARACTERISTIC event for the whole message. Intermediate chunks emit
      // nothing.
      if (chunkIndex >= chunkedMessage.length) {
        chunkedWriteInProgress = false;
      }
      if (chunkCharacteristic.setValue(chunk)) {
        if (!getGatt().writeCharacteristic(chunkCharacteristic)) {
          Utilities.sendWriteCharacteristicFailed(mReactContext, "BLE_" + address, chunkCharacteristic, "characteristic write failed for unknown reason.");
          chunkedWriteInProgress = false;
        }
      } else {
        Utilities.sendWriteCharacteristicFailed(mReactContext, "BLE_" + address, chunkCharacteristic, "set characteristic failed.");
        chunkedWriteInProgress = false;
      }
    }
  }

  /*
   * Add new BluetoothGattCharacteristic object to an array for follow up processing to respond to
   * onCharacteristicChanged events.
   *
   * @param characteristic a BluetoothGattCharacteristic object to add to the array for responding to onCharacteristicChanged events
   */
  void addSubscribedCharacteristic(BluetoothGattCharacteristic characteristic) {
    // Repeated subscriptions to the same characteristic are recorded once.
    if (!subscribedCharacteristics.contains(characteristic)) {
      subscribedCharacteristics.add(characteristic);
    }
  }

  //Disconnects the BLE peripheral
  void disconnect() {
    // The disconnect request is made only while connected, but the flag below is set either way.
    if (isConnected()) {
      mGatt.disconnect();
    }
    // Nothing in this class resets this flag. From here on, onCharacteristicChanged drops every
    // notification for this instance.
    disconnectCalled = true;
  }

  //Makes a requestMtu call from the Gatt object
  void requestMtu(int mtu) {
    // Requests that are not larger than mtuSize never reach the stack. Instead, BLE_SET_MTU is
    // reported at once with the requested value echoed back.
    if (mtuSize < mtu) {
      this.getGatt().requestMtu(mtu);
    } else {
      WritableMap event = new WritableNativeMap();
      WritableMap payload = new WritableNativeMap();
      payload.putString("mtu", Integer.toString(mtu));
      event.putMap("payload", payload);
      event.putString("type", BleMtu.BLE_SET_MTU.name());
      Utilities.sendEvent(mReactContext, "BLE_" + address, event);
    }
  }

  /*
   * Callback for whenever the connection state changes for a BLE peripheral
   *
   * @param BluetoothGatt a gatt object for the BLE peripheral device
   * @param status an integer status of what happened (success or fail)
   * @param connectionState an integer representing the overall connection state for the BLE peripheral
   */
  @Override
  public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int connectionState) {
    Log.i(TAG, "onConnectionStateChange Status: " + status + " New State: " + connectionState);

    // Get the updated status of the device and send the response of connected/disconnected
    WritableMap devicePeripheral = toWritableMap();
    WritableMap event = new WritableNativeMap();
    event.putMap("payload", devicePeripheral);

    // If the connection is successful
    if (connectionState == BluetoothProfile.STATE_CONNECTED) {
      Log.i(TAG, "Connected to device: " + device.getAddress());
      // A connected report that arrives while a disconnect is pending is treated as a failed
      // disconnect. In that case mGatt is left unchanged.
      if (deviceState == BluetoothProfile.STATE_DISCONNECTING) {
        event.putString("type", BleConnect.BLE_DISCONNECT_FAILED.name());
      } else {
        event.putString("type", BleConnect.BLE_CONNECTED.name());
        mGatt = gatt;
      }
      Utilities.sendEvent(mReactContext, "BLE_" + getAddress(), event);
    } else if (connectionState == BluetoothProfile.STATE_DISCONNECTED) {
      Log.i(TAG, "Disconnected from device " + device.getAddress());
      // A disconnected report that arrives while still connecting is treated as a failed connect
      // rather than a disconnect.
      if (deviceState == BluetoothProfile.STATE_CONNECTING) {
        event.putString("type", BleConnect.BLE_CONNECT_FAILED.name());
      } else {
        event.putString("type", BleConnect.BLE_DISCONNECTED.name());
      }
      Utilities.sendEvent(mReactContext, "BLE_" + getAddress(), event);
    }

      // Stored after the branches above, so they compare against the previous state. Intermediate
      // states such as CONNECTING are stored without sending an event. The status argument is only
      // logged.
      deviceState = connectionState;
  }

  /*
   * Callback for when service discovery has finished for a BLE peripheral
   *
   * @param BluetoothGatt a gatt object for the BLE peripheral device
   * @param status an integer status of what happened (success or fail)
   */
  @Override
  public void onServicesDiscovered(BluetoothGatt gatt, int status) {
    Log.i(TAG, "onServicesDiscovered");
    // Get each of the services and add them to the device
    List<BluetoothGattService> gattServices = gatt.getServices();
    this.services.clear();
    for (BluetoothGattService service : gattServices) {
      Log.i(TAG, service.toString());
      this.services.add(service);
    }

    WritableMap payload = new WritableNativeMap();
    WritableArray serviceUuid = new WritableNativeArray();
    // The payload lists full UUID strings, unlike serviceToWritableMap, which passes them through
    // trimUuidString.
    for (BluetoothGattService service : this.services) {
      serviceUuid.pushString(service.getUuid().toString());
    }
    payload.putArray("services", serviceUuid);
    // Use the above to create the event.
    WritableMap event = new WritableNativeMap();
    event.putString("type", BleServices.BLE_SERVICE_DISCOVERY_FINISHED.name());
    event.putMap("payload", payload);
    Utilities.sendEvent(mReactContext, "BLE_" + address, event);
  }

  /*
   * Callback for whenever we request to read from a BLE peripheral
   *
   * @param BluetoothGatt a gatt object for the BLE peripheral device
   * @param BluetoothGattCharacteristic a BluetoothGattCharacteristic object
   * that represents the current charactistic that we have read from
   * @param status an integer status of what happened (success or fail)
   */
  @Override
  public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
    Log.i(TAG, "onCharacteristicRead for device: " + getAddress() + " characteristic: " + characteristic.getUuid().toString());
    Log.i(TAG, "New value: " + characteristic.toString());
    WritableMap event = new WritableNativeMap();
    // The payload is built from the characteristic even on failure, so any "value" it contains is
    // whatever the object currently holds.
    WritableMap payload = Utilities.characteristicToWritableMap(characteristic);
    if (status != BluetoothGatt.GATT_SUCCESS) {
      event.putString("type", BleCharacteristics.BLE_READ_CHARACTERISTIC_FAILED.name());
      payload.putString("error", "Unknown system error");
    } else {
      event.putString("type", BleCharacteristics.BLE_READ_CHARACTERISTIC.name());
    }
    event.putMap("payload", payload);
    Utilities.sendEvent(mReactContext, "BLE_" + address, event);
  }

  /*
   * Callback for whenever we request to write to a BLE peripheral
   *
   * @param BluetoothGatt a gatt object for the BLE peripheral device
   * @param BluetoothGattCharacteristic a BluetoothGattCharacteristic object
   * that represents the current charactistic that we have written to
   * @param status an integer status of what happened (success or fail)
   */
  @Override
  public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
    Log.i(TAG, "onCharacteristicWrite for device: " + getAddress() + " characteristic: " + characteristic.getUuid().toString());
    WritableMap event = new WritableNativeMap();
    WritableMap payload = Utilities.characteristicToWritableMap(characteristic);
    // A failed status wins over chunk continuation. It is reported as a failure, and no further
    // chunk is written from this callback.
    if (status != BluetoothGatt.GATT_SUCCESS) {
      event.putString("type", BleCharacteristics.BLE_WRITE_CHARACTERISTIC_FAILED.name());
      payload.putString("error", "Write characteristic failed for unknown reason.");
    } else if (chunkedWriteInProgress) {
      writeChunk();
      // Returning here keeps intermediate chunk completions silent.
      return;
    } else {
      event.putString("type", BleCharacteristics.BLE_WRITE_CHARACTERISTIC.name());
    }
    event.putMap("payload", payload);
    Utilities.sendEvent(mReactContext, "BLE_" + address, event);
  }

  /*
   * Callback for whenever we receive a notification from a BLE peripheral
   *
   * @param BluetoothGatt a gatt object for the BLE peripheral device
   * @param BluetoothGattCharacteristic a BluetoothGattCharacteristic object
   * that represents the current charactistic that has changed
   */
  @Override
  public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
    if (this.disconnectCalled) {
      return;
    }
    Log.i(TAG, "onCharacteristicChanged for device(" + this.id + "): " + getAddress() + " characteristic: " + characteristic.getUuid().toString());
    WritableMap event = new WritableNativeMap();
    WritableMap payload = Utilities.characteristicToWritableMap(characteristic);
    // Notifications use the same event type as reads, so JS cannot tell a notification from a read
    // by type alone.
    event.putString("type", BleCharacteristics.BLE_READ_CHARACTERISTIC.name());
    event.putMap("payload", payload);
    Utilities.sendEvent(mReactContext, "BLE_" + address, event);
  }

  /*
   * Callback for whenever we have enabled notifications on a characteristic for a BLE peripheral
   *
   * @param BluetoothGatt a gatt object for the BLE peripheral device
   * @param BluetoothGattDescriptor a BluetoothGattDescriptor object
   * that we have subscribed to notifications for
   * @param status an integer status of what happened (success or fail)
   */
  @Override
  public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
    WritableMap payload = new WritableNativeMap();
    String serviceUuid = descriptor.getCharacteristic().getService().getUuid().toString();
    String characteristicUuid = descriptor.getCharacteristic().getUuid().toString();
    // Reports enable as "0" when the descriptor was written with the disable value.
    boolean enabled = !Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
    payload.putString("enable", enabled ? "1" : "0");
    payload.putString("serviceUuid", serviceUuid);
    payload.putString("characteristicUuid", characteristicUuid);
    if (status == BluetoothGatt.GATT_SUCCESS) {
      WritableMap event = new WritableNativeMap();
      event.putString("type", BleNotify.BLE_SET_CHARACTERISTIC_NOTIFY.name());
      event.putMap("payload", payload);
      Utilities.sendEvent(mReactContext, "BLE_" + getAddress(), event);
    } else {
      WritableMap event = new WritableNativeMap();
      event.putString("type", BleNotify.BLE_SET_CHARACTERISTIC_NOTIFY_FAILED.name());
      event.putMap("payload", payload);
      Utilities.sendEvent(mReactContext, "BLE_" + getAddress(), event);
    }
    // The characteristic is recorded, or dropped when disabled, whatever the status was.
    if (enabled) {
      addSubscribedCharacteristic(descriptor.getCharacteristic());
    } else {
      subscribedCharacteristics.remove(descriptor.getCharacteristic());
    }
  }

  /*
   * Callback for whenever we have read the RSSI value for a BLE peripheral
   *
   * @param BluetoothGatt a gatt object for the BLE peripheral device
   * @param rssi our RSSI value as an integer
   * @param status stats on our read
   */
  @Override
  public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
    // Stored before the event is sent, so later toWritableMap calls carry the new value. The
    // status argument is not checked.
    setRssi(rssi);
    WritableMap rssiMap = new WritableNativeMap();
    rssiMap.putString("rssi", Integer.toString(rssi));
    WritableMap event = new WritableNativeMap();
    event.putString("type", "RSSI");
    event.putMap("payload", rssiMap);
    Utilities.sendEvent(mReactContext, "BLE_" + address, event);
  }

  /*
   * Callback for whenever we set the MTU size for a BLE peripheral
   *
   * @param BluetoothGatt a gatt object for the BLE peripheral device
   * @param mtu our MTU size value as an integer
   * @param status stats on our request
   */
  @Override
  public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
    // The mtu is reported as a string. mtuSize is not updated here.
    Log.i(TAG, "onMtuChanged mtu: " + mtu);
    WritableMap event = new WritableNativeMap();
    WritableMap payload = new WritableNativeMap();
    payload.putString("mtu", Integer.toString(mtu));
    event.putMap("payload", payload);
    if (status == BluetoothGatt.GATT_SUCCESS) {
      event.putString("type", BleMtu.BLE_SET_MTU.name());
    } else {
      event.putString("type", BleMtu.BLE_SET_MTU_FAILED.name());
    }
    Utilities.sendEvent(mReactContext, "BLE_" + address, event);
  }
}
