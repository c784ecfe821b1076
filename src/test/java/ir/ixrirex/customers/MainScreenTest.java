/*
 * Robolectric tests that drive MainActivity against the CafeServer held in the inherited server
 * field, checking the nearby-cafe list, the map pins, search, opening a cafe's menu and sharing.
 * Most tests begin with startWithFix. It grants the location permission, builds the activity,
 * captures its GoogleMap through getMapAsync, feeds a GPS fix and waits until the list holds four
 * cafes and the map three pins. rowNames, row and pin then read what is on screen, and
 * failThenRetry stops the server and brings it back on the same port to exercise the no-connection
 * Snackbar. The static cafe lists of MainActivity are cleared before each test so that no test
 * sees another test's cafes.
 */
package ir.ixrirex.customers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import cafeservice.CafeServer;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import ir.ixrirex.customers.activities.MainActivity;
import ir.ixrirex.customers.activities.MenuActivity;
import ir.ixrirex.customers.structs.CafeStruct;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Nearby cafes in the list and on the map, search, opening a cafe's menu, and sharing. */
public class MainScreenTest extends ServerTestBase {
    /**
     * Cafe names exactly as the server returns them; rows and pins are found by exact string
     * equality against these, so any change in spelling breaks every lookup.
     */
    static final String NARENJ = "کافه نارنج", KETAB = "کافه کتاب سپیدار", GOLESTAN = "قهوه‌خانه گلستان", BAM = "کافه بام";

    MainActivity activity;
    /**
     * Set by the onMapReady callback in startWithFix and null until the main looper has delivered
     * that callback.
     */
    GoogleMap map;
    RecyclerView list;

    /**
     * Runs before every test, so each one starts from empty static lists whether or not it calls
     * startWithFix.
     */
    @Before
    public void freshProcess() {
        // static lists of MainActivity that a new process would have empty
        MainActivity.arrayCafes.clear();
        MainActivity.arrayCafesMap.clear();
    }

