/*
 * Shows one intro page and reports taps on its main image to the host. newInstance stores the page
 * number in the arguments under "param1", onCreate reads it back into mPageNumber, and
 * onCreateView inflates the matching layout, which must contain img_main. onAttach requires the
 * host to implement OnIntroFragmentInteractionListener, and onDetach clears the reference.
 */
package ir.ixrirex.customers.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import ir.ixrirex.customers.R;

/**
 * One intro page. mPageNumber, taken from the arguments, picks layout 1 to 5.
 */
public class IntroFragment extends Fragment {
    ImageView imgMain;
    private int mPageNumber;
    private OnIntroFragmentInteractionListener mListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layout = 0 ;
        // Page 1 maps to fragment_intro1 through page 5 to fragment_intro5; onCreate has already
        // set mPageNumber by the time this runs.
        switch (mPageNumber){
            case 1:
                layout = R.layout.fragment_intro1;
                break;
            case 2:
                layout = R.layout.fragment_intro2;
                break;
            case 3:
                layout = R.layout.fragment_intro3;
                break;
            case 4:
                layout = R.layout.fragment_intro4;
                break;
            case 5:
                layout = R.layout.fragment_intro5;
                break;
        }

        View frg = inflater.inflate(layout, container, false);

        imgMain = (ImageView)frg.findViewById(R.id.img_main);
        imgMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Always reports 1, whatever page this is; mListener is set from onAttach while
                // the fragment is attached.
                mListener.onFragmentInteraction(1);
            }
        });

        return frg;
    }

    /**
     * The page number travels in the arguments Bundle because the framework recreates fragments
     * through the empty constructor and restores their arguments.
     */
    public static IntroFragment newInstance(int pageNumber) {
        IntroFragment fragment = new IntroFragment();
        Bundle args = new Bundle();
        args.putInt("param1", pageNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public IntroFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // getInt returns 0 when the key is absent.
            mPageNumber = getArguments().getInt("param1");

        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void startAnimation(){
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnIntroFragmentInteractionListener) {
            mListener = (OnIntroFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnIntroFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnIntroFragmentInteractionListener {
        void onFragmentInteraction(int position);
    }
}
