/*
 * Wires the layout's phone field, send button and progress bar in onCreate; every tap passes the
 * phone text as it is at that moment, the progress bar and this activity to
 * RetrofitWebServiceNew.resetPasswordNew, so the request and what follows from its answer are
 * dealt with in that call rather than here.
 */
package ir.ixrirex.customers.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import ir.ixrirex.customers.R;
import ir.ixrirex.customers.webServices.RetrofitWebServiceNew;

/**
 * Forgotten password: sends the typed phone number; the server's message is shown and the screen
 * closes on success.
 */
public class ForgetPassActivity extends AppCompatActivity {
    EditText edtPhone;
    Button btnSend;
    ProgressBar prbSend;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_pass);

        edtPhone = (EditText) findViewById(R.id.edtPhoneForget);
        btnSend = (Button) findViewById(R.id.btnSendForget);
        prbSend = (ProgressBar) findViewById(R.id.prbForget);

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is read on each tap and sent without any check here, so an empty field
                // goes out as an empty string.
                RetrofitWebServiceNew.resetPasswordNew(edtPhone.getText().toString(), prbSend, ForgetPassActivity.this);
            }
        });
    }
}
