/*
 * Builds the agreement overlay on the UI thread and wires its check boxes so that OK is enabled
 * only while the terms and privacy boxes are both checked. On OK it applies the notification
 * choice, removes the overlay and tells the listener. getInstance hands out one shared object that
 * keeps the activity and the root view the overlay is added to. A non-null m_AgreeView means the
 * overlay is showing, which stops a second copy from being built.
 */
package com.dalrovel.sdk;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import com.dalrovel.sdk.ibridge.Firebase;
import com.dalrovel.sdk.push.XlPushMgr;

/**
 * The agreement overlay: terms and privacy policy (both needed for OK), notifications (optional),
 * and "agree to all". OK turns notifications on or off as chosen, closes the overlay and raises
 * AGREEVIEW_EVENT_OK.
 */
public class XlAgreeView {

	Activity m_MainAC;
	final String TAG = "XlAgreeView";

	View m_AgreeView;

	/**
	 * Receives AGREEVIEW_EVENT_OK; while it is null, notifyOnEventListener drops the event.
	 */
	OnEventListener m_OnEventListener = null;
	public static final int AGREEVIEW_EVENT_OK = 1;

	public interface OnEventListener {
		public void onEventCall(int event, String...params);
	}

	public void setOnEventListener(OnEventListener _onEventListener )
	{
		m_OnEventListener = _onEventListener;
	}

	void notifyOnEventListener(int _nEvent, String... params )
	{
		if ( m_OnEventListener != null ) {
			m_OnEventListener.onEventCall(_nEvent, params );
		}
	}

	/**
	 * Created by the first getInstance call and only assigned while null, so the activity passed
	 * to later calls is ignored.
	 */
	static XlAgreeView m_Inst = null;
	ViewGroup m_RootView;
	public static XlAgreeView getInstance(Activity _ac)
	{
		if(m_Inst == null)
		{
			m_Inst = new XlAgreeView(_ac);
		}

		return m_Inst;
	}

	/**
	 * The root view is chosen once here: XlAccountAPI.m_ParentView if it is set at construction
	 * time, otherwise the activity's content frame. Later changes to m_ParentView do not move the
	 * overlay.
	 */
	public XlAgreeView(Activity _ac)
	{
		m_MainAC = _ac;

		m_RootView = XlAccountAPI.m_ParentView;
		if(m_RootView == null)
			m_RootView = (ViewGroup)_ac.findViewById(android.R.id.content);
	}

	/**
	 * Both checks are needed. Two calls made before the first runnable runs would both pass the
	 * outer check, so the runnable checks again to avoid inflating two overlays.
	 */
	public void showAgreeView()
	{
		if(m_MainAC == null )
			return;
		if(m_AgreeView != null)
			return;

		m_MainAC.runOnUiThread( new Runnable() {
			@Override
			public void run() {
				if(m_AgreeView != null)
					return;
				Log.d(TAG, "showAgreeView");

				int layout_id = XlUtil.GetResourseIdByName(m_MainAC, "layout", "x_agreeview");
				LayoutInflater inflater = m_MainAC.getLayoutInflater();
				m_AgreeView = inflater.inflate(layout_id, null);
				m_RootView.addView(m_AgreeView);

				final CheckBox allCheck = (CheckBox)m_AgreeView.findViewById(XlUtil.GetResourseIdByName(m_MainAC, "id", "xl_av_allcheck"));
				final CheckBox termCheck = (CheckBox)m_AgreeView.findViewById(XlUtil.GetResourseIdByName(m_MainAC, "id", "xl_av_term"));
				final CheckBox regulaCheck = (CheckBox)m_AgreeView.findViewById(XlUtil.GetResourseIdByName(m_MainAC, "id", "xl_av_regulation"));
				final CheckBox pushCheck = (CheckBox)m_AgreeView.findViewById(XlUtil.GetResourseIdByName(m_MainAC, "id", "xl_av_push"));
				final Button okBtn = (Button)m_AgreeView.findViewById(XlUtil.GetResourseIdByName(m_MainAC, "id", "xl_av_ok"));
				// OK starts disabled, and the listeners below keep it in step with the terms and
				// privacy boxes.
				okBtn.setEnabled(false);

				// Agree to all copies its state to the three boxes and to OK. For example,
				// unchecking it also unchecks terms and privacy, so OK becomes disabled.
				allCheck.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						boolean bAll = allCheck.isChecked();
						termCheck.setChecked(bAll);
						regulaCheck.setChecked(bAll);
						pushCheck.setChecked(bAll);
						okBtn.setEnabled(bAll);
					}
				});

				// Shared by the three item boxes. The all box is checked only when all three are
				// checked, but OK needs only terms and privacy. For example, terms and privacy
				// checked with notifications off leaves all unchecked and OK enabled.
				View.OnClickListener itemClick = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						allCheck.setChecked(termCheck.isChecked() && regulaCheck.isChecked() && pushCheck.isChecked());
						okBtn.setEnabled(termCheck.isChecked() && regulaCheck.isChecked());
					}
				};
				termCheck.setOnClickListener(itemClick);
				regulaCheck.setOnClickListener(itemClick);
				pushCheck.setOnClickListener(itemClick);

				Button termShow = (Button)m_AgreeView.findViewById(XlUtil.GetResourseIdByName(m_MainAC, "id", "xl_av_term_show"));
				termShow.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						XlAccountAPI.OpenWebView(XlAccountAPI.getMobileRedirUrl(XlAccountAPI.METHOD_REDIR_TARGET_AGREEMENT));
					}
				});

				Button regulaShow = (Button)m_AgreeView.findViewById(XlUtil.GetResourseIdByName(m_MainAC, "id", "xl_av_regula_show"));
				regulaShow.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						XlAccountAPI.OpenWebView(XlAccountAPI.getMobileRedirUrl(XlAccountAPI.METHOD_REDIR_TARGET_LICENSE));
					}
				});

				okBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						OnAgreeOK(pushCheck.isChecked());
					}
				});
			}
		});
	}

	/**
	 * Runs from the OK click on the UI thread. The notification choice goes to both Firebase and
	 * XlPushMgr before the overlay is removed. Clearing m_AgreeView lets a later showAgreeView
	 * build a fresh overlay.
	 */
	void OnAgreeOK(boolean _bPush)
	{
		Log.d(TAG, "OnAgreeOK push: " + _bPush);
		if (_bPush) {
			Firebase.EnablePushAndSentToServer();
			XlPushMgr.OnPushSwitch(m_MainAC, true);
		} else {
			Firebase.DisablePushAndSentToServer();
			XlPushMgr.OnPushSwitch(m_MainAC, false);
		}

		m_RootView.removeView(m_AgreeView);
		m_AgreeView = null;

		// Sent without parameters, after the overlay is gone.
		notifyOnEventListener(AGREEVIEW_EVENT_OK);
	}
}
