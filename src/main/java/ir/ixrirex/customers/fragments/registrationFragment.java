/*
 * Collects a name, mobile number, password and email for registration, validates each field when
 * it loses focus and again when the submit button is tapped, and then hands the fields and panels
 * to RetrofitWebServiceNew.register. The layout holds a registration panel and a confirm panel,
 * and the static viewHider swaps them with a slide-and-fade animation. A 60-second countdown
 * thread reveals the email-confirmation section when it ends. The confirm panel calls
 * RetrofitWebServiceNew with either the typed SMS code or the second email field, and it does so
 * only when a positive user id is stored in Ap.prefs. The phone focus listener and the submit
 * button share isNumberNew.status, and the host activity gets callbacks through
 * RegistrationFrgCallback, which is attached in onAttach.
 */
package ir.ixrirex.customers.fragments;

import android.animation.Animator;
import android.content.Context;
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
import android.widget.TextView;
import android.widget.Toast;

import ir.ixrirex.customers.R;
import ir.ixrirex.customers.application.Ap;
import ir.ixrirex.customers.customLog.Log;
import ir.ixrirex.customers.structs.CheckNumberStruct;
import ir.ixrirex.customers.utilities.Other;
import ir.ixrirex.customers.utilities.ScreenInfo;
import ir.ixrirex.customers.webServices.RetrofitWebServiceNew;

/**
 * Every view field is assigned in onCreateView. The listeners and timerThread all read those
 * fields, so none of them can do anything useful before the view has been created.
 */
public class registrationFragment extends Fragment {

    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    private final String PLUS_ONE_URL = "http://developer.android.com";

    EditText edtTxtNameRegister, edtTxtPhoneRegister, edtTxtEmailRegister, edtTxtPassRegister, edtTxtEmailRegister2;
    EditText edtConfirmCode;
    Button btnSubmitRegister, btnSubmitCodeSms, btnSubmitCodeEmail, btnLogin;
    ProgressBar prBCheckPhoneRegister, prbSubmit;
    ScrollView srlRegister;
    TextView txtEmailDescription, txtPhoneDescription, txtTimer;
    LinearLayout llRegistration, llConfirm, llConfirmEmail;

    /**
     * Phone-check state shared between the phone focus listener and the submit button. It is set
     * to -2 whenever the phone field gains focus and to 1 only when the field loses focus holding
     * a valid number.
     */
    CheckNumberStruct isNumberNew = new CheckNumberStruct();


    public registrationFragment() {
    }

