/*
 * Shows past orders as expandable cards, with order code, cafe name, total, date and a one-line
 * brief of the items. Whether a card is open is read from the rotation of its arrow image: 180
 * means collapsed and 0 means expanded. Expanding fills a nested FinalCheckAdapter with the
 * order's items, then sizes the inner RecyclerView once layout has run. Tapping a card's root view
 * passes its order to the fragment's listener.
 */
package ir.ixrirex.customers.adapters;

import android.animation.Animator;
import android.app.Activity;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.ixrirex.customers.R;
import ir.ixrirex.customers.fragments.OrdersHistoryFragment;
import ir.ixrirex.customers.structs.BasketItemStruct;
import ir.ixrirex.customers.structs.OrderStruct;
import ir.ixrirex.customers.utilities.FormatHelper;
import ir.ixrirex.customers.utilities.ScreenInfo;

import java.util.ArrayList;
import java.util.List;

public class OrdersHistoryAdapter extends RecyclerView.Adapter<OrdersHistoryAdapter.ViewHolder> {

    private final ArrayList<OrderStruct> mValues;
    private final OrdersHistoryFragment.OnOrderHistoryFragmentListener mListener;
    private Activity activity;
    private Typeface tf, tfBold;
    /**
     * Screen density read once at construction, used for the fallback row height in
     * setItemRecyclerHeight.
     */
    private float lcdDensity;

    public OrdersHistoryAdapter(ArrayList<OrderStruct> items, OrdersHistoryFragment.OnOrderHistoryFragmentListener listener, Activity activity) {
        mValues = items;
        mListener = listener;
        this.activity = activity;
        this.tf = Typeface.createFromAsset(activity.getAssets(), "fonts/medium.ttf");
        this.tfBold = Typeface.createFromAsset(activity.getAssets(), "fonts/bold.ttf");
        this.lcdDensity = ScreenInfo.screen(activity).density;
    }

    public void clear() {
        mValues.clear();
        notifyDataSetChanged();
    }

