/*
 * Drives the demo app's activities and its card-emulation service under Robolectric: login, buying
 * passes, the tabs that show them, the lock pickers and the configure-card tab. The purchase
 * screen writes the pass to a SharedPreferences file and TabActivity reads it when resumed.
 * Activities start each other by intents that the tests take from the shadow application's queue
 * and launch themselves. The emulation test reads the pass back as APDU replies and checks its
 * fields and signature with SmartLockStandIn.
 */
package com.ralvelor.smartlock.demo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvelor.nfc.TagReader;
import com.ralvelor.smartlock.R;
import com.ralvelor.smartlock.demo.activities.LoginActivity;
import com.ralvelor.smartlock.demo.activities.PurchaseActivity;
import com.ralvelor.smartlock.demo.activities.TabActivity;
import com.ralvelor.smartlock.demo.nfc.HceCardLibService;
import com.ralvelor.smartlock.demo.nfc.ByteUtils;
import com.ralvelor.smartlock.demo.nfc.CardLib;
import com.ralvelor.smartlock.demo.ui.FloatLabelLayout;
import com.ralvelor.standin.DesfireCardStandIn;
import com.ralvelor.standin.IsoDepStandIn;
import com.ralvelor.standin.SmartLockStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Date;

/** The app's screens as a user runs them from the launcher: login, purchase, tabs, card emulation. */
@RunWith(RobolectricTestRunner.class)
public class AppScreensTest {

