/*
 * Hosts three lock fragments as action-bar tabs, keeps the selected one as the current fragment
 * for AbstractBleActivity's callbacks, and handles NFC tags. onCreate registers the card library
 * with the package key, fetches the NFC adapter and builds the tabs. onResume and onPause switch
 * foreground dispatch on and off, so tags reach onNewIntent only while this screen is in front. On
 * the Configure card tab, a tag is classified on a worker thread, DESFire EV1 and EV2 cards are
 * personalized, and the result is shown on the UI thread.
 */
package com.ralvelor.smartlock.demo.activities;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.ralvelor.desfire.DesFireFactory;
import com.ralvelor.nfc.CardType;
import com.ralvelor.nfc.TagReader;
import com.ralvelor.smartlock.R;
import com.ralvelor.smartlock.demo.fragments.BaseLockFragment;
import com.ralvelor.smartlock.demo.fragments.ConfigureCardFragment;
import com.ralvelor.smartlock.demo.fragments.ConfigureLockFragment;
import com.ralvelor.smartlock.demo.fragments.OpenDoorFragment;
import com.ralvelor.smartlock.demo.nfc.CardPersonalizer;

/**
 * The app's main screen with the tabs Open door, Configure lock and Configure card.
 */
public class TabActivity extends AbstractBleActivity implements ActionBar.TabListener {
    private static final String tag = TabActivity.class.getSimpleName();

    /**
     * Created once per activity and reused, so each tab keeps its fragment instance; the order
     * matches the titles array in onCreate.
     */
    private final BaseLockFragment[] fragments = new BaseLockFragment[] {
            new OpenDoorFragment(), new ConfigureLockFragment(), new ConfigureCardFragment() };
    /**
     * Null until a tab is selected; adding the first tab selects it, so onCreate sets this value.
     */
    private BaseLockFragment currentFragment;
    private NfcAdapter nfcAdapter;
    /**
     * Bound to the main looper, so refreshTab runs on the UI thread after the tab transaction has
     * been committed.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable refreshTab = new Runnable() {
        @Override
        public void run() {
            // Running the pending transactions first attaches the new fragment before its view is
            // checked.
            getFragmentManager().executePendingTransactions();
            if (currentFragment.isViewReady()) {
                // Shows the new tab in the disconnected state; a fragment whose view is not ready
                // yet is skipped.
                currentFragment.onDeviceStateChanged(false, null);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab);
        try {
            // A registration failure is only logged, so the screen still opens without the card
            // library.
            TagReader.getInstance().init(this, getString(R.string.package_key));
        } catch (RuntimeException e) {
            Log.w(tag, "Card library not registered: " + e.getMessage());
        }
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);

        final ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        final int[] titles = new int[] { R.string.tab_open_door, R.string.tab_configure_lock, R.string.tab_configure_card };
        for (int i = 0; i < titles.length; i++) {
            // Each tab carries its fragment as its tag, which onTabSelected reads back.
            actionBar.addTab(actionBar.newTab().setText(titles[i]).setTag(fragments[i]).setTabListener(this));
        }
    }

    @Override
    protected BaseLockFragment getCurrentFragment() {
        return currentFragment;
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        currentFragment = (BaseLockFragment) tab.getTag();
        ft.replace(R.id.tab_content, currentFragment);
        // The fragment's view stands only once the transaction has run, so it is refreshed after.
        handler.post(refreshTab);
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (nfcAdapter != null) {
            // SINGLE_TOP delivers the tag to onNewIntent of this instance instead of starting a
            // new one.
            final Intent intent = new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // FLAG_MUTABLE lets the NFC system add the tag to the intent; null filters and tech
            // lists dispatch every tag here.
            nfcAdapter.enableForegroundDispatch(this,
                    PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_MUTABLE), null, null);
        }
    }

    @Override
    protected void onPause() {
        if (nfcAdapter != null) {
            // Foreground dispatch must be switched off before the activity finishes pausing.
            nfcAdapter.disableForegroundDispatch(this);
        }
        super.onPause();
    }

    /**
     * A tag held to the phone on the Configure-card tab is personalized when it is a DESFire card.
     */
    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // Tags seen on the other tabs are ignored.
        if (!(currentFragment instanceof ConfigureCardFragment)) {
            return;
        }
        // Taken now, so the result goes to the fragment that was showing when the tag arrived,
        // even if the user switches tabs in the meantime.
        final ConfigureCardFragment cardFragment = (ConfigureCardFragment) currentFragment;
        // Card I/O blocks, so it runs off the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success = false;
                boolean notInstalled = false;
                try {
                    final CardType type = TagReader.getInstance().detectIntent(intent);
                    // Any other card type leaves success false, and the fragment shows a failed
                    // check.
                    if (type == CardType.DESFireEV1 || type == CardType.DESFireEV2) {
                        new CardPersonalizer(DesFireFactory.getInstance()
                                .createEv1(TagReader.getInstance().getConfig())).execute();
                        success = true;
                    }
                } catch (IllegalStateException e) {
                    // An IllegalStateException is shown as the card application being missing, not
                    // as a plain failure.
                    notInstalled = true;
                } catch (Exception e) {
                    Log.w(tag, "Card not personalized", e);
                }
                // Copied into final locals because the UI Runnable can only capture variables that
                // are not reassigned.
                final boolean result = success;
                final boolean appMissing = notInstalled;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (appMissing) {
                            cardFragment.showAppNotInstalled();
                        } else {
                            cardFragment.showCheckResult(result);
                        }
                    }
                });
            }
        }, "CardPersonalizer").start();
    }

    /** Click handler of the AppXplorer button: opens that app, through the app store. */
    public void openAppXplorer(View view) {
        // startActivity throws ActivityNotFoundException if no installed app handles the URI.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.appxplorer_uri))));
    }
}
