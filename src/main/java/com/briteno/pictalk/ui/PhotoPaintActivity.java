/*
 * Opens a photo from the "filePath" extra, rotates it and lets the user draw or stamp text on it
 * in a DrawingPanel, with a vertical hue strip choosing the pen color. Next copies the panel's
 * drawing cache, shrinks it to at most 800 pixels on its longer side, writes it back over the same
 * file and writes a thumbnail of at most 100 pixels to tmpThumb under GlobalConstrants.LOCAL_PATH.
 * Both paths go to ChooseFriendsActivity, and an OK result from it closes this screen.
 * rotatedBitmap is owned here and recycled in onDestroy.
 */
package com.briteno.pictalk.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.briteno.pictalk.R;
import com.briteno.pictalk.app.AndroidUtility;
import com.briteno.pictalk.global.GlobalConstrants;
import com.briteno.pictalk.global.GlobalFunc;
import com.briteno.pictalk.util.BitmapUtil;
import com.briteno.pictalk.views.DrawingPanel;

public class PhotoPaintActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Request code matched in onActivityResult to recognize the friend chooser's result.
	 */
	private static int REQUEST_CHOOSE_FRIEND = 3026;
	
	String filePath;
	Bitmap rotatedBitmap;
	DrawingPanel drawView;
	ImageView viewHue, viewCursor, btnSketch, btnText, btnUndo, btnClose, btnNext;
	/**
	 * Pen color in HSV: [0] is the hue in degrees from the strip, while [1] saturation and [2]
	 * value are set to 1 on every touch, so only fully saturated, full-brightness colors come out.
	 */
	final float currentColorHsv[] = new float[3];
	ProgressDialog mProgressDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		actionbar.hide();
		setContentView(R.layout.photo_paint_activity);
		
		// Without a path there is nothing to edit, so the activity ends before any view is set up.
		filePath = getIntent().getStringExtra("filePath");
		if (filePath == null) {
			finish();
		}
		else {
			// load bitmap from file & rotate
			Bitmap bitmap = BitmapUtil.getBitmapFromFile(filePath);	
			int m_ori = BitmapUtil.getImageOrientation(filePath);
			m_ori = 90;
			
			// When rotating, a new bitmap is built with the rotation matrix and the source is
			// recycled at once; otherwise the loaded bitmap itself becomes rotatedBitmap, so only
			// one bitmap is held either way.
			if (m_ori != 0 && bitmap != null) {
				Matrix matrix = new Matrix();
		        matrix.postRotate(m_ori);
				rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
				
				if (!bitmap.isRecycled()) {
					bitmap.recycle();
				}
			}
			else {
				rotatedBitmap = bitmap;
			}
			
			// A failed load leaves rotatedBitmap null, and the screen closes with a failure toast.
			if (rotatedBitmap == null) {
				GlobalFunc.showToast(this, R.string.alert_operation_failed, false);
				finish();
			}
			else {
				// reset draw view
				drawView = (DrawingPanel) findViewById(R.id.drawingPanel);	
				// The drawing cache is what showChooseFriendActivity later copies, so it is
				// enabled before the bitmap is set.
				drawView.setDrawingCacheEnabled(true);
				drawView.buildDrawingCache(true);
				drawView.setBitmap(rotatedBitmap);
				
				// resize drawing panel
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)drawView.getLayoutParams();
				params.width = AndroidUtility.displaySize.x;
				// Keeps the bitmap's aspect ratio at full screen width: on a 720-pixel-wide
				// display a 1200x1600 bitmap gives a 960-pixel-high panel.
				params.height = params.width * rotatedBitmap.getHeight() / rotatedBitmap.getWidth();
				drawView.setLayoutParams(params);
				
				// next button
				btnNext = (ImageView) findViewById(R.id.btnNext);		
				btnNext.setOnClickListener(this);
				
				mProgressDialog = new ProgressDialog(this);				
				mProgressDialog.setCancelable(false);
				mProgressDialog.setCanceledOnTouchOutside(false);
				mProgressDialog.setMessage(getString(R.string.please_wait_momment));
										
				// options
				btnSketch = (ImageView) findViewById(R.id.btnSketch);		
				btnText	= (ImageView) findViewById(R.id.btnText);
				
				// Sketch is the mode selected on entry, matching text mode being off.
				btnSketch.setSelected(true);
				
				btnUndo	= (ImageView) findViewById(R.id.btnUndo);		
				btnClose= (ImageView) findViewById(R.id.btnClose);
				
				btnSketch.setOnClickListener(this);
				btnText.setOnClickListener(this);
				btnUndo.setOnClickListener(this);
				btnClose.setOnClickListener(this);
				
				// color picker
				viewCursor = (ImageView) findViewById(R.id.ambilwarna_cursor);				
				viewHue = (ImageView) findViewById(R.id.ambilwarna_viewHue);
						
				viewHue.setOnTouchListener(new View.OnTouchListener() {
				
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						boolean result = false;
						// Down, move and up all update the color, so both a tap and a drag along
						// the strip pick a hue.
						if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP) {
							
							float y = event.getY();
	
						    // y is clamped into the strip, and the bottom end is pulled just
						    // inside so it gives a hue just above 0 instead of wrapping.
						    if (y < 0.f) {
						    	y = 0.f;
						    }
	
						    if (y > viewHue.getMeasuredHeight()) {
						       y = viewHue.getMeasuredHeight() - 0.001f; // to avoid looping from end to start.
	
						    }
	
						    // Hue runs from 360 at the top to 0 at the bottom: on a 360-pixel
						    // strip y=90 gives 270, and y=0 gives 360, which is folded to 0 so the
						    // top also means red.
						    float hue = 360.f - 360.f / viewHue.getMeasuredHeight() * y;
						    if (hue == 360.f)
						    	hue = 0.f;		
						    
						    setHue(hue);
	
						    
						    // update view color
						    currentColorHsv[1] = 1;
						    currentColorHsv[2] = 1;
						    
						    moveCursor();			
						    // The panel gets the new color after the cursor moves, so both show
						    // the same hue.
						    drawView.colorChanged(getColor());
						    
						    result = true;
						}		
						return result;
					}			
				});
			}
		}
	} 	

	
	private int getColor() {
	    return Color.HSVToColor(currentColorHsv);
	}
			
	/**
	 * Inverse of the touch mapping: a hue of 270 on a 360-pixel strip puts the cursor at y=90, hue
	 * 0 is drawn at the top, the cursor is centered on the point by subtracting half its height,
	 * and the margin is never negative.
	 */
	protected void moveCursor() {
		float y = viewHue.getMeasuredHeight() - (getHue() * viewHue.getMeasuredHeight() / 360.f);
	
	    if (y == viewHue.getMeasuredHeight()) y = 0.f;		             
	
	    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) viewCursor.getLayoutParams();
	    
	    int newMarginTop = (int)(viewHue.getTop() + y - Math.floor(viewCursor.getMeasuredHeight()/2));		
		layoutParams.topMargin = newMarginTop;
		
		if (layoutParams.topMargin < 0) {
			layoutParams.topMargin = 0;
		}
		
		viewCursor.setLayoutParams(layoutParams);
	}
	
	private float getHue() {
		return currentColorHsv[0];
	}
	
	private void setHue(float hue) {
		currentColorHsv[0] = hue;
	}
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnClose:
				finish();
				break;	
			case R.id.btnNext:
				showChooseFriendActivity();
				break;
			case R.id.btnUndo:
				drawView.onClickUndo();
				break;
			// Text mode starts only after a non-empty string is confirmed, and the user is then
			// told to tap the image; cancel turns text mode off but leaves the Text button
			// selected.
			case R.id.btnText:
				resetButtons();	
				final EditText edText;
				btnText.setSelected(true); 
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setMessage(getString(R.string.msg_enter_text_to_draw));			
				edText = new EditText(this);
				alert.setView(edText);
				alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						if (edText.getText().toString().length() > 0) {
							drawView.textToDraw = edText.getText().toString();				
							drawView.isTextModeOn = true;	
							displayAlert(PhotoPaintActivity.this, getString(R.string.msg_tap_image));
						}	
						else {
							displayAlert(PhotoPaintActivity.this, getString(R.string.msg_enter_text_to_draw));
						}				
					}
				});
				alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						drawView.isTextModeOn = false;		
					}
				});
				
				alert.show();
			
				break;
			case R.id.btnSketch:
				resetButtons();				
				btnSketch.setSelected(true);
				drawView.isTextModeOn = false;
				break;
		}
	}
	
	/**
	 * Clears the selected state of all mode buttons before one is selected again.
	 */
	public void resetButtons(){
		btnText.setSelected(false);
		btnSketch.setSelected(false);		
		btnUndo.setSelected(false);		
	}
	
	/**
	 * Shows a message box with one OK button that only dismisses it.
	 */
	public static void displayAlert(Context context, String msg)
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle(context.getString(R.string.app_name));
		alert.setMessage(msg);
		alert.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
			
			}
		});
		alert.show();

	}
	
	private void showChooseFriendActivity() {					
		// builds drawing packet
		Bitmap editedImage = Bitmap.createBitmap(drawView.getDrawingCache());
		if (editedImage != null) { 
			Bitmap scaledImage = editedImage;
			
			// scale to at most 800 pixels
			int maxSize = 800;
        	// Only an image wider or taller than 800 is scaled, keeping its ratio: 1600x1200
        	// becomes 800x600, while 700x500 is kept as is.
        	if (editedImage.getWidth() > maxSize || editedImage.getHeight() > maxSize) {
        		int newWidth = maxSize;
        		int newHeight = maxSize;
        		if (editedImage.getWidth() > editedImage.getHeight()) {
        			newHeight = editedImage.getHeight() * newWidth / editedImage.getWidth();    		
        		}
        		else {
        			newWidth = editedImage.getWidth() * newHeight / editedImage.getHeight();
        		}
        		
        		scaledImage = Bitmap.createScaledBitmap(editedImage, newWidth, newHeight, true);
        		
        		// The unscaled copy is released once the scaled one exists; when no scaling
        		// happened both names point to the same bitmap, which is recycled further down.
        		editedImage.recycle();
        		editedImage = null;
        	}
				
    		// write modified bitmap to the original file; a failed write closes the screen with a
    		// failure toast
			if (!BitmapUtil.writeBmpToFile(scaledImage, filePath)) {
				GlobalFunc.showToast(this, R.string.alert_operation_failed, false);
				finish();
				return;
			}
						
			
			// -----------For Thumbnail Image----------- //
	        Bitmap thumbBm = null;
    		int widhtThumb = 100;
    		int heightThumb = 100;
    		// Same ratio rule with a 100-pixel cap: 800x600 gives a 100x75 thumbnail.
    		if (scaledImage.getWidth() > scaledImage.getHeight()) {
    			heightThumb = scaledImage.getHeight() * widhtThumb / scaledImage.getWidth();
    		}
    		else {
    			widhtThumb = scaledImage.getWidth() * heightThumb / scaledImage.getHeight();
    		}
    		thumbBm = BitmapUtil.resizeBitmap(scaledImage, widhtThumb, heightThumb);

			if ( thumbBm != null) {
				// If the thumbnail cannot be written the screen closes with a failure toast before
				// the chooser starts.
				boolean isWrited = BitmapUtil.writeBmpToFile(thumbBm, GlobalConstrants.LOCAL_PATH + "/tmpThumb");
				if (!isWrited) {
					GlobalFunc.showToast(this, R.string.alert_operation_failed, false);
					finish();
					return;
				}
				thumbBm.recycle();
			} 
			scaledImage.recycle();
			
			// launch choosefriends activity
			Intent intent = new Intent(PhotoPaintActivity.this, ChooseFriendsActivity.class);						
			// The chooser receives both file paths; tmpThumb is a fixed name, so each send
			// overwrites the previous thumbnail.
			intent.putExtra("call_from", ChooseFriendsActivity.CALL_FROM_SEND_PICTURE);						
			intent.putExtra("filePath", filePath);
			intent.putExtra("thumbFilePath", GlobalConstrants.LOCAL_PATH + "/tmpThumb");
			startActivityForResult(intent, REQUEST_CHOOSE_FRIEND);
		}	
	}

	@Override
	 protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Once the chooser returns OK, this editor closes as well.
		if (requestCode == REQUEST_CHOOSE_FRIEND && resultCode == RESULT_OK) {
			finish();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Guarded so a bitmap that was never created or is already recycled is skipped.
		if (rotatedBitmap != null && !rotatedBitmap.isRecycled()) {
			rotatedBitmap.recycle();
		}
		rotatedBitmap = null;		
	}
	
}
