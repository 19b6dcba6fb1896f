// Stand-in for the Palm ID account module's sign-in screen: a name field and a "Sign in" button.
// Signing a name in answers the request of the "auth_request" extra; back cancels it.
package com.transsion.xuanniao.account.login.view;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.transsion.palmsdk.auth.PalmAuthManager;
import com.transsion.palmsdk.data.PalmAuthRequest;
import com.transsion.xuanniao.account.api.PalmInitialize;

public class LoginActivity extends Activity {
    public EditText nameField;
    public Button signInButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Palm ID");
        nameField = new EditText(this);
        nameField.setHint("Name");
        signInButton = new Button(this);
        signInButton.setText("Sign in");
        signInButton.setOnClickListener(v -> signIn());
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(nameField);
        layout.addView(signInButton);
        setContentView(layout);
    }

    private PalmAuthRequest request() {
        return PalmAuthManager.getInstance(this).getAuthRequest(getIntent().getStringExtra("auth_request"));
    }

    private void signIn() {
        String name = nameField.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            nameField.setError("Enter a name");
            return;
        }
        PalmInitialize.ACCOUNT.signIn(name);
        PalmAuthRequest request = request();
        if (request != null) {
            request.setResult(PalmInitialize.ACCOUNT.authResult());
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        PalmAuthRequest request = request();
        if (request != null) {
            request.onCancel();
        }
        super.onBackPressed();
    }
}
