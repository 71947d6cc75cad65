/*
 * Lists the three outcomes TradeResultActivity turns into a tip message.
 */
package com.bridetra.platform.ui;

enum ResultState {
	EXCHANGE_FAILURE, EXCHANGE_SUCCESS, GENERAL_FAILURE
}
