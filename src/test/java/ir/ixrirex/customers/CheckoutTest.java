/*
 * Opens BuyActivity with a basket in its intent extras and steps it through its panels by clicks,
 * arc touches and back presses, letting two seconds of main-looper time pass after each so delayed
 * and posted work has run. Rows are read from the RecyclerViews after settling, totals from the
 * text beside the basket, and each payment is checked against the orders the test server recorded.
 * start keeps the ActivityController so a test can take one activity through pause, stop and
 * destroy and then open another.
 */
package ir.ixrirex.customers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cafeservice.CafeServer;

import ir.ixrirex.customers.activities.BuyActivity;
import ir.ixrirex.customers.application.Ap;
import ir.ixrirex.customers.structs.BasketItemStruct;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Checkout (basket, comment, delivery time, final check, pay) in BuyActivity. */
public class CheckoutTest extends ServerTestBase {
    /**
     * Kept from the latest start so a test can drive that activity's later lifecycle steps.
     */
    private ActivityController<BuyActivity> controller;

    private static BasketItemStruct item(int id, String name, int price, int count) {
        BasketItemStruct item = new BasketItemStruct();
        item.id = id;
        item.name = name;
        item.price = price;
        item.count = count;
        // Size is set to an empty string so it is never null.
        item.size = "";
        return item;
    }

