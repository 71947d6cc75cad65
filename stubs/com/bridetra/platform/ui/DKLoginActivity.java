// Stand-in for the platform SDK's login screen (its forms are backed by the SDK's remote login
// server): a name field, a password field and a button that logs in through LoginManager.login.
package com.bridetra.platform.ui;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.bridetra.platform.DkProCallbackListener;
import com.bridetra.platform.login.LoginManager;
import com.bridetra.platform.util.ToastUtil;

/**
 * Builds its form in code. A name that is empty after trimming, or an empty password, shows a
 * toast and sends nothing; otherwise LoginManager.login runs. Destroying the screen notifies
 * DkProCallbackListener.
 */
public class DKLoginActivity extends DKBaseActivity {
	EditText nameInput;
	EditText passwordInput;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		nameInput = new EditText(this);
		nameInput.setHint("\u5e10\u53f7");
		passwordInput = new EditText(this);
		passwordInput.setHint("\u5bc6\u7801");
		passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		Button loginButton = new Button(this);
		loginButton.setText("\u767b\u5f55");
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = nameInput.getText().toString().trim();
				String password = passwordInput.getText().toString();
				if (name.equals("") || password.equals("")) {
					ToastUtil.show(DKLoginActivity.this, "\u8bf7\u8f93\u5165\u5e10\u53f7\u548c\u5bc6\u7801");
					return;
				}
				LoginManager.getInstance().login(DKLoginActivity.this, DkProCallbackListener.getOnLoginProcessListener(), name, password, true);
			}
		});
		layout.addView(nameInput);
		layout.addView(passwordInput);
		layout.addView(loginButton);
		setContentView(layout);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		DkProCallbackListener.onLoginPageDestroyed();
	}
}
