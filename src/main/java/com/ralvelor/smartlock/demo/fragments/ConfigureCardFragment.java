/*
 * Shows the stored room pass so a card can be checked. loadCardState reads the room type and
 * validity window from the preferences file, fills the labels, and copies the dates and a token
 * type into the shared static CardLib fields. It runs on every resume and on every device state
 * change, and a state change also hides the check icon. showCheckResult then shows a check or an
 * error icon. showAppNotInstalled sets a pending flag that, for two seconds, stops loadCardState
 * from hiding the app button and replacing the prompt text.
 */
package com.ralvelor.smartlock.demo.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvelor.blelib.BleDevice;
import com.ralvelor.smartlock.R;
import com.ralvelor.smartlock.demo.nfc.CardLib;

import java.util.Date;

public class ConfigureCardFragment extends BaseLockFragment {
    private TextView noAccessText;
    private TextView lockText;
    private TextView ticketTypeText;
    private TextView validFromText;
    private TextView validTillText;
    private ImageView checkIcon;
    private Button appButton;

    /**
     * Handler bound to the looper of the thread that constructs the fragment; resetPendingTask is
     * posted on it.
     */
    private Handler handler = new Handler();
    private Runnable resetPendingTask;
    /**
     * True from showAppNotInstalled until resetPendingTask runs two seconds later; while it is
     * set, loadCardState leaves the app button and the prompt text alone.
     */
    private boolean appLaunchPending = false;

    private void loadCardState() {
        String room;
        SharedPreferences sharedPreferences = getActivity()
                .getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        try {
            room = sharedPreferences.getString(getString(R.string.room_type), "none");
            // A missing key falls back to "0", the epoch. A stored value that is not a decimal
            // long throws NumberFormatException, which skips the button reset below and makes the
            // pass count as absent.
            CardLib.startDate = new Date(Long.parseLong(sharedPreferences.getString(getString(R.string.from_date), "0")));
            CardLib.endDate = new Date(Long.parseLong(sharedPreferences.getString(getString(R.string.till_date), "0")));

            if (!appLaunchPending) {
                appButton.setVisibility(View.INVISIBLE);
                lockText.setText(getString(R.string.tap_your_ces_badge));
            }
        } catch (NumberFormatException e) {
            room = "none";
        }
        if (room.equals("none")) {
            noAccessText.setVisibility(View.VISIBLE);
        } else {
            // Any room other than the two named ones, for example "ROOM_201", falls to the default
            // and becomes token type 1.
            switch (room) {
                case "ROOM_202":
                    ticketTypeText.setText(getString(R.string.room_202));
                    CardLib.tokenType = 2;
                    break;
                case "ROOM_201_reissued":
                    ticketTypeText.setText(getString(R.string.room_201_reissued));
                    CardLib.tokenType = 3;
                    break;
                default:
                    ticketTypeText.setText(getString(R.string.room_201));
                    CardLib.tokenType = 1;
            }
            // These keys are parsed again. This branch is reached only when the earlier parse
            // succeeded, so these are the same instants as CardLib.startDate and endDate.
            Date from = new Date(Long.parseLong(sharedPreferences.getString(getString(R.string.from_date), "0")));
            Date till = new Date(Long.parseLong(sharedPreferences.getString(getString(R.string.till_date), "0")));
            String fromString = DateUtils.formatDateTime(getActivity().getApplicationContext(), from.getTime(), DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME);
            String tillString = DateUtils.formatDateTime(getActivity().getApplicationContext(), till.getTime(), DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME);
            validFromText.setText(fromString);
            validTillText.setText(tillString);
            // Orange marks an end already past or a start still in the future; a till of 0 from a
            // missing key is always in the past and shows orange.
            if(till.getTime() < System.currentTimeMillis()) {
                validTillText.setTextColor(getResources().getColor(R.color.orange));
            } else {
                validTillText.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
            }
            if(from.getTime() > System.currentTimeMillis()) {
                validFromText.setTextColor(getResources().getColor(R.color.orange));
            } else {
                validFromText.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
            }
            noAccessText.setVisibility(View.GONE);
        }
    }

    @Override
    public void showStatus(String data) {
        // not used in this fragment
    }

    @Override
    public void setControlsEnabled(boolean enable) {

    }

    /**
     * The base version is not called, so setControlsEnabled and showStatus do not run here;
     * instead the card view is reloaded and any earlier check result is hidden.
     */
    @Override
    public void onDeviceStateChanged(boolean isConnected, BleDevice device) {
        loadCardState();
        checkIcon.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onConnectionReady() {
    }

    /**
     * Both branches make the icon visible; only the drawable differs.
     */
    public void showCheckResult(boolean isValid) {
        if(isValid) {
            checkIcon.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.check));
            checkIcon.setVisibility(View.VISIBLE);
        } else {
            checkIcon.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.error));
            checkIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Relies on onCreateView having built the views and resetPendingTask. The reset only clears
     * the flag; the button stays visible until the next loadCardState hides it.
     */
    public void showAppNotInstalled() {
        appLaunchPending = true;
        lockText.setText(getString(R.string.app_not_installed));
        appButton.setVisibility(View.VISIBLE);
        handler.postDelayed(resetPendingTask, 2000);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_configure_card, container, false);
        this.noAccessText = root.findViewById(R.id.nothing_available);
        this.ticketTypeText = root.findViewById(R.id.ticket_type);
        this.validFromText = root.findViewById(R.id.tv_valid_from);
        this.validTillText = root.findViewById(R.id.tv_valid_till);
        this.lockText = root.findViewById(R.id.lockText);
        this.checkIcon = root.findViewById(R.id.checkIcon);
        this.appButton = root.findViewById(R.id.appXplorerButton);
        // Set once every view field is assigned, so isViewReady tells callers these fields can be
        // used.
        this.viewReady = true;

        resetPendingTask = new Runnable() {
            @Override
            public void run() {
                appLaunchPending = false;
            }
        };

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadCardState();
    }
}
