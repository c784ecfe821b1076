/*
 * Lists cafes with name, address, logo and an estimated arrival time in minutes. The estimate
 * comes from the user's last location and speed, which are given once to the constructor. During
 * binding the estimate is computed with arrivalTime and distance and written back onto the
 * CafeStruct, then shown. Tapping a row opens MenuActivity with the cafe's id, name and the whole
 * struct as extras. clear and addAll change the list the adapter was built with and refresh the
 * whole view.
 */
package ir.ixrirex.customers.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.squareup.picasso.Picasso;

import ir.ixrirex.customers.R;
import ir.ixrirex.customers.activities.MenuActivity;
import ir.ixrirex.customers.structs.CafeStruct;
import ir.ixrirex.customers.utilities.FormatHelper;

import java.util.ArrayList;
import java.util.List;

public class CafesListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<CafeStruct> mDataset = new ArrayList<CafeStruct>();
    Activity currentActivity;
    /**
     * Holds latitude at index 0 and longitude at index 1. A null at index 0 means no location is
     * known, and arrival times are then not recomputed.
     */
    Double[] userLastLocation = new Double[2];
    float userSpeed;
    /**
     * Both fields are loaded from the same font asset; only tf is applied to the row views.
     */
    Typeface tf, tfSmall;


    public CafesListAdapter(ArrayList<CafeStruct> myDataset, Double[] loc, float speed, Activity activity) {
        mDataset = myDataset;
        currentActivity = activity;
        userLastLocation = loc;
        userSpeed = speed;
        tf = Typeface.createFromAsset(activity.getAssets(), "fonts/medium.ttf");
        tfSmall = Typeface.createFromAsset(activity.getAssets(), "fonts/medium.ttf");
    }

    public void clear() {
        mDataset.clear();
        notifyDataSetChanged();
    }

    public void addAll(List<CafeStruct> array) {
        mDataset.addAll(array);
        notifyDataSetChanged();
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolderItems(LayoutInflater.from(parent.getContext()).inflate(R.layout.items_cafes, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder Holder, int position) {
        final ViewHolderItems holder = (ViewHolderItems) Holder;
        final CafeStruct item = mDataset.get(position);
        holder.txtName.setText(item.name);
        holder.txtAddr.setText(item.address);
        // The estimate is only recomputed when both the user's location and the cafe's latitude
        // are present. Otherwise the value already stored in item.arrivalTime is shown.
        if (userLastLocation[0] != null) {
            if (item.lat != null) {
                item.arrivalTime = arrivalTime(userLastLocation, new LatLng(Double.parseDouble(item.lat), Double.parseDouble(item.lng)), userSpeed);
            }
        }
        holder.txtArrivalTime.setText(FormatHelper.toPersianNumber("" + item.arrivalTime) + currentActivity.getResources().getString(R.string.min));
        // An empty logo shows the bundled placeholder drawable. Otherwise Picasso loads a remote
        // image built from the logo value and shows the same placeholder until it arrives.
        if (item.logo.equals("")) {
            Picasso.with(holder.imgCafe.getContext()).load(R.drawable.no_cafe).into(holder.imgCafe);
        } else {
            Picasso.with(holder.imgCafe.getContext()).load("http://dashboard.cafe-service.example/" + item.logo + "/Medium" + ".jpeg").placeholder(R.drawable.no_cafe).into(holder.imgCafe);
        }

        holder.llMainCafes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(currentActivity, MenuActivity.class);
                intent.putExtra("cafeId", item.id);
                intent.putExtra("cafe_name", item.name);
                // The whole CafeStruct is passed as an extra as well as the separate id and name,
                // so CafeStruct must be Serializable or Parcelable for this call to compile.
                intent.putExtra("cafe", item);
                currentActivity.startActivity(intent);
            }
        });
    }

    /**
     * Adds two straight legs instead of one direct line: the east-west leg at the start latitude
     * and the north-south leg at the start longitude. The sum in meters is divided by speed and
     * then by 60, and rounded. For example, legs of 700 m and 500 m at speed 10 give 1200 / 10 =
     * 120, then 120 / 60 = 2 minutes.
     */
    private int arrivalTime(Double[] start, LatLng end, float speed) {
        int min = 0;
        try {
            double distance = 0;
            distance = distance(start[0], start[1], start[0], end.longitude);
            distance += distance(start[0], start[1], end.latitude, start[1]);
            min = (int) Math.round(((distance / speed) / 60));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return min;
    }


    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }


    /**
     * Haversine distance between two latitude/longitude points given in degrees (X is latitude, Y
     * is longitude). The central angle c is multiplied by an Earth radius in miles, and the result
     * is converted to meters with a factor of 1609 per mile.
     */
    public double distance(double startX, double startY, double endX, double endY) {

        double earthRadius = 3958.75;

        double latDiff = Math.toRadians(endX - startX);

        double lngDiff = Math.toRadians(endY - startY);

        double a = Math.sin(latDiff / 2) * Math.sin(latDiff / 2) +

                Math.cos(Math.toRadians(startX)) * Math.cos(Math.toRadians(endX)) *

                        Math.sin(lngDiff / 2) * Math.sin(lngDiff / 2);

        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

        double distance = earthRadius * c;


        int meterConversion = 1609;

        return distance * meterConversion;

    }


    public class ViewHolderItems extends RecyclerView.ViewHolder {
        public TextView txtName, txtAddr, txtArrivalTime;
        public ImageView imgCafe;
        LinearLayout llMainCafes;


        public ViewHolderItems(View itemView) {
            super(itemView);
            txtName = (TextView) itemView.findViewById(R.id.txtName);
            txtAddr = (TextView) itemView.findViewById(R.id.txtAddress);
            txtArrivalTime = (TextView) itemView.findViewById(R.id.txtArrivalTime);
            imgCafe = (ImageView) itemView.findViewById(R.id.imgCafe);
            llMainCafes = (LinearLayout) itemView.findViewById(R.id.llMainCafes);
            txtArrivalTime.setTypeface(tf);
            txtName.setTypeface(tf);
            txtAddr.setTypeface(tf);

        }
    }
}
