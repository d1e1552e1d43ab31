/*
 * Common base for the app's screens: onCreate applies the app theme, initialises the application
 * UI through ImApp, and styles the Sherlock action bar with a logo, a custom back icon and a
 * background selector, then caches resources and the content resolver. Subclasses must call
 * super.onCreate before they use actionbar, mApp, r or cr, because those fields are set only
 * there. Helpers find the home/up ImageView by walking the decor view and set a white action bar
 * title.
 */
package com.briteno.pictalk.ui;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.briteno.pictalk.R;
import com.briteno.pictalk.app.ImApp;

public class BaseActivity extends SherlockFragmentActivity{
	
	private static int CHECK_PASSCODE = 101;


	private boolean wasBackground = false;

	private int requestCode = 0;

	protected ActionBar actionbar;
	protected ImApp mApp;
	protected Resources r;
	protected ContentResolver cr;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme is applied before a subclass calls setContentView, so layouts inflated later
		// use it.
		setTheme(R.style.SBT_App_Theme);
		mApp = (ImApp) getApplication();
		ImApp.getInstance().initApplicationUI();
		
		actionbar = getSupportActionBar();
		actionbar.setDisplayShowTitleEnabled(true);
		actionbar.setIcon(R.drawable.action_bar_logo_icon);
		// This assumes the home view's parent holds the up indicator as its first child; if the
		// hierarchy differs, the cast or lookup throws and the default indicator stays.
		try {
            // replace the up indicator next to the home icon with the custom back icon
            ViewGroup homeParent = (ViewGroup) getWindow().getDecorView().findViewById(android.R.id.home).getParent();
            ((ImageView)homeParent.getChildAt(0)).setImageResource(R.drawable.action_bar_back_icon);
        } catch (Exception e) {
           e.printStackTrace();
        }
		
		actionbar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_bg_selector));
		
	

		r = this.getResources();
		cr = this.getContentResolver();


	}
	public ImageView getHomeAndUpIndicator(View decorView) 
    {
        ImageView homeIcon = null;
        // getIdentifier returns 0 when the platform has no "up" id, which sends the lookup to the
        // version-specific walks below.
        final int upId = Resources.getSystem().getIdentifier("up", "id", "android");
        if (upId > 0) 
        {
        	homeIcon = (ImageView)decorView.findViewById(upId);
        }
        
        // no "up" id available: walk the view hierarchy, whose layout depends on the platform version
        else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) 
        {
            // On Gingerbread MR1 and earlier, the walk goes down four first children, then takes
            // the second child, then its first child as the icon; any other layout makes a cast or
            // getChildAt fail at run time.
            ViewGroup v1 = (ViewGroup)decorView;
            ViewGroup v2 = (ViewGroup)v1.getChildAt(0);
            ViewGroup v3 = (ViewGroup)v2.getChildAt(0);
            ViewGroup v4 = (ViewGroup)v3.getChildAt(0);
            ViewGroup v5 = (ViewGroup)v4.getChildAt(0);
            ViewGroup v6 = (ViewGroup)v5.getChildAt(1);
            homeIcon = (ImageView)v6.getChildAt(0);
        }
        
        else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) 
        {
            // Between Gingerbread MR1 and Jelly Bean, the icon's container is one level shallower
            // and is the second child at the fifth level.
            ViewGroup v1 = (ViewGroup) decorView;
            ViewGroup v2 = (ViewGroup) v1.getChildAt(0);
            ViewGroup v3 = (ViewGroup) v2.getChildAt(0);
            ViewGroup v4 = (ViewGroup) v3.getChildAt(0);
            ViewGroup v5 = (ViewGroup) v4.getChildAt(1);
            homeIcon = (ImageView) v5.getChildAt(0);
        }
        
        else
        {
        	// From Jelly Bean on, the walk takes the second child at the third level, then three
        	// first children.
        	ViewGroup v1 = (ViewGroup)decorView;
        	ViewGroup v2 = (ViewGroup)v1.getChildAt(0);
        	ViewGroup v3 = (ViewGroup)v2.getChildAt(1);
            ViewGroup v4 = (ViewGroup)v3.getChildAt(0);
            ViewGroup v5 = (ViewGroup)v4.getChildAt(0);
            ViewGroup v6 = (ViewGroup)v5.getChildAt(0);
            homeIcon = (ImageView)v6.getChildAt(0);
        }
        
        return homeIcon;
    }

	
	protected void setActionBarTitle(String text)
	{
		try 
		{
            // The span colours the whole title white over the theme's colour; a null text makes
            // SpannableString throw, the catch swallows it, and the old title stays.
            Spannable title = new SpannableString(text);
            title.setSpan(new ForegroundColorSpan(Color.WHITE), 0, title.length(),
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            actionbar.setTitle(title);
        } 
		catch (Exception e) 
        {
            e.printStackTrace();
        }
	}

	@Override
	protected void onActivityResult(int request, int response, Intent data) {
		super.onActivityResult(request, response, data);

		requestCode = request;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}


}
