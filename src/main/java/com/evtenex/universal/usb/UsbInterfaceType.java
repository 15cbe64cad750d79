/*
 * Summarises each interface of a device by index and by whether it has IN (read) and OUT (write)
 * endpoints, so clients can see this before any interface is selected or claimed.
 */
package com.evtenex.universal.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.util.ArrayList;
import java.util.List;

public class UsbInterfaceType {
  public final boolean hasRead;
  public final boolean hasWrite;
  public final int index;
  UsbInterfaceType( int index, Boolean read, Boolean write )
  {
    this.index = index;
    this.hasRead = read;
    this.hasWrite = write;
  }

  public static List<UsbInterfaceType> getInterfacesFor( UsbDevice device )
  {
     List<UsbInterfaceType> interfaceTypes = new ArrayList<>();
    for (int i = 0; i < device.getInterfaceCount(); i++) {
      UsbInterface currentInterface = device.getInterface(i);
      boolean hasWriteEp = false;
      boolean hasReadEp = false;
      for( int j = 0; j < currentInterface.getEndpointCount(); j++ )
      {
        UsbEndpoint currentEndpoint = currentInterface.getEndpoint(j);
        // A missing endpoint ends the scan for this interface only; flags already set stay set.
        if( currentEndpoint == null )
        {
          break;
        }
        // Endpoints in both directions set both flags: an interface with one OUT and one IN
        // endpoint yields hasRead and hasWrite both true.
        if( currentEndpoint.getDirection() == UsbConstants.USB_DIR_OUT) hasWriteEp = true;
        else if( currentEndpoint.getDirection() == UsbConstants.USB_DIR_IN) hasReadEp = true;
      }
      interfaceTypes.add( new UsbInterfaceType(i, hasReadEp, hasWriteEp) );
    }
    return interfaceTypes;
  }
}
