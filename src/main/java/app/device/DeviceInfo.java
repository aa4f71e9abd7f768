/*
 * Gathers display and identity facts about the device once, from Build fields, DeviceIds,
 * IrEmitterLookup and the consumer IR service, into final fields of a single shared instance.
 * getInstance builds it on first call and returns the same object afterwards.
 */
package app.device;

import android.content.Context;
import android.hardware.ConsumerIrManager;
import android.os.Build;

import java.io.IOException;

public class DeviceInfo {

  private static DeviceInfo instance;

  public final String platformName;
  public final String modelName;
  public final String osVersion;
  public final String userAgent;
  public final String model;
  public final String deviceId;
  public final IrEmitterLookup.EmitterType emitterType;
  public final boolean hasIrEmitter;


  private DeviceInfo(Context context) {
    osVersion = "Android " + Build.VERSION.RELEASE;
    // An IOException while reading or writing the id file yields "0" instead of failing
    // construction.
    deviceId = getDeviceIdOrZero(context);
    if ("blackberry".equals(android.os.Build.BRAND)) {
      platformName = "BlackBerry";
    }
    else {
      platformName = "Android";
    }

    String systemModelName = android.os.Build.MODEL;
    if (!android.text.TextUtils.isEmpty(systemModelName)) {
      modelName = systemModelName;
      model = systemModelName;
    }
    else {
      model = modelName = "Unknown";
    }
    // Spaces become underscores and apostrophes hyphens; example: model "Ab C'd" with release "R"
    // gives "Android-Ab_C-d/R".
    userAgent = "Android-" + modelName.replace(" ", "_").replace("'", "-") + "/" + Build.VERSION.RELEASE;
    emitterType = IrEmitterLookup.getEmitterType();
    ConsumerIrManager irManager = (ConsumerIrManager) context.getSystemService(Context.CONSUMER_IR_SERVICE);
    // getSystemService can return null where no IR service exists; that counts as no emitter.
    hasIrEmitter = (irManager != null && irManager.hasIrEmitter());
  }


  private String getDeviceIdOrZero(Context context) {
    String id;
    try {
      id = DeviceIds.getDeviceId(context);
    } catch (IOException ignore) {
      id = "0";
    }
    return id;
  }

  /**
   * Synchronized so only one instance is built; the context is used only on that first call and
   * ignored afterwards.
   */
  private synchronized static DeviceInfo getSingleton(Context context) {
    if (instance == null) {
      instance = new DeviceInfo(context);
    }
    return instance;
  }

  public static DeviceInfo getInstance(Context context) {
    return DeviceInfo.getSingleton(context);
  }
}
