package uuid;

import java.util.UUID;

public class UuidUtils
{
    /**
     * The Bluetooth base UUID 00000000-0000-1000-8000-00805F9B34FB with the service class
     * 0x1100 + id in its first 32 bits; forId(1) is the Serial Port Profile.
     */
    public static UUID forId(int id)
    {
        // forId(1): (0x1101 << 32) | 0x1000 gives 00001101-0000-1000.
        return new UUID(((0x1100L + id) << 32) | 0x1000L, 0x800000805F9B34FBL);
    }
}
