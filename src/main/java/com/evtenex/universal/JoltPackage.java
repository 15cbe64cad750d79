/*
 * Registers the app's native code with React Native. The React host calls createViewManagers and
 * createNativeModules, and each call builds new manager and module instances from the React
 * context it is given. The returned lists decide which native views and modules JavaScript can
 * reach. No JavaScript modules are declared, and one module is added only on newer Android
 * releases.
 */
package com.evtenex.universal;

import android.content.Context;
import android.os.Build;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.evtenex.universal.annotate.AnnotateModule;
import com.evtenex.universal.annotate.AnnotateViewManager;
import com.evtenex.universal.ble.RNBluetoothLowEnergyModule;
import com.evtenex.universal.bluetooth.RNBluetooth;
import com.evtenex.universal.camera.CameraModule;
import com.evtenex.universal.camera.CameraPreviewManager;
import com.evtenex.universal.camerasupport.DeviceCameraSupport;
import com.evtenex.universal.crash.CrashHandlerModule;
import com.evtenex.universal.jps.JpsModule;
import com.evtenex.universal.orientation.Orientation;
import com.evtenex.universal.printer.PrinterModule;
import com.evtenex.universal.signature.RNSignatureManager;
import com.evtenex.universal.signature.RNSignatureModule;
import com.evtenex.universal.splashscreen.SplashScreenModule;
import com.evtenex.universal.sshSftpClient.SshSftpClientModule;
import com.evtenex.universal.systeminfo.SystemInfoModule;
import com.evtenex.universal.thumbnail.RNThumbnailModule;
import com.evtenex.universal.transact.ReactNativePrinter;
import com.evtenex.universal.transact.TransactPrinterManager;
import com.evtenex.universal.usb.UsbModule;
import com.evtenex.universal.volume.ReactNativeVolumeControllerManager;
import com.evtenex.universal.wifi.ReactWiFi;
import com.evtenex.universal.wifiinfo.WifiInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

class JoltPackage implements ReactPackage {

  private Context mContext;

  JoltPackage(Context context) {
    mContext = context;
  }

  public List<Class<? extends JavaScriptModule>> createJSModules() {
    return Collections.emptyList();
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactApplicationContext) {
    // Arrays.asList gives a fixed-size list of four managers. JavaScript finds each view by the
    // name its manager's getName returns, for example "AnnotateView" for AnnotateViewManager.
    return Arrays.<ViewManager>asList(
        new CameraPreviewManager(),
        new AnnotateViewManager(),
        new ReactNativeVolumeControllerManager(),
        new RNSignatureManager()
    );
  }

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    // A mutable ArrayList is used so a module can be appended conditionally at the end; insertion
    // order is the order the host receives them.
    List<NativeModule> modules = new ArrayList<>();
    modules.add(new SplashScreenModule(reactContext));
    modules.add(new SystemInfoModule(reactContext));
    modules.add(new RNBluetooth(reactContext));
    modules.add(new ReactWiFi(reactContext));
    modules.add(new UsbModule(reactContext));
    // DeviceCameraSupport and the two TransAct printer modules also get the application context.
    modules.add(new DeviceCameraSupport(reactContext, reactContext.getApplicationContext()));
    modules.add(new CameraModule(reactContext));
    modules.add(new WifiInfo(reactContext));
    modules.add(new PrinterModule(reactContext));
    modules.add(new AnnotateModule(reactContext));
    modules.add(new Orientation(reactContext));
    modules.add(new SshSftpClientModule(reactContext));
    modules.add(new RNThumbnailModule(reactContext));
    modules.add(new CrashHandlerModule(reactContext));
    modules.add(new RNBluetoothLowEnergyModule(reactContext));
    modules.add(new TransactPrinterManager(reactContext, reactContext.getApplicationContext()));
    modules.add(new ReactNativePrinter(reactContext, reactContext.getApplicationContext()));
    modules.add(new RNSignatureModule(reactContext));

    // JpsModule is added only on Android 8.0 (API 26, VERSION_CODES.O) and later; on older devices
    // it is simply absent from the returned list.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      modules.add(new JpsModule(reactContext));
    }

    return modules;
  }
}
