// Stand-in for the platform SDK's account screen (backed by the SDK's remote account server): shows
// the account's user name and logs out through LoginManager.logout.
package com.bridetra.platform.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridetra.platform.login.LoginManager;

public class DKAccountManagerActivity extends DKBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView userNameText = new TextView(this);
		userNameText.setText(getIntent().getStringExtra("user_name"));
		Button logoutButton = new Button(this);
		logoutButton.setText("\u6ce8\u9500");
		logoutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LoginManager.getInstance().logout(DKAccountManagerActivity.this);
				finish();
			}
		});
		layout.addView(userNameText);
		layout.addView(logoutButton);
		setContentView(layout);
	}
}
