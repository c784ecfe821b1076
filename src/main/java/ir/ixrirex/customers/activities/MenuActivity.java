/*
 * Shows one cafe's menu and builds a basket from it. onStart reads the cafe from the launching
 * intent, requests the menu into arraySubTotal, and shows or hides the buy button by the cafe's
 * service_time. Tapping a category image filters arraySubTotal into arraySubFiltered, which backs
 * the recycler's adapter, and slides the category panel llMainMenu off screen; Back or the back
 * icon slides it in again, and a further Back leaves the screen. The adapter calls addToCart,
 * which merges items into arrayBasketItems and bumps the basketItems badge. buy hands the basket
 * to BuyActivity, and the basket it returns replaces the local one.
 */
package ir.ixrirex.customers.activities;

import android.animation.Animator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import ir.ixrirex.customers.R;
import ir.ixrirex.customers.adapters.SubMenuAdapter;
import ir.ixrirex.customers.structs.BasketItemStruct;
import ir.ixrirex.customers.structs.CafeStruct;
import ir.ixrirex.customers.structs.SubMenuStruct;
import ir.ixrirex.customers.utilities.FormatHelper;
import ir.ixrirex.customers.utilities.ScreenInfo;
import ir.ixrirex.customers.webServices.RetrofitWebServiceNew;

import java.util.ArrayList;

/**
 * Registered as the adapter's AddToCartListener in onCreate, so taps on items in the list land in
 * addToCart.
 */
public class MenuActivity extends AppCompatActivity implements SubMenuAdapter.AddToCartListener {
    RecyclerView recyclerSub;
    SubMenuAdapter adapterSub;
    /**
     * One entry per item id and size. Adding an item already present in that size raises its count
     * instead of adding a line.
     */
    ArrayList<BasketItemStruct> arrayBasketItems = new ArrayList<>();
    Button btnBuy;
    TextView itemsInBasket;
    ProgressBar prbLoading;

    ImageView imgBasket;
    LinearLayout llLoading;
    Typeface tf, tf2;
    ImageView imgBack, imgMenuHot, imgMenuCold, imgMenuIce, imgMenuTea, imgMenuCake, imgMenuFood;
    TextView txtTitleMenu;
    Activity activity;
    LinearLayout llMainMenu;

    ArrayList<Object> arrayMain = new ArrayList<>();
    /**
     * Backing list of adapterSub. onSelectCategory refills it in place, so the adapter keeps
     * holding the same list object.
     */
    ArrayList<SubMenuStruct> arraySubFiltered = new ArrayList<>();
    /**
     * Full menu for the cafe, handed to getMenu in onStart. onSelectCategory only reads from it.
     */
    ArrayList<SubMenuStruct> arraySubTotal = new ArrayList<>();

