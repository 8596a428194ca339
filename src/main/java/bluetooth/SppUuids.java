/*
 * Holds one shared UUID constant built by UuidUtils.forId from id 1.
 */
package bluetooth;

import java.util.UUID;

import uuid.UuidUtils;

public class SppUuids
{
    public static final UUID SERIAL_PORT_UUID = UuidUtils.forId(1);
}
