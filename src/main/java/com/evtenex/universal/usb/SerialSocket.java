package com.evtenex.universal.usb;

import android.util.Log;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.hoho.android.usbserial.util.SerialInputOutputManager;

import java.nio.charset.StandardCharsets;

public class SerialSocket implements SerialInputOutputManager.Listener {
     private ReactContext context;
     private StringBuffer buffer = new StringBuffer();
     private int throttleIntervalMillis = -1;
     private int maxThrottleIntervalMillis = 500;
     private long lastSentTimeMillis = 0;
     private String lastMessageString = "";
     public SerialSocket(ReactContext context, int throttleIntervalMillis) {
        this.context = context;
        this.throttleIntervalMillis = throttleIntervalMillis;
     }
     public SerialSocket(ReactContext context){
        this(context, -1);
     }
    @Override
    public void onNewData(byte[] data) {
       if( null == data ) return;
      String message = new String(data, StandardCharsets.US_ASCII);
      buffer.append(message);
      // Each complete message in the buffer is sent; what follows the last terminator is kept.
      while (buffer.length() > 0) {
            int terminatorIndex = buffer.indexOf("\n");
            int terminatorLength = 1;
            if (terminatorIndex < 0) {
                // no newline; fall back to the alternative terminator sequence
                terminatorIndex = buffer.indexOf("\u0000\u0002\u0010");
                terminatorLength = 3;
            }

            if (terminatorIndex >= 0) {
                String rawMessage = buffer.substring(0, terminatorIndex);
                buffer.delete(0, terminatorIndex + terminatorLength); // keep the start of the next message
                // Emit event to RN
                throttledSendString(rawMessage);
            } else {
                break;
            }
        }
    }

    @Override
    public void onRunError(Exception e) {
        Log.e("SerialSocket", "onRunError: " + e);
    }

    private void throttledSendString( String rawMessage )
    {
        long now = System.currentTimeMillis();
        long elapsed = now - lastSentTimeMillis;
        if( this.throttleIntervalMillis > 0 && elapsed < this.throttleIntervalMillis )
        {
            // too soon.
            return;
        }

        String cleaned = rawMessage.replaceAll("[^\\p{L}\\p{N}\\p{P}\\p{Z}]", "").trim();
        if (elapsed < maxThrottleIntervalMillis && cleaned.equals(lastMessageString)) {
            // If we aren't waiting a long time, 
            // and the message is the same as the last message
            // then just don't resend it.
            return;
        }

        
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("usbSerialData", cleaned);
        lastMessageString = cleaned;
        lastSentTimeMillis = System.currentTimeMillis();
    }
}
