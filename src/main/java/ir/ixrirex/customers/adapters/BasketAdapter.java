/*
 * Shows the shopping basket as a list, one row per BasketItemStruct, with a size suffix, unit
 * price, line total and count. The plus and minus buttons change the item's count in place and
 * redraw only that row's count and total. The delete area removes the item from the shared list.
 * After each of the three changes the hosting activity is told through OnOrderChangeListener, so
 * it can recompute whatever depends on the basket. The list is the caller's own ArrayList, so
 * every change here is visible to the caller too.
 */
package ir.ixrirex.customers.adapters;

import android.app.Activity;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.ixrirex.customers.R;
import ir.ixrirex.customers.structs.BasketItemStruct;
import ir.ixrirex.customers.utilities.FormatHelper;

import java.util.ArrayList;

public class BasketAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<BasketItemStruct> mDataset;
    Activity currentActivity;

    /**
     * Finds the row by the item's position in the list and removes both the entry and the
     * displayed row, so the two stay in step. notifyItemRemoved lets the RecyclerView animate just
     * that row instead of rebinding everything.
     */
    public void remove(BasketItemStruct item) {
        int position = mDataset.indexOf(item);
        mDataset.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Implemented by the hosting activity and called with the affected item after every count
     * change or deletion.
     */
    public interface OnOrderChangeListener {
        public void onOrderChanged(BasketItemStruct item);
    }


    OnOrderChangeListener mListener;

    public BasketAdapter(ArrayList<BasketItemStruct> myDataset, Activity activity) {
        mDataset = myDataset;
        currentActivity = activity;
        // The activity must implement OnOrderChangeListener, otherwise this cast throws
        // ClassCastException when the adapter is built.
        mListener = (OnOrderChangeListener) activity;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolderItems(LayoutInflater.from(parent.getContext()).inflate(R.layout.items_basket, parent, false));

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final ViewHolderItems holder = (ViewHolderItems) viewHolder;
        final BasketItemStruct item = mDataset.get(position);
        // Picks a size suffix from one of three string resources for the values "small", "medium"
        // and "large". A null size or any other value leaves it empty, so only the name is shown.
        String size = "";
        if (item.size != null) {
            if (item.size.equals("small")) {
                size = currentActivity.getResources().getString(R.string.mlt);
            } else if (item.size.equals("medium")) {
                size = currentActivity.getResources().getString(R.string.mtwst);
            } else if (item.size.equals("large")) {
                size = currentActivity.getResources().getString(R.string.bzrg);
            }
        }
        holder.txtName.setText(item.name + size);
        holder.txtPrice.setText(item.price + " " + currentActivity.getResources().getString(R.string.tmn));
        // The line total is price times count, formatted with grouping commas; for example a price
        // of 25000 and a count of 3 give 75000.
        holder.txtTotalPrice.setText(currentActivity.getResources().getString(R.string.totalPrice) + FormatHelper.toPersianNumberWithComma("" + item.price * item.count) + " " + currentActivity.getResources().getString(R.string.tmn));
        holder.txtCount.setText(FormatHelper.toPersianNumber("" + item.count) + currentActivity.getResources().getString(R.string.bar));
        holder.imgMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Decrementing stops at 1, so the minus button never brings a count to zero;
                // removing an item is left to the delete area. At a count of 1 nothing changes and
                // the listener is not called.
                if (item.count > 1) {
                    item.count -= 1;
                    holder.txtCount.setText(FormatHelper.toPersianNumber("" + item.count) + currentActivity.getString(R.string.bar));
                    holder.txtTotalPrice.setText(currentActivity.getString(R.string.totalPrice) + FormatHelper.toPersianNumberWithComma("" + item.price * item.count) + " " + currentActivity.getString(R.string.tmn));
                    mListener.onOrderChanged(item);

                }
            }
        });
        holder.imgPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Incrementing has no upper bound. Only the count and total views are rewritten
                // here rather than rebinding the whole row.
                item.count += 1;
                holder.txtCount.setText(FormatHelper.toPersianNumber("" + item.count) + currentActivity.getString(R.string.bar));
                holder.txtTotalPrice.setText(currentActivity.getString(R.string.totalPrice) + FormatHelper.toPersianNumberWithComma("" + item.price * item.count) + " " + currentActivity.getString(R.string.tmn));
                mListener.onOrderChanged(item);
            }
        });
        holder.llDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The item is removed first, so when the listener runs the list no longer holds
                // it.
                remove(item);
                mListener.onOrderChanged(item);
            }
        });

    }


    @Override
    public int getItemCount() {
        return mDataset.size();
    }


    public class ViewHolderItems extends RecyclerView.ViewHolder {
        public TextView txtName, txtCount, txtDelete, txtPrice, txtTotalPrice;
        public ImageView imgPlus, imgMinus;
        Typeface tf;
        public LinearLayout llDelete;

        public ViewHolderItems(View itemView) {
            super(itemView);
            // Each holder loads its own Typeface from assets and applies it to the five text
            // views.
            tf = Typeface.createFromAsset(currentActivity.getAssets(), "fonts/medium.ttf");
            txtName = (TextView) itemView.findViewById(R.id.txtName);
            txtPrice = (TextView) itemView.findViewById(R.id.txtPrice);
            txtTotalPrice = (TextView) itemView.findViewById(R.id.txtTotalPrice);
            txtCount = (TextView) itemView.findViewById(R.id.txtCount);
            txtDelete = (TextView) itemView.findViewById(R.id.txtDelete);
            imgPlus = (ImageView) itemView.findViewById(R.id.imgPlus);
            imgMinus = (ImageView) itemView.findViewById(R.id.imgMinus);
            llDelete = (LinearLayout) itemView.findViewById(R.id.llDelete);
            txtName.setTypeface(tf);
            txtPrice.setTypeface(tf);
            txtDelete.setTypeface(tf);
            txtCount.setTypeface(tf);
            txtTotalPrice.setTypeface(tf);
        }
    }


}
