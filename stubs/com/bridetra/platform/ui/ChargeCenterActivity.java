// Stand-in for the platform SDK's charge center (backed by the SDK's remote pay server, see
// NetworkManager): shows the kubi balance and opens ExchangeActivity with the bundle it reads.
package com.bridetra.platform.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridetra.platform.net.NetworkManager;

public class ChargeCenterActivity extends DKBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String balance = NetworkManager.getInstance().getBalance();
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView balanceText = new TextView(this);
		balanceText.setText("\u9177\u5e01\u4f59\u989d: " + balance);
		Button exchangeButton = new Button(this);
		exchangeButton.setText("\u5151\u6362");
		exchangeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putString("remainKubi", balance);
				Intent intent = new Intent(ChargeCenterActivity.this, ExchangeActivity.class);
				intent.putExtra("ChargeCenterActivity", bundle);
				startActivity(intent);
			}
		});
		layout.addView(balanceText);
		layout.addView(exchangeButton);
		setContentView(layout);
	}
}
