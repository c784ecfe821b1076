/*
 * Drives the login screen: phone and password entry, a confirmation-code step, and links to
 * registration and password recovery. The login button passes the entered phone and password,
 * together with the llLogin and llConfirm panels, the host callback and the activity, to
 * RetrofitWebServiceNew.login. The code button reads the user id stored in Ap.prefs and, when it
 * is positive, sends it with the code, phone and password to checkTokenLogin. onAttach requires
 * the host to implement LoginFrgCallback. The phone field checks its own format when it loses
 * focus.
 */
package ir.ixrirex.customers.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Toast;

import ir.ixrirex.customers.R;
import ir.ixrirex.customers.activities.ForgetPassActivity;
import ir.ixrirex.customers.application.Ap;
import ir.ixrirex.customers.customLog.Log;
import ir.ixrirex.customers.structs.CheckNumberStruct;
import ir.ixrirex.customers.utilities.MyTextView;
import ir.ixrirex.customers.webServices.RetrofitWebServiceNew;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link LoginFragment.LoginFrgCallback} interface
 * to handle interaction events.
 */
public class LoginFragment extends Fragment {

    private String mParam1;
    private String mParam2;
    /**
     * Set in onAttach; used by the registration button and passed into both web service calls.
     */
    private LoginFrgCallback listener;

    EditText edtTxtPhoneLogin;
    EditText edtTxtPassLogin;
    ProgressBar prbLogin;
    ProgressBar prbSubmit;
    ScrollView srlLogin;
    MyTextView txtForgetPass;
    LinearLayout llLogin;
    LinearLayout llConfirm;
    EditText edtConfirmCode;
    Button btnSubmitCode;
    Button btnLogin;
    Button btnRegistration;

    private final String PLUS_ONE_URL = "http://developer.android.com";
    /**
     * Its status is reset to -2 each time the phone field gains focus.
     */
    CheckNumberStruct isNumberNew = new CheckNumberStruct();

    public LoginFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.e("login on attach");
        if (context instanceof LoginFrgCallback) {
            listener = (LoginFrgCallback) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement LoginFrgCallback");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString("param1");
            mParam2 = getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_login, container, false);

            // region vars
            edtTxtPhoneLogin = (EditText) view.findViewById(R.id.edt_phone_login);
            edtTxtPassLogin = (EditText) view.findViewById(R.id.edt_pass_login);
            prbLogin = (ProgressBar) view.findViewById(R.id.pr_b_login);
            srlLogin = (ScrollView) view.findViewById(R.id.scr);
            prbSubmit = (ProgressBar) view.findViewById(R.id.prb_submit);
            txtForgetPass = (MyTextView)view.findViewById(R.id.txt_forget_pass);
            llLogin = (LinearLayout)view.findViewById(R.id.ll_login);
            llConfirm = (LinearLayout)view.findViewById(R.id.ll_confirm);
            edtConfirmCode = (EditText)view.findViewById(R.id.edt_confirm_code);
            btnSubmitCode = (Button) view.findViewById(R.id.btn_submit_code);
            btnLogin = (Button) view.findViewById(R.id.btn_login);
            btnRegistration = (Button) view.findViewById(R.id.brn_registration);

            // The typeface is loaded from assets again on every onCreateView.
            Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/medium.ttf");

            edtTxtPhoneLogin.setTypeface(tf);
            edtTxtPassLogin.setTypeface(tf);
            btnLogin.setTypeface(tf);
            btnRegistration.setTypeface(tf);
            edtConfirmCode.setTypeface(tf);
            //endregion
        edtTxtPhoneLogin.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Gaining focus restores the normal opaque dark text colour (ARGB 0xff303030)
                    // so the user can edit the number.
                    isNumberNew.status = -2;
                    edtTxtPhoneLogin.setTextColor(0xff303030);
                } else {
                    byte[] temp = edtTxtPhoneLogin.getText().toString().getBytes();
                    // The value passes when it is 11 characters long and its first two bytes are
                    // '0' and '9'. The && short-circuits, so temp is indexed only once the length
                    // is 11; a 10-digit value or one starting "08" takes the else branch.
                    if (edtTxtPhoneLogin.getText().length() == 11 && (temp[0] == '0' && temp[1] == '9')) {
                    } else {
                        edtTxtPhoneLogin.setError("\u0634\u0645\u0627\u0631\u0647 \u0645\u0648\u0628\u0627\u06cc\u0644 \u0628\u0627\u06cc\u062f 11 \u0631\u0642\u0645 \u0628\u0627\u0634\u062f \u0648 \u0628\u0627  09  \u0634\u0631\u0648\u0639 \u0634\u0648\u062f");
                        // Alongside the field error, the text turns a half-transparent red (alpha
                        // 0x80).
                        edtTxtPhoneLogin.setTextColor(0x80ff4e41);
                    }
                }
            }
        });
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field values are read at click time.
                RetrofitWebServiceNew.login(edtTxtPhoneLogin.getText().toString(), edtTxtPassLogin.getText().toString(), llLogin, llConfirm, listener, getActivity());
            }
        });
        btnRegistration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onRegisterBtnClickListener();
            }
        });
        txtForgetPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Password recovery opens as a separate activity, started from the host activity.
                Intent intent = new Intent(getContext(), ForgetPassActivity.class);
                getActivity().startActivity(intent);
            }
        });
        btnSubmitCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A missing id reads as -1, so only a stored positive id sends the code; 0 or -1
                // shows the errorIdValue toast instead.
                int userId = Ap.prefs.getInt("ir.ixrirex.customers.userId" , -1);
                String phoneNum = edtTxtPhoneLogin.getText().toString();
                String pass = edtTxtPassLogin.getText().toString();
                String token = edtConfirmCode.getText().toString();
                if (userId > 0) {
                    // prbSubmit is passed in alongside the entered values and the callback.
                    RetrofitWebServiceNew.checkTokenLogin(userId, token, phoneNum, pass, prbSubmit, listener);
                } else {
                    Toast.makeText(btnSubmitCode.getContext(), R.string.errorIdValue, Toast.LENGTH_SHORT).show();
                }
            }
        });
        return view;
    }


    /**
     * This fragment calls only onRegisterBtnClickListener itself; the listener object is handed to
     * login and checkTokenLogin.
     */
    public interface LoginFrgCallback {
        void onLoggedInListener(int status);

        void onRegisterBtnClickListener();
    }
}
