/*
 * Shows an age-selection panel before a purchase and then asks a server to prepare the payment.
 * showAgeView either inflates the panel on the UI thread, where three level buttons call
 * OnPayPrepare with "1", "2" or "3", or calls OnPayPrepare at once with an empty value when
 * XlAccountAPI.IsShowAgeList() is not 1. OnPayPrepare records the product in XlWebPayData, builds
 * a request URL and hands it to XlWebDataAsynTask. Its callback parses the JSON reply, updates the
 * age-list flag, reports quota and order key to the listener and hides the panel. m_AgeView marks
 * whether the panel is showing; it is set and cleared only inside UI-thread runnables.
 */
package com.dalrovel.sdk;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class XlAgeView {

	/** The m main ac. */
	Activity m_MainAC;
	final String TAG = "XlAgeView";
	
	View m_AgeView;
	
	/**
	 * Only one listener is kept; setOnEventListener replaces any earlier one.
	 */
	OnEventListener m_OnEventListener = null;
	/**
	 * The only event code sent, with params in the order quota, then order key.
	 */
	public static final int AGEVIEW_EVENT_GETQUOTA = 1;
	
	/**
	 * The listener interface for receiving onEvent events.
	 * The class that is interested in processing a onEvent
	 * event implements this interface, and the object created
	 * with that class is registered with a component using the
	 * component's setOnEventListener method. When
	 * the onEvent event occurs, that object's appropriate
	 * method is invoked.
	 */
	public interface OnEventListener {
		
		/**
		 * On event call.
		 *
		 * @param event the event
		 * @param params the params
		 */
		public void onEventCall(int event, String...params);
	}
	
	/**
	 * Sets the on event listener.
	 *
	 * @param _onEventListener the new on event listener
	 */
	public void setOnEventListener(OnEventListener _onEventListener )
	{
		m_OnEventListener = _onEventListener;
	}
	
	/**
	 * Notify on event listener.
	 *
	 * @param _nEvent the _n event
	 * @param params the params
	 */
	void notifyOnEventListener(int _nEvent, String... params )
	{
		// With no listener registered, the event is dropped.
		if ( m_OnEventListener != null ) {
			m_OnEventListener.onEventCall(_nEvent, params );
		}
	}
	
	/**
	 * getInstance creates this on first use only, so later calls with a different Activity still
	 * get the instance bound to the first one.
	 */
	static XlAgeView m_Inst = null;
	ViewGroup m_RootView;
	public static XlAgeView getInstance(Activity _ac)
	{
		if(m_Inst == null)
		{
			m_Inst = new XlAgeView(_ac);
		}
		
		return m_Inst;
	}
	
	/**
	 * Instantiates a new xl age view.
	 *
	 * @param _ac the _ac
	 */
	public XlAgeView(Activity _ac)
	{
		m_MainAC = _ac;
		
		// Prefers the parent view held by XlAccountAPI and falls back to the activity's content
		// frame. The root is fixed once here, at construction.
		m_RootView = XlAccountAPI.m_ParentView;
		if(m_RootView == null)
			m_RootView = (ViewGroup)_ac.findViewById(android.R.id.content);
		
	}
	
	/**
	 * Show age view.
	 */
	public void showAgeView(final String _payChannel, final String _productId, final String _Level)
	{
		if(m_MainAC == null )
			return;
		
		// A view that is already showing blocks reentry. m_AgeView is only set later on the UI
		// thread, which checks again there, so two quick calls open one view.
		if(m_AgeView != null)
			return;
		
		{
			Log.d(TAG, "initAgeView");
			 // A value of 1 lets the player pick a level in the panel; any other value goes
			 // straight to payment preparation with an empty ppv1.
			 if(XlAccountAPI.IsShowAgeList() == 1)
			 {
			 
				 m_MainAC.runOnUiThread( new Runnable() {
					@Override
					public void run() {
						if(m_AgeView != null)
							return;
						
						// The layout, ids and strings are all looked up by name at runtime, so
						// those resource names must exist in the app package.
						int layout_id = XlUtil.GetResourseIdByName(m_MainAC, "layout", "x_ageview");
						LayoutInflater inflater = m_MainAC.getLayoutInflater();
						// The view is inflated without a parent and then added to the root, so it
						// sits on top of the existing content.
						m_AgeView = inflater.inflate(layout_id, null);
						m_RootView.addView(m_AgeView);
						
						m_AgeView.setVisibility(View.VISIBLE);
						
						// These lookups go through the activity window and find the panel's views
						// only because it was just added. If an id is missing, findViewById
						// returns null and the setText call throws.
						TextView agecheck = (TextView)m_MainAC.findViewById(m_MainAC.getResources().getIdentifier("xl_ac_agecheck", "id", m_MainAC.getPackageName()));
						agecheck.setText(XlUtil.GetResourseIdByName(m_MainAC, "string", "x_ageview_agecheck"));
						
						TextView agecheck_msg = (TextView)m_MainAC.findViewById(m_MainAC.getResources().getIdentifier("xl_ac_agecheck_msg", "id", m_MainAC.getPackageName()));
						agecheck_msg.setText(XlUtil.GetResourseIdByName(m_MainAC, "string", "x_ageview_agecheck_msg"));
						
						
						TextView agelv1_msg = (TextView)m_MainAC.findViewById(m_MainAC.getResources().getIdentifier("xl_ac_agelv1_msg", "id", m_MainAC.getPackageName()));
						agelv1_msg.setText(XlUtil.GetResourseIdByName(m_MainAC, "string", "x_ageview_agelv1_msg"));
						
						TextView agelv2_msg = (TextView)m_MainAC.findViewById(m_MainAC.getResources().getIdentifier("xl_ac_agelv2_msg", "id", m_MainAC.getPackageName()));
						agelv2_msg.setText(XlUtil.GetResourseIdByName(m_MainAC, "string", "x_ageview_agelv2_msg"));
						
						TextView agelv3_msg = (TextView)m_MainAC.findViewById(m_MainAC.getResources().getIdentifier("xl_ac_agelv3_msg", "id", m_MainAC.getPackageName()));
						agelv3_msg.setText(XlUtil.GetResourseIdByName(m_MainAC, "string", "x_ageview_agelv3_msg"));
						
						
						int lv1btnid = m_MainAC.getResources().getIdentifier("xl_ac_agelv1_btn", "id", m_MainAC.getPackageName());
						Button lv1btn = (Button)m_MainAC.findViewById(lv1btnid);
						lv1btn.setText(XlUtil.GetResourseIdByName(m_MainAC, "string", "x_ageview_agelv1_btn_tip"));
						// Each button passes its level as ppv1: lv1 sends "1", lv2 "2", lv3 "3".
						// The panel stays open until the server reply hides it.
						lv1btn.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								
								OnPayPrepare(_payChannel, _productId, "1", _Level);
							}
						});
						
						
						int lv2btnid = m_MainAC.getResources().getIdentifier("xl_ac_agelv2_btn", "id", m_MainAC.getPackageName());
						Button lv2btn = (Button)m_MainAC.findViewById(lv2btnid);
						lv2btn.setText(XlUtil.GetResourseIdByName(m_MainAC, "string", "x_ageview_agelv2_btn_tip"));
						lv2btn.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								OnPayPrepare(_payChannel, _productId, "2", _Level);
							}
						});
						
						
						int lv3btnid = m_MainAC.getResources().getIdentifier("xl_ac_agelv3_btn", "id", m_MainAC.getPackageName());
						Button lv3btn = (Button)m_MainAC.findViewById(lv3btnid);
						lv3btn.setText(XlUtil.GetResourseIdByName(m_MainAC, "string", "x_ageview_agelv3_btn_tip"));
						lv3btn.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								OnPayPrepare(_payChannel, _productId, "3", _Level);
							}
						});
						
						
						
						int closeid = m_MainAC.getResources().getIdentifier("xl_ac_close", "id", m_MainAC.getPackageName());
						Button closeBtn = (Button)m_MainAC.findViewById(closeid);
						// Close only hides the panel; it sends no request and no listener event.
						closeBtn.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								hideAgeView();
							}
						});
						
					}
					 
				 });
				 
				 
			 }else
			 {
				 OnPayPrepare(_payChannel, _productId, "", _Level);
			 }
		}
	}
	
	public void hideAgeView()
	{
		if(m_MainAC == null )
			return;
		// A null m_AgeView means nothing is showing, or a removal has already run.
		if(m_AgeView == null)
			return;
		
		m_MainAC.runOnUiThread( new Runnable() {
			@Override
			public void run() {
				// m_AgeView is cleared here on the UI thread, so a later showAgeView can inflate a
				// fresh panel.
				m_RootView.removeView(m_AgeView);
				m_AgeView = null;
			}
		});
		
	}
	
	
	
	public void OnPayPrepare(final String _payChannel, final String _productId, final String _ppv1, final String _Level)
	{
		if(m_MainAC == null )
			return;
		

    		// Stored before the request, so XlWebPayData holds this product even when the request
    		// fails.
    		XlWebPayData.getInst().m_xlProductId = _productId;
    		XlWebPayData.getInst().m_xlPayment = _payChannel;
    		XlWebPayData.getInst().m_xlChLevel = _Level;
  
	 	// MakeURL turns this map of XlAccountAPI keys into the request URL for METHOD_PAY_PREPARE.
	 	Map<String, String> kArgments = new HashMap<String, String>();
		
		XlAccountAPI.MakeArg(kArgments, XlAccountAPI.METHOD_ARGMENT_KEY_PAYMENT, _payChannel);
		XlAccountAPI.MakeArg(kArgments, XlAccountAPI.METHOD_ARGMENT_KEY_ID,XlAccountAPI.GetUserID());
		XlAccountAPI.MakeArg(kArgments, XlAccountAPI.METHOD_ARGMENT_CHARACTERID,XlAccountAPI.GetCharid());
		XlAccountAPI.MakeArg(kArgments, XlAccountAPI.METHOD_ARGMENT_SERVERID,XlAccountAPI.GetWorldid());
		XlAccountAPI.MakeArg(kArgments, XlAccountAPI.METHOD_ARGMENT_KEY_LEVEL,_Level);
		XlAccountAPI.MakeArg(kArgments, XlAccountAPI.METHOD_ARGMENT_KEY_AUTHTIME,XlUtil.getTimeStamp());
		XlAccountAPI.MakeArg(kArgments, XlAccountAPI.METHOD_ARGMENT_KEY_PRODUCTID,_productId);
		XlAccountAPI.MakeArg(kArgments, XlAccountAPI.METHOD_ARGMENT_KEY_PACKNAME,m_MainAC.getPackageName());
		XlAccountAPI.MakeArg(kArgments, XlAccountAPI.METHOD_ARGMENT_KEY_PPV1,_ppv1);
		
		
		
		final String Url = XlAccountAPI.MakeURL(XlAccountAPI.METHOD_PAY_PREPARE, kArgments);
		Log.i(TAG, Url);
		
		XlWebDataAsynTask task = new XlWebDataAsynTask(m_MainAC);
        task.setOnLoginTaskListener(new XlWebDataAsynTask.OnLoginTaskListener() {

			@Override
			public void onCompleted(String _Result) {

				// Defaults used when the reply is empty or parsing stops early; the error dialog
				// then receives "-1".
				String status = "-1";
				String orderKey = "";
				String quota = "";
				 
				boolean bResult = false;
				
			 	

				Log.i(TAG, "Result: " + _Result);

				if ((_Result != null) && (_Result.length() != 0)) {

					try {

						JSONObject jsonObj = new JSONObject(_Result);

						// getString throws if a key is missing, which sends control to the catch
						// and counts as failure even after status "1" was read. Values read before
						// the throw are kept: with "quota" missing, status holds its real value
						// and quota stays "".
						status = jsonObj.getString("status");
						orderKey = jsonObj.getString("order_key");
						quota = jsonObj.getString("quota");

						// The order key is stored only after all three fields were read.
						XlWebPayData.getInst().m_xlOrderKey = orderKey;
						
						
						
						// This updates the flag that the next showAgeView reads.
						XlAccountAPI.SetShowAgeList( jsonObj.getString("age_list") );
						

						// Only status "1" counts as success.
						if (status.equals("1")) {
							bResult = true;
						}
					} catch (Exception e) {
						e.printStackTrace();
						bResult = false;
					}
				}

				
				if (!bResult) {
					XlAccountAPI.showAPIConnectionErrDialog(m_MainAC, status);
				} 
				
				// Sent on success and on failure, so the listener must check its values; on
				// failure quota and orderKey may be "".
				notifyOnEventListener(AGEVIEW_EVENT_GETQUOTA, quota, orderKey);
				
				// The panel is hidden after every reply, whatever the result.
				hideAgeView();
			}
	 	});
        
        
        // The URL is passed to the task; the reply comes back through the onCompleted listener set
        // above.
        task.execute(Url);
	}
}
