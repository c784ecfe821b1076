/*
 * Shows the items of one order read-only, as a summary, with name and size suffix, unit price,
 * line total and a count marked "X". It does not change the items. OrdersHistoryAdapter creates
 * one of these for each expanded order row and refills it with clear followed by addAll. Every
 * number is converted with FormatHelper before display.
 */
package ir.ixrirex.customers.adapters;

import android.app.Activity;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ir.ixrirex.customers.R;
import ir.ixrirex.customers.customLog.Log;
import ir.ixrirex.customers.structs.BasketItemStruct;
import ir.ixrirex.customers.utilities.FormatHelper;

import java.util.ArrayList;

public class FinalCheckAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<BasketItemStruct> mDataset;
    Activity currentActivity;

    /**
     * Swaps in a new empty list instead of emptying the current one. This leaves the list passed
     * in untouched, and that matters because OrdersHistoryAdapter passes the order's own item list
     * both here and to the following addAll call.
     */
    public void clear() {
        mDataset = new ArrayList<>();
        notifyDataSetChanged();
    }

    /**
     * Appends to whatever list is current, which after clear is the fresh list rather than the
     * caller's.
     */
    public void addAll(ArrayList<BasketItemStruct> array) {
        mDataset.addAll(array);
        notifyDataSetChanged();
    }


    public FinalCheckAdapter(ArrayList<BasketItemStruct> myDataset, Activity activity) {
        mDataset = myDataset;
        currentActivity = activity;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolderItems(LayoutInflater.from(parent.getContext()).inflate(R.layout.items_finalcheck, parent, false));

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final ViewHolderItems holder = (ViewHolderItems) viewHolder;
        BasketItemStruct item = mDataset.get(position);
        String size = "";
        // Picks a fixed parenthesized label for each of the three size values; a null or unknown
        // size adds nothing to the name.
        if (item.size == null) {
            size = "";
        } else if (item.size.equals("small")) {
            size = "(کوچک" + ") ";
        } else if (item.size.equals("medium")) {
            size = "(متوسط" + ") ";
        } else if (item.size.equals("large")) {
            size = "(بزرگ" + ") ";
        }
        holder.txtName.setText(item.name + size);
        holder.txtPrice.setText(FormatHelper.toPersianNumberWithComma("" + item.price));
        // The line total is price times count, for example 12000 × 2 = 24000 shown with grouping
        // commas.
        holder.txtTotalPrice.setText(FormatHelper.toPersianNumberWithComma("" + (item.price * item.count)));
        holder.txtCount.setText("X " + FormatHelper.toPersianNumberWithComma("" + item.count));
        // Logs the name, size label and price of each row every time it is bound.
        Log.e(item.name + size + item.price);


    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }


    public class ViewHolderItems extends RecyclerView.ViewHolder {
        public TextView txtName, txtCount, txtPrice, txtTotalPrice;
        Typeface tf;

        public ViewHolderItems(View itemView) {
            super(itemView);
            tf = Typeface.createFromAsset(currentActivity.getAssets(), "fonts/medium.ttf");
            txtName = (TextView) itemView.findViewById(R.id.txtName);
            txtPrice = (TextView) itemView.findViewById(R.id.txtPrice);
            txtTotalPrice = (TextView) itemView.findViewById(R.id.txtTotalPrice);
            txtCount = (TextView) itemView.findViewById(R.id.txtCount);
            txtName.setTypeface(tf);
            txtPrice.setTypeface(tf);
            txtTotalPrice.setTypeface(tf);
            txtCount.setTypeface(tf);
        }
    }


}
