package binding;

/**
 * The device id, sent as oaid and did; SwAuthBindingManager.init sets it.
 */
public class g0 {
    public static String a;
}