    /**
     * Pumps the looper and polls the started-activity queue up to 50 times, 20 ms apart. It
     * returns null when nothing started within about a second. getNextStartedActivity removes the
     * intent it returns, so each started activity is seen once.
     */
    private static Intent waitForStartedActivity(Activity activity) throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started != null) {
                return started;
            }
            Thread.sleep(20);
        }
        return null;
    }

    /**
     * The login fields are FloatLabelLayout wrappers, so the EditText is taken from inside each
     * one.
     */
    private static EditText field(Activity activity, int layoutId) {
        return ((FloatLabelLayout) activity.findViewById(layoutId)).getEditText();
    }

    @Test
    public void loginOpensTabsOnlyWithTheDemoCredentialsAndRemembersTheUser() throws Exception {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText user = field(login, R.id.username);
        EditText password = field(login, R.id.password);
        assertEquals("testUser@demo.example", user.getText().toString());

        // Appending 5 to the field's current content gives a wrong password, so no activity may
        // start.
        password.append("5");
        assertNull(waitForStartedActivity(login));

        // Setting 123 and then appending 4 gives 1234. The tabs open without any button press, so
        // the change of text alone starts them.
        password.setText("123");
        password.append("4");
        Intent started = waitForStartedActivity(login);
        assertNotNull(started);
        assertEquals(TabActivity.class.getName(), started.getComponent().getClassName());

        // a malformed address shows the field's error when the field loses focus
        user.setText("not-an-address");
        // The focus listener is called directly with hasFocus false, as when the field loses
        // focus.
        user.getOnFocusChangeListener().onFocusChange(user, false);
        assertNotNull(user.getError());

        // the remembered user is filled in next time
        RuntimeEnvironment.getApplication().getSharedPreferences("user_prefs", Context.MODE_PRIVATE)
                .edit().putString("username", "other@demo.example").commit();
        Activity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("other@demo.example", field(again, R.id.username).getText().toString());
    }

    private static SharedPreferences passPreferences() {
        Context context = RuntimeEnvironment.getApplication();
        // The pass preference file is named by a string resource, the same file the purchase
        // screen writes.
        return context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }

    /** Buys a pass the way the user does: TabActivity opens the purchase screen, a button buys. */
    private static ActivityController<TabActivity> buyPass(int buttonId) throws Exception {
        // Setting up TabActivity must start PurchaseActivity, and the intent for it is taken from
        // the queue.
        ActivityController<TabActivity> tabs = Robolectric.buildActivity(TabActivity.class).setup();
        Intent purchase = waitForStartedActivity(tabs.get());
        assertEquals(PurchaseActivity.class.getName(), purchase.getComponent().getClassName());
        // Robolectric does not launch started activities, so the purchase screen is built from the
        // captured intent.
        Activity shop = Robolectric.buildActivity(PurchaseActivity.class, purchase).setup().get();
        shop.findViewById(buttonId).performClick();
        // The buy button must finish the purchase screen.
        assertTrue(shop.isFinishing());
        // Pausing and resuming makes TabActivity run its resume handling again, as when it returns
        // from the purchase screen.
        tabs.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        return tabs;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void selectTab(TabActivity activity, int index) {
        // Selects a tab by action-bar navigation index; idling lets the tab change take effect
        // before views are read.
        activity.getActionBar().setSelectedNavigationItem(index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void boughtPassesShowOnTheTabs() throws Exception {
        int[] buttons = {R.id.buy_room_201, R.id.buy_room_202, R.id.buy_room_201_reissued};
        String[] types = {"ROOM_201", "ROOM_202", "ROOM_201_reissued"};
        int[] names = {R.string.room_201, R.string.room_202, R.string.room_201_reissued};
        for (int i = 0; i < buttons.length; i++) {
            // Each round starts from empty pass preferences, so the previous round's pass cannot
            // satisfy its checks.
            passPreferences().edit().clear().commit();
            long before = System.currentTimeMillis();
            TabActivity tabs = buyPass(buttons[i]).get();
            SharedPreferences pass = passPreferences();
            assertEquals(types[i], pass.getString("room_type", null));
            long from = Long.parseLong(pass.getString("from_date", "0"));
            long till = Long.parseLong(pass.getString("till_date", "0"));
            // The start time must lie between the moment before buying and now.
            assertTrue(from >= before && from <= System.currentTimeMillis());
            // A pass lasts exactly one day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
            assertEquals(24L * 60 * 60 * 1000, till - from);

            String name = tabs.getString(names[i]);
            assertEquals(name, text(tabs, R.id.ticket_type));
            assertTrue(text(tabs, R.id.tv_valid_till).length() > 0);
            // Tab 2 must show the same pass name, and its start date.
            selectTab(tabs, 2);
            assertEquals(name, text(tabs, R.id.ticket_type));
            assertTrue(text(tabs, R.id.tv_valid_from).length() > 0);
        }
    }

    @Test
    public void anExpiredPassShowsItsEndDateInOrange() {
        long now = System.currentTimeMillis();
        // The pass started three days ago and ended one day ago, so it has expired when the tabs
        // open.
        passPreferences().edit().putString("room_type", "ROOM_201")
                .putString("from_date", String.valueOf(now - 3 * 86400000L))
                .putString("till_date", String.valueOf(now - 86400000L)).commit();
        TabActivity tabs = Robolectric.buildActivity(TabActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        int orange = tabs.getResources().getColor(R.color.orange);
        assertEquals(orange, ((TextView) tabs.findViewById(R.id.tv_valid_till)).getCurrentTextColor());
        // Only the end date is orange; the start date keeps another colour.
        assertTrue(orange != ((TextView) tabs.findViewById(R.id.tv_valid_from)).getCurrentTextColor());
    }

    private static byte[] hex(String s) {
        return ByteUtils.hexToBytes(s);
    }

    @Test
    public void theEmulatedCardGivesTheSignedPassToAReader() throws Exception {
        buyPass(R.id.buy_room_202);
        SharedPreferences pass = passPreferences();
        // Milliseconds divided by 1000 and cast to int, the form in which the token holds the
        // start and end.
        int from = (int) (Long.parseLong(pass.getString("from_date", "0")) / 1000);
        int till = (int) (Long.parseLong(pass.getString("till_date", "0")) / 1000);

        HceCardLibService card = Robolectric.setupService(HceCardLibService.class);
        // Selecting the app must answer exactly 80 90 00.
        assertArrayEquals(hex("809000"), card.processCommandApdu(hex("00A4040C0707060504030201"), null));
        // The read asks for 0x4F = 79 bytes: the token plus the two status bytes 90 00 gives 81.
        byte[] read = card.processCommandApdu(hex("00B000004F"), null);
        assertArrayEquals(hex("9000"), Arrays.copyOfRange(read, 79, 81));
        byte[] token = Arrays.copyOf(read, 79);
        assertTrue(SmartLockStandIn.verifyToken(token));
        // The header fields in order: type 0x2002 for room 202, an int 0, start and end in
        // seconds, and a byte 0, together 15 bytes.
        ByteBuffer fields = ByteBuffer.wrap(token);
        assertEquals(0x2002, fields.getShort());
        assertEquals(0, fields.getInt());
        assertEquals(from, fields.getInt());
        assertEquals(till, fields.getInt());
        assertEquals(0, fields.get());

        // Byte 20 lies past the 15-byte header; flipping one bit there must make verification
        // fail.
        token[20] ^= 1;
        assertTrue(!SmartLockStandIn.verifyToken(token));
        // A read with an extra trailing byte gets 6800; the other two commands get 919E.
        assertArrayEquals(hex("6800"), card.processCommandApdu(hex("00B0000010AA"), null));
        assertArrayEquals(hex("919E"), card.processCommandApdu(hex("00CA7F6800"), null));
        assertArrayEquals(hex("919E"), card.processCommandApdu(hex("00A40100023F00"), null));
    }

    @Test
    public void configurationTokensAreSignedVersions() throws Exception {
        CardLib.startDate = new Date();
        CardLib.endDate = new Date();
        // Types 5 and 6 build configuration tokens, with prefix 0x2002 and 0x2001 respectively.
        CardLib.tokenType = 5;
        byte[] room201 = CardLib.buildToken();
        CardLib.tokenType = 6;
        byte[] room202 = CardLib.buildToken();
        // A configuration token is 66 bytes long.
        assertEquals(66, room201.length);
        assertArrayEquals(hex("2002"), Arrays.copyOf(room201, 2));
        assertArrayEquals(hex("2001"), Arrays.copyOf(room202, 2));
        assertTrue(SmartLockStandIn.verifyToken(room201));
        assertTrue(SmartLockStandIn.verifyToken(room202));
    }

    @Test
    public void theConfigureLockPickersOpen() throws Exception {
        TabActivity tabs = buyPass(R.id.buy_room_201).get();
        // Tab 1 holds the date and time fields; clicking each must open the matching picker
        // dialog.
        selectTab(tabs, 1);
        tabs.findViewById(R.id.date).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        tabs.findViewById(R.id.time).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof TimePickerDialog);
    }
    @Test
    public void aDesfireCardOnTheConfigureCardTabShowsTheLicenceRefusal() throws Exception {
        ActivityController<TabActivity> tabs = Robolectric.buildActivity(TabActivity.class).setup();
        // Tab 2 is selected before the card arrives, so the intent is handled there.
        tabs.get().getActionBar().setSelectedNavigationItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        IsoDepStandIn card = new IsoDepStandIn(DesfireCardStandIn.ev1(ByteUtils.hexToBytes("04A1B2C3D4E580"))
                .withApplication(0x030201, true, new byte[16], 3), ByteUtils.hexToBytes("7577810280"));
        // The discovered-tag intent reaches the running activity through onNewIntent, as Android
        // delivers it.
        tabs.newIntent(card.discovered());
        ImageView checkIcon = (ImageView) tabs.get().findViewById(R.id.checkIcon);
        // Waits up to about two seconds, pumping the looper, until the result icon becomes
        // visible.
        for (int i = 0; i < 100 && checkIcon.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // no licence server is reachable here: the registration failed, and the card is refused
        assertTrue(!TagReader.getInstance().isRegistered());
        // The icon must be drawn from the error drawable.
        assertEquals(R.drawable.error, shadowOf(checkIcon.getDrawable()).getCreatedFromResId());

        // the AppXplorer button opens that app by an intent
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // the screens started before
        }
        tabs.get().findViewById(R.id.appXplorerButton).performClick();
        // The button must start an ACTION_VIEW intent.
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
    }
}
