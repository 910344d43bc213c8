/*
 * Collects device and app details: the current date and time as text, network country, app label
 * and package, a persistent random device id, model name and SDK level. Lookups that can fail
 * swallow their exceptions and return fixed placeholder strings instead.
 */
package com.ralvelor.support;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.UUID;

public class DeviceInfo {

  private static final String DEVICE_DETAIL_PREFS = "device_detail_prefs";
  private static final String DEV_ID = "dev_id";

  public Context context;

  public DeviceInfo(Context context) {
    this.context = context;
  }

    /**
     * Upper-cases only the first character; null or empty input gives an empty string.
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

  public String getDateTime() {
      return DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
  }


  /**
   * Uses the activity passed in, not the stored context, and returns whatever country code the
   * telephony service reports, which can be empty.
   */
  public String getNetworkCountryIso2(Activity activity) {

    String countryIso2 = "";
    TelephonyManager telMgr = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
    countryIso2 = telMgr.getNetworkCountryIso();

    return countryIso2;
  }

  public String getAppName() {
    final PackageManager pm = context.getPackageManager();
    ApplicationInfo info = null;
    try {
      info = pm.getApplicationInfo(context.getPackageName(), 0);
    } catch (final Exception e1) {
    }
    String name = "(unknown)";
    try {
      // Any failure, including getApplicationInfo failing above and leaving info null, ends in
      // '(unknown)'.
      name = info != null ? (String) pm.getApplicationLabel(info) : "(unknown)";
    } catch (final Exception e) {
    }
    return name;
  }

  public String getPackageName() {
    String packageName = "(unknown)";
    try {
      packageName = context.getApplicationInfo().packageName;
    } catch (final Exception e) {
    }
    return packageName;
  }

  public String getDeviceId() {
    String dev_id = null;

    try {
      // The id is created once from a random UUID and saved with commit, so later calls and app
      // restarts return the same value while the preferences survive.
      SharedPreferences prefs = context.getSharedPreferences(DEVICE_DETAIL_PREFS, Context.MODE_PRIVATE);
      dev_id = prefs.getString(DEV_ID, null);

      if (dev_id == null) {
        dev_id = UUID.randomUUID().toString();

        prefs.edit().putString(DEV_ID, dev_id).commit();
      }
    } catch (final Exception e) {
    }

    if (dev_id == null) {
      dev_id = "(unknown device)";
    }

    return dev_id;
  }

  public String getDeviceModel() {
    String manufacturer = Build.MANUFACTURER;
    String model = Build.MODEL;
    // Case-sensitive prefix test: manufacturer 'foo' with model 'foo 7' gives 'Foo 7', while model
    // 'Z1' gives 'Foo Z1'.
    if (model.startsWith(manufacturer)) {
      return capitalize(model);
    } else {
      return capitalize(manufacturer) + " " + model;
    }
  }

  public String getSdkVersion() {
    return Integer.toString(Build.VERSION.SDK_INT);
  }

}