    public void addAll(List<OrderStruct> array) {
        mValues.addAll(array);
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_orders_history, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final OrderStruct order = mValues.get(position);
        holder.mItem = order;
        holder.txtIdOrder.setText(order.order_code);
        holder.txtCafeName.setText(order.cafe_name);
        holder.txtTotalPrice.setText(FormatHelper.toPersianNumberWithComma(order.total_price));
        holder.txtBriefOrder.setText(getBriefOrder(order.items));
        holder.txtDateOrder.setText(order.order_time);

        holder.btnCompleteOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        holder.recItems.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is optional; with a null listener a tap on the card does nothing.
                if (null != mListener) {
                    mListener.onListFragmentInteraction(holder.mItem);
                }
            }
        });

        // Holders are reused, so every bind first resets the card to its collapsed state. Without
        // this, a recycled card could show another order's open details.
        holder.llDetail.setVisibility(View.GONE);
        holder.imgShowMore.setRotation(180);
        holder.txtBriefOrder.setVisibility(View.VISIBLE);
        holder.txtBriefOrder.setAlpha(1);
        holder.llShowMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any rotation other than exactly 180 or 0, for example mid-animation, matches
                // neither branch, so such a click is ignored.
                if (holder.imgShowMore.getRotation() == 180) { // collapsed: expand the details
                    holder.imgShowMore.animate().rotation(0).setDuration(500);
                    holder.txtBriefOrder.animate().alpha(0).setDuration(500).setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // The brief is only hidden after its fade-out ends, so it stays in
                            // place while it fades.
                            holder.txtBriefOrder.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
                    holder.llDetail.setVisibility(View.VISIBLE);
                    // The nested adapter is created once per holder and refilled on later
                    // expansions. It therefore always shows the order currently bound, even after
                    // the holder has been reused.
                    if (holder.adapterFinalCheck == null) {
                        holder.adapterFinalCheck = new FinalCheckAdapter(order.items, activity);
                        holder.recItems.setAdapter(holder.adapterFinalCheck);
                    } else {
                        holder.adapterFinalCheck.clear();
                        holder.adapterFinalCheck.addAll(order.items);
                    }
                    // The nested posts wait until layout has run, so txtTotalPrice reports a real
                    // height before it is used as the row height for the inner list.
                    holder.recItems.post(new Runnable() {
                        @Override
                        public void run() {
                            holder.txtTotalPrice.post(new Runnable() {
                                @Override
                                public void run() {
                                    holder.recItems.getLayoutParams().height = setItemRecyclerHeight(order.items.size(), holder.txtTotalPrice.getHeight());
                                    holder.recItems.requestLayout();
                                }
                            });
                        }
                    });
                } else if (holder.imgShowMore.getRotation() == 0) {
                    holder.llDetail.setVisibility(View.GONE);
                    holder.imgShowMore.animate().rotation(180).setDuration(500);
                    holder.txtBriefOrder.setVisibility(View.VISIBLE);
                    // Clearing the listener stops the earlier end callback from hiding the brief
                    // again once it has faded back in.
                    holder.txtBriefOrder.animate().alpha(1).setDuration(500).setStartDelay(300).setListener(null);
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    // ============================================= OTHER METHODS ============================================= //

    private int setItemRecyclerHeight(int size, float itemHeight) {
        if (itemHeight == 0) {
            return (int) (size * (30 * lcdDensity));
        } else {
            return (int) (size * itemHeight);
        }
    }

    /**
     * Joins each item as name(count) followed by "| ", for example "Latte(2)| Tea(1)| ", ending in
     * a separator. An empty list gives an empty string.
     */
    private String getBriefOrder(ArrayList<BasketItemStruct> items) {
        String brief = "";
        for (int cnt = 0; cnt < items.size(); cnt++) {
            brief += items.get(cnt).name + "(" + items.get(cnt).count + ")| ";
        }
        return brief;
    }

    // ============================================= CLASSES & INTERFACES ============================================= //

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView txtIdOrder;
        public final TextView txtCafeName;
        public final TextView txtTotalPrice;
        public final TextView txtBriefOrder;
        public final TextView txtDateOrder;
        public final ImageView imgShowMore;
        public final Button btnReorder;
        public final Button btnCompleteOrder;
        public final RecyclerView recItems;
        public final LinearLayout llDetail;
        public final LinearLayout llShowMore;
        /**
         * The order last bound to this holder, read by the card click listener.
         */
        public OrderStruct mItem;
        public FinalCheckAdapter adapterFinalCheck;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            txtIdOrder = (TextView) view.findViewById(R.id.ro_txtIdOrder);
            txtCafeName = (TextView) view.findViewById(R.id.ro_txtCafeName);
            txtTotalPrice = (TextView) view.findViewById(R.id.ro_txtTotalPrice);
            txtBriefOrder = (TextView) view.findViewById(R.id.ro_txtBriefOrder);
            txtDateOrder = (TextView) view.findViewById(R.id.ro_txtDateOrder);
            imgShowMore = (ImageView) view.findViewById(R.id.ro_imgShowMore);
            btnReorder = (Button) view.findViewById(R.id.ro_btnReorder);
            btnCompleteOrder = (Button) view.findViewById(R.id.ro_btnCompleteOrder);
            recItems = (RecyclerView) view.findViewById(R.id.ro_recItems);
            llDetail = (LinearLayout) view.findViewById(R.id.ro_llDetail);
            llShowMore = (LinearLayout) view.findViewById(R.id.ro_llShowMore);
            txtIdOrder.setTypeface(tf);
            txtCafeName.setTypeface(tfBold);
            txtTotalPrice.setTypeface(tf);
            txtBriefOrder.setTypeface(tf);
            txtDateOrder.setTypeface(tf);
            btnReorder.setTypeface(tf);
            btnCompleteOrder.setTypeface(tf);
            // A single-column vertical staggered grid, so the nested items stack as a plain
            // vertical list.
            recItems.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL));
        }

        @Override
        public String toString() {
            // Adds the displayed order code to the default holder description.
            return super.toString() + " '" + txtIdOrder.getText() + "'";
        }
    }
}
