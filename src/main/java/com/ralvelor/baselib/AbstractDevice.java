/*
 * Base for parcelable devices holding a name and a unique id; the Parcel constructor reads both
 * strings in the order writeToParcel writes them, and subclasses append their own fields after the
 * super call.
 */
package com.ralvelor.baselib;

import android.os.Parcel;
import android.os.Parcelable;

public abstract class AbstractDevice implements Parcelable {

  private final String name;
  private final String uniqueId;

  /**
   * Subclasses must call this before reading their own fields, because the two strings come first
   * in the parcel.
   */
  protected AbstractDevice(Parcel parcel) {
    name = parcel.readString();
    uniqueId = parcel.readString();
  }

  protected AbstractDevice(String name, String uniqueId) {
    this.name = name;
    this.uniqueId = uniqueId;
  }

  public String getName() {
    return name;
  }

  /**
   * This is the unique Id that is currently used
   */
  public String getUniqueId() {
    return uniqueId;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public String toString() {
    return "AbstractDevice{"
            + "Name='" + name + '\''
            + ", uniqueId='" + uniqueId + '\''
            + '}';
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(name);
    dest.writeString(uniqueId);
  }
}
