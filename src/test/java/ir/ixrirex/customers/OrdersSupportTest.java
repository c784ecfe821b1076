/*
 * Robolectric tests for the order-history and support screens, reached through MainActivity's
 * navigation drawer or through an app-scheme link. drawerItem opens the drawer, fires a menu item
 * and returns the view of the fragment that then sits in R.id.content, which shown reads. order
 * places orders through RetrofitWebServiceNew.setOrder and waits until the server has recorded one
 * more, so the history screen has data to load. The history tests with orders log in first; the
 * link test runs without a session and gets the server's message instead.
 */
package ir.ixrirex.customers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import cafeservice.CafeServer;
import ir.ixrirex.customers.activities.MainActivity;
import ir.ixrirex.customers.application.Ap;
import ir.ixrirex.customers.fragments.OrdersHistoryFragment;
import ir.ixrirex.customers.fragments.SupportFragment;
import ir.ixrirex.customers.structs.BasketItemStruct;
import ir.ixrirex.customers.webServices.RetrofitWebServiceNew;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Order history from the drawer and from a link, and support. */
public class OrdersSupportTest extends ServerTestBase {

    private static View drawerItem(MainActivity main, int id) {
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        NavigationView nav = (NavigationView) main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(id, 0);
        idle(100);
        shadowOf(main).clearNextStartedActivities(); // the location permission request
        // If no fragment is shown, shown returns null and this line throws.
        return shown(main).getView();
    }

    private static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /**
     * idCount holds id and count pairs; for example, order(main, 150000, 102, 1, 106, 1) builds
     * items 102×1 and 106×1, and an odd length reads past the array. total is sent as given, not
     * computed from the items.
     */
    private void order(MainActivity main, int total, int... idCount) throws Exception {
        ArrayList<BasketItemStruct> items = new ArrayList<>();
        for (int i = 0; i < idCount.length; i += 2) {
            BasketItemStruct item = new BasketItemStruct();
            item.id = idCount[i];
            item.count = idCount[i + 1];
            items.add(item);
        }
        // The count is taken before the call, so the wait covers exactly this order.
        int before = server.orders().size();
        RetrofitWebServiceNew.setOrder(1, 1, 30, "", items, total, new ProgressBar(main), main);
        waitFor(() -> server.orders().size() == before + 1);
    }

    @Test
    public void drawerOrdersListsPlacedOrdersAndRowsExpandAndCollapse() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        logIn(main);
        // Two orders: 90000 for espresso ×2, then 150000 for two different items.
        order(main, 90000, 101, 2);
        order(main, 150000, 102, 1, 106, 1);

