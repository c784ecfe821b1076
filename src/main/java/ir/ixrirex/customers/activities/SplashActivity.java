/*
 * Shows the splash layout for four seconds. It then opens MainActivity when the "hasSeeIntro" flag
 * is set in the app's private preferences, and IntroActivity otherwise. It finishes afterwards, so
 * Back does not return to the splash.
 */
package ir.ixrirex.customers.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import ir.ixrirex.customers.R;

public class SplashActivity extends AppCompatActivity {
    ImageView imgSplash;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        imgSplash = (ImageView) findViewById(R.id.imgSplash);

        // postDelayed on the view runs the Runnable on the main thread after 4000 ms.
        imgSplash.postDelayed(new Runnable() {
            public void run() {
                // Left with Back during the delay: the next screen is not opened.
                if (isFinishing())
                    return;
                Intent intent;
                // The preferences file is named after the package name and read in private mode; a
                // missing flag counts as false.
                SharedPreferences sp = getSharedPreferences(getPackageName(), MODE_PRIVATE);

                if (sp.getBoolean("hasSeeIntro", false)) {
                    intent = new Intent(SplashActivity.this, MainActivity.class);
                } else {
                    intent = new Intent(SplashActivity.this, IntroActivity.class);
                }
                startActivity(intent);
                finish();
            }
        }, 4000L);
    }


}
