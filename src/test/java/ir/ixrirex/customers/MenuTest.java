/*
 * Robolectric tests for MenuActivity, BuyActivity and ShowCafeBioActivity, each driven by the cafe
 * data the test server returns. open fetches a cafe by id through cafe, starts MenuActivity with
 * the same three extras the cafe list sends, and waits until loading ends. click, row, list and
 * gridShown then drive the category grid and the item rows. Each next screen is built from the
 * intent captured with getNextStartedActivity, so it receives exactly what the previous screen
 * sent. The basket counter is read as Persian-digit text, and the basket itself from the Buy
 * intent's basket extra.
 */
package ir.ixrirex.customers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.Gson;

import ir.ixrirex.customers.activities.BuyActivity;
import ir.ixrirex.customers.activities.MenuActivity;
import ir.ixrirex.customers.activities.ShowCafeBioActivity;
import ir.ixrirex.customers.becauseOfBackEndDeveloper.CafeStructResponse;
import ir.ixrirex.customers.structs.BasketItemStruct;
import ir.ixrirex.customers.structs.CafeStruct;

import cafeservice.CafeServer;

import java.util.ArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The menu (categories, sizes, basket) and the cafe bio with its map overlay. */
public class MenuTest extends ServerTestBase {
    /**
     * The toast shown when an item is added without a chosen size; compared as an exact string.
     */
    private static final String NO_SIZE = "هیچ موردی انتخاب نشده";

    /**
     * Fetches the whole cafe list synchronously with OkHttp, parses it with Gson into
     * CafeStructResponse and returns the entry with this id; an unknown id fails the test.
     */
    private CafeStruct cafe(int id) throws Exception {
        String json = new OkHttpClient().newCall(new Request.Builder()
                .url("http://api.cafe-service.example/api/v1/cafe").build()).execute().body().string();
        for (CafeStruct c : new Gson().fromJson(json, CafeStructResponse.class).data)
            if (c.id == id) return c;
        throw new AssertionError("no cafe " + id);
    }

