package bluetooth;

import android.bluetooth.BluetoothAdapter;

class AdapterLookupTask implements Runnable
{
    private final BluetoothAdapter[] adapters;
    private final boolean[] ready;
    
    AdapterLookupTask(BluetoothAdapter[] adapters, boolean[] ready)
    {
        this.adapters = adapters;
        this.ready = ready;
    }
    
    @Override
    public void run()
    {
        adapters[0] = BluetoothAdapter.getDefaultAdapter();
        // The flag is cleared under the same lock the waiter holds, so the notify cannot be lost
        // between its check and its wait.
        synchronized(ready) {
            ready[0] = false;
            ready.notify();
        }
    }
}
