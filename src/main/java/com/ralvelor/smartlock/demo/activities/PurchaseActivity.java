/*
 * Stores a chosen room pass in the app's shared preferences and then closes. buyPass maps the
 * clicked button to a room type, records now and now plus one day as millisecond strings, and
 * finishes the activity, so another screen can read the pass from the same preference file.
 */
package com.ralvelor.smartlock.demo.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;

import com.ralvelor.smartlock.R;

/**
 * Lets the user pick a room pass; the pass is valid from now for one day.
 */
public class PurchaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);
    }

    /** Click handler of the three pass buttons. */
    public void buyPass(View view) {
        final String roomType;
        // Any view id other than the two listed, the ROOM_201 button included, selects ROOM_201.
        switch (view.getId()) {
            case R.id.buy_room_202:
                roomType = "ROOM_202";
                break;
            case R.id.buy_room_201_reissued:
                roomType = "ROOM_201_reissued";
                break;
            default:
                roomType = "ROOM_201";
        }
        final long now = System.currentTimeMillis();
        // apply writes to disk in the background, so finish does not wait for it, while readers of
        // the same preferences see the new values in memory at once.
        getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit()
                .putString(getString(R.string.room_type), roomType)
                .putString(getString(R.string.from_date), String.valueOf(now))
                .putString(getString(R.string.till_date), String.valueOf(now + DateUtils.DAY_IN_MILLIS))
                .apply();
        finish();
    }
}