    /** Starts BuyActivity with the extras MenuActivity.buy puts (no basket when items is empty). */
    private BuyActivity start(int cafeId, BasketItemStruct... items) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BuyActivity.class);
        // With no items the basket extra is left out altogether, which is how the restored-basket
        // test starts.
        if (items.length > 0) {
            ArrayList<BasketItemStruct> basket = new ArrayList<>();
            for (BasketItemStruct item : items)
                basket.add(item);
            intent.putExtra("basket", basket);
        }
        intent.putExtra("cafeId", cafeId);
        intent.putExtra("userId", 1);
        intent.putExtra("cafe_name", "کافه نارنج");
        // setup runs create, start and resume, so the basket is on screen when this returns.
        controller = Robolectric.buildActivity(BuyActivity.class, intent).setup();
        return controller.get();
    }

    private static void settle() {
        // idleFor advances the paused looper clock by two seconds, running every delayed task due
        // in that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** The basket's total (the rows hold views of the same id). */
    private static String total(Activity a) {
        // Child 1 of llBasket holds the total; for 45,000 x 2 plus 85,000 it reads 175,000 in
        // Persian digits with commas.
        return ((TextView) ((ViewGroup) a.findViewById(R.id.llBasket)).getChildAt(1)).getText().toString();
    }

    private static View row(Activity a, int recyclerId, int position) {
        settle();
        // findViewHolderForAdapterPosition gives null for a row not yet laid out, so the settle
        // before it is needed.
        return ((RecyclerView) a.findViewById(recyclerId)).findViewHolderForAdapterPosition(position).itemView;
    }

    private static int rows(Activity a, int recyclerId) {
        settle();
        return ((RecyclerView) a.findViewById(recyclerId)).getChildCount();
    }

    private static void click(View parent, int id) {
        parent.findViewById(id).performClick();
        settle();
    }

    private static void click(Activity a, int id) {
        click(a.getWindow().getDecorView(), id);
    }

    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Touches the delivery arc at a clock angle (0 at 12 o'clock) and returns the minutes shown. */
    private static String touchArc(Activity a, double degrees) {
        View arc = a.findViewById(R.id.seekArcDelivery);
        // The touch lands on a circle whose radius is a third of the view's width, around its
        // centre.
        float r = arc.getWidth() / 3f;
        // Sine for x and minus cosine for y put 0 degrees at the top and turn clockwise: 90 is
        // right, 180 bottom, 270 left.
        float x = arc.getWidth() / 2f + r * (float) Math.sin(Math.toRadians(degrees));
        float y = arc.getHeight() / 2f - r * (float) Math.cos(Math.toRadians(degrees));
        // A down and an up at the same point make one tap on the arc.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            long now = SystemClock.uptimeMillis();
            arc.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        }
        return text(a, R.id.txtDeliveryTime);
    }

    private static void pay(Activity a) throws Exception {
        a.findViewById(R.id.btnPayment).performClick();
        // The payment has ended once the progress bar hides again, whether the server accepted or
        // refused it.
        waitFor(() -> a.findViewById(R.id.prbPayment).getVisibility() == View.GONE);
    }

    @Test
    public void basketIsWalkedThroughEditedAndPaid() throws Exception {
        // The account is stored before the screen starts.
        logIn(RuntimeEnvironment.getApplication());
        BuyActivity a = start(1, item(101, "اسپرسو", 45000, 2), item(106, "چیزکیک", 85000, 1));
        assertEquals("کافه نارنج", text(a, R.id.txtTitleBuy));
        assertEquals(2, rows(a, R.id.recyclerMain));
        assertEquals("اسپرسو", text(row(a, R.id.recyclerMain, 0), R.id.txtName));
        assertTrue(text(row(a, R.id.recyclerMain, 0), R.id.txtTotalPrice).contains("۹۰,۰۰۰"));
        // 90,000 for two espressos plus 85,000 for one cake.
        assertEquals("۱۷۵,۰۰۰ تومان", total(a));

        click(a, R.id.btnRegister);
        assertTrue(shown(a, R.id.llComment) && !shown(a, R.id.llBasket));
        ((EditText) a.findViewById(R.id.edtCustomerComment)).setText("بدون شکر");
        click(a, R.id.btnComment);
        assertTrue(shown(a, R.id.llDeliveryTime) && !shown(a, R.id.llComment));
        // A touch at 9 o'clock, three quarters of the way round, gives 45 minutes.
        assertEquals("45", touchArc(a, 270));
        click(a, R.id.btnDelivery);
        assertTrue(shown(a, R.id.llFinalCheck) && !shown(a, R.id.llDeliveryTime));
        assertEquals(2, rows(a, R.id.recFinalCheck));
        // Back steps through the panels in reverse, one per press, without finishing the activity.
        int[] backTo = {R.id.llDeliveryTime, R.id.llComment, R.id.llBasket};
        for (int panel : backTo) {
            a.onBackPressed();
            settle();
            assertTrue(shown(a, panel) && !shown(a, R.id.llFinalCheck));
        }

        // The cake goes to two: 2 x 85,000 = 170,000, so the total becomes 90,000 + 170,000 =
        // 260,000.
        click(row(a, R.id.recyclerMain, 1), R.id.imgPlus);
        assertTrue(text(row(a, R.id.recyclerMain, 1), R.id.txtTotalPrice).contains("۱۷۰,۰۰۰"));
        assertEquals("۲۶۰,۰۰۰ تومان", total(a));
        click(row(a, R.id.recyclerMain, 0), R.id.imgMinus);
        click(row(a, R.id.recyclerMain, 0), R.id.imgMinus);
        // Two minus taps on the espresso row give 45,000 + 170,000 = 215,000, so the count stops
        // at one instead of reaching zero.
        assertEquals("۲۱۵,۰۰۰ تومان", total(a));
        click(row(a, R.id.recyclerMain, 0), R.id.llDelete);
        assertEquals(1, rows(a, R.id.recyclerMain));
        // Deleting the espresso row leaves only the two cakes.
        assertEquals("۱۷۰,۰۰۰ تومان", total(a));

        click(a, R.id.btnRegister);
        click(a, R.id.btnComment);
        click(a, R.id.btnDelivery);
        assertEquals(1, rows(a, R.id.recFinalCheck));
        // The final check lists the one remaining row with its count of two.
        assertEquals("X ۲", text(row(a, R.id.recFinalCheck, 0), R.id.txtCount));
        assertEquals("۱۷۰,۰۰۰ تومان", text(a, R.id.txtPriceToPay));
        // The recorded order carries the comment, the 45 minutes from the arc and only item 106,
        // twice.
        pay(a);
        CafeServer.Order order = server.orders().get(0);
        assertEquals(1, order.userId);
        assertEquals(1, order.cafeId);
        assertEquals(170000, order.totalPrice);
        assertEquals(45, order.deliveryTime);
        assertEquals("بدون شکر", order.comment);
        assertEquals("[106x2]", order.items.toString());
        Intent page = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The payment page opens as a view intent at a path ending with the order's code.
        assertTrue(page.getDataString().endsWith("payment/" + order.code));

        // Paying does not close the screen: back still walks the panels.
        for (int panel : backTo) {
            a.onBackPressed();
            settle();
            assertTrue(shown(a, panel) && !a.isFinishing());
        }
        // The fourth press finishes with RESULT_OK and hands the edited basket and the cafe id
        // back to the caller.
        a.onBackPressed();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        ArrayList<BasketItemStruct> back = (ArrayList<BasketItemStruct>) shadowOf(a).getResultIntent().getSerializableExtra("basket");
        assertEquals(1, back.size());
        assertEquals(2, back.get(0).count);
        assertEquals(1, shadowOf(a).getResultIntent().getIntExtra("cafeId", 0));
    }

    @Test
    public void arcGivesMinutesFromFiveToSixtyInStepsOfFive() {
        // Phone and password are written to the preferences directly; this test makes no payment.
        Ap.prefs.edit().putString("ir.ixrirex.customers.userPhone", "09120000001")
                .putString("ir.ixrirex.customers.userPass", "secret123").commit();
        BuyActivity a = start(1, item(101, "اسپرسو", 45000, 1));
        click(a, R.id.btnRegister);
        click(a, R.id.btnComment);
        assertEquals("15", touchArc(a, 90));   // progress 18: 14 minutes, rounded up
        assertEquals("30", touchArc(a, 180));
        // 359 degrees, just short of the top, reaches the 60-minute end.
        assertEquals("60", touchArc(a, 359));
        assertEquals("5", touchArc(a, 25));     // the gap just past 12 o'clock is the start
        int last = 5;
        // Sweeping clockwise in 4-degree steps, the minutes never drop, stay at most 60 and are
        // always multiples of 5.
        for (int degrees = 30; degrees < 360; degrees += 4) {
            int minutes = Integer.parseInt(touchArc(a, degrees));
            assertTrue(minutes >= last && minutes <= 60 && minutes % 5 == 0);
            last = minutes;
        }
    }

    @Test
    public void serverRefusalsShowTheirToasts() throws Exception {
        logIn(RuntimeEnvironment.getApplication());
        // Cafe 99 is not one the server knows.
        BuyActivity a = start(99, item(101, "اسپرسو", 45000, 1));
        pay(a);
        assertEquals(a.getString(R.string.noCoffeeShopFound), ShadowToast.getTextOfLatestToast());
        // Item 999 does not exist at cafe 1.
        a = start(1, item(999, "اسپرسو", 45000, 1));
        pay(a);
        assertEquals(a.getString(R.string.noItem), ShadowToast.getTextOfLatestToast());
        // The espresso is sent at 40,000 instead of 45,000, so the basket's total disagrees with
        // the server's price.
        a = start(1, item(101, "اسپرسو", 40000, 1));
        pay(a);
        assertEquals(a.getString(R.string.incorrectTotalPrice), ShadowToast.getTextOfLatestToast());
        // None of the refused payments made an order.
        assertEquals(0, server.orders().size());
    }

    @Test
    public void basketLeftOnPauseComesBackWhenStartedWithoutOne() throws Exception {
        logIn(RuntimeEnvironment.getApplication());
        BuyActivity first = start(1, item(101, "اسپرسو", 45000, 2), item(106, "کیک \"ویژه\"", 85000, 1));
        click(row(first, R.id.recyclerMain, 1), R.id.imgPlus);
        // Tearing the first activity down leaves its edited basket, with the cake at two, for the
        // next start.
        controller.pause().stop().destroy();

        // Started without a basket extra, it shows the basket left by the previous one.
        BuyActivity a = start(1);
        assertEquals(2, rows(a, R.id.recyclerMain));
        // A name containing quotes comes back unchanged.
        assertEquals("کیک \"ویژه\"", text(row(a, R.id.recyclerMain, 1), R.id.txtName));
        assertEquals("۲۶۰,۰۰۰ تومان", total(a));
        pay(a);
        // The order holds the restored counts.
        assertEquals("[101x2, 106x2]", server.orders().get(0).items.toString());
    }
}
