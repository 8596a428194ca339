/*
 * Orders Bluetooth devices by name, putting null devices first, falling back to addresses when
 * both names are null, and otherwise using String.compareTo.
 */
package bluetooth;

import android.bluetooth.BluetoothDevice;

import java.util.Comparator;

class DeviceNameComparator implements Comparator
{
    DeviceNameComparator()
    {
    }
    
    @Override
    public int compare(Object o1, Object o2)
    {
        return compareByName(((BluetoothDevice) o1), ((BluetoothDevice) o2));
    }
    
    public int compareByName(BluetoothDevice d1, BluetoothDevice d2)
    {
        int result = 0;
        if (d1 == null) {
            if (null != d2) {
                result = -1;
            }
        }
        else if (null == d2) {
            result = 1;
        }
        else {
            String s1 = d1.getName();
            String s2 = d2.getName();
            // Addresses are used only when both names are null; if just one is null, e.g. d1
            // unnamed and d2 named "A", the result is -1.
            if (s1 == null && s2 == null) {
                s1 = d1.getAddress();
                s2 = d2.getAddress();
            }
            if (s1 == null) {
                if (s2 != null) {
                    result = -1;
                }
            }
            else if (s2 == null) {
                result = 1;
            }
            else {
                result = s1.compareTo(s2);
            }
        }
        return result;
    }
}
