/*
 * Displays one PictureItem as a list row: a user name, an optional location line, a thumbnail
 * loaded with Universal Image Loader, and a timestamp. The constructor caches the resources and
 * the application object. onFinishInflate looks up the child views once, stores them in a
 * ViewHolder and keeps that holder as the view's tag. bind reads the holder back from the tag and
 * fills it, so it only works after inflation has set the tag.
 */
package com.briteno.pictalk.views;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briteno.pictalk.R;
import com.briteno.pictalk.app.ImApp;
import com.briteno.pictalk.util.datamodel.PictureItem;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@SuppressLint("NewApi")
public class PictureListItemView extends LinearLayout
{
    

    /**
     * The COLUMN_ constants below are positions in this array, in the same order; for example,
     * COLUMN_LAST_MESSAGE is 8, which selects "last_unread_message".
     */
    public static final String[] CONTACT_PROJECTION = { "_id",
            "provider", "account",
            "username", "nickname", "type",
            "mode", "last_message_date",
            "last_unread_message", };

    static final int COLUMN_CONTACT_ID = 0;
    static final int COLUMN_CONTACT_PROVIDER = 1;
    static final int COLUMN_CONTACT_ACCOUNT = 2;
    static final int COLUMN_CONTACT_USERNAME = 3;
    static final int COLUMN_CONTACT_NICKNAME = 4;
    static final int COLUMN_CONTACT_TYPE = 5;
    static final int COLUMN_CONTACT_PRESENCE_STATUS = 6;
    static final int COLUMN_LAST_MESSAGE_DATE = 7;
    static final int COLUMN_LAST_MESSAGE = 8;

    private ViewHolder mHolder = null;

    private Context mContext;

 
 
	Resources r;
	ImApp mApp;
   

    public PictureListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;	
        r=mContext.getResources();
        // The cast throws a ClassCastException unless the inflating context is an Activity.
        mApp=(ImApp)((Activity) mContext).getApplication();

    }

    @Override
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	protected void onFinishInflate() {
        super.onFinishInflate();
        // If a holder is already tagged, the view lookups are skipped and that holder is reused.
        mHolder = (ViewHolder) getTag();
        if (mHolder == null) {
            mHolder = new ViewHolder();
            mHolder.mBodyView = findViewById(R.id.lyt_body);

            mHolder.mUsername = (TextView) findViewById(R.id.roomName);
            mHolder.mTimeStamp = (TextView) findViewById(R.id.timestamp);

            mHolder.mAvatar = (ImageView) findViewById(R.id.imgPropile);
            mHolder.txtLocation = (TextView) findViewById(R.id.txtLocation);

			mHolder.mDirtyCount = (TextView) findViewById(R.id.txtNoDirtyCnt);


            mHolder.mSeparatorLine=findViewById(R.id.separator);

            
			
            setTag(mHolder);
        }
    }

    public void bind(PictureItem item) {
        // This relies on onFinishInflate having stored the holder as the tag; otherwise the field
        // accesses below fail.
        mHolder = (ViewHolder) getTag();
        
        // item.created is in seconds
        long createdMillis = 0L;
		// A null or non-numeric created value leaves createdMillis at 0, so the timestamp then shows the
		// epoch date rather than failing the bind.
		try {
			// The value is converted from seconds to milliseconds, so a created value of "60"
			// becomes 60000.
			createdMillis = Long
					.valueOf(item.created) * 1000L;
		} catch (Exception e) {

			e.printStackTrace();
		}
		parseDate(new Date(createdMillis));




		// A null username clears the text a recycled row showed before.
		if(item.username!=null)
        mHolder.mUsername.setText(item.username);
		else
		mHolder.mUsername.setText("");
			if(item.lname!=null)
			{
				// The view is made visible again because a recycled row may have hidden it for an
				// item that had no location.
				mHolder.txtLocation.setVisibility(VISIBLE);

				mHolder.txtLocation.setText(item.lname);
			}
			else{
				mHolder.txtLocation.setVisibility(GONE);
			}
			// The thumbnail address is photoUrl with "_thumb" appended, and it is loaded with the
			// display options shared on the application instance.
			ImageLoader.getInstance().displayImage(item.photoUrl+"_thumb",
					mHolder.mAvatar,
					ImApp.getInstance().image_options);


       

    }
    private  void parseDate(Date date)
    {
    	Long ts = date.getTime();
    	// Times from today show as a short, locale-formatted clock time. Any other day shows as
    	// day/month/two-digit year with English formatting.
    	if (DateUtils.isToday(ts)) {
    		mHolder.mTimeStamp.setText(SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(date));
    	}
    	else{
    		SimpleDateFormat sdf=new SimpleDateFormat("dd/MM/yy",Locale.ENGLISH);
            mHolder.mTimeStamp.setText(sdf.format(date));
    	}
    }

    

    class ViewHolder
    {
        View mBodyView;
        TextView mUsername;
        TextView mTimeStamp;
        

		TextView txtLocation;
        ImageView mAvatar;

        TextView mDirtyCount;
        
        View mSeparatorLine;
        
    }



  

}
