/*
 * Lists past orders in a RecyclerView. onAttach takes the host as OnOrderHistoryFragmentListener,
 * onCreate reads the column count and builds the adapter with that listener, onCreateView finds
 * the loading bar, the empty-list view and the list, and onStart asks
 * RetrofitWebServiceNew.orderHistory to fill the adapter for the user id stored in Ap.prefs. The
 * lifecycle order matters: the listener exists before the adapter is built, and the views exist
 * before the request receives them.
 */
package ir.ixrirex.customers.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import ir.ixrirex.customers.R;
import ir.ixrirex.customers.adapters.OrdersHistoryAdapter;
import ir.ixrirex.customers.application.Ap;
import ir.ixrirex.customers.structs.OrderStruct;
import ir.ixrirex.customers.webServices.RetrofitWebServiceNew;

import java.util.ArrayList;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnOrderHistoryFragmentListener}
 * interface.
 */
public class OrdersHistoryFragment extends Fragment {

    private static final String ARG_COLUMN_COUNT = "column-count";
    /**
     * Stays 1 when there are no arguments; when arguments exist without the key, getInt gives 0,
     * which still selects a single-column list.
     */
    private int mColumnCount = 1;
    private OnOrderHistoryFragmentListener mListener;

    private OrdersHistoryAdapter adapter;
    private ArrayList<OrderStruct> orders = new ArrayList<>();
    ProgressBar prbLoading;
    LinearLayout llEmptyList;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public OrdersHistoryFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
        // Built here so it already exists when onCreateView attaches it; mListener is already set
        // because onAttach runs before onCreate.
        adapter = new OrdersHistoryAdapter(orders, mListener, getActivity());
    }

    @Override
    public void onStart() {
        super.onStart();
        // A missing id reads as -2 and is still passed on to the request.
        int userId = Ap.prefs.getInt("ir.ixrirex.customers.userId" , -2);

        // onStart runs each time the fragment becomes visible, so the history is requested again,
        // for example after returning from another screen.
        RetrofitWebServiceNew.orderHistory(userId, null, adapter, getActivity(), prbLoading ,llEmptyList);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_orders_history_list, container, false);

        prbLoading = (ProgressBar)view.findViewById(R.id.prb_order_history_loading);
        llEmptyList = (LinearLayout)view.findViewById(R.id.ll_order_history_empty_list);

        // Set the adapter
        Context context = view.getContext();
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.order_history_rclrvw);
        // A count of 0 or 1 gives a vertical list; a count of 3 gives a grid with three columns.
        if (mColumnCount <= 1) {
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
        }

        recyclerView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnOrderHistoryFragmentListener) {
            mListener = (OnOrderHistoryFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnOrderHistoryFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnOrderHistoryFragmentListener {
        void onListFragmentInteraction(OrderStruct item);
    }
}