    /**
     * Step 0 hides the registration panel and shows the confirm panel; any other step does the
     * reverse. Both panels move by the full screen height, so the outgoing one leaves through the
     * top and the incoming one enters from the bottom.
     */
    public static void viewHider(int step, final Context ctx, LinearLayout llRegistration, LinearLayout llConfirm) {
        final View view = step == 0 ? llConfirm : llRegistration;
        final View viewAboutToHide = step == 0 ? llRegistration : llConfirm;

        // With a screen 1920 px tall, the outgoing panel animates to translationY -1920, and the
        // incoming one starts at +1920 and animates to 0.
        final int translation = ScreenInfo.screen(ctx).heightPixels;
        Other.hideSoftKeyboard(llRegistration);
        viewAboutToHide.animate().alpha(0).translationY(-translation).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            // The incoming panel is prepared and animated only after the outgoing animation ends,
            // so the two panels are never laid out as visible at the same time.
            @Override
            public void onAnimationEnd(Animator animation) {
                viewAboutToHide.setVisibility(View.GONE);
                // The translation is reset once the panel is GONE, so a later swap that shows this
                // panel starts from its normal position.
                viewAboutToHide.setTranslationY(0);

                view.setTranslationY(translation);
                view.setAlpha(0);
                view.setVisibility(View.VISIBLE);
                // Each view keeps its own property animator and its listener. If this view was the
                // outgoing one in an earlier call, that old listener would otherwise run the swap
                // again when this animation ends, so it is cleared here.
                view.animate().translationY(0).alpha(1).setListener(null);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    /**
     * Set only in onAttach, and only when the host implements the interface; otherwise it stays
     * null.
     */
    RegistrationFrgCallback listener;

    /**
     * Implemented by the host activity. The SMS-code check is handed this callback, and the login
     * button calls onLoginBtnClicked directly.
     */
    public interface RegistrationFrgCallback {
        public void onRegisterListener(int result);

        public void onLoginBtnClicked();
    }

    /**
     * One Thread instance is created per fragment and passed to register rather than started here.
     * Its run method reads txtTimer and llConfirmEmail, so it must not run before onCreateView has
     * assigned them.
     */
    Thread timerThread =new Thread(new Runnable() {
        @Override
        public void run() {
            // Shows 60 down to 1, one value per second. The timer is shown and its text set on
            // the UI thread because this loop runs on the worker thread.
            txtTimer.post(new Runnable() {
                @Override
                public void run() {
                    txtTimer.setVisibility(View.VISIBLE);
                }
            });
            // The posted values are 60, 59, … 1. The loop stops when cnt reaches 0, so zero is
            // never displayed.
            for (int cnt = 60; cnt > 0; cnt--) {
                final int cntFinal=cnt;
                txtTimer.post(new Runnable() {
                    @Override
                    public void run() {
                        txtTimer.setText(cntFinal+"");
                    }
                });
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // When the countdown finishes, the timer is hidden and the email-confirmation section
            // appears, so that option becomes reachable only after the wait.
            txtTimer.post(new Runnable() {
                @Override
                public void run() {
                    txtTimer.setVisibility(View.GONE);
                    llConfirmEmail.setVisibility(View.VISIBLE);
                }
            });
        }
    });

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface is accepted without error, which leaves
        // listener null.
        if (context instanceof RegistrationFrgCallback) {
            listener = (RegistrationFrgCallback) context;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_registration, container, false);

        edtTxtNameRegister = (EditText) view.findViewById(R.id.edtTxtNameRegister);
        edtTxtPhoneRegister = (EditText) view.findViewById(R.id.edtTxtPhoneRegister);
        edtTxtPassRegister = (EditText) view.findViewById(R.id.edtTxtPassRegister);
        edtTxtEmailRegister = (EditText) view.findViewById(R.id.edtTxtEmailRegister);
        edtTxtEmailRegister2 = (EditText) view.findViewById(R.id.edtTxtEmailRegister2);
        btnSubmitRegister = (Button) view.findViewById(R.id.btnSubmitRegister);
        prBCheckPhoneRegister = (ProgressBar) view.findViewById(R.id.prBCheckPhoneRegister);
        prbSubmit = (ProgressBar) view.findViewById(R.id.prbSubmit);
        srlRegister = (ScrollView) view.findViewById(R.id.srlRegister);
        txtEmailDescription = (TextView) view.findViewById(R.id.txtEmailDescription);
        txtPhoneDescription = (TextView) view.findViewById(R.id.txtPhoneDescription);
        txtTimer = (TextView) view.findViewById(R.id.txtTimer);
        llRegistration = (LinearLayout) view.findViewById(R.id.llRegistration);
        llConfirm = (LinearLayout) view.findViewById(R.id.llConfirm);
        llConfirmEmail = (LinearLayout) view.findViewById(R.id.llConfirmEmail);
        edtConfirmCode = (EditText) view.findViewById(R.id.edtConfirmCode);
        btnSubmitCodeSms = (Button) view.findViewById(R.id.btnSubmitCodeSms);
        btnSubmitCodeEmail = (Button) view.findViewById(R.id.btnSubmitCodeEmail);
        btnLogin = (Button) view.findViewById(R.id.btnLogin);

        // The font is loaded from the assets on each view creation and applied to the inputs,
        // buttons and hint texts; txtTimer keeps its default font.
        Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/medium.ttf");
        edtTxtNameRegister.setTypeface(tf);
        edtTxtPhoneRegister.setTypeface(tf);
        edtTxtPassRegister.setTypeface(tf);
        edtTxtEmailRegister.setTypeface(tf);
        edtTxtEmailRegister2.setTypeface(tf);
        btnSubmitRegister.setTypeface(tf);
        btnSubmitCodeSms.setTypeface(tf);
        btnSubmitCodeEmail.setTypeface(tf);
        txtEmailDescription.setTypeface(tf);
        txtPhoneDescription.setTypeface(tf);
        edtConfirmCode.setTypeface(tf);
        btnLogin.setTypeface(tf);


        edtTxtPhoneRegister.setOnFocusChangeListener(
                new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            // Resetting the status as soon as focus arrives keeps an earlier valid
                            // result from carrying over once the number is edited.
                            isNumberNew.status = -2;
                            txtPhoneDescription.setVisibility(View.VISIBLE);
                            txtPhoneDescription.animate().alpha(1).translationY(0);
                        } else {
                            byte[] temp;
                            temp = edtTxtPhoneRegister.getText().toString().getBytes();

                            // The length test runs first, and || short-circuits, so temp[0] and
                            // temp[1] are read only when the text has 11 characters. For example,
                            // "09121234567" passes and sets status 1, "9121234567" fails on
                            // length, and "08121234567" fails on the second byte.
                            if (edtTxtPhoneRegister.getText().length() != 11 || temp[0] != '0' || temp[1] != '9') {
                                edtTxtPhoneRegister.setError("شماره موبایل باید 11 رقم باشد و با  09  شروع شود");
                                edtTxtPhoneRegister.setTextColor(0x80FF4E41);
                            } else {
                                isNumberNew.status = 1;
                                edtTxtPhoneRegister.setTextColor(0xFF04A401);
                            }
                            // The GONE runnable uses the same 300 ms as the fade below, so the
                            // hint leaves the layout only once it has faded out.
                            txtPhoneDescription.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    txtPhoneDescription.setVisibility(View.GONE);
                                }
                            }, 300);

                            // A translationY of -100 is also the starting pose set at the end of
                            // onCreateView, so the next focus animates the hint back down to 0.
                            txtPhoneDescription.animate().alpha(0).translationY(-100).setDuration(300);
                        }
                    }
                });

        edtTxtNameRegister.setOnFocusChangeListener(
                new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus)
                        {
                            // The scroll is posted with a 300 ms delay instead of running during
                            // the focus change; it scrolls to the y position returned by
                            // getMaxScrollAmount.
                            srlRegister.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    srlRegister.smoothScrollTo(0, srlRegister.getMaxScrollAmount());
                                }
                            }, 300);
                        }
                        else if (edtTxtNameRegister.getText().length() < 3) {
                            // A name shorter than 3 characters is rejected when the field loses
                            // focus: "ab" fails and "abc" passes.
                            edtTxtNameRegister.setError("نام کاربری نمیتواند کمتر از ۳ حرف باشد");
                            edtTxtNameRegister.setTextColor(0x80FF4E41);
                        } else
                            edtTxtNameRegister.setTextColor(0xFF04A401);
                    }
                });


        edtTxtPassRegister.setOnFocusChangeListener(
                new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        // The password is checked only when the field loses focus, and a length
                        // below 6 is an error, so exactly 6 characters passes.
                        if (!hasFocus)
                            if (edtTxtPassRegister.getText().length() < 6) {
                                edtTxtPassRegister.setError("رمزعبور باید بیشتر از ۶  کاراکتر باشد");
                                edtTxtPassRegister.setTextColor(0x80FF4E41);
                            } else
                                edtTxtPassRegister.setTextColor(0xFF04A401);
                    }
                });

        edtTxtEmailRegister.setOnFocusChangeListener(
                new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            txtEmailDescription.setVisibility(View.VISIBLE);
                            txtEmailDescription.animate().alpha(1).translationY(0);
                        } else {
                            txtEmailDescription.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    txtEmailDescription.setVisibility(View.GONE);
                                }
                            }, 300);

                            txtEmailDescription.animate().alpha(0).translationY(-100).setDuration(300);

                            String email = edtTxtEmailRegister.getText().toString();
                            if (!email.contains("@") || !email.contains(".") || email.length() < 5 || email.split("@").length != 2 || email.split("@")[1].split("\\.").length < 2) {
                                // An empty field gets the "required" message, and any other
                                // invalid text gets the generic invalid message.
                                if (edtTxtEmailRegister.length()==0)
                                    edtTxtEmailRegister.setError("وارد کردن ایمیل اجباریست !");
                                else
                                    edtTxtEmailRegister.setError("ایمیل صحیح نیست");

                                edtTxtEmailRegister.setTextColor(0x80FF4E41);
                            } else {
                                edtTxtEmailRegister.setTextColor(0xFF04A401);
                                // Only a valid address is copied into the second email field,
                                // which is the one the email-validation button sends.
                                edtTxtEmailRegister2.setText(edtTxtEmailRegister.getText().toString());
                            }

                            Log.e("Email check : " + email.split("@").length + " |||| " + email.split("\\.").length);
                        }
                    }
                });

        edtTxtEmailRegister2.setOnFocusChangeListener(
                new View.OnFocusChangeListener() {

                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {

                        // Leaving the second field copies its text back without running the
                        // validation above, so the two fields match after whichever one loses
                        // focus last.
                        if (!hasFocus)
                            edtTxtEmailRegister.setText(edtTxtEmailRegister2.getText().toString());
                    }
                });

        btnSubmitRegister.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {


                        // All four checks run even after one has failed, so a single tap marks
                        // every invalid field at once.
                        boolean hasName = false, hasNumber = false, hasPass = false, hasEmail = false;

                        if (edtTxtNameRegister.getText().length() < 3) {
                            edtTxtNameRegister.setError("نام کاربری نمیتواند کمتر از ۳ حرف باشد");
                            edtTxtNameRegister.setTextColor(0x80FF4E41);
                        } else {
                            edtTxtNameRegister.setTextColor(0xFF04A401);
                            hasName = true;
                        }

                        byte[] temp;
                        temp = edtTxtPhoneRegister.getText().toString().getBytes();

                        // This check also requires status 1 from the phone focus listener. A
                        // well-formed number still being edited keeps status at -2 (focus arrived,
                        // no blur yet) and is reported with the format error.
                        if (edtTxtPhoneRegister.getText().length() != 11 || temp[0] != '0' || temp[1] != '9' || isNumberNew.status != 1) {
                            edtTxtPhoneRegister.setError("شماره موبایل باید 11 رقم باشد و با  09 شروع شود");
                            edtTxtPhoneRegister.setTextColor(0x80FF4E41);
                        } else {
                            edtTxtPhoneRegister.setTextColor(0xFF04A401);
                            hasNumber = true;
                        }
                        if (edtTxtPassRegister.getText().length() < 6) {
                            edtTxtPassRegister.setError("رمزعبور باید بیشتر از ۶  کاراکتر باشد");
                            edtTxtPassRegister.setTextColor(0x80FF4E41);
                        } else {
                            edtTxtPassRegister.setTextColor(0xFF04A401);
                            hasPass = true;
                        }

                        String email = edtTxtEmailRegister.getText().toString();
                        if (!email.contains("@") || !email.contains(".") || email.length() < 5 || email.split("@").length != 2 || email.split("@")[1].split("\\.").length < 2) {
                            // Unlike the focus listener, an empty email gets the same invalid
                            // message here as any other bad address.
                            edtTxtEmailRegister.setError("ایمیل صحیح نیست");
                            edtTxtEmailRegister.setTextColor(0x80FF4E41);
                        } else {
                            edtTxtEmailRegister.setTextColor(0xFF04A401);
                            hasEmail = true;
                        }


                        // register receives the phone, password and email EditTexts themselves,
                        // the progress bar, both panels and timerThread; only the name is passed
                        // as plain text.
                        if (isNumberNew.status == 1 && hasName && hasNumber && hasPass && hasEmail)
                            RetrofitWebServiceNew.register(
                                    edtTxtPhoneRegister,
                                    edtTxtPassRegister,
                                    edtTxtEmailRegister,
                                    edtTxtNameRegister.getText().toString(),
                                    prbSubmit,
                                    llRegistration,
                                    llConfirm,
                                    timerThread);

                    }
                });


        btnSubmitCodeSms.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The user id is read from Ap.prefs with -1 as the default. Only a
                        // positive id proceeds; otherwise a toast with subGLdFrgToken is shown and
                        // no request is made.
                        final int userId = Ap.prefs.getInt("ir.ixrirex.customers.userId", -1);
                        final String phoneNum = edtTxtPhoneRegister.getText().toString();
                        final String pass = edtTxtPassRegister.getText().toString();
                        final String token = edtConfirmCode.getText().toString();
                        if (userId > 0) {
                            // The phone number and password are read again from the registration
                            // fields, so those fields must still hold the values that were
                            // submitted.
                            RetrofitWebServiceNew.checkTokenRegistration(userId, token, phoneNum, pass, prbSubmit, listener);
                        } else
                            Toast.makeText(btnSubmitCodeSms.getContext(), R.string.subGLdFrgToken,
                                    Toast.LENGTH_SHORT).show();
                    }
                });

        btnSubmitCodeEmail.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final int userId = Ap.prefs.getInt("ir.ixrirex.customers.userId", -1);
                        if (userId > 0) {
                            // The address sent is taken from the second email field, which the
                            // focus listeners keep in step with the first.
                            RetrofitWebServiceNew.emailValidation(edtTxtPhoneRegister.getText().toString(), edtTxtEmailRegister2.getText().toString(), prbSubmit);
                        } else
                            Toast.makeText(btnSubmitCodeEmail.getContext(), R.string.subGLdFrgToken,
                                    Toast.LENGTH_SHORT).show();
                    }
                });

        btnLogin.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Navigation to the login screen is left to the host through the callback.
                        listener.onLoginBtnClicked();
                    }
                });

        // Both hints start hidden and 100 px above their place, the same pose the blur animation
        // leaves them in, so the first focus slides them down into view.
        txtEmailDescription.setVisibility(View.GONE);
        txtEmailDescription.setTranslationY(-100);

        txtPhoneDescription.setVisibility(View.GONE);
        txtPhoneDescription.setTranslationY(-100);

        return view;
    }


    /**
     * Adds nothing beyond the superclass behaviour.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

}
