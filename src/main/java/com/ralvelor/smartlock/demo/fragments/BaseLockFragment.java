package com.ralvelor.smartlock.demo.fragments;

import android.app.Fragment;

import com.ralvelor.blelib.BleDevice;

public abstract class BaseLockFragment extends Fragment {
    /**
     * Subclasses set this at the end of onCreateView, after their view fields are assigned.
     */
    protected boolean viewReady = false;

    /**
     * Replaces the smartlock label with @data
     *
     * @param data data which overwrites the status label
     */
    public abstract void showStatus(String data);

    /**
     * Updates the fragment controls for the connection state.
     *
     * @param enable true while a device is connected; the controls are then disabled
     */
    public abstract void setControlsEnabled(boolean enable);

    /**
     * Updates the state of the connected device on the interface.
     *
     * @param isConnected indicates if the device is current connected
     * @param device      the device which is connected to the smartlock
     */
    public void onDeviceStateChanged(boolean isConnected, BleDevice device) {
        // The connection flag is passed straight through; ConfigureLockFragment disables its
        // buttons when it is true.
        setControlsEnabled(isConnected);
        // After a disconnect the device name is shown; a null device leaves the status text
        // unchanged.
        if (!isConnected && device != null) {
            showStatus(device.getName());
        }
    }

    /**
     * @return boolean to check UI is ready or not
     */
    public boolean isViewReady() {
        return viewReady;
    }

    public abstract void onConnectionReady();
}
