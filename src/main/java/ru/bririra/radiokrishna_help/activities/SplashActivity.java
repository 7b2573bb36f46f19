/*
 * Shows the splash screen's fade transition and immediately hands off to SplashActivity2, which
 * does the real startup work.
 */
package ru.bririra.radiokrishna_help.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import ru.bririra.radiokrishna_help.R;

public class SplashActivity extends AppCompatActivity {

    Context mContext=this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fade animations are applied before the next activity starts, so the handoff uses the
        // same fade.
        overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
        Intent intent = new Intent(mContext, SplashActivity2.class);
        startActivity(intent);
    }
}