        View list = drawerItem(main, R.id.nav_orders);
        RecyclerView rv = (RecyclerView) list.findViewById(R.id.order_history_rclrvw);
        // Both orders must be laid out as rows before they are read.
        waitFor(() -> rv.getChildCount() == 2);
        assertEquals(View.GONE, list.findViewById(R.id.ll_order_history_empty_list).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.prb_order_history_loading).getVisibility());

        // The second order placed is the newest, and the list shows it first.
        CafeServer.Order newest = server.orders().get(1);
        View row = rv.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(newest.code, text(row, R.id.ro_txtIdOrder));
        assertEquals("کافه نارنج", text(row, R.id.ro_txtCafeName));
        // 150000 is shown with digit grouping and Persian digits and, unlike menu prices, without
        // a currency word.
        assertEquals("۱۵۰,۰۰۰", text(row, R.id.ro_txtTotalPrice));
        assertEquals(newest.time, text(row, R.id.ro_txtDateOrder));
        // The brief lists each item as name(count) followed by "| ", including after the last one.
        assertEquals("کاپوچینو(1)| چیزکیک(1)| ", text(row, R.id.ro_txtBriefOrder));
        View older = rv.findViewHolderForAdapterPosition(1).itemView;
        assertEquals(server.orders().get(0).code, text(older, R.id.ro_txtIdOrder));
        assertEquals("۹۰,۰۰۰", text(older, R.id.ro_txtTotalPrice));
        assertEquals("اسپرسو(2)| ", text(older, R.id.ro_txtBriefOrder));

        View detail = row.findViewById(R.id.ro_llDetail);
        View brief = row.findViewById(R.id.ro_txtBriefOrder);
        RecyclerView items = (RecyclerView) row.findViewById(R.id.ro_recItems);
        assertEquals(View.GONE, detail.getVisibility());
        // Expanding shows the detail list, hides the brief and turns the arrow to 0°.
        row.findViewById(R.id.ro_llShowMore).performClick();
        idle(800);
        assertEquals(View.VISIBLE, detail.getVisibility());
        assertEquals(View.INVISIBLE, brief.getVisibility());
        assertEquals(0f, row.findViewById(R.id.ro_imgShowMore).getRotation(), 0f);
        assertEquals(2, items.getChildCount());
        assertEquals("کاپوچینو", text(items.getChildAt(0), R.id.txtName));
        assertEquals("X ۱", text(items.getChildAt(0), R.id.txtCount));
        assertEquals("چیزکیک", text(items.getChildAt(1), R.id.txtName));

        // Collapsing restores the brief at full alpha and turns the arrow to 180°.
        row.findViewById(R.id.ro_llShowMore).performClick();
        idle(1000);
        assertEquals(View.GONE, detail.getVisibility());
        assertEquals(View.VISIBLE, brief.getVisibility());
        assertEquals(1f, brief.getAlpha(), 0f);
        assertEquals(180f, row.findViewById(R.id.ro_imgShowMore).getRotation(), 0f);

        row.findViewById(R.id.ro_llShowMore).performClick(); // again: the nested list is reloaded
        idle(800);
        assertEquals(View.VISIBLE, detail.getVisibility());
        assertEquals(2, items.getAdapter().getItemCount());
        assertEquals("چیزکیک", text(items.getChildAt(1), R.id.txtName));

        // rebound rows start collapsed with their summary shown
        rv.getAdapter().notifyDataSetChanged();
        // Rebinding both rows must reset them to the collapsed state.
        idle(100);
        for (int i = 0; i < 2; i++) {
            View rebound = rv.findViewHolderForAdapterPosition(i).itemView;
            assertEquals(View.GONE, rebound.findViewById(R.id.ro_llDetail).getVisibility());
            assertEquals(View.VISIBLE, rebound.findViewById(R.id.ro_txtBriefOrder).getVisibility());
            assertEquals(1f, rebound.findViewById(R.id.ro_txtBriefOrder).getAlpha(), 0f);
        }
    }

    @Test
    public void linkWithTheAppSchemeOpensOrderHistoryWhichShowsTheServersMessageWithoutSession() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("ixrirexcustomers://orders"));
        link.addCategory(Intent.CATEGORY_BROWSABLE);
        // The manifest must route a browsable VIEW intent with this scheme to MainActivity.
        assertEquals(MainActivity.class.getName(),
                Ap.context.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        // Started from the link with no logIn, so the history call runs without a session.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        idle(100);
        assertTrue(shown(main) instanceof OrdersHistoryFragment);
        View list = shown(main).getView();
        // Without a session the server's message is shown as a toast.
        waitFor(() -> "ابتدا وارد حساب کاربری شوید".equals(ShadowToast.getTextOfLatestToast()));
        // Neither the empty notice nor the spinner stays, so a missing session is not shown as an
        // empty history.
        assertEquals(View.GONE, list.findViewById(R.id.ll_order_history_empty_list).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.prb_order_history_loading).getVisibility());
    }

    @Test
    public void userWithoutOrdersSeesTheEmptyListNotice() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The user logs in but places no orders.
        logIn(main);
        View list = drawerItem(main, R.id.nav_orders);
        View empty = list.findViewById(R.id.ll_order_history_empty_list);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(0, ((RecyclerView) list.findViewById(R.id.order_history_rclrvw)).getAdapter().getItemCount());
    }

    @Test
    public void supportProblemWithTextMakesEmailToSupport() throws Exception {
        // The phone number is saved under this preference key before the activity starts, and it
        // ends up in the mail body.
        Ap.prefs.edit().putString("ir.ixrirex.customers.userPhone", "09120000001").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View support = drawerItem(main, R.id.nav_support);
        assertTrue(shown(main) instanceof SupportFragment);
        View send = support.findViewById(R.id.btn_submit_customer_problem);
        // Send stays hidden until a kind of problem is picked.
        assertEquals(View.GONE, send.getVisibility());
        support.findViewById(R.id.rdo_btn_cafe_problem).performClick();
        assertEquals(View.VISIBLE, send.getVisibility());
        ((EditText) support.findViewById(R.id.edtTxtCustomerProblem)).setText("سرد");
        send.performClick();

        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // A bare mailto with no address; the recipient travels in EXTRA_EMAIL.
        assertEquals("mailto:", mail.getDataString());
        assertEquals("support@shop.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Cafe Problem", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body is the typed text, a blank line, then the stored phone number.
        assertEquals("سرد\n\n09120000001", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void supportRefusesShortTextAndDirectCallOpensTheDialer() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View support = drawerItem(main, R.id.nav_support);
        View send = support.findViewById(R.id.btn_submit_customer_problem);
        View call = support.findViewById(R.id.btn_direct_call);

        support.findViewById(R.id.rdo_btn_app_problem).performClick();
        ((EditText) support.findViewById(R.id.edtTxtCustomerProblem)).setText("ab");
        // Two characters are refused with a toast, and no mail is started.
        send.performClick();
        assertEquals("همین؟! توضیحی چیزی؟!...", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(main).getNextStartedActivity());

        // Direct call shows the call button and hides send.
        support.findViewById(R.id.rdo_btn_direct_call).performClick();
        assertEquals(View.VISIBLE, call.getVisibility());
        assertEquals(View.GONE, send.getVisibility());
        call.performClick();
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        // Only the tel scheme is checked, not the number.
        assertEquals("tel", dial.getData().getScheme());

        // Picking order problem swaps the two buttons back.
        support.findViewById(R.id.rdo_btn_order_problem).performClick();
        assertEquals(View.VISIBLE, send.getVisibility());
        assertEquals(View.GONE, call.getVisibility());
    }
}
