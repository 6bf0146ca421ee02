// Stand-in for Fortumo's MpUtils: the billing status codes.
package mp;

public final class MpUtils {
    public static final int MESSAGE_STATUS_NOT_SENT = 0;
    public static final int MESSAGE_STATUS_PENDING = 1;
    public static final int MESSAGE_STATUS_BILLED = 2;
    public static final int MESSAGE_STATUS_FAILED = 3;

    private MpUtils() {
    }
}
