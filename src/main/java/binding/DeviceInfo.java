/*
 * Holds one device id, written once by init and read by requests.
 */
package binding;

/**
 * The device id, sent as oaid and did; SwAuthBindingManager.init sets it.
 */
public class DeviceInfo {
    public static String deviceId;
}
