/*
 * Builds a support screen where the user picks one of four problem kinds by radio button, then
 * either emails a written complaint or opens the dialer. The three complaint choices store a
 * subject and show the send button through textComplain, while the direct-call choice shows the
 * call button instead, so at most one action button is visible. The send handler combines that
 * stored subject with the typed text and hands both to a mail app chooser. Each start of the
 * fragment hides both buttons and clears every choice, so the user must choose again.
 */
package ir.ixrirex.customers.fragments;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Toast;

import ir.ixrirex.customers.R;
import ir.ixrirex.customers.application.Ap;

public class SupportFragment extends Fragment {


    /**
     * Email subject, overwritten by whichever complaint choice was checked last; the send button
     * is only shown after such a choice.
     */
    String problemSubject = "";
    EditText edtTxtCustomerProblem;
    ProgressBar prbSubmit;
    Button btnSend;
    Button btnDirectCall;
    RadioButton rdoBtnProblemApp;
    RadioButton rdoBtnProblemCafe;
    RadioButton rdoBtnProblemOrder;
    RadioButton rdoBtnDirectCall;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_support, container, false);

        edtTxtCustomerProblem = (EditText) view.findViewById(R.id.edtTxtCustomerProblem);
        prbSubmit = (ProgressBar) view.findViewById(R.id.prb_wait_to_text_submit);
        btnSend = (Button) view.findViewById(R.id.btn_submit_customer_problem);
        btnDirectCall = (Button) view.findViewById(R.id.btn_direct_call);

        rdoBtnProblemApp = (RadioButton) view.findViewById(R.id.rdo_btn_app_problem);
        rdoBtnProblemCafe = (RadioButton) view.findViewById(R.id.rdo_btn_cafe_problem);
        rdoBtnProblemOrder = (RadioButton) view.findViewById(R.id.rdo_btn_order_problem);
        rdoBtnDirectCall = (RadioButton) view.findViewById(R.id.rdo_btn_direct_call);

        // One typeface loaded from the app assets is shared by all seven views below.
        Typeface tf = Typeface.createFromAsset(getActivity().getAssets(),"fonts/medium.ttf");

        edtTxtCustomerProblem.setTypeface(tf);
        btnSend.setTypeface(tf);
        btnDirectCall.setTypeface(tf);
        rdoBtnProblemApp.setTypeface(tf);
        rdoBtnProblemCafe.setTypeface(tf);
        rdoBtnProblemOrder.setTypeface(tf);
        rdoBtnDirectCall.setTypeface(tf);

        rdoBtnDirectCall.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Only the checked transition acts; unchecking, including the resets in onStart,
                // leaves the buttons as they are.
                if(isChecked){
                    btnDirectCall.setVisibility(View.VISIBLE);
                    btnSend.setVisibility(View.GONE);
                }
            }
        });

        rdoBtnProblemApp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // The buttons are switched before the subject is stored, and both happen only on
                // checking; the cafe and order listeners follow the same pattern.
                if(isChecked){
                    textComplain();
                    problemSubject = "App Problem";
                }
            }
        });

        rdoBtnProblemCafe.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if(isChecked){
                    textComplain();
                    problemSubject = "Cafe Problem";
                }
            }
        });

        rdoBtnProblemOrder.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if(isChecked){
                    textComplain();
                    problemSubject = "Order Problem";
                }
            }
        });

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String comment = edtTxtCustomerProblem.getText().toString();

                // At least three characters are required: "ok" has length 2 and only shows the
                // toast, while "bad" has length 3 and is sent.
                if(comment.length() > 2) {
                    // The empty default means that without a saved phone the body ends in two
                    // blank lines.
                    String phone = Ap.prefs.getString("ir.ixrirex.customers.userPhone", "");
                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                    intent.setData(Uri.parse("mailto:")); // only email apps should handle this
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@shop.example"});
                    intent.putExtra(Intent.EXTRA_SUBJECT, problemSubject);
                    intent.putExtra(Intent.EXTRA_TEXT, comment + "\n\n" + phone);
                    // The chooser lets the user pick the mail app each time, titled with the given
                    // text.
                    startActivity(Intent.createChooser(intent, "ارسال ایمیل"));
                }else {
                    Toast.makeText(getContext(), "همین؟! توضیحی چیزی؟!...", Toast.LENGTH_SHORT).show();
                }
            }
        });

        btnDirectCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // ACTION_VIEW on a tel URI opens the dialer with the number filled in instead of
                // placing the call, so no call permission is needed.
                Intent callIntent = new Intent(Intent.ACTION_VIEW);
                callIntent.setData(Uri.parse("tel:02100000000"));
                startActivity(callIntent);
            }
        });


        return view;
    }

    /**
     * Called by the three complaint choices; it mirrors the direct-call listener by showing send
     * and hiding the call button.
     */
    void textComplain(){

        btnSend.setVisibility(View.VISIBLE);
        btnDirectCall.setVisibility(View.GONE);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs after onCreateView, so the views exist; every return to this screen hides both
        // buttons and unchecks all four choices, whose listeners ignore unchecking.
        btnSend.setVisibility(View.GONE);
        btnDirectCall.setVisibility(View.GONE);

        rdoBtnProblemApp.setChecked(false);
        rdoBtnProblemCafe.setChecked(false);
        rdoBtnProblemOrder.setChecked(false);
        rdoBtnDirectCall.setChecked(false);
    }
}
