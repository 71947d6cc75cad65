/*
 * Shows the exchange screen where a logged-in user turns a kubi balance into game coins, sends the
 * request and routes to a result screen. onCreate picks a layout by orientation, binds views and
 * click handlers, and last calls showExchangeInfo, which reads the balance passed in by the
 * launching screen and installs a clamp on the amount field. The exchange button runs
 * submitExchange, which checks the amount, builds the request from LoginManager order data, shows
 * a spinner and sends it. The network callbacks dismiss that spinner and then open
 * TradeResultActivity with flag 0, 1 or 2, hand control back to the game, or show a toast.
 */
package com.bridetra.platform.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bridetra.platform.DkPlatform;
import com.bridetra.platform.DkPlatformSettings;
import com.bridetra.platform.DkProCallbackListener;
import com.bridetra.platform.entity.Trap;
import com.bridetra.platform.login.LoginManager;
import com.bridetra.platform.net.Minion;
import com.bridetra.platform.net.NetworkManager;
import com.bridetra.platform.request.RequestBuilder;
import com.bridetra.platform.util.PlatformUtil;
import com.bridetra.platform.util.ResourceUtil;

public class ExchangeActivity extends DKBaseActivity {

	private ImageView backImage;
	private TextView ratioText;
	private ImageView chargeBackImage;
	private TextView remainKubiText;
	private TextView tipText;
	private TextView userNameText;
	private TextView unitText;
	LinearLayout editLayout;
	/**
	 * Holds the spinner shown by submitExchange so the network callbacks, which run later, can
	 * dismiss the same dialog.
	 */
	ProgressDialog progressDialog;
	EditText amountInput;
	private Button telButton;
	private Button exchangeButton;
	/**
	 * Balance text taken from the launching intent; it also sets maxKubi, the upper bound for the
	 * amount field.
	 */
	private String remainKubi;

