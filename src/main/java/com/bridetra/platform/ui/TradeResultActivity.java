/*
 * Shows the outcome of a kubi exchange started from ExchangeActivity. onCreate binds views and
 * handlers, then initResultView reads the integer flag from the bundle under the ExchangeActivity
 * key, maps it to a ResultState, sets the tip text and shows either the back-to-game or the
 * other-method button. Every control except the phone button, and the hardware back key, returns
 * to the game through backToGame.
 */
package com.bridetra.platform.ui;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridetra.platform.DkProCallbackListener;
import com.bridetra.platform.login.LoginManager;
import com.bridetra.platform.util.PlatformUtil;
import com.bridetra.platform.util.ResourceUtil;

public class TradeResultActivity extends DKBaseActivity {

	private ImageView backImage;
	private ImageView chargeBackImage;
	private TextView infoText;
	private Button otherMethodButton;
	private Button backToGameButton;
	private Button telButton;

	/**
	 * EXCHANGE_FAILURE builds its tip by placing the coin name between two resource strings;
	 * success uses one string, and any other state falls to the charge-failure text.
	 */
	private String getResultTip(ResultState result) {
		if (ResultState.EXCHANGE_FAILURE == result) {
			String exchangeResult = getResources().getString(
					ResourceUtil.getStringId(this, "dk_exchange"));
			String unitString = PlatformUtil.getGameCoinName();
			String exchangeFailure = getResources().getString(
					ResourceUtil.getStringId(this, "dk_failure_choose"));
			return exchangeResult + unitString + exchangeFailure;
		} else if (ResultState.EXCHANGE_SUCCESS == result) {
			String exchangeSuccess = getResources().getString(
					ResourceUtil.getStringId(this, "dk_traderesult_tipinfo"));
			return exchangeSuccess;
		} else {
			String serverErrorTip = getResources().getString(
					ResourceUtil.getStringId(this, "dk_charge_failure"));
			return serverErrorTip;
		}

	}

	private void initResultView() {
		String telString = getResources().getString(
				ResourceUtil.getStringId(this, "dk_custom_service_dialnum"));
		SpannableStringBuilder styledTelStr = new SpannableStringBuilder(
				telString);
		// As on the exchange screen, the number string needs at least ten characters for these
		// spans.
		styledTelStr.setSpan(new UnderlineSpan(), 0, 10,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		styledTelStr.setSpan(new ForegroundColorSpan(Color.argb(255, 0xff, 0x66,
				0)), 0, 10, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		telButton.setText(styledTelStr);

		int resultFlag;
		Intent intent = getIntent();
		// Throws if started without the ExchangeActivity bundle; a bundle lacking the flag key
		// reads as 0, the exchange-failure case.
		Bundle bundle = intent.getBundleExtra("ExchangeActivity");
		resultFlag = bundle.getInt("flag");
		switch (resultFlag) {
		case 0:
			// Buttons are swapped only when the wanted one is GONE; if it is already visible or
			// only INVISIBLE, neither button is touched.
			if (otherMethodButton.getVisibility() == View.GONE) {
				otherMethodButton.setVisibility(View.VISIBLE);
				backToGameButton.setVisibility(View.GONE);
			}
			infoText.setText(getResultTip(ResultState.EXCHANGE_FAILURE));
			break;
		case 1:
			if (otherMethodButton.getVisibility() == View.GONE) {
				otherMethodButton.setVisibility(View.VISIBLE);
				backToGameButton.setVisibility(View.GONE);
			}
			infoText.setText(getResultTip(ResultState.GENERAL_FAILURE));
			break;
		case 2:
			if (backToGameButton.getVisibility() == View.GONE) {
				backToGameButton.setVisibility(View.VISIBLE);
				otherMethodButton.setVisibility(View.GONE);
			}
			infoText.setText(getResultTip(ResultState.EXCHANGE_SUCCESS));
			break;
		// Unknown flags are handled like flag 1, a general failure.
		default:
			if (otherMethodButton.getVisibility() == View.GONE) {
				otherMethodButton.setVisibility(View.VISIBLE);
				backToGameButton.setVisibility(View.GONE);
			}
			infoText.setText(getResultTip(ResultState.GENERAL_FAILURE));
			break;
		}
	}

	private void callPhone(String number) {
		// ACTION_CALL dials at once and needs the CALL_PHONE permission.
		Intent intent = new Intent("android.intent.action.CALL", Uri
				.parse("tel:" + number));
		startActivity(intent);
	}

	/**
	 * Leaves for the charge activity held by LoginManager and fires the background callback; this
	 * screen is not finished here.
	 */
	final void backToGame() {
		PlatformUtil.returnToGame(this, LoginManager.getInstance()
				.getChargeActivity());
		DkProCallbackListener.onPlatformBackground();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, which Android requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 

		setContentView(ResourceUtil.getLayoutId(this, "dk_traderresult"));
		backToGameButton = (Button) this.findViewById(ResourceUtil.getViewId(
				this, "button_back2game"));
		otherMethodButton = (Button) this.findViewById(ResourceUtil.getViewId(
				this, "button_othermethod"));
		telButton = (Button) this.findViewById(ResourceUtil.getViewId(this,
				"traderesult_button_tel"));
		backImage = (ImageView) this.findViewById(ResourceUtil.getViewId(
				this, "traderesult_back"));
		chargeBackImage = (ImageView) this.findViewById(ResourceUtil
				.getViewId(this, "traderesult_chargeback2game"));
		infoText = (TextView) this.findViewById(ResourceUtil.getViewId(this,
				"traderesult_info"));

		backToGameButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				backToGame();
			}
		});
		// The other-method button does the same as back-to-game.
		otherMethodButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				backToGame();
			}
		});
		telButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				callPhone(getResources()
						.getString(
								ResourceUtil.getStringId(
										TradeResultActivity.this,
										"dk_telnum")));
			}
		});
		backImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				backToGame();
			}
		});

		chargeBackImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				backToGame();
			}
		});
		// Runs after the views are bound because it fills them.
		initResultView();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back returns to the game rather than the previous screen, and returning true for every
		// key code means all keys, not only back, are consumed here.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			backToGame();
		}
		return true;
	}

}