    /** Opens the menu as CafesListAdapter does and waits for the menu call to finish. */
    private MenuActivity open(int id) throws Exception {
        CafeStruct c = cafe(id);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MenuActivity.class);
        intent.putExtra("cafeId", c.id);
        intent.putExtra("cafe_name", c.name);
        intent.putExtra("cafe", c);
        final MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, intent).setup().get();
        // The title is set right after setup, before the menu call ends, so it is checked before
        // the wait.
        assertEquals(c.name, text(menu, R.id.txtTitleMenu));
        // llLoading going GONE marks the end of the menu call.
        waitFor(() -> menu.findViewById(R.id.llLoading).getVisibility() == View.GONE);
        return menu;
    }

    /**
     * Clicking a hidden view would still work, so isShown (the view and all its ancestors visible)
     * is asserted first. The 1500 ms idle lets what the click started settle before the next
     * assertion.
     */
    private static void click(View v, int id) {
        View view = v.findViewById(id);
        assertTrue("not shown: " + v.getResources().getResourceEntryName(id), view.isShown());
        view.performClick();
        idle(1500);
    }

    private static void click(Activity a, int id) {
        // Searching from the decor view finds ids anywhere in the window, not only in the content
        // view.
        click(a.getWindow().getDecorView(), id);
    }

    private static RecyclerView list(Activity a) {
        return (RecyclerView) a.findViewById(R.id.recyclerSub);
    }

    /**
     * Scrolls and idles so the row is laid out; findViewHolderForAdapterPosition returns null
     * otherwise, and reading itemView would then throw.
     */
    private static View row(Activity a, int position) {
        list(a).scrollToPosition(position);
        idle(100);
        return list(a).findViewHolderForAdapterPosition(position).itemView;
    }

    private static boolean gridShown(Activity a) {
        // A visible grid means no category's items are open.
        return a.findViewById(R.id.llMainMenu).getVisibility() == View.VISIBLE;
    }

    @Test
    public void menuShowsCategoriesAndFillsTheBasketForBuy() throws Exception {
        MenuActivity menu = open(1);
        assertEquals("۰", text(menu, R.id.itemsInBasket));
        click(menu, R.id.imgMenuHot);
        assertTrue(!gridShown(menu));
        // Cafe 1's hot category holds three items.
        assertEquals(3, list(menu).getAdapter().getItemCount());
        View espresso = row(menu, 0);
        assertEquals("اسپرسو", text(espresso, R.id.txt_name));
        assertEquals("۴۵,۰۰۰ تومان", text(espresso, R.id.txt_price));
        // A size has to be chosen before adding; medium here gives one unit.
        click(espresso, R.id.rdo_medium);
        click(espresso, R.id.btn_add_to_cart);
        assertEquals("۱", text(menu, R.id.itemsInBasket));
        // the same item again raises its line, another item adds a line
        click(espresso, R.id.ll_main_sub);
        // Position 2 is scrolled to and bound by row before it is read.
        View latte = row(menu, 2);
        assertEquals("لاته", text(latte, R.id.txt_name));
        click(latte, R.id.rdo_large);
        click(latte, R.id.btn_add_to_cart);
        // Espresso 2 + latte 1 = 3 units, spread over two lines.
        assertEquals("۳", text(menu, R.id.itemsInBasket));

        // Back returns to the grid; another category shows its own items with sizes to choose
        menu.onBackPressed();
        idle(1500);
        assertTrue(gridShown(menu));
        click(menu, R.id.imgMenuCold);
        View iceAmericano = row(menu, 0);
        assertEquals("آیس آمریکانو", text(iceAmericano, R.id.txt_name));
        // Cold items show the cup picker as well.
        assertEquals(View.VISIBLE, iceAmericano.findViewById(R.id.ll_cup).getVisibility());
        click(iceAmericano, R.id.rdo_small);
        click(iceAmericano, R.id.btn_add_to_cart);
        // 3 + 1 = 4 units.
        assertEquals("۴", text(menu, R.id.itemsInBasket));

        click(menu, R.id.btnBuy);
        Intent buy = shadowOf(menu).getNextStartedActivity();
        assertEquals(BuyActivity.class.getName(), buy.getComponent().getClassName());
        assertEquals(1, buy.getIntExtra("cafeId", 0));
        assertEquals("کافه نارنج", buy.getStringExtra("cafe_name"));
        ArrayList<BasketItemStruct> basket = (ArrayList<BasketItemStruct>) buy.getSerializableExtra("basket");
        // Lines, not units: espresso medium ×2, latte large ×1, ice americano small ×1.
        assertEquals(3, basket.size());
        assertEquals(101, basket.get(0).id);
        assertEquals("medium", basket.get(0).size);
        assertEquals(2, basket.get(0).count);
        assertEquals("large", basket.get(1).size);
        assertEquals(104, basket.get(2).id);
        assertEquals("small", basket.get(2).size);
        // The price is the unit price, 45000, even though this line's count is 2.
        assertEquals(45000, basket.get(0).price);

        // BuyActivity reads the same extras and hands its basket back on Back
        BuyActivity buyActivity = Robolectric.buildActivity(BuyActivity.class, buy).setup().get();
        assertEquals("کافه نارنج", text(buyActivity, R.id.txtTitleBuy));
        // One row for each of the three basket lines.
        assertEquals(3, ((RecyclerView) buyActivity.findViewById(R.id.recyclerMain)).getAdapter().getItemCount());
        buyActivity.onBackPressed();
        // Back leaves the basket in the result intent.
        Intent back = shadowOf(buyActivity).getResultIntent();
        ((ArrayList<BasketItemStruct>) back.getSerializableExtra("basket")).get(1).count = 3;
        // The returned latte count is changed before delivery, acting as an edit made in
        // BuyActivity; the menu then shows 2 + 3 + 1 = 6.
        shadowOf(menu).receiveResult(buy, shadowOf(buyActivity).getResultCode(), back);
        idle(100);
        assertEquals("۶", text(menu, R.id.itemsInBasket));

        // Back from the items returns to the grid, Back from the grid closes
        menu.onBackPressed();
        idle(1500);
        assertTrue(gridShown(menu));
        // Back from the items only returned to the grid, so the activity is still open.
        assertTrue(!menu.isFinishing());
        click(menu, R.id.imgBack);
        // imgBack on the grid closes the screen.
        assertTrue(menu.isFinishing());
    }

    /** Waits until the image view shows the same picture as the stand-in's file. */
    private static void holdsServedPicture(Activity a, int id, String file) throws Exception {
        // The reference image is decoded from the same file the server serves from CafeServer's
        // class resources.
        Bitmap served = BitmapFactory.decodeStream(CafeServer.class.getResourceAsStream(file));
        ImageView view = (ImageView) a.findViewById(id);
        // Waits because the picture loads asynchronously; Bitmap.sameAs compares dimensions,
        // configuration and pixels.
        waitFor(() -> view.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) view.getDrawable()).getBitmap().sameAs(served));
    }

    /** Opens the bio's location overlay and returns its map. */
    private static GoogleMap locationOverlay(ShowCafeBioActivity bio) {
        // The location overlay opens through imgLocation, and the overlay must be shown before its
        // map is read.
        click(bio, R.id.imgLocation);
        assertTrue(bio.findViewById(R.id.llMap).isShown());
        // A one-element array lets the anonymous callback store the map in a final local.
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) bio.getSupportFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        map[0] = googleMap;
                    }
                });
        // The idle lets onMapReady run; map[0] is still null if it has not.
        idle(100);
        return map[0];
    }

    @Test
    public void bioShowsTheCafeItsOpenBlinkAndItsPinOnTheMap() throws Exception {
        // The location permission is granted here, unlike the not-serving test, which opens the
        // overlay without it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MenuActivity menu = open(1);
        click(menu, R.id.btnCafeBio);
        Intent intent = shadowOf(menu).getNextStartedActivity();
        assertEquals(ShowCafeBioActivity.class.getName(), intent.getComponent().getClassName());
        ShowCafeBioActivity bio = Robolectric.buildActivity(ShowCafeBioActivity.class, intent).setup().get();
        idle(100);
        assertEquals("کافه نارنج", text(bio, R.id.txtCafeName));
        // The bio text is compared with a fresh fetch of cafe 1 from the server.
        assertEquals(cafe(1).bio, text(bio, R.id.txtBio));
        holdsServedPicture(bio, R.id.imgMain, "uploads/cafes/1/wall.jpeg");
        holdsServedPicture(bio, R.id.imgLogo, "uploads/cafes/1/logo.jpeg");
        View status = bio.findViewById(R.id.imgStatus);
        assertEquals(View.VISIBLE, status.getVisibility());
        // For cafe 1 the status icon is visible with an animation attached, which is the blink.
        assertNotNull(status.getAnimation());

        GoogleMap map = locationOverlay(bio);
        assertEquals(1, map.getMarkers().size());
        Marker pin = map.getMarkers().get(0);
        // The pin sits at cafe 1's coordinates and the camera is centred on the same latitude.
        assertEquals(35.70, pin.getPosition().latitude, 1e-9);
        assertEquals(51.40, pin.getPosition().longitude, 1e-9);
        assertEquals(35.70, map.getCameraPosition().target.latitude, 1e-9);

        // Back closes the overlay first, then the screen
        click(bio, R.id.imgBack);
        // The first Back only hides the overlay.
        assertEquals(View.GONE, bio.findViewById(R.id.llMap).getVisibility());
        assertTrue(!bio.isFinishing());
        click(bio, R.id.imgBack);
        assertTrue(bio.isFinishing());
    }

    @Test
    public void sizeIsRequiredExceptForCategoryFiveAndTheBasketMustNotBeEmpty() throws Exception {
        MenuActivity menu = open(1);
        // Buy with an empty basket shows a toast and starts nothing.
        click(menu, R.id.btnBuy);
        assertEquals(menu.getString(R.string.basket_empty), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(menu).getNextStartedActivity());

        click(menu, R.id.imgMenuHot);
        click(row(menu, 1), R.id.btn_add_to_cart);
        // The rejected add leaves the counter at zero.
        assertEquals(NO_SIZE, ShadowToast.getTextOfLatestToast());
        assertEquals("۰", text(menu, R.id.itemsInBasket));
        click(row(menu, 0), R.id.rdo_medium);
        click(row(menu, 0), R.id.btn_add_to_cart);
        click(row(menu, 1), R.id.rdo_large);
        click(row(menu, 1), R.id.btn_add_to_cart);
        // Two lines of one unit each.
        assertEquals("۲", text(menu, R.id.itemsInBasket));

        // the rows of another category ask for their own size again
        menu.onBackPressed();
        idle(1500);
        click(menu, R.id.imgMenuCold);
        // The cup offset when no size is chosen is 64 dp in pixels, e.g. 64 × 1.0 = 64 px at
        // density 1; the 0.5 px tolerance absorbs rounding.
        float down = 64 * menu.getResources().getDisplayMetrics().density;
        // The sizes chosen in the hot category do not carry over: in both cold rows every cup is
        // down and adding is refused.
        for (int i = 0; i < 2; i++) {
            for (int cup : new int[] {R.id.img_back_small_size, R.id.img_back_medium_size, R.id.img_back_large_size})
                assertEquals(down, row(menu, i).findViewById(cup).getTranslationY(), 0.5f);
            click(row(menu, i), R.id.btn_add_to_cart);
            assertEquals(NO_SIZE, ShadowToast.getTextOfLatestToast());
        }
        // The refused adds left the count unchanged.
        assertEquals("۲", text(menu, R.id.itemsInBasket));

        menu.onBackPressed();
        idle(1500);
        click(menu, R.id.imgMenuTea);
        assertEquals(2, list(menu).getAdapter().getItemCount());
        View tea = row(menu, 0);
        assertEquals("چای سیاه", text(tea, R.id.txt_name));
        // Tea rows have no cup picker, and the add below succeeds without a size.
        assertEquals(View.GONE, tea.findViewById(R.id.ll_cup).getVisibility());
        click(tea, R.id.btn_add_to_cart);
        // One more unit, for a total of 3.
        assertEquals("۳", text(menu, R.id.itemsInBasket));

        // the same item in another size is a line of its own
        menu.onBackPressed();
        idle(1500);
        click(menu, R.id.imgMenuHot);
        click(row(menu, 0), R.id.rdo_small);
        click(row(menu, 0), R.id.btn_add_to_cart);
        click(menu, R.id.btnBuy);
        ArrayList<BasketItemStruct> basket = (ArrayList<BasketItemStruct>)
                shadowOf(menu).getNextStartedActivity().getSerializableExtra("basket");
        assertEquals(4, basket.size());
        assertEquals("medium", basket.get(0).size);
        assertEquals(1, basket.get(0).count);
        assertEquals(basket.get(0).id, basket.get(3).id);
        assertEquals("small", basket.get(3).size);
    }

    @Test
    public void anEmptyCategoryKeepsTheGrid() throws Exception {
        // Cafe 2's food category is empty and its cake category has one item.
        MenuActivity menu = open(2);
        click(menu, R.id.imgMenuFood);
        // Opening an empty category only shows a toast.
        assertEquals(menu.getString(R.string.cart_item_category_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(gridShown(menu));
        click(menu, R.id.imgMenuCake);
        assertTrue(!gridShown(menu));
        assertEquals(1, list(menu).getAdapter().getItemCount());
        assertEquals("کیک هویج", text(row(menu, 0), R.id.txt_name));
    }

    @Test
    public void aCafeNotServingHidesBuyRefusesItemsAndDoesNotBlink() throws Exception {
        MenuActivity menu = open(3);
        // Cafe 3 is not serving, and its Buy button is gone.
        assertEquals(View.GONE, menu.findViewById(R.id.btnBuy).getVisibility());
        click(menu, R.id.imgMenuTea);
        click(row(menu, 0), R.id.btn_add_to_cart);
        // Adding is refused with a toast, and the counter stays at zero.
        assertEquals("در حال حاضر سرویس نمی پذیرد!", ShadowToast.getTextOfLatestToast());
        assertEquals("۰", text(menu, R.id.itemsInBasket));

        click(menu, R.id.btnCafeBio);
        ShowCafeBioActivity bio = Robolectric.buildActivity(ShowCafeBioActivity.class,
                shadowOf(menu).getNextStartedActivity()).setup().get();
        // INVISIBLE rather than GONE: no blink is shown.
        assertEquals(View.INVISIBLE, bio.findViewById(R.id.imgStatus).getVisibility());
        // without the location permission the overlay still shows the cafe's pin
        GoogleMap map = locationOverlay(bio);
        assertEquals(1, map.getMarkers().size());
        // lat is stored as a string in CafeStruct, so it is parsed before the camera is compared.
        assertEquals(Double.parseDouble(cafe(3).lat), map.getCameraPosition().target.latitude, 1e-9);
    }
}
