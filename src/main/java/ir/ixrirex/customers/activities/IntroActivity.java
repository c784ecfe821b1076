package ir.ixrirex.customers.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;

import ir.ixrirex.customers.R;
import ir.ixrirex.customers.adapters.ViewPagerAdapterIntro;
import ir.ixrirex.customers.application.Ap;
import ir.ixrirex.customers.fragments.IntroFragment;

/**
 * The five intro pages. A tap on a page moves to the next one; on the last page the intro is
 * marked seen ("hasSeeIntro") and the main screen starts.
 */
public class IntroActivity extends AppCompatActivity implements IntroFragment.OnIntroFragmentInteractionListener {
    public static ArrayList<IntroFragment> arrayIntroFrgs = new ArrayList<>();
    ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        arrayIntroFrgs.clear();
        pager = (ViewPager) findViewById(R.id.pagerIntro);
        pager.setAdapter(new ViewPagerAdapterIntro(getSupportFragmentManager()));
    }

    @Override
    public void onFragmentInteraction(int position) {
        int next = pager.getCurrentItem() + 1;
        if (next < pager.getAdapter().getCount()) {
            pager.setCurrentItem(next);
        } else {
            Ap.prefs.edit().putBoolean("hasSeeIntro", true).commit();
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }
}