    /**
     * Badge total of units in the basket. calculateBasketItems raises it on each add, and
     * onActivityResult recomputes it from the line counts.
     */
    int basketItems = 0;
    String cafeName;
    Button btnCafeBio;
    /**
     * Read from the "cafe" extra in onStart. Its service_time gates both the buy button and
     * addToCart, and it is forwarded as-is to the bio screen.
     */
    CafeStruct cafeData;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);
        activity = this;

        if (tf == null) {
            tf = Typeface.createFromAsset(getAssets(), "fonts/medium.ttf");
            tf2 = Typeface.createFromAsset(getAssets(), "fonts/bold.ttf");
        }

        itemsInBasket = (TextView) findViewById(R.id.itemsInBasket);
        txtTitleMenu = (TextView) findViewById(R.id.txtTitleMenu);
        imgBack = (ImageView) findViewById(R.id.imgBack);
        imgBasket = (ImageView) findViewById(R.id.imgBasket);

        imgMenuHot = (ImageView) findViewById(R.id.imgMenuHot);
        imgMenuCold = (ImageView) findViewById(R.id.imgMenuCold);
        imgMenuIce = (ImageView) findViewById(R.id.imgMenuIce);
        imgMenuTea = (ImageView) findViewById(R.id.imgMenuTea);
        imgMenuCake = (ImageView) findViewById(R.id.imgMenuCake);
        imgMenuFood = (ImageView) findViewById(R.id.imgMenuFood);
        btnBuy = (Button) findViewById(R.id.btnBuy);
        btnCafeBio = (Button) findViewById(R.id.btnCafeBio);
        llLoading = (LinearLayout) findViewById(R.id.llLoading);
        llMainMenu = (LinearLayout) findViewById(R.id.llMainMenu);

        itemsInBasket.setTypeface(tf);

        txtTitleMenu.setTypeface(tf2);

        btnBuy.setTypeface(tf);
        btnCafeBio.setTypeface(tf);

        prbLoading = (ProgressBar) findViewById(R.id.prbLoading);


        adapterSub = new SubMenuAdapter(arraySubFiltered, this);
        recyclerSub = (RecyclerView) findViewById(R.id.recyclerSub);
        // A staggered grid with a single column lays the items out as one vertical list.
        StaggeredGridLayoutManager layoutManagerMenuSub = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        recyclerSub.setLayoutManager(layoutManagerMenuSub);
        recyclerSub.setAdapter(adapterSub);


        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishProcedure();
            }
        });
        imgBasket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buy();
            }
        });
        btnBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buy();
            }
        });

        // Each category image passes a fixed id that onSelectCategory compares with
        // SubMenuStruct.category_id. The ids do not follow the order of the images: imgMenuTea
        // passes 5 while imgMenuCake passes 3.
        imgMenuHot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSelectCategory(1);
            }
        });
        imgMenuCold.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSelectCategory(2);
            }
        });
        imgMenuTea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSelectCategory(5);
            }
        });
        imgMenuIce.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSelectCategory(6);
            }
        });
        imgMenuCake.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSelectCategory(3);
            }
        });
        imgMenuFood.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSelectCategory(4);
            }
        });

        btnCafeBio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MenuActivity.this, ShowCafeBioActivity.class);
                // Passes the same CafeStruct this screen received, under the same "cafe" key that
                // ShowCafeBioActivity reads.
                intent.putExtra("cafe", cafeData);
                startActivity(intent);
            }
        });

    }

    /**
     * Opens BuyActivity only when the basket has at least one line; otherwise a toast reports it
     * empty. Request code 1 is the one onActivityResult checks for.
     */
    void buy() {

        if (arrayBasketItems.size() > 0) {

            Intent intent = new Intent(activity, BuyActivity.class);
            intent.putExtra("basket", arrayBasketItems);
            // cafeId, userId and cafe_name are copied through from this activity's own launch
            // extras.
            intent.putExtra("cafeId", getIntent().getExtras().getInt("cafeId"));
            intent.putExtra("userId", getIntent().getExtras().getInt("userId"));
            intent.putExtra("cafe_name", getIntent().getExtras().getString("cafe_name"));
            startActivityForResult(intent, 1);
        } else {
            Toast.makeText(imgBasket.getContext(), R.string.basket_empty, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK from BuyActivity changes the basket. Any other result leaves the local
        // basket and badge untouched.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                arrayBasketItems.clear();
                // The returned list replaces the local one wholesale, so whatever basket
                // BuyActivity sends back becomes the basket here.
                arrayBasketItems.addAll((ArrayList<BasketItemStruct>) data.getExtras().getSerializable("basket"));
                basketItems = 0;
                // The badge counts units, not lines: two lines with counts 2 and 1 give
                // basketItems 3.
                for (int cnt = 0; cnt < arrayBasketItems.size(); cnt++) {
                    basketItems = arrayBasketItems.get(cnt).count + basketItems;
                }
                itemsInBasket.setText(FormatHelper.toPersianNumber("" + basketItems));
            }
        }
    }

    /**
     * Runs on every start, including coming back from BuyActivity or the bio screen. The cafe is
     * therefore reread and getMenu is called again each time.
     */
    public void onStart() {
        super.onStart();
        cafeData = (CafeStruct) getIntent().getExtras().getSerializable("cafe");
        // llLoading is handed over along with arraySubTotal, the list that onSelectCategory later
        // filters.
        RetrofitWebServiceNew.getMenu(getIntent().getExtras().getInt("cafeId"), arraySubTotal, this, llLoading);
        cafeName = getIntent().getExtras().getString("cafe_name");
        txtTitleMenu.setText(cafeName);

        // A service_time of 0 hides the buy button. addToCart refuses items under the same
        // condition.
        if (cafeData.service_time == 0) {
            btnBuy.setVisibility(View.GONE);
        } else {
            btnBuy.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Called by the adapter with the tapped item, whose selectedSizeId becomes the basket line's
     * size.
     */
    public void addToCart(final SubMenuStruct item) {
        if (cafeData.service_time != 0) { // cafe is currently accepting orders

            Toast.makeText(this, item.name + " به سبد خرید افزوده شد. ", Toast.LENGTH_SHORT).show();

            boolean hasMatch = false;
            // Matching is by id and size, so a later add with a different selected size gets a
            // line of its own.
            for (int cnt = 0; cnt < arrayBasketItems.size(); cnt++) {
                // TextUtils.equals treats two null sizes as equal, so items without a selected
                // size still merge into one line.
                if (arrayBasketItems.get(cnt).id == item.id && TextUtils.equals(arrayBasketItems.get(cnt).size, item.selectedSizeId)) {
                    arrayBasketItems.get(cnt).count++;
                    hasMatch = true;
                }
            }
            if (!hasMatch) {
                BasketItemStruct temp = new BasketItemStruct();
                temp.id = item.id;
                temp.name = item.name;
                temp.price = item.price;
                temp.size = item.selectedSizeId;
                temp.count = 1;
                arrayBasketItems.add(temp);
            }
            // The badge is set from calculateBasketItems, which adds one unit. For example, a
            // badge of 3 becomes 4 whether the item merged into a line or started a new one.
            itemsInBasket.setText(FormatHelper.toPersianNumber("" + calculateBasketItems()));

            // Pulse: the badge grows to 110% over 400 ms, then onAnimationEnd shrinks it back over
            // another 400 ms.
            itemsInBasket.animate()
                    .scaleX(1.1f)
                    .scaleY(1.1f)
                    .setDuration(400)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            // Setting the listener to null on the shrink step stops this listener
                            // from firing again when the shrink ends, which would start another
                            // grow and loop.
                            itemsInBasket.animate()
                                    .scaleX(1f)
                                    .scaleY(1f)
                                    .setDuration(400)
                                    .setListener(null);
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    });
        } else {
            Toast.makeText(this, "در حال حاضر سرویس نمی پذیرد!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Counts one more unit and returns the new total as text. It is only correct because each
     * addToCart call adds exactly one unit.
     */
    private String calculateBasketItems() {
        basketItems++;
        return basketItems + "";
    }

    /**
     * Shows only the items whose category_id equals id. When nothing matches, a toast is shown and
     * the current list and main panel stay as they are.
     */
    public void onSelectCategory(int id) {
        ArrayList<SubMenuStruct> tempArraySubFiltered = new ArrayList<>();
        adapterSub.clearLastItem();

        llLoading.setVisibility(View.VISIBLE);
        for (int cnt = 0; cnt < arraySubTotal.size(); cnt++) {
            SubMenuStruct temp = arraySubTotal.get(cnt);
            if (temp.category_id == id) {
                tempArraySubFiltered.add(temp);
            }
        }
        if (tempArraySubFiltered.size() > 0) {
            // Slides the category panel right by the screen width while fading it to 0.1 alpha.
            // The listener hides the panel once the slide ends, and finishProcedure checks that
            // GONE state.
            llMainMenu.animate()
                    .alpha(0.1f)
                    .translationX(ScreenInfo.screen(this).widthPixels)
                    .setDuration(400)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            llMainMenu.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
            arraySubFiltered.clear();
            adapterSub.notifyDataSetChanged();
            arraySubFiltered.addAll(tempArraySubFiltered);
        } else {
            Toast.makeText(this, R.string.cart_item_category_empty, Toast.LENGTH_SHORT).show();
        }

        adapterSub.notifyDataSetChanged();
        llLoading.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        finishProcedure();
    }

    /**
     * Shared by onBackPressed and the back icon. While the category panel is showing, the screen
     * closes; otherwise the panel comes back and the screen stays.
     */
    void finishProcedure() {
        if (llMainMenu.getVisibility() == View.VISIBLE) {
            super.onBackPressed();
            finish();
        } else {
            // Visibility is restored first, because the slide-out left the panel GONE and the
            // slide-in would not be seen.
            llMainMenu.setVisibility(View.VISIBLE);
            // Setting the listener to null drops the slide-out listener, which would otherwise set
            // the panel GONE again when this slide-in ends.
            llMainMenu.animate()
                    .translationX(0)
                    .alpha(1f)
                    .setDuration(400)
                    .setListener(null);

        }
    }

}
