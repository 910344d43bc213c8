package com.ralvelor.smartlock.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.ralvelor.blelib.BleService;
import com.ralvelor.blelib.error.BleErrorEnum;
import com.ralvelor.smartlock.R;
import com.ralvelor.smartlock.demo.activities.TabActivity;
import com.ralvelor.standin.SmartLockStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Calendar;
import java.util.UUID;

/** Opening the door and configuring the lock over Bluetooth, against the lock stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BleLockTest {
    private Application app;
    private TabActivity tabs;
    private ActivityController<TabActivity> tabsController;
    private ServiceController<BleService> serviceController;

    @Before
    public void startApp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // The host starts the service that the activity binds, as Android does.
        serviceController = Robolectric.buildService(BleService.class).create();
        BleService service = serviceController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleService.class),
                service.onBind(new Intent(app, BleService.class)));
        long now = System.currentTimeMillis();
        app.getSharedPreferences(app.getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit()
                .putString("room_type", "ROOM_201").putString("from_date", String.valueOf(now))
                .putString("till_date", String.valueOf(now + 86400000L)).commit();
        tabsController = Robolectric.buildActivity(TabActivity.class).setup();
        tabs = tabsController.get();
        idle();
    }

    /** LocalBroadcastManager outlives a test: the receivers of this one go with it. */
    @After
    public void stopApp() {
        tabsController.pause().stop().destroy();
        serviceController.destroy();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SmartLockStandIn lock(String name) {
        return new SmartLockStandIn(name, "00:11:22:33:44:55",
                UUID.fromString(app.getString(R.string.smartlock_service_uuid)),
                UUID.fromString(app.getString(R.string.smartlock_write_uuid)),
                UUID.fromString(app.getString(R.string.smartlock_notify_uuid)));
    }

    /** Taps the button near a lock of that name: the app searches, finds it and connects. */
    private SmartLockStandIn tapNear(String name, int button) {
        SmartLockStandIn lock = lock(name);
        tabs.findViewById(button).performClick();
        idle();
        lock.advertise();
        idle();
        return lock;
    }

    private TextView status() {
        return (TextView) tabs.findViewById(R.id.lockText);
    }

    @Test
    public void theLockReadsAndVerifiesThePass() {
        SmartLockStandIn lock = tapNear("Room 201", R.id.passIcon);
        assertEquals(1, lock.getTokens().size());
        assertTrue(lock.getVerified().get(0));
        assertEquals(79, lock.getTokens().get(0).length);
        assertEquals("Smartlock: Room 201", status().getText().toString());
        assertEquals(tabs.getResources().getColor(R.color.primaryColor), status().getCurrentTextColor());
    }

    @Test
    public void aLockOfAnotherRoomShowsInOrange() {
        SmartLockStandIn lock = tapNear("Room 202", R.id.passIcon);
        assertTrue(lock.getVerified().get(0));
        assertEquals(tabs.getString(R.string.click_key) + "Room 202", status().getText().toString());
        assertEquals(tabs.getResources().getColor(R.color.orange), status().getCurrentTextColor());
    }

    private void selectConfigureLockTab() {
        tabs.getActionBar().setSelectedNavigationItem(1);
        idle();
    }

    @Test
    public void setTimeSendsATimeTokenWithTheChosenExpiry() {
        selectConfigureLockTab();
        tabs.findViewById(R.id.date).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2030, Calendar.MARCH, 14);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        tabs.findViewById(R.id.time).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(18, 45);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        SmartLockStandIn lock = tapNear("Room 201", R.id.setTime);
        assertTrue(lock.getVerified().get(0));
        ByteBuffer token = ByteBuffer.wrap(lock.getTokens().get(0));
        assertEquals(0x2002, token.getShort());
        assertEquals(1, token.getInt());
        token.getInt();
        Calendar expiry = Calendar.getInstance();
        expiry.setTimeInMillis(token.getInt() * 1000L);
        assertEquals(2030, expiry.get(Calendar.YEAR));
        assertEquals(Calendar.MARCH, expiry.get(Calendar.MONTH));
        assertEquals(14, expiry.get(Calendar.DAY_OF_MONTH));
        assertEquals(18, expiry.get(Calendar.HOUR_OF_DAY));
        assertEquals(45, expiry.get(Calendar.MINUTE));
        assertEquals(1, token.get());
        // after the lock dropped the link the buttons work again
        assertTrue(tabs.findViewById(R.id.setTime).isEnabled());
    }

    @Test
    public void configureRoom201SendsTheConfigurationToken() {
        selectConfigureLockTab();
        SmartLockStandIn lock = tapNear("Room 201", R.id.configureRoom201);
        assertTrue(lock.getVerified().get(0));
        assertEquals(66, lock.getTokens().get(0).length);
        assertEquals(0x2002, ByteBuffer.wrap(lock.getTokens().get(0)).getShort());
    }

    @Test
    public void noLockInRangeShowsTheSearchTimeout() {
        tabs.findViewById(R.id.passIcon).performClick();
        idle();
        assertTrue(!tabs.findViewById(R.id.passIcon).isClickable());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(tabs.getString(R.string.click_key) + tabs.getString(R.string.no_lock_found), status().getText().toString());
        assertTrue(tabs.findViewById(R.id.passIcon).isClickable());
    }

    @Test
    public void bluetoothTurnedOffDuringTheSearchReportsError1022() {
        tabs.findViewById(R.id.passIcon).performClick();
        idle();
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        idle();
        assertEquals(tabs.getString(R.string.click_key) + BleErrorEnum.ERROR_1022.getMessage(), status().getText().toString());
        assertTrue(tabs.findViewById(R.id.passIcon).isClickable());
    }
}
