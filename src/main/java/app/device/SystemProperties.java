/*
 * Reads Android system properties through reflection on the hidden android.os.SystemProperties
 * class, calling its static get(String).
 */
package app.device;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SystemProperties {
    public static String getSystemProperty(String key) {
        try {
            Class<?> clazz = getSystemPropertiesClass();
            Method getMethod = clazz.getMethod("get", String.class);
            return (String) getMethod.invoke(null, key);
        } catch (ClassNotFoundException e) {
            // Each reflective failure is rethrown as unchecked UnsupportedOperationException,
            // which DeviceIds.getHardwareId catches to fall back to ANDROID_ID.
            throw new UnsupportedOperationException(e);
        } catch (NoSuchMethodException e) {
            throw new UnsupportedOperationException(e);
        } catch (IllegalAccessException e) {
            throw new UnsupportedOperationException(e);
        } catch (InvocationTargetException e) {
            throw new UnsupportedOperationException(e);
        }
    }

    private static Class<?> getSystemPropertiesClass() throws ClassNotFoundException {
        return Class.forName("android.os.SystemProperties");
    }
}
