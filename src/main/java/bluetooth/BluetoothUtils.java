/*
 * Returns the default Bluetooth adapter, calling it directly on the main thread and otherwise
 * posting an AdapterLookupTask and blocking until that task reports back through shared
 * one-element arrays.
 */
package bluetooth;

import android.bluetooth.BluetoothAdapter;

import app.util.AndroidUtils;

import java.util.Comparator;

public class BluetoothUtils
{
    public static final Comparator DEVICE_COMPARATOR = new DeviceNameComparator();
    
    private static boolean adapterReady = false;
    
    public static BluetoothAdapter getAdapter()
    {
        BluetoothAdapter result;
        if (AndroidUtils.isMainThread()) {
            result = BluetoothAdapter.getDefaultAdapter();
        }
        else {
            BluetoothAdapter[] ref = new BluetoothAdapter[1];
            boolean[] signal = new boolean[1];
            signal[0] = true;
            AdapterLookupTask task = new AdapterLookupTask(ref, signal);
            
            AndroidUtils.post(task);

            // The flag starts true and is rechecked under the lock, so a task that finishes before
            // the wait begins skips the wait, and a spurious wakeup waits again.
            synchronized(signal) {
                while (signal[0]) {
                    try {
                        // Interrupts are swallowed and the wait resumes, so the method returns
                        // only after the task has run.
                        signal.wait();
                    }
                    catch (InterruptedException e) {
                        // do nothing
                    }
                }
            }
            
            result = ref[0];
        }
        return result;
    }
}
