/*
 * Shows the user's stored room pass and lets a tap on the pass icon start a connection to the
 * lock. loadPassState reads the room type and validity dates from the preferences file. It shows
 * either the no-access text or the pass details with the tap-to-reader area, and copies the dates
 * and a token type (1, 2 or 3) into the static CardLib fields. showStatus colours the lock's name
 * by whether its room number fits that token type. While connected, the icon is greyed and cannot
 * be tapped, and onConnectionReady plays the sending animation. When the fragment is created with
 * no stored room, it opens PurchaseActivity right away.
 */
package com.ralvelor.smartlock.demo.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvelor.blelib.BleDevice;
import com.ralvelor.smartlock.R;
import com.ralvelor.smartlock.demo.activities.AbstractBleActivity;
import com.ralvelor.smartlock.demo.activities.PurchaseActivity;
import com.ralvelor.smartlock.demo.nfc.CardLib;

import java.util.Date;

public class OpenDoorFragment extends BaseLockFragment {
    private TextView noAccessText;
    private TextView lockText;
    private ImageView passIcon;
    private TextView ticketTypeText;
    private TextView validFromText;
    private TextView validTillText;
    private Animation clickAnimation;
    private Animation sendingAnimation;
    private LinearLayout tapToReaderLayout;

    private void loadPassState() {
        String room;
        SharedPreferences sharedPreferences = getActivity()
                .getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        try {
            room = sharedPreferences.getString(getString(R.string.room_type), "none");
            // A missing date key reads as "0", the epoch; a non-numeric value throws and makes the
            // pass count as absent.
            CardLib.startDate = new Date(Long.parseLong(sharedPreferences.getString(getString(R.string.from_date), "0")));
            CardLib.endDate = new Date(Long.parseLong(sharedPreferences.getString(getString(R.string.till_date), "0")));
        } catch (NumberFormatException e) {
            room = "none";
        }
        if (room.equals("none")) {
            noAccessText.setVisibility(View.VISIBLE);
            tapToReaderLayout.setVisibility(View.GONE);
        } else {
            // Any room other than the two named ones falls to the default, token type 1.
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
            // This branch is reached only after the parse above succeeded, so these are the same
            // instants as the CardLib dates.
            Date from = new Date(Long.parseLong(sharedPreferences.getString(getString(R.string.from_date), "0")));
            Date till = new Date(Long.parseLong(sharedPreferences.getString(getString(R.string.till_date), "0")));
            String fromString = DateUtils.formatDateTime(getActivity().getApplicationContext(), from.getTime(), DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME);
            String tillString = DateUtils.formatDateTime(getActivity().getApplicationContext(), till.getTime(), DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME);
            validFromText.setText(fromString);
            validTillText.setText(tillString);
            // Orange marks an end already past or a start still in the future; a missing till key
            // (0) always shows orange.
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
            // The tap-to-reader area is visible only with a stored room and is hidden otherwise.
            tapToReaderLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void showStatus(String data) {
        // The label always receives the device text; only its colour depends on the parse below.
        lockText.setText(getActivity().getString(R.string.click_key) + data);
        try {
            // Every non-digit is removed, so "Lock 201" gives 201. Text with no digits gives "",
            // and a digit run beyond int range also fails; both throw, and the label keeps its
            // previous colour.
            int room = Integer.parseInt(data.replaceAll("\\D+",""));
            // token types 1 and 3 are room 201 passes, 2 is a room 202 pass
            if (CardLib.tokenType == 3 || CardLib.tokenType == 1) {
                // Token type 1 with a lock numbered 202 shows orange, a mismatch.
                lockText.setTextColor(room == 201 ? getResources().getColor(R.color.primaryColor) : getResources().getColor(R.color.orange));
            } else if (CardLib.tokenType == 2) {
                lockText.setTextColor(room == 202 ? getResources().getColor(R.color.primaryColor) : getResources().getColor(R.color.orange));
            } else {
                // Any other token type, such as 4 to 6 set by ConfigureLockFragment, gets the
                // neutral grey.
                lockText.setTextColor(getResources().getColor(R.color.blue_grey));
            }
        } catch (Exception e) {
            Log.w(OpenDoorFragment.class.getSimpleName(), "Device has no valid room number: " + data);
        }
    }

    @Override
    public void setControlsEnabled(boolean enable) {
        // getResources and getText need the fragment attached, so nothing is done while it is
        // detached.
        if (isAdded()) {
            // True means connected: the animation stops, the icon cannot be tapped and the prompt
            // is shown. False re-enables tapping but leaves lockText unchanged.
            if (enable) {
                passIcon.clearAnimation();
                passIcon.setClickable(false);
                passIcon.setColorFilter(getResources().getColor(R.color.blue_grey));
                lockText.setTextColor(getResources().getColor(R.color.blue_grey));
                lockText.setText(getResources().getText(R.string.tag_handset_text));
            } else {
                passIcon.setColorFilter(getResources().getColor(R.color.primaryColor));
                passIcon.setClickable(true);
            }
        }
    }

    @Override
    public void onDeviceStateChanged(boolean isConnected, BleDevice device) {
        // The base call runs setControlsEnabled and, on disconnect, showStatus before
        // loadPassState, so that showStatus colours by the token type from the previous load.
        super.onDeviceStateChanged(isConnected, device);
        loadPassState();
    }

    @Override
    public void onConnectionReady() {
        // startAnimation replaces any click animation still running on the icon.
        passIcon.startAnimation(sendingAnimation);
    }

    public void openPurchaseScreen() {
        Intent purchaseIntent = new Intent(getActivity(), PurchaseActivity.class);
        startActivity(purchaseIntent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sharedPreferences = getActivity()
                .getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // Checked on each creation, before any view exists; a stored room skips the purchase
        // screen.
        if("none".equals(sharedPreferences.getString(getString(R.string.room_type), "none"))) {
            openPurchaseScreen();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_open_door, container, false);

        clickAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.img_click);
        clickAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // After the tap animation, the icon takes the waiting colour until
                // setControlsEnabled recolours it.
                passIcon.setColorFilter(getResources().getColor(R.color.waiting));
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        sendingAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.sending);

        this.noAccessText = root.findViewById(R.id.nothing_available);
        this.ticketTypeText = root.findViewById(R.id.ticket_type);
        this.validFromText = root.findViewById(R.id.tv_valid_from);
        this.validTillText = root.findViewById(R.id.tv_valid_till);
        this.tapToReaderLayout = root.findViewById(R.id.tap_to_reader);
        this.passIcon = root.findViewById(R.id.passIcon);
        this.passIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(clickAnimation);
                // Blocks further taps until setControlsEnabled(false) makes the icon clickable
                // again, so one tap starts one connection request.
                passIcon.setClickable(false);
                ((AbstractBleActivity) getActivity()).connectToSmartlock();
            }
        });
        this.lockText = root.findViewById(R.id.lockText);
        this.viewReady = true;
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so a pass stored while another activity was on top shows on
        // return.
        loadPassState();
    }
}
