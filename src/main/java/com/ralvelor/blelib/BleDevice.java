/*
 * A scanned Bluetooth device: name and MAC address through AbstractDevice plus signal strength and
 * a timestamp, parcelled as name, id, then rssi.
 */
package com.ralvelor.blelib;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralvelor.baselib.AbstractDevice;

import java.util.Date;

public final class BleDevice extends AbstractDevice implements Parcelable {

  private final int rssi;
  /**
   * Set only by the public constructor; the parcel round trip does not carry it, so instances from
   * CREATOR hold null.
   */
  private Date timestamp;

  public BleDevice(String name, String macAddress, int rssi, Date timestamp) {
    super(name, macAddress);

    this.rssi = rssi;
    // Copied so later changes to the caller's Date do not show up here; a null timestamp throws
    // NullPointerException.
    this.timestamp = new Date(timestamp.getTime());
  }

  private BleDevice(Parcel parcel) {
    super(parcel);
    rssi = parcel.readInt();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public String toString() {
    return "BleDevice{"
            + "Name='" + super.getName() + '\''
            + ", rssi=" + rssi
            + ", uniqueId='" + super.getUniqueId() + '\''
            + '}';
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);

    dest.writeInt(rssi);
  }

  public static final Parcelable.Creator<BleDevice> CREATOR = new Parcelable.Creator<BleDevice>() {
    @Override
    public BleDevice createFromParcel(Parcel in) {
      return new BleDevice(in);
    }

    @Override
    public BleDevice[] newArray(int size) {
      return new BleDevice[size];
    }
  };
}
