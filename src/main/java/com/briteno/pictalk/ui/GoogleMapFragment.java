/*
 * Shows a Google map whose view is wrapped in a TouchableWrapper, so touches on the map reach a
 * listener set by the owner. setActivity and setTouchListener must be called before the view is
 * created, because onCreateView reads both.
 */
package com.briteno.pictalk.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.SupportMapFragment;
import com.briteno.pictalk.util.TouchableWrapper;

public class GoogleMapFragment extends SupportMapFragment {
    private TouchableWrapper mTouchView;

    private MapActivity activity;
	

    public void setActivity(MapActivity act) {
        activity = act;
    }

	
    // Overrides the default implementation of SupportMapFragment so the map view
    // can be wrapped in a TouchableWrapper that reports touch events
    private View mOriginalContentView;

    private TouchableWrapper.OnTouchListener touchListener;
    
    
    public void setTouchListener(TouchableWrapper.OnTouchListener l) {
    	touchListener = l;
    }
    
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        mOriginalContentView = super.onCreateView(inflater, parent, savedInstanceState);
        
        // Without an activity, no wrapper is built.
        if(activity != null){
            mTouchView = new TouchableWrapper(activity);
            mTouchView.addView(mOriginalContentView);
            mTouchView.setTouchListener(touchListener);
        }
        
        // The returned view is the wrapper, not the map view. It stays null if no activity was set
        // before the first creation.
        return mTouchView;
    }

    /**
     * Returns the inner map view rather than the wrapper, so callers of getView work with the map
     * itself.
     */
    @Override
    public View getView() {
        return mOriginalContentView;
    }
    
}
