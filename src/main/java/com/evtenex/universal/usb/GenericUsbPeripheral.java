/*
 * Wraps one Android UsbDevice for raw bulk transfers. Connecting opens the device and preloads the
 * endpoints of interface 0. Each read or write first switches to the requested interface, claims
 * it and then hands a transfer task to a single background thread. Results never come back as
 * return values of the attempt methods; they arrive through the handler passed in, either at once
 * for rejected requests or later from that thread. The connection, selected interface and
 * endpoints are shared state that any request may change.
 */
package com.evtenex.universal.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GenericUsbPeripheral extends UsbPeripheralBase {
  private static final String TAG = "GenericUsbPeripheral";
  private final UsbDevice device;
  private UsbDeviceConnection connection;
  private final UsbManager manager;
  private UsbInterface usbInterface;
  /**
   * One thread per peripheral, so queued transfers run one at a time in submit order and never
   * overlap on this device's connection.
   */
  private final ExecutorService threadPool;
  private Boolean connected;

  /**
   * Sampled from the manager at construction and afterwards changed only through setPermission; it
   * does not follow later grants by itself.
   */
  private Boolean permission;

  /**
   * Index of the interface whose endpoints are loaded; it starts at 0 to match the
   * selectInterface(0) done on connect.
   */
  private int selectedInterface;

  /**
   * Set by getEndpoints; null means the selected interface has no endpoint in that direction,
   * which makes reads or writes report unsupported.
   */
  private UsbEndpoint readEndpoint;
  private UsbEndpoint writeEndpoint;

  GenericUsbPeripheral(ReactContext context, UsbManager manager, UsbDevice dev) {
    super(context);
    device = dev;
    this.manager = manager;
    threadPool = Executors.newSingleThreadExecutor();
    connected = false;
    selectedInterface = 0;

    // A null manager means no permission can be held, so the flag starts false instead of failing.
    permission = manager != null && manager.hasPermission(dev);
  }

  @Override
  public int getDeviceId() {
    return device.getDeviceId();
  }

  @Override
  public UsbDevice getDevice() {
    return device;
  }
  @Override
  public String getName() {
    return device.getDeviceName();
  }

  private String getDeviceManufacturer() {
    return device.getManufacturerName();
  }

  private String getProductName() {
    return device.getProductName();
  }

  private String getSerialNumber() {
    return device.getSerialNumber();
  }

  @Override
  public void setPermission(boolean permission) {
    this.permission = permission;
  }

  @Override
  public boolean hasPermission() {
    return permission;
  }

  @Override
  public boolean isConnected() {
    return connected;
  }

  private int interfaceCount() {
    return device.getInterfaceCount();
  }

  @Override
  public WritableMap toWritableMap() {
    WritableMap map = new WritableNativeMap();

    map.putString("dialect", "GENERIC");
    map.putInt("id", this.getDeviceId());
    map.putString("name", getName());
    map.putBoolean("permission", hasPermission());
    map.putBoolean("connected", isConnected());
    
    map.putInt("interfaceCount", interfaceCount());

    WritableArray interfacesArray = new WritableNativeArray();
    
    // One entry per interface, in index order, saying which directions have endpoints; callers can
    // choose interfaceIndex values from this list.
    List<UsbInterfaceType> interfaceTypes = UsbInterfaceType.getInterfacesFor(device);
    Log.i(TAG, "interfaceTypes " + interfaceTypes);
    for (int i = 0; i < interfaceTypes.size(); i++) {
      UsbInterfaceType ifType = interfaceTypes.get(i);
      WritableMap interfaceMap = new WritableNativeMap();
          
      interfaceMap.putInt("index", ifType.index);
      interfaceMap.putBoolean("hasRead", ifType.hasRead);
      interfaceMap.putBoolean("hasWrite", ifType.hasWrite);

      interfacesArray.pushMap(interfaceMap);
    }
    map.putArray("interfaces", interfacesArray);

    map.putString("manufacturer", getDeviceManufacturer());
    map.putString("productName", getProductName());
    // A failing serial lookup is only logged, leaving the serial key out while the other fields
    // are still returned.
    try {
      map.putString("serial", getSerialNumber());
    } catch (Exception ex) {
      Log.e("UsbPeripheral", ex.toString());
    }

    return map;
  }
  /**
   * Recomputes both endpoints from usbInterface, so it must run after usbInterface is set. Later
   * endpoints overwrite earlier ones of the same direction: endpoints [IN a, OUT b, IN c] end with
   * read=c and write=b.
   */
  private void getEndpoints() {
    this.readEndpoint = null;
    this.writeEndpoint = null;
    for(int j = 0; j < usbInterface.getEndpointCount(); j++ )
    {
      UsbEndpoint currentEndpoint = usbInterface.getEndpoint(j);
      if( currentEndpoint == null )
      {
        // Stops at the first missing endpoint, keeping any endpoints already found.
        return; // couldn't find endpoint for this interface
      }
      Log.i(TAG, "endpointType " + currentEndpoint.getType());
      Log.i(TAG, "currentEndpoint.getDirection() " + currentEndpoint.getDirection());
      if( currentEndpoint.getDirection() == UsbConstants.USB_DIR_IN)
      {
        readEndpoint = currentEndpoint;
      }
      if( currentEndpoint.getDirection() == UsbConstants.USB_DIR_OUT)
      {
        writeEndpoint = currentEndpoint;
      }
    }
}

/**
 * Changes the interface and endpoints used by every later read and write, not just the current
 * request.
 */
private void selectInterface(int interfaceIndex) {
  this.selectedInterface = interfaceIndex;
  this.usbInterface = device.getInterface(interfaceIndex);
  getEndpoints();
}

    @Override
    public UsbEventTypes attemptConnect() {
      Log.i(TAG, this.getDeviceId() + " connect()--- isConnected? " + connected);
      // Repeated calls while connected return CONNECTED without opening a second connection.
      if (connected) {
          Log.i(TAG, this.getDeviceId() + "Already CONNECTED");
          return UsbEventTypes.CONNECTED;
      }

      if (manager == null) {
          return UsbEventTypes.CONNECT_FAILED;
      }

      // openDevice returns null when the device can't be opened; the field is overwritten with the
      // result either way.
      UsbDeviceConnection connection = manager.openDevice(device);
      this.connection = connection;
      if (connection == null) {
          return UsbEventTypes.CONNECT_FAILED;
      }
      // A descriptor of -1 means the connection isn't usable, so connected stays false.
      if (connection.getFileDescriptor() != -1)
      {
          connected = true;
          // Preloads interface 0's endpoints so a request for index 0 needs no selection step; a
          // device with no interfaces connects with none loaded.
          if (device.getInterfaceCount() > 0)
          {
              selectInterface(0);
          }
          Log.i(TAG, this.getDeviceId() + " CONNECTED");
          return UsbEventTypes.CONNECTED;
      }
      else
      {
          return UsbEventTypes.CONNECT_FAILED;
      }
    }

     @Override
    public void attemptDisconnect() {
      Log.i(TAG, this.getDeviceId() +" connected? " + connected);
      // Releases the interface last selected, then closes the connection; the next attemptConnect
      // opens a new one.
      connection.releaseInterface(usbInterface);
      connection.close();
      connected = false;
    }

     private Runnable writeTask(String message, int timeout, WriteResultHandler completionHandler) {
        // Taken now, so a later call that selects another interface can't change it.
        final UsbEndpoint endpoint = writeEndpoint;
        return () -> {
            UsbEventTypes result;
            try {
                // String.getBytes encodes with the platform default charset.
                final byte[] bytesToSend = message.getBytes();
                Log.i(TAG, this.getDeviceId() + " start of bulk write");
                // Runs on the worker thread; bulkTransfer blocks for up to timeout ms and returns
                // the byte count sent or a negative value on failure. Any non-negative count,
                // including a short write, is reported as SEND_COMPLETE.
                final int bytesTransferred = connection.bulkTransfer(endpoint, bytesToSend, bytesToSend.length, timeout);
                Log.i(TAG, this.getDeviceId() + " end of bulk write with length " + bytesTransferred);
                result = bytesTransferred < 0 ? UsbEventTypes.WRITE_FAILED : UsbEventTypes.SEND_COMPLETE;
            } catch (Exception e) {
                e.printStackTrace();
                result = UsbEventTypes.WRITE_FAILED;
            }

            // The handler is called exactly once, from the worker thread, whether the transfer
            // succeeded, failed or threw.
            completionHandler.respondWith(result, "");
        };
    }

     private Runnable readTask(int timeout, ReadResultHandler readCompletionHandler) {
        // Taken now, so a later call that selects another interface can't change it.
        final UsbEndpoint endpoint = readEndpoint;
        return () -> {
            try {
                // A single read returns at most 2048 bytes.
                byte[] readBuffer = new byte[2048];
                Log.i(TAG, this.getDeviceId() + " start of bulk read");
                final int bytesTransferred = connection.bulkTransfer(endpoint, readBuffer, readBuffer.length, timeout);
                Log.i(TAG, this.getDeviceId() + " end of bulk read with length " + bytesTransferred);
                if( bytesTransferred < 0 ){
                  Log.i(TAG, this.getDeviceId() + " readFinished() --- READ_FAILED ");
                  readCompletionHandler.respondWith(UsbEventTypes.READ_FAILED, "", "");
                }else{
                  // Only the received bytes are converted: 5 bytes read gives a 5-element array
                  // rather than 2048 with trailing zeros, and 0 bytes gives an empty one.
                  byte[] validData = Arrays.copyOf(readBuffer, bytesTransferred);
                  Log.i(TAG, this.getDeviceId() + " readFinished() --- READ_MESSAGE ");
                  readCompletionHandler.respondWith(UsbEventTypes.READ_MESSAGE,Utilities.convertBytesToHexString(validData), "");
                }
               }
            catch( Exception e){
              e.printStackTrace();
              Log.i(TAG, this.getDeviceId() + " readTask() --- failed--- " + e.getMessage());
              // Exceptions are mapped to READ_FAILED, so the handler is still called once.
              readCompletionHandler.respondWith(UsbEventTypes.READ_FAILED, "", "");
            }
        };
     }

    @Override
    public void attemptWrite( String message, int interfaceIndex, int timeout,  WriteResultHandler completionHandler) {
       Log.i(TAG,  this.getDeviceId()+ " start of sendMessage "+ message);
       Log.i(TAG,  this.getDeviceId()+ " isConnected " + connected);
       // An unconnected peripheral answers at once with DEVICE_NOT_CONNECTED, and nothing is
       // queued.
       if (!connected) {
           completionHandler.respondWith(UsbEventTypes.DEVICE_NOT_CONNECTED, "");
            return;
        }

        // Switching interface here also changes the endpoints a later read will use, since the
        // selection is shared.
        if (selectedInterface != interfaceIndex) {
            selectInterface(interfaceIndex);
        }

        if (writeEndpoint != null) {
            // Claims with force set to true, which asks Android to detach any kernel driver bound
            // to the interface; the claim is repeated on every request.
            boolean isClaimed = connection.claimInterface( usbInterface, true );
            if( isClaimed ) {
                // The task captures writeEndpoint now; the handler is called later from the worker
                // thread.
                threadPool.submit(writeTask(message, timeout, completionHandler));
            }
            else
            {
                completionHandler.respondWith(UsbEventTypes.WRITE_FAILED, "claiming the interface failed.");
            }
        } else {
            // The selected interface has no OUT endpoint.
            completionHandler.respondWith(UsbEventTypes.WRITE_UNSUPPORTED, "");
        }
    }

    @Override
    public void attemptRead(int interfaceIndex, int timeout, ReadResultHandler readCompletionHandler) {
       if (!connected) {
        readCompletionHandler.respondWith(UsbEventTypes.DEVICE_NOT_CONNECTED, "", "");
        return;
       }
       Log.i(TAG,  this.getDeviceId()+ " readMessage()--- connected? " + connected);
       if (selectedInterface != interfaceIndex) {
        selectInterface(interfaceIndex);
       }

        // Same steps as attemptWrite but for the IN endpoint; a failed claim passes its reason in
        // the third handler argument.
        if (readEndpoint != null) {
          boolean isClaimed = connection.claimInterface(usbInterface, true);
          Log.i(TAG,  this.getDeviceId()+ " readMessage()--- isClaimed? " + isClaimed);
          if( !isClaimed ) 
          {
            Log.i(TAG, this.getDeviceId() + " readMessage() --- READ_FAILED--- interface claim failed ");
            readCompletionHandler.respondWith(UsbEventTypes.READ_FAILED, "", "interface claim failed");
            return;
          }
          threadPool.submit(readTask(timeout, readCompletionHandler));
        } else {
          readCompletionHandler.respondWith(UsbEventTypes.READ_UNSUPPORTED, "", "");
          Log.i(TAG, "readMessage() --- READ_UNSUPPORTED");
        }
    }

}