    /** Starts the main screen and hands the device a location fix south of the cafes. */
    void startWithFix() throws Exception {
        // The grant comes before the activity is built, so the activity already holds the
        // permission when it starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets the work posted during setup run before the map fragment is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.frag)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
            }
        });
        // onMapReady arrives through the main looper; this idle is what fills map before the wait
        // below reads it.
        shadowOf(Looper.getMainLooper()).idle();
        list = (RecyclerView) activity.findViewById(R.id.listCafes);
        // The fix sits south of the cafes: NARENJ at 35.70 is 0.035° north of 35.665.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.665);
        fix.setLongitude(51.40);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Four rows but three pins: the list takes every nearby cafe, while pins come only for the
        // map's area, which leaves out کافه بام.
        waitFor(() -> list.getAdapter().getItemCount() == 4 && map.getMarkers().size() == 3);
    }

    /**
     * Returns the names of the rows the RecyclerView has laid out, in screen order; rows outside
     * the view are not children and are missing. Waiting until no layout is requested makes the
     * children match the adapter's current data.
     */
    List<String> rowNames() throws Exception {
        waitFor(() -> !list.isLayoutRequested());
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            names.add(text(list.getChildAt(i), R.id.txtName));
        return names;
    }

    /**
     * Calls rowNames only for its wait, so the children are current, then returns the first row
     * with this exact name; a missing name fails the test instead of returning null.
     */
    View row(String name) throws Exception {
        rowNames();
        for (int i = 0; i < list.getChildCount(); i++)
            if (text(list.getChildAt(i), R.id.txtName).equals(name))
                return list.getChildAt(i);
        throw new AssertionError("no row " + name);
    }

    /**
     * Returns the first marker whose title equals the name, or null when none does;
     * assertNull(pin(BAM)) depends on that null.
     */
    Marker pin(String title) {
        for (Marker m : map.getMarkers())
            if (title.equals(m.getTitle()))
                return m;
        return null;
    }

    /** The view showing the text (such as a Snackbar's message or action), or null. */
    static View withText(View v, String text) {
        // Depth-first: the view itself is tested before its children, and the first match in child
        // order is returned.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
            return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = withText(((ViewGroup) v).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /**
     * Returns the retry action only while the no-connection message is shown, so a tryAgain label
     * elsewhere on screen does not count as the Snackbar.
     */
    View snackbarRetry() {
        View parent = activity.findViewById(R.id.parentOverMaps);
        return withText(parent, activity.getString(R.string.noConnection)) == null ? null
                : withText(parent, activity.getString(R.string.tryAgain));
    }

    /**
     * The server has to be back before the retry click, or the retry would fail again and the
     * Snackbar would stay. Reusing the old port means the app's calls reach the new instance.
     */
    void failThenRetry(Runnable action) throws Exception {
        int port = server.port();
        server.stop();
        action.run();
        waitFor(() -> snackbarRetry() != null);
        // Stored back in the server field, so later server calls in the test use the running
        // instance.
        server = CafeServer.start(port);
        snackbarRetry().performClick();
        waitFor(() -> snackbarRetry() == null);
    }

    @Test
    public void locationFixListsNearbyCafesAndPinsThoseInView() throws Exception {
        // the permission granted before the map is ready: onMapReady turns on the location layer
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A second activity, only created, receives the grant result with request code 456 before
        // the activity under test is built.
        Robolectric.buildActivity(MainActivity.class).create().get().onRequestPermissionsResult(456,
                new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_GRANTED});
        startWithFix();
        // Toggles the cafe-list panel; after one second of animation, a translationY of 0 means it
        // rests at its laid-out position.
        activity.findViewById(R.id.llShowHideCafesList).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(0f, activity.findViewById(R.id.llCafesList).getTranslationY(), 0f);
        // Compared as sets because the test does not fix the order of the rows.
        assertEquals(new HashSet<>(Arrays.asList(NARENJ, KETAB, GOLESTAN, BAM)), new HashSet<>(rowNames()));
        // 0.035° of latitude north (3891 m) at 0.555 m/s: 117 minutes
        View narenj = row(NARENJ);
        assertEquals("تهران، خیابان ولیعصر، کوچه نارنج، پلاک ۱۲", text(narenj, R.id.txtAddress));
        // The time is shown with Persian digits: 3891 m / 0.555 m/s ≈ 7011 s ≈ 116.9 min,
        // displayed as ۱۱۷.
        assertEquals("۱۱۷ دقیقه", text(narenj, R.id.txtArrivalTime));
        // 0.025° north plus 0.015° west (4134 m): 124 minutes
        assertEquals("۱۲۴ دقیقه", text(row(GOLESTAN), R.id.txtArrivalTime));
        // the fix's area is ±0.05°: کافه بام (35.725) lies outside it
        assertNull(pin(BAM));
        // With 35.665 ± 0.05 spanning 35.615 to 35.715, the pins are NARENJ, KETAB and GOLESTAN,
        // and only GOLESTAN's uses the faded icon.
        assertEquals(R.drawable.icon_cafe_pin, pin(NARENJ).getIcon().getResourceId());
        assertEquals(R.drawable.icon_cafe_pin, pin(KETAB).getIcon().getResourceId());
        assertEquals(R.drawable.icon_cafe_pin_faded, pin(GOLESTAN).getIcon().getResourceId());
        // The loading indicator is hidden once both the list and the pins have arrived.
        assertEquals(View.GONE, activity.findViewById(R.id.prbLoading).getVisibility());
    }

    @Test
    public void failedCallsShowNoConnectionSnackbarWhoseRetryLoadsThem() throws Exception {
        startWithFix();
        // the map moved over کافه بام while the server is down: its pin comes with the retry
        failThenRetry(() -> map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(35.725, 51.395), 15)));
        // The pin appears only once the retry reloads the moved area; with the camera at 35.725,
        // کافه بام is in view and the marker count goes from three to four.
        waitFor(() -> pin(BAM) != null);
        assertEquals(4, map.getMarkers().size());
        // reloading the nearby list while the server is down: the retry brings it back
        ((EditText) activity.findViewById(R.id.edtCafeSearch)).setText("کتاب");
        activity.findViewById(R.id.imgSearch).performClick();
        // A search narrows the list to one row first, so that clearing it is what starts the
        // nearby reload that fails below.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        failThenRetry(() -> activity.findViewById(R.id.imgClearSearch).performClick());
        // The retried reload restores all four nearby cafes.
        waitFor(() -> list.getAdapter().getItemCount() == 4);
    }

    @Test
    public void searchListsOnlyMatchesAndClearBringsBackNearbyList() throws Exception {
        startWithFix();
        EditText search = (EditText) activity.findViewById(R.id.edtCafeSearch);
        search.setText("کتاب");
        activity.findViewById(R.id.imgSearch).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(Arrays.asList(KETAB), rowNames());
        search.setText("گلستان");
        // The keyboard's search action runs the same search as the icon.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The test waits on the names because the count is already 1 from the previous search, so
        // the count alone cannot show that the new result arrived.
        waitFor(() -> rowNames().equals(Arrays.asList(GOLESTAN)));
        activity.findViewById(R.id.imgClearSearch).performClick();
        // Clearing empties the field as well as restoring the list.
        assertEquals("", search.getText().toString());
        waitFor(() -> list.getAdapter().getItemCount() == 4);
        assertEquals(4, rowNames().size());
    }

    @Test
    public void rowOrPinInfoWindowOpensThatCafesMenu() throws Exception {
        startWithFix();
        row(NARENJ).performClick();
        Intent menu = shadowOf(activity).getNextStartedActivity();
        assertEquals(MenuActivity.class.getName(), menu.getComponent().getClassName());
        // getIntExtra defaults to 0, so a missing cafeId fails here instead of passing.
        assertEquals(1, menu.getIntExtra("cafeId", 0));
        assertEquals(NARENJ, menu.getStringExtra("cafe_name"));
        assertEquals(1, ((CafeStruct) menu.getSerializableExtra("cafe")).id);

        // The info window must show the cafe's name and address before its click opens the menu;
        // KETAB carries id 2.
        Marker ketab = pin(KETAB);
        map.performMarkerClick(ketab);
        assertEquals(KETAB, text(ketab.getInfoWindowView(), R.id.txtCafeInfoName));
        assertEquals("تهران، خیابان انقلاب، روبروی دانشگاه، پلاک ۴۵", text(ketab.getInfoWindowView(), R.id.cafeInfoAddr));
        // true means a shown info window took the click.
        assertTrue(map.performInfoWindowClick());
        menu = shadowOf(activity).getNextStartedActivity();
        assertEquals(MenuActivity.class.getName(), menu.getComponent().getClassName());
        assertEquals(2, menu.getIntExtra("cafeId", 0));
        assertEquals(KETAB, menu.getStringExtra("cafe_name"));
        assertEquals(2, ((CafeStruct) menu.getSerializableExtra("cafe")).id);

        // a pin that matches no loaded cafe (other title, same place) is told, not opened
        map.performMarkerClick(map.addMarker(new MarkerOptions().position(ketab.getPosition()).title("کافه دیگر")));
        // The extra pin has the same position but a different title; lookup goes by title, so the
        // click only raises the no_cafe_id_hit toast.
        assertTrue(map.performInfoWindowClick());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.no_cafe_id_hit), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareOffersTheShareChooserWithTheAppsLink() {
        // Sharing needs no location fix and no server data, so the plain setup is enough.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_share, 0);
        // The share item starts a chooser that wraps the actual send intent under EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // Only the store-link part carrying the package id is checked, not the whole message.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=ir.ixrirex.customers"));
    }
}
