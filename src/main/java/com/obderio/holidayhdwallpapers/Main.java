/*
 * Builds a three-tab screen where each tab hosts its own activity (Recent, Popular, Categories),
 * started from an Intent with a signID extra. On each tab switch, a listener finds the embedded
 * activity by its tab tag and calls loadURL with that tab's number. hideAllTabs and showAllTabs
 * toggle the indicators by index, so they need onCreate to have run first.
 */
package com.obderio.holidayhdwallpapers;

import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

public class Main extends TabActivity 
{
	private TabHost tabHost;
	
	/** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
                        
        tabHost = (TabHost)findViewById(android.R.id.tabhost);
        
        // These tags are reused as lookup keys in the change listener below, so renaming one here
        // breaks that lookup.
        TabHost.TabSpec tab1 = tabHost.newTabSpec("tid1");
        TabHost.TabSpec tab2 = tabHost.newTabSpec("tid2");
        TabHost.TabSpec tab3 = tabHost.newTabSpec("tid3");
        
        tab1.setIndicator("Recent", getResources().getDrawable(R.drawable.ic_tab_recent));
		tab2.setIndicator("Popular", getResources().getDrawable(R.drawable.ic_tab_popular));
		tab3.setIndicator("Categories", getResources().getDrawable(R.drawable.ic_tab_categories));
        
		Intent i1 = new Intent(this, Recent.class);
		Intent i2 = new Intent(this, Popular.class);
		Intent i3 = new Intent(this, Categories.class);
		
		// One Bundle is shared by all three intents, so every tab receives signID 1.
		Bundle b = new Bundle();
		b.putInt("signID", 1);
		i1.putExtras(b);
		i2.putExtras(b);
		i3.putExtras(b);
		
		tab1.setContent(i1);
		tab2.setContent(i2);
		tab3.setContent(i3);
				
		// Tabs are added in the order Recent, Popular, Categories, so widget index 0 is Recent.
		tabHost.addTab(tab1);
		tabHost.addTab(tab2);
		tabHost.addTab(tab3);

		this.tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() 
		{
			@Override
			public void onTabChanged(String tabId) 
			{
				// The number passed matches the tab's getSortID, for example Recent 1 and Popular
				// 2.
				if (tabId.equals("tid1"))
				{
					Recent recent = (Recent)getLocalActivityManager().getActivity("tid1");
					recent.loadURL(1);
				}
				if (tabId.equals("tid2"))
				{
					Popular popular = (Popular)getLocalActivityManager().getActivity("tid2");
					popular.loadURL(2);
				}
				if (tabId.equals("tid3"))
				{
					Categories categories = (Categories)getLocalActivityManager().getActivity("tid3");
					categories.loadURL(3);
				}
			}
		});			
		 
		// Runs after addTab so the indicators exist, and casts each title view to a TextView.
		for(int i=0; i<tabHost.getTabWidget().getChildCount(); i++)
		{				
			TextView tv = (TextView) tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title); 
			tv.setTextColor(Color.parseColor("#57f4c6"));
			tv.setHighlightColor(Color.parseColor("#656565"));			
		}
		
		// Index 0 is the Recent tab because of the add order above.
		tabHost.getTabWidget().setCurrentTab(0);
	}
	
	 /**
	  * The fixed indices 0 to 2 match the three tabs added in onCreate, so a fourth tab would stay
	  * visible.
	  */
	 public void hideAllTabs()
	 {
		 tabHost.getTabWidget().getChildAt(0).setVisibility(View.GONE);
		 tabHost.getTabWidget().getChildAt(1).setVisibility(View.GONE);
		 tabHost.getTabWidget().getChildAt(2).setVisibility(View.GONE);
	 }
		
	 public void showAllTabs()
	 {
		 tabHost.getTabWidget().getChildAt(0).setVisibility(View.VISIBLE);
		 tabHost.getTabWidget().getChildAt(1).setVisibility(View.VISIBLE);
		 tabHost.getTabWidget().getChildAt(2).setVisibility(View.VISIBLE);
	 }
}
