package com.dalrovel.sdk.ibridge;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.util.Log;

import com.android.vending.util.IabHelper;
import com.android.vending.util.IabResult;
import com.android.vending.util.Inventory;
import com.android.vending.util.Purchase;
import com.dalrovel.sdk.XlUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Wraps IabHelper for one Activity. Finished purchases are kept by SKU in mPurchaseMap until
 * ConsumeItem consumes them. Results go out through OnEventListener.
 */
public class IAPHandler {

	static final String TAG = "IAPHandler";

	// (arbitrary) request code for the purchase flow
	static final int RC_REQUEST = 668868;

	// The helper object
	public IabHelper mHelper;
	public boolean bHasGoogleAccount = false;

	Activity mMainAC;
	List<Purchase> mInventoryList;
	Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	// enables event monitoring
	public interface OnEventListener
	{
		public void onEventCall(int eventId, final String...params);
	}
	OnEventListener m_OnEventListener = null;
	public void setOnEventListener(OnEventListener _onEventListener)
	{
		m_OnEventListener = _onEventListener;
	}
	void notifyOnEventListener(int _nEvent, final String...params)
	{
		if (m_OnEventListener != null) {
			m_OnEventListener.onEventCall(_nEvent,params);
		}
	}


	public static final int IAP_PURCHASE_FAIL    = 1;
	public static final int IAP_PURCHASE_SUCCESS = 2;
	public static final int IAP_CONSUME_FAIL     = 3;
	public static final int IAP_CONSUME_SUCCESS  = 4;


