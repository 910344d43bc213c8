/*
 * Maps each numeric error id the library reports to a fixed message, so code that holds only an
 * int can get back the matching constant. BleUtils.checkNotNull turns an id into a constant
 * through fromCode and throws it inside a BleException, while LollipopScanCallback logs ERROR_1024
 * through the overridden toString.
 */
package com.ralvelor.blelib.error;

/**
 * Defines all the possible errors used in the library by numeric id. These correspond to
 * the BleExceptions thrown from the library.
 */
public enum BleErrorEnum {
    /**
     * Code 0 is the fallback that fromCode returns for any id that no constant carries.
     */
    UNKNOWN(0, "An Unknown Error occurred"),

    ERROR_1001(1001, "Write-Error: Gatt is null"),
    ERROR_1002(1002, "Write-Error: Char is null"),
    ERROR_1003(1003, "Set-Error: Vales for Notification on BLE Device."),
    ERROR_1004(1004, "Write-Error: Writing Error to Char."),
    /**
     * The ids are not contiguous: 1006 and 1025 to 1029 have no constant, so fromCode maps them to
     * UNKNOWN.
     */
    ERROR_1005(1005, "Connection Timeout (connect not completed in time)."),
    ERROR_1007(1007, "Communication Timeout (no response received in time"),
    ERROR_1008(1008, "Error during TearDown - Notification Descriptor is null"),
    ERROR_1009(1009, "Error during TearDown - Notification Descriptor can't be accessed"),
    ERROR_1010(1010, "Scan-Error: Failed to start"),
    ERROR_1011(1011, "Ble is connected, but not 'not successful'"),
    ERROR_1012(1012, "Ble is disconnect, but state is 'not successful'"),
    ERROR_1013(1013, "State-Error"),
    ERROR_1014(1014, "Discover-Error: Status is not successful"),
    ERROR_1015(1015, "Discover-Error: Required BLE Service was not found."),
    ERROR_1016(1016, "Discover-Error: Write Char is null "),
    ERROR_1017(1017, "Discover-Error: Read Char is null"),
    ERROR_1018(1018, "Discover-Error: Setting the Notification"),
    ERROR_1019(1019, "Discover-Error: Descriptor for reading is null"),
    ERROR_1020(1020, "Discover-Error: Setting Notification"),
    ERROR_1021(1021, "Discover-Error: Writing Notification"),

    ERROR_1022(1022, "Bluetooth-Error: turned off."),
    ERROR_1023(1023, "Bluetooth-Error: Restart Bluetooth"),

    ERROR_1024(1024, "Scan-Error: Failed (SDK Level > 18)"),

    ERROR_1030(1030, "Search Timeout of Search must not be < 0;"),
    ERROR_1031(1031, "Intent Received is unknown"),
    ERROR_1032(1032, "Refresh Time must not be <= 0");

    private final int code;
    private final String message;

    BleErrorEnum(final int code, final String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Returns the enum error from a code, defaulting to {@link #UNKNOWN} if the code is not
     * a valid error code.
     */
    public static BleErrorEnum fromCode(final int code) {
        // This is a linear scan over values(), which builds a new array on every call. With these
        // 27 constants that costs little, and if two constants ever shared a code, the one
        // declared first would win.
        for (BleErrorEnum errorEnum : values()) {
            if (errorEnum.getCode() == code) {
                return errorEnum;
            }
        }
        return UNKNOWN;
    }

    @Override
    public String toString() {
        // The result holds both the code and the message, for example BleErrorEnum{id=1024,
        // msg='Scan-Error: Failed (SDK Level > 18)'}, while name() still returns the constant's
        // identifier.
        return "BleErrorEnum{" +
                "id=" + code +
                ", msg='" + message + '\'' +
                '}';
    }
}
