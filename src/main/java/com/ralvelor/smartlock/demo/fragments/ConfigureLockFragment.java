/*
 * Lets the user send configuration to the smart lock. The user picks a date and time, or one of
 * two rooms, and each choice sets CardLib.tokenType (4 for the time token, 5 for room 201, 6 for
 * room 202) before asking the hosting AbstractBleActivity to connect. Each device state change
 * resets the chosen moment to now and rebuilds both picker dialogs from it. The pickers write back
 * through updateDateTimeFields, which keeps selectedDate and the two text fields in step. While a
 * device is connected, the three buttons are greyed and disabled.
 */
package com.ralvelor.smartlock.demo.fragments;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.ralvelor.blelib.BleDevice;
import com.ralvelor.smartlock.R;
import com.ralvelor.smartlock.demo.activities.AbstractBleActivity;
import com.ralvelor.smartlock.demo.nfc.CardLib;

import java.util.Calendar;
import java.util.Date;

public class ConfigureLockFragment extends BaseLockFragment implements View.OnClickListener {
    private static final String tag = ConfigureLockFragment.class.getSimpleName();
    private Button setTimeButton;
    private Button room201Button;
    private Button room202Button;
    private TextView statusText;
    /**
     * The moment sent with a time token. Only updateDateTimeFields sets it, so it stays null until
     * the first onDeviceStateChanged.
     */
    private Date selectedDate;
    private DatePickerDialog dateDialog;
    private TimePickerDialog timeDialog;
    private EditText dateField;
    private EditText timeField;

    /**
     * Updates the date/time on the screen
     * and stores the selected time
     */
    private void updateDateTimeFields(Calendar updatedDate) {
        // The date is shown numerically with the year and the time as clock time; both come from
        // the same millis, so the fields always match selectedDate.
        dateField.setText(DateUtils.formatDateTime(getActivity().getApplicationContext(), updatedDate.getTimeInMillis(), DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR));
        selectedDate = updatedDate.getTime();
            timeField.setText(DateUtils.formatDateTime(getActivity().getApplicationContext(), updatedDate.getTimeInMillis(), DateUtils.FORMAT_SHOW_TIME));
    }

    private void createDatePicker(Calendar date) {
        // The listener starts from selectedDate, not from the dialog's initial date, so a date
        // change keeps the hour, minute and seconds; picking 5 March after 14:30 on 1 March gives
        // 5 March 14:30. Calendar.MONTH is zero-based, as DatePickerDialog expects.
        dateDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar currentTime = Calendar.getInstance();
                currentTime.setTime(selectedDate);
                currentTime.set(year, monthOfYear, dayOfMonth);
                updateDateTimeFields(currentTime);
            }
        }, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DATE));
    }

    private void createTimePicker(Calendar date) {
        // Only the hour and minute of a copy of selectedDate are replaced, so the date part
        // survives; the final true selects a 24-hour clock.
        timeDialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                Calendar currentTime = Calendar.getInstance();
                currentTime.setTime(selectedDate);
                currentTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
                currentTime.set(Calendar.MINUTE, minute);
                updateDateTimeFields(currentTime);
            }
        }, date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE), true);
    }

    private void registerClickListeners() {
        setTimeButton.setOnClickListener(this);
        room201Button.setOnClickListener(this);
        room202Button.setOnClickListener(this);
        dateField.setOnClickListener(this);
        timeField.setOnClickListener(this);
    }

    @Override
    public void showStatus(String data) {
        statusText.setText(data);
    }

    @Override
    public void setControlsEnabled(boolean isConnected) {
        // The parameter is true while connected; the buttons then go grey and ignore clicks until
        // a disconnect restores them.
        if (isConnected) {
            setTimeButton.setBackgroundColor(getResources().getColor(R.color.blue_grey));
            room201Button.setBackgroundColor(getResources().getColor(R.color.blue_grey));
            room202Button.setBackgroundColor(getResources().getColor(R.color.blue_grey));
            setTimeButton.setEnabled(false);
            room201Button.setEnabled(false);
            room202Button.setEnabled(false);
        } else {
            setTimeButton.setBackgroundColor(getResources().getColor(R.color.primaryColor));
            room201Button.setBackgroundColor(getResources().getColor(R.color.primaryColor));
            room202Button.setBackgroundColor(getResources().getColor(R.color.primaryColor));
            setTimeButton.setEnabled(true);
            room201Button.setEnabled(true);
            room202Button.setEnabled(true);
        }
    }

    @Override
    public void onDeviceStateChanged(boolean isConnected, BleDevice device) {
        // The base call updates the buttons and shows the device name on disconnect. The fields
        // and both dialogs are then rebuilt from the current time, so any earlier picker choice is
        // discarded on each state change.
        super.onDeviceStateChanged(isConnected, device);
        Calendar currentDate = Calendar.getInstance();
        updateDateTimeFields(currentDate);
        createDatePicker(currentDate);
        createTimePicker(currentDate);
    }

    @Override
    public void onConnectionReady() {

    }

    /**
     * The CardLib fields are set before connectToSmartlock runs; expiryDate takes the Date object
     * that selectedDate holds at this moment.
     */
    public void sendTimeToken() {
        Log.d(tag, "## - send Time Token");
        // token type 4: time token
        CardLib.tokenType = 4;
        CardLib.expiryDate = selectedDate;
        ((AbstractBleActivity) getActivity()).connectToSmartlock();
    }

    /**
     * Same pattern as sendTimeToken, with token type 5 and no date.
     */
    public void configureRoom201() {
        Log.d(tag, "## - configure Room 201");
        CardLib.tokenType = 5;
        ((AbstractBleActivity) getActivity()).connectToSmartlock();
    }

    public void configureRoom202() {
        Log.d(tag, "## - configure Room 202");
        CardLib.tokenType = 6;
        ((AbstractBleActivity) getActivity()).connectToSmartlock();
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id; clicks from any other view do nothing. The date and time fields
        // open dialogs that are built in onDeviceStateChanged.
        switch (v.getId()) {
            case R.id.configureRoom201:
                configureRoom201();
                break;
            case R.id.configureRoom202:
                configureRoom202();
                break;
            case R.id.date:
                dateDialog.show();
                break;
            case R.id.time:
                timeDialog.show();
                break;
            case R.id.setTime:
                sendTimeToken();
                break;

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_configure_lock, container, false);
        setHasOptionsMenu(false);
        this.setTimeButton = root.findViewById(R.id.setTime);
        this.room201Button = root.findViewById(R.id.configureRoom201);
        this.room202Button = root.findViewById(R.id.configureRoom202);
        this.statusText = root.findViewById(R.id.foundSmartlock);
        this.dateField = root.findViewById(R.id.date);
        this.timeField = root.findViewById(R.id.time);
        // Listeners are registered only after every view field is assigned, because registration
        // and onClick read those fields.
        registerClickListeners();
        viewReady = true;
        return root;
    }
}