	public IAPHandler(Activity ac) {

		mMainAC = ac;

		loadData();

		// Create the helper, passing it our context and the public key to verify signatures with
		String base64EncodedPublicKey = mMainAC.getString(XlUtil.GetResourseIdByName(mMainAC,"string","RSA1"))
									  + mMainAC.getString(XlUtil.GetResourseIdByName(mMainAC,"string","RSA2"))
									  + mMainAC.getString(XlUtil.GetResourseIdByName(mMainAC,"string","RSA3"))
									  + mMainAC.getString(XlUtil.GetResourseIdByName(mMainAC,"string","RSA4"));
		mHelper = new IabHelper(mMainAC, base64EncodedPublicKey);

		// enable debug logging (for a production application, you should set this to false).
		mHelper.enableDebugLogging(true);

		// Start setup. This is asynchronous and the specified listener will be called once setup completes.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {

				// On failure bHasGoogleAccount stays false, so getPurchases, and with it onResume,
				// does nothing.
				if (!result.isSuccess()) {
					// There was a problem setting up billing.
					showErrDialog("Problem setting up in-app billing: " + result);
					Log.i(TAG, "Please sign in google account.");
					bHasGoogleAccount = false;
					return;
				}

				// Have we been disposed of in the meantime? If so, quit.
				if (mHelper == null)
				{
					return;
				}
			
				bHasGoogleAccount = true;
				Log.i(TAG, "IabHelper setup successful.");
				getPurchases();
			}
		});
	}

	void getPurchases()
	{
		// The inventory query runs only after setup succeeded and before onDestroy.
		if (mHelper == null || !bHasGoogleAccount)
		{
			return;
		}
		
		try
		{
			Log.i(TAG, "Querying iap inventory.");
			mHelper.queryInventoryAsync(mGotInventoryListener);
		}
		// handle the case where we were unable to bind to the BillingService
		catch(IllegalStateException ex)
		{
			Log.d(TAG, "Please retry in a few seconds.");
			Log.e(TAG, ex.getLocalizedMessage());
			// Ends the helper's async state, so a later query or purchase is not refused as
			// already in progress.
			mHelper.flagEndAsync();	// flag end so that later when we retry work properly
		}
	}
	
	// Destroy the helper
	public void onDestroy() {
		Log.i(TAG, "onDestroy");
		if (mHelper != null) {
			// The reference is nulled after dispose. Each listener checks mHelper == null to drop
			// late callbacks.
			mHelper.dispose();
			mHelper = null;
		}
	}
	
	// pass the activity result to the helper to handle the IAP callbacks
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean bHandle = false;
		// Returns false for other request codes, or when the helper is gone, so the caller can
		// route the result elsewhere.
		if (requestCode == RC_REQUEST) {
			Log.i(TAG, String.format("onActivityResult requestCode:%d resultCode:%d IntentData:%s", requestCode, resultCode, String.valueOf(data)));
			if (mHelper == null) {
			}
			else if (mHelper.handleActivityResult(requestCode, resultCode, data)) {
				Log.i(TAG, "onActivityResult handled by IABUtil.");
				bHandle = true;
			}
		}
		return bHandle;
	}

	public void onResume() {
		Log.i(TAG, "onResume");
		getPurchases();
	}

	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Log.i(TAG, "Query inventory finished.");

			// Have we been disposed of in the meantime? If so, quit.
			if (mHelper == null) return;

			// Is it a failure?
			if (result.isFailure()) {
				showErrDialog("Failed to query inventory: " + result);
				return;
			}

			// Owned purchases are only stored here. They are reported and mapped when
			// InventoryConsume is called.
			mInventoryList = inventory.getAllPurchases();
			Log.i(TAG, "Query inventory was successful. Count=" + mInventoryList.size());
		}
	};

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
		{
			Log.i(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

			// if we were disposed of in the meantime, quit.
			if (mHelper == null) {
				showErrDialog("mHelper == null");
				setWaitScreen(false);
				notifyOnEventListener(IAP_PURCHASE_FAIL, result.getMessage());
				return;
			}

			// Is it a failure?
			if (result.isFailure()) {
				showErrDialog("Error purchasing: " + result);
				setWaitScreen(false);
				notifyOnEventListener(IAP_PURCHASE_FAIL, result.getMessage());
				return;
			}

			// Keyed by SKU, so a second purchase of the same SKU replaces the first until
			// consumed.
			mPurchaseMap.put(purchase.getSku(), purchase);
			// Success params: purchase.toString() first, developer payload second.
			// InventoryConsume sends the same order.
			notifyOnEventListener(IAP_PURCHASE_SUCCESS, purchase.toString(),purchase.getDeveloperPayload());
			Log.i(TAG, "Purchase successful.");
		}
	};

	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() 
	{
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.i(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

			// if we were disposed of in the meantime, quit.
			if (mHelper == null) return;

			if (result.isSuccess()) {
				// Consume success passes only the payload. Failure passes result.toString().
				notifyOnEventListener(IAP_CONSUME_SUCCESS, purchase.getDeveloperPayload());
			}
			else {
				showErrDialog("Error while consuming: " + result);
				notifyOnEventListener(IAP_CONSUME_FAIL, result.toString());
			}
			updateUi();
			setWaitScreen(false);
			Log.i(TAG, "End consumption flow.");
		}
	};

	/**
	 * Re-reports each owned, unconsumed purchase as a purchase success. Each Purchase is rebuilt
	 * from its JSON and signature. An item whose JSON fails to parse is skipped and not mapped.
	 */
	public void InventoryConsume()
	{
		if(mInventoryList == null || mInventoryList.size() == 0)
		{
			Log.i(TAG, "No purchased item need to retry.");
			return;
		}

		for (Purchase purchase : mInventoryList )
		{
			try {
				Purchase p = new Purchase(purchase.getItemType(),purchase.getOriginalJson(),purchase.getSignature());
				Log.i(TAG, "InventoryConsume get Purchase sku["+p.getSku()+"] payload["+p.getDeveloperPayload()+"]");
				mPurchaseMap.put(p.getSku(), p);
				notifyOnEventListener(IAP_PURCHASE_SUCCESS, purchase.toString(),purchase.getDeveloperPayload());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public void PurchaseItem(final String items,final String payload)
	{
		Log.i(TAG, "Purchase button clicked, launching purchase flow.");
		// launch the purchase UI flow.
		// We will be notified of completion via mPurchaseFinishedListener
		setWaitScreen(true);
		Log.i(TAG, "Launching purchase flow for " + items);
		try {
			// Completion arrives through mPurchaseFinishedListener once onActivityResult forwards
			// RC_REQUEST.
			mHelper.launchPurchaseFlow(mMainAC, items, RC_REQUEST, mPurchaseFinishedListener, payload);
		}
		// handle the case where we were unable to bind to the BillingService
		catch(IllegalStateException ex) {
			Log.d(TAG, "Please retry in a few seconds.");
			Log.e(TAG, ex.getLocalizedMessage());
			mHelper.flagEndAsync();	// flag end so that later when we retry work properly
		}
	}

	public void ConsumeItem(final String items,final String payload)
	{
		// items is a SKU and must match a key put in by a purchase or by InventoryConsume.
		Purchase purchase = mPurchaseMap.get(items);
		Log.i(TAG, "Exchange ConsumeItem items["+items+"] payload["+payload+"]" );
		if(purchase == null)
			Log.i(TAG, "Exchange ConsumeItem items["+items+"] payload["+payload+"] is not found!" );
		else {
			// let mHelper to consume the purchase
			mHelper.launchConsumeFlow(purchase, mConsumeFinishedListener);
			// The entry is removed when consumption starts, not when it finishes. A failed consume
			// leaves nothing to retry until the inventory is queried again.
			mPurchaseMap.remove(items);
			if (mInventoryList != null) {
				// Only this SKU leaves the cached inventory, so InventoryConsume still reports the
				// other unconsumed purchases.
				Iterator<Purchase> it = mInventoryList.iterator();
				while (it.hasNext()) {
					if (it.next().getSku().equals(items))
						it.remove();
				}
			}
		}
	}

	public void updateUi() 
	{
	}

	void setWaitScreen(boolean set) 
	{
	}
	void showErrDialog(String message) 
	{
		Log.e(TAG, message);
	}

	void alert(String message) 
	{
    	AlertDialog.Builder bld = new AlertDialog.Builder(mMainAC);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.i(TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }

	void saveData() 
	{
	}

	void loadData() 
	{
	}
}
