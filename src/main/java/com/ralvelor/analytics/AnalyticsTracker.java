/*
 * Singleton that turns one delimited string into a Google Analytics event. sendEvent splits the
 * string into category, action and label, then sends the hit through a Tracker that getTracker
 * builds on first use from the Context stored by setContext. The Context must therefore be set
 * before the first event goes out. Any failure while parsing or sending is printed and swallowed.
 */
package com.ralvelor.analytics;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.StringTokenizer;

public class AnalyticsTracker {
	private static AnalyticsTracker instance;
	private Context context = null;
	private Tracker tracker = null;

	private AnalyticsTracker(){
	}

	public static synchronized AnalyticsTracker getInstance()
	{
		if ( instance == null )
		{
			instance = new AnalyticsTracker();
		}
		return instance;
	}

	/**
	 * The tracker is created once; a Context passed on later calls is ignored.
	 */
	private synchronized Tracker getTracker(final Context context) {
		if(tracker == null){
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
			tracker = analytics.newTracker("UA-XXXXXXXX-X");
			tracker.enableExceptionReporting(false);
			// The dispatch period is in seconds, so queued hits are sent in batches about every 30
			// seconds.
			analytics.setLocalDispatchPeriod(30);
		}
		return tracker;
	}

	public void setContext(Context context){
		this.context = context;
	}

	public void sendEvent(String ga_category){
		if(ga_category != null){
			try{
				final String seperator = "!@#$%^&*!@#$%^&*";
				String category = null, action = null, optionalVal = null;
				// StringTokenizer treats the separator as a set of delimiter characters, not a
				// sequence, and drops empty tokens. For example, readBlock's "Tag Operation" + sep
				// + sep + "Read block" + sep + sep + "Classic" yields three tokens. Any of those
				// characters inside a part would also split it.
				StringTokenizer st  = new StringTokenizer(ga_category, seperator);
				// With fewer than three tokens nothing is sent; only the first three tokens are
				// used.
				if(st.countTokens() > 2){
					if(st.hasMoreElements()){
						category = (String)st.nextElement();
					}
					if(st.hasMoreElements()){
						action = (String)st.nextElement();
					}
					if(st.hasMoreElements()){
						optionalVal = (String)st.nextElement();
					}
					if(category != null && action != null){
						try{
							Tracker tracker = getTracker(context);
							HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
							eventBuilder.setCategory(category);
							eventBuilder.setAction(action);
							if(optionalVal != null) {
								eventBuilder.setLabel(optionalVal);
							}
							// Every event is counted with value 1.
							eventBuilder.setValue(1L);
							tracker.send(eventBuilder.build());
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
}
