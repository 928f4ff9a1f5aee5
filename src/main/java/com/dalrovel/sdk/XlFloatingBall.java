/*
 * Keeps one floating ball view over the game, built from x_floatingball on the first show and
 * removed on hide. setFloatBallVisible records the wanted state in m_bShow at once and does the
 * view work on the UI thread. bindButtons wires the ball, its menu and the hide button each time
 * the view is inflated. A non-null m_BallView means the ball is attached to m_RootView.
 */
package com.dalrovel.sdk;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

/**
 * The floating ball over the game (in XlAccountAPI.m_ParentView), near the top of the side that pos
 * names: 0 left, 1 right. Tapping the ball opens or closes its menu (x_floatball_back holds the items);
 * each item opens its redir page of XlAccountAPI in XlFloatWebViewActivity; "hide" removes the ball
 * and raises FLOATBALL_EVENT_HIDE.
 */
public class XlFloatingBall {

	Activity m_MainAC;
	final String TAG = "XlFloatingBall";

	View m_BallView;
	/**
	 * Answered by isFloatBallShow. It is set before the UI work runs, so it can report the new
	 * state while the view has not changed yet.
	 */
	boolean m_bShow = false;

	OnEventListener m_OnEventListener = null;
	public static final int FLOATBALL_EVENT_HIDE = 1;
	public static final int FLOATBALL_POS_LEFT = 0;
	public static final int FLOATBALL_POS_RIGHT = 1;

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

	static XlFloatingBall m_Inst = null;
	ViewGroup m_RootView;
	public static XlFloatingBall getInstance(Activity _ac)
	{
		if(m_Inst == null)
		{
			m_Inst = new XlFloatingBall(_ac);
		}

		return m_Inst;
	}

	public XlFloatingBall(Activity _ac)
	{
		m_MainAC = _ac;

		// The root view is fixed at construction: m_ParentView if set, else the activity's content
		// frame.
		m_RootView = XlAccountAPI.m_ParentView;
		if(m_RootView == null)
			m_RootView = (ViewGroup)_ac.findViewById(android.R.id.content);
	}

	public boolean isFloatBallShow()
	{
		return m_bShow;
	}

	/// _nVisible 0 hides the ball, any other value shows it on the side _nPos names (0 left, 1 right).
	public void setFloatBallVisible(final int _nVisible, final int _nPos)
	{
		if(m_MainAC == null )
			return;

		// For example, (1, 1) sets m_bShow true and puts the ball at the top right, and (0, any)
		// sets it false and removes the ball. Any position other than 1 means left.
		m_bShow = (_nVisible != 0);
		m_MainAC.runOnUiThread( new Runnable() {
			@Override
			public void run() {
				if (_nVisible == 0) {
					removeBall();
					return;
				}

				// Inflated and wired only while no ball exists; a second show call just moves the
				// existing ball.
				if (m_BallView == null) {
					Log.d(TAG, "show floating ball");
					int layout_id = XlUtil.GetResourseIdByName(m_MainAC, "layout", "x_floatingball");
					LayoutInflater inflater = m_MainAC.getLayoutInflater();
					m_BallView = inflater.inflate(layout_id, null);
					m_RootView.addView(m_BallView);
					bindButtons();
				}

				View ball = m_BallView.findViewById(XlUtil.GetResourseIdByName(m_MainAC, "id", "floatball_RelativeLayout"));
				// The cast requires floatball_RelativeLayout to sit in a FrameLayout; the gravity
				// then pins it to the top of the chosen side.
				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)ball.getLayoutParams();
				lp.gravity = Gravity.TOP | (_nPos == FLOATBALL_POS_RIGHT ? Gravity.RIGHT : Gravity.LEFT);
				ball.setLayoutParams(lp);
			}
		});
	}

	void removeBall()
	{
		if (m_BallView != null) {
			m_RootView.removeView(m_BallView);
			m_BallView = null;
		}
	}

	View findBallView(String _kIdName)
	{
		return m_BallView.findViewById(XlUtil.GetResourseIdByName(m_MainAC, "id", _kIdName));
	}

	void bindButtons()
	{
		// Every newly inflated ball starts with its menu hidden, and the circle toggles it.
		final View menu = findBallView("x_floatball_back");
		menu.setVisibility(View.GONE);

		findBallView("x_floatball_circle").setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				menu.setVisibility(menu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			}
		});

		bindMenuItem("x_floatball_lobi", XlAccountAPI.METHOD_REDIR_TARGET_LOBI);
		bindMenuItem("x_floatball_news", XlAccountAPI.METHOD_REDIR_TARGET_NEWS);
		bindMenuItem("x_floatball_cs", XlAccountAPI.METHOD_REDIR_TARGET_CS);
		bindMenuItem("x_floatball_prize", XlAccountAPI.METHOD_REDIR_TARGET_PRIZE);
		bindMenuItem("x_floatball_fb", XlAccountAPI.METHOD_REDIR_TARGET_FB);
		bindMenuItem("x_floatball_twitter", XlAccountAPI.METHOD_REDIR_TARGET_TWITTER);
		bindMenuItem("x_floatball_pay", XlAccountAPI.METHOD_REDIR_TARGET_PAYMENT);

		findBallView("x_floatball_hide").setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tip is shown before the ball is removed. m_bShow is cleared here as well, so
				// isFloatBallShow reports false without a setFloatBallVisible call.
				Toast.makeText(m_MainAC, XlUtil.GetResourseIdByName(m_MainAC, "string", "x_floatball_hide_tip"), Toast.LENGTH_SHORT).show();
				m_bShow = false;
				removeBall();
				notifyOnEventListener(FLOATBALL_EVENT_HIDE);
			}
		});
	}

	/**
	 * Each item hides the menu before starting the page, so the menu is closed when the player
	 * returns. The redir url is built at tap time, not at bind time.
	 */
	void bindMenuItem(String _kIdName, final String _kTarget)
	{
		final View menu = findBallView("x_floatball_back");
		findBallView(_kIdName).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				menu.setVisibility(View.GONE);
				Intent intent = new Intent(m_MainAC, XlFloatWebViewActivity.class);
				intent.putExtra("weburl", XlAccountAPI.getMobileRedirUrl(_kTarget));
				m_MainAC.startActivity(intent);
			}
		});
	}
}
