/*
 * Fetches the default Bluetooth adapter into the first slot of a shared array, then clears the
 * pending flag and wakes one thread waiting on that array's monitor.
 */
package bluetooth;

import android.bluetooth.BluetoothAdapter;

class AdapterLookupTask implements Runnable
{
    private final BluetoothAdapter[] adapters;
    private final boolean[] pending;
    
    AdapterLookupTask(BluetoothAdapter[] adapters, boolean[] pending)
    {
        this.adapters = adapters;
        this.pending = pending;
    }
    
    @Override
    public void run()
    {
        adapters[0] = BluetoothAdapter.getDefaultAdapter();
        synchronized(pending) {
            pending[0] = false;
            pending.notify();
        }
    }
}