	/**
	 * Passes the outcome flag and the amount field's current text to TradeResultActivity under the
	 * bundle key that screen reads, then finishes so the back stack no longer holds this screen.
	 * The result screen reads 0 as exchange failure, 1 as general failure and 2 as success.
	 */
	private void openTradeResult(int flag) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putInt("flag", flag);
		bundle.putString("paymoney",amountInput.getText().toString());
		intent.putExtra("ExchangeActivity", bundle);
		intent.setClass(this, TradeResultActivity.class);
		startActivity(intent);
		finish();
	}

	private void showExchangeInfo() {
		userNameText.setText(DkPlatform.getInstance().dkGetLoginUserName());
		String telString = getResources().getString(
				ResourceUtil.getStringId(this, "dk_custom_service_dialnum"));
		SpannableStringBuilder styledTelStr = new SpannableStringBuilder(telString);
		// setSpan needs the string to have at least ten characters; those first ten get an
		// underline and an opaque orange colour.
		styledTelStr.setSpan(new UnderlineSpan(), 0, 10,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		styledTelStr.setSpan(new ForegroundColorSpan(Color.argb(255, 0xff, 0x66,
				0)), 0, 10, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		telButton.setText(styledTelStr);
		Intent intent = getIntent();
		// Precondition: the launching intent must carry a bundle under this key with a remainKubi
		// string, otherwise bundle is null and the next line throws.
		Bundle bundle = intent.getBundleExtra("ChargeCenterActivity");
		remainKubi = bundle.getString("remainKubi");
		remainKubiText.setText(remainKubi
				+ getResources()
						.getString(ResourceUtil.getStringId(this, "dk_kubi")));
		// Declared final so the text watcher below can read it when comparing input against the
		// balance.
		final long maxKubi = PlatformUtil.toLong(remainKubi);

		String exchangeTip = getResources().getString(
				ResourceUtil.getStringId(this, "dk_exchange_tip"))
				+ maxKubi + PlatformUtil.getGameCoinName();
		tipText.setText(exchangeTip);
		unitText.setText(PlatformUtil.getGameCoinName());
		ratioText.setText("(1\u9177\u5e01="
				+ PlatformUtil.getExchangeRatio()
				+ PlatformUtil.getGameCoinName() + ")");

		amountInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				String curValue = s.toString();
				// An emptied field counts as zero, so clearing the input never trips the clamp.
				if (curValue.equals("")) {
					curValue = "0";
				}
				// Only the integer part is compared: with maxKubi 50, input 50.9 gives 50 and
				// passes, while 75.5 gives 75 and is clamped to 50.
				Float curBalance = (float) PlatformUtil.toDouble(curValue);
				// Clamp the input to the available kubi balance
				if (curBalance.intValue() > maxKubi) {
					// setText fires this listener again at once with the clamped value, which is
					// not above maxKubi and sets the normal background; control then returns here,
					// so the cursor move and the wrong background below are what remain.
					amountInput.setText(String.valueOf(maxKubi));
					amountInput.setSelection(String.valueOf(maxKubi).length());

					editLayout.setBackgroundResource(ResourceUtil.getDrawableId(ExchangeActivity.this, "dk_editview_account_wrong"));
				} else {
					editLayout.setBackgroundResource(ResourceUtil.getDrawableId(ExchangeActivity.this, "dk_editview_account_normal"));
				}
			}
		});
	}

	final void dialNumber(String number) {
		// ACTION_CALL starts the call directly instead of opening the dialler, which Android
		// allows only with the CALL_PHONE permission.
		Intent intent = new Intent("android.intent.action.CALL", Uri
				.parse("tel:" + number));
		startActivity(intent);
	}

	final void backToGame() {
		// Returns to the activity LoginManager holds as the charge activity, then tells the
		// platform listener it has gone to the background.
		PlatformUtil.returnToGame(this, LoginManager.getInstance()
				.getChargeActivity());
		DkProCallbackListener.onPlatformBackground();
	}
	
	/**
	 * The dialog can be cancelled by the user and is already showing when returned, so callers
	 * only need to dismiss it.
	 */
	public ProgressDialog showProgressDialog(String msg){
		ProgressDialog dialog = new ProgressDialog(this);
		dialog.setTitle(null);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setMessage(msg);
		dialog.setIndeterminate(false);
		dialog.setCancelable(true);
		dialog.show();
		return dialog;
	}
	
	public void submitExchange() {
		// Blank or whitespace-only input only shows a prompt and sends nothing.
		if (amountInput.getText().toString().trim().equals("")) {
			Toast.makeText(
					ExchangeActivity.this,
					getResources().getString(
							ResourceUtil.getStringId(this,
									"dk_input_exchange_money")),
					Toast.LENGTH_LONG).show();
		} else {
			double money = PlatformUtil.toDouble(amountInput
					.getText().toString());
			// Amounts below 0.01, zero and negatives included, are rejected with a message that
			// appends PlatformUtil's least exchange amount and the coin name.
			if (money < 0.01) {
				Toast.makeText(
						ExchangeActivity.this,
						getResources().getString(
								ResourceUtil.getStringId(this,
										"dk_exchange_least_money"))
								+ PlatformUtil.getLeastExchangeAmount()
								+ PlatformUtil.getGameCoinName()
								+ getResources()
										.getString(
												ResourceUtil.getStringId(
														ExchangeActivity.this,
														"dk_reinput_exchange_money")),
						Toast.LENGTH_LONG).show();
			} else {

				// The request combines the typed amount, rendered by String.valueOf so an input of
				// 10 becomes 10.0, with the order id, pay amount and extra data held by
				// LoginManager.
				String cpReqData = RequestBuilder.getInstance().buildExchangeRequest(
						LoginManager.getInstance()
								.getCpOrderId(),
						String.valueOf(money),
						LoginManager.getInstance()
								.getPayAmount(),
						LoginManager.getInstance().getCpExtra());

				// Shown before sending so the callbacks below have a dialog to dismiss.
				progressDialog = showProgressDialog(getResources().getString(
						ResourceUtil.getStringId(this, "dk_processing_wait")));

				// Only the two exchange callbacks react; status and progress updates are ignored.
				NetworkManager.getInstance().send(
						"https://gamesdk.example/gamesdk/kubiToGameMoney",
						30,
						cpReqData, new Minion() {
							@Override
							public void onStatusChanged(Minion.Status newStatus, int id) {

							}

							@Override
							public void onProgress(long transferred,
									long total, int id) {

							}

							@Override
							public void onExchangeResponse(
									int cmd, Trap trap, int id) {
								progressDialog.dismiss();
								// Only error code 0 opens the success screen (flag 2); any other
								// code just closes the spinner and leaves this screen open.
								if (trap.getErrorCode() == 0) {
									openTradeResult(2);

								}
							}

							@Override
							public void onExchangeResult(int cmd, int result,int errorCode,String verifyNumber){
								progressDialog.dismiss();
								// Code 1004 ends the platform flow: control goes back to the
								// game's charge activity, the session-invalid and background
								// callbacks fire, and no result screen opens.
								if(errorCode==1004){
									DkProCallbackListener
									.backToCpGame(LoginManager
											.getInstance()
											.getChargeActivity());
									
									DkProCallbackListener.onSessionInvalid();
									
									DkProCallbackListener
											.onPlatformBackground();
								}else if(errorCode==1002||errorCode==1001){
									// Codes 1001 and 1002 open the general-failure result, 1017
									// and 1018 the exchange-failure result; any other code only
									// shows a short toast and keeps this screen so the user can
									// retry.
									openTradeResult(1);
								}else if(errorCode==1017||errorCode==1018){
									openTradeResult(0);
								}else{
									Toast.makeText(
											ExchangeActivity.this,
											getResources().getString(
													ResourceUtil.getStringId(
															ExchangeActivity.this,
															"dk_exchange_failure")),Toast.LENGTH_SHORT).show();
								}
							}

						});
			}
		}
	}

	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, since Android rejects window features requested after
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 

		// Landscape gets its own layout; every view id looked up below must exist in both
		// variants.
		if (getScreenOrientation() == DkPlatformSettings.SCREEN_ORIENTATION_LANDSCAPE) {
			setContentView(ResourceUtil.getLayoutId(this, "dk_exchange_landscape"));
		} else {

			setContentView(ResourceUtil.getLayoutId(this, "dk_exchange"));
		}

		amountInput = (EditText) this.findViewById(ResourceUtil.getViewId(this,
				"exchange_amount"));
		exchangeButton = (Button) this.findViewById(ResourceUtil.getViewId(this,
				"exchange_button"));
		telButton = (Button) this.findViewById(ResourceUtil.getViewId(this,
				"exchange_button_tel"));
		backImage = (ImageView) this.findViewById(ResourceUtil.getViewId(
				this, "exchange_back"));
		chargeBackImage = (ImageView) this
				.findViewById(ResourceUtil.getViewId(this,
						"exchange_chargeback2game"));
		remainKubiText = (TextView) this.findViewById(ResourceUtil
				.getViewId(this, "exchange_remainkubi"));
		tipText = (TextView) this.findViewById(ResourceUtil.getViewId(this,
				"exchange_tipinfo"));
		ratioText = (TextView) this.findViewById(ResourceUtil.getViewId(this,
				"exchange_ratio"));
		unitText = (TextView) this.findViewById(ResourceUtil.getViewId(this,
				"exchange_editview_gamebi_uint"));
		editLayout=(LinearLayout) this.findViewById(ResourceUtil.getViewId(this,
				"exchange_edit_linear"));
		userNameText = (TextView) this.findViewById(ResourceUtil
				.getViewId(this, "user_name"));

		exchangeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				submitExchange();
			}
		});

		telButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialNumber(getResources().getString(
						ResourceUtil.getStringId(ExchangeActivity.this,
								"dk_telnum")));
			}
		});
		backImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The back arrow only closes this screen, unlike the charge-back icon, which
				// leaves the platform UI.
				finish();
			}
		});

		chargeBackImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				backToGame();
			}
		});

		// Runs last because it writes into the views bound above.
		showExchangeInfo();
	}

}
