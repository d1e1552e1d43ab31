/*
 * Runs a full-screen camera preview on a SurfaceView, lets the user switch between the back and
 * front cameras, toggle the flash and take a photo. The camera is opened in surfaceCreated and
 * released in surfaceDestroyed, so it exists only while the preview surface does. Every open runs
 * configureCameraParameters, which sets the display rotation and the preview and picture sizes. A
 * captured JPEG is written to a fixed temp file on a background task, and then handed to
 * PhotoPaintActivity. The other buttons open other screens, and notification 80001 closes this
 * activity.
 */
package com.briteno.pictalk.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.briteno.pictalk.R;
import com.briteno.pictalk.app.ImApp;
import com.briteno.pictalk.app.NotificationCenter;
import com.briteno.pictalk.app.im.provider.Imps;
import com.briteno.pictalk.global.GlobalConstrants;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class CameraActivity extends BaseActivity implements SurfaceHolder.Callback, View.OnClickListener, NotificationCenter.NotificationCenterDelegate {
	
    /**
     * Camera parameter for orientation.
     */
    private static final String CAMERA_PARAM_ORIENTATION = "orientation";
    /**
     * Values for the raw "orientation" camera parameter, which is only used on devices below API
     * 11.
     */
    private static final String CAMERA_PARAM_LANDSCAPE = "landscape";
    private static final String CAMERA_PARAM_PORTRAIT = "portrait";
	
	private SurfaceView cameraView;
	private SurfaceHolder surfaceHolder;
	private ImageView btnTurnCamera, btnBack, btnFlash, btnTakePhoto, btnLogo, btnPictures;
	
	private Camera mCamera;
	
	private boolean isFlashOn = false;
	/** The camera whose capture is running, until its picture arrives. */
	private Camera mCapturingCamera;
	/**
	 * True while the front camera is open. changeCamera reads it to choose which way to switch,
	 * and surfaceCreated resets it because it always opens the default camera.
	 */
	private boolean isFaceCameraSelected = false;
	/**
	 * Index from findFrontFacingCamera. It is -1 when no front camera was found.
	 */
	private int faceCameraId;
	
	/**
	 * Sizes chosen once by configureCameraParameters and reused on later calls, until changeCamera
	 * clears them.
	 */
	private Camera.Size mainPictureSize = null, mainPreviewSize = null;
	private boolean isSurfaceCreated = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		actionbar.hide();
        setContentView(R.layout.camera_activity);
        
        cameraView = (SurfaceView) findViewById(R.id.surface_camera_view);
        surfaceHolder = cameraView.getHolder();
        surfaceHolder.addCallback( this);
        // Older Android versions need this buffer type for a camera preview surface. Newer
        // versions ignore it.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        
        btnTurnCamera = (ImageView) findViewById(R.id.btnTurnCamera);
        btnTurnCamera.setOnClickListener( this);
        
        btnBack = (ImageView) findViewById(R.id.btnBack);
        btnBack.setOnClickListener( this);
        
        btnFlash = (ImageView) findViewById(R.id.btnFlash);
        btnFlash.setOnClickListener( this);
        
        btnTakePhoto = (ImageView) findViewById(R.id.btnTakePhoto);
        btnTakePhoto.setOnClickListener( this);
        
        btnLogo = (ImageView) findViewById(R.id.btnLogo);
        btnLogo.setOnClickListener( this);
        
        btnPictures = (ImageView) findViewById(R.id.btnPictures);
        btnPictures.setOnClickListener( this);
               
        Intent intent = getIntent();
        if (intent != null) {
            resolveIntent(intent);
        }
        // Registers for notification 80001. onDestroy removes the same registration, so the center
        // does not keep a finished activity as an observer.
        NotificationCenter.getInstance().addObserver(this, 80001);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		NotificationCenter.getInstance().removeObserver(this, 80001);
	}
	
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);

        resolveIntent(intent);
    }

    /**
     * Only clears the stored intent, so a later getIntent returns null and the same intent is not
     * handled twice.
     */
    private void resolveIntent(Intent intent) {
        // Done handling the intent, don't process this intent again.
        setIntent(null);
    }

    private void doResolveIntent(Intent intent) {
    	Uri uri = null;
        uri = intent.getData();
        
        if (uri == null)
            return;
        
        if (ImApp.getInstance().getSharedPrefValueInt("save_step_key") != GlobalConstrants.STEP_MAIN)
        {
        	finish();
        }
        else
        {
	        String scheme = uri.getScheme();
	        if (scheme == null || !scheme.equals("immu")) {
	
	            String type = getContentResolver().getType(uri);
	
	            if ("vnd.android.cursor.item/imps-chats".equals(type)) {
	
	                long requestedContactId = ContentUris.parseId(uri);
	                Uri.Builder builder = Imps.Contacts.CONTENT_URI.buildUpon();
	                ContentUris.appendId(builder, requestedContactId);
	
	                Cursor cursor = getContentResolver().query(builder.build(), CHAT_PROJECTION, null,
	                        null, null);
	                if (cursor != null) {
	                    try {
	                        if (cursor.getCount() > 0) {
	                            cursor.moveToFirst();
	
	                            long chatContactId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
	                            String username = cursor.getString(cursor.getColumnIndexOrThrow("username"));
	                            String nickName = cursor.getString(cursor.getColumnIndexOrThrow("nickname"));
	                            long providerId = cursor.getLong(cursor.getColumnIndexOrThrow("provider"));
	                            startChat(chatContactId, username, nickName, providerId);
	                        }
	                    } finally {
	                        cursor.close();
	                    }
	                }
	            }
	        }
        }
    }

    /**
     * Start a chat.
     */
    private boolean startChat(long requestedChatId, String requestedUsername, String nickName, long requestedProviderId) {

    	Intent i = new Intent(this, ChatRoomActivity.class);
        i.putExtra("chatContactId", requestedChatId);
        i.putExtra("contactName", requestedUsername);
        i.putExtra("nickname", nickName);
        i.putExtra("providerId", requestedProviderId);
        startActivity(i);

        return false;
    }
    
    static final String[] CHAT_PROJECTION = { "_id", // 0
        "account", // 1
        "provider", // 2
        "username", // 3
        "nickname", // 4
        "type", // 5
        "mode", // 6
        "last_unread_message", // 7
        "_id" };
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Opens a camera only if none is held yet and the device reports a camera, so repeated
		// surface callbacks do not open it twice.
		if (mCamera == null && checkCameraHardware(this)) {
			isFaceCameraSelected = false;
			try {
				// With no argument, Camera.open gives the first back-facing camera, so the face
				// flag above is reset to false.
				mCamera = Camera.open();
				mCamera.setPreviewDisplay(surfaceHolder);
				mCamera.startPreview();
				
				Camera.Parameters cameraParams = mCamera.getParameters();
				
				int cameraViewWidth = cameraView.getMeasuredWidth();
				// The view height is scaled from the picture size, treating the picture width as
				// the long side. For example, a 640x480 picture on a view 480 wide gives a height
				// of 640*480/480 = 640.
				int cameraViewHeight = cameraParams.getPictureSize().width * cameraViewWidth / cameraParams.getPictureSize().height;
				ViewGroup.LayoutParams layoutParams = cameraView.getLayoutParams();
				layoutParams.height = cameraViewHeight;
				layoutParams.width = cameraViewWidth;
				cameraView.setLayoutParams(layoutParams);
				
				boolean portrait = isPortrait();
				// The camera is already open here, so configureCameraParameters can use mCamera.
				configureCameraParameters(cameraParams, portrait);
				
				// The back camera has a flash: it follows the stored mode, and its button shows.
				if (isFlashOn) {
					flashLightOn();
				} else {
					flashLightOff();
				}
				btnFlash.setVisibility(View.VISIBLE);
			} catch (IOException IOex) {
				// If the preview display can't be attached, the camera is released and cleared, so
				// a later surfaceCreated can try again.
				mCamera.release();
				mCamera=null;
			}
		}
		isSurfaceCreated = true;
		
	}
	
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if(mCamera!=null){
            try {

                // lock is called before stopPreview, and any failure is swallowed, so the release
                // below always runs.
                mCamera.lock();
                mCamera.stopPreview();

            } catch (Exception e){}

            mCamera.release();

            // Clearing the field lets the next surfaceCreated open a fresh camera.
            mCamera=null;
        }
		
	}
	
	/** Check if this device has a camera */
	private boolean checkCameraHardware(Context context) {
		if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))
			return true;
		else
			return false;
	}
	
	protected void configureCameraParameters(Camera.Parameters cameraParams, boolean portrait) 
	{
		
	    // Below API 11 the orientation is sent as a string parameter. From API 11 on, the preview
	    // is rotated with setDisplayOrientation.
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) { // honeycomb
	        // Choose landscape or portrait mode
	        if(portrait) {
	            cameraParams.set(CAMERA_PARAM_ORIENTATION, CAMERA_PARAM_PORTRAIT);
	        } else {
	            cameraParams.set(CAMERA_PARAM_ORIENTATION, CAMERA_PARAM_LANDSCAPE);
	        }
	    } else {
	        int angle;
	        Display display = getWindowManager().getDefaultDisplay();
	        // Maps display rotation to preview rotation, which is always 90 degrees behind. For
	        // example, a phone held upright reports ROTATION_0 and gets 90, and a phone turned
	        // left reports ROTATION_90 and gets 0.
	        switch (display.getRotation()) {
	            case Surface.ROTATION_0: // This is display orientation
	                angle = 90; // This is camera orientation 
	                break;
	            case Surface.ROTATION_90:
	                angle = 0;
	                break;
	            case Surface.ROTATION_180:
	                angle = 270;
	                break;
	            case Surface.ROTATION_270:
	                angle = 180;
	                break;
	            default:
	                angle = 90;
	                break;
	        }
	        mCamera.setDisplayOrientation(angle);
	    }		
	    Camera.Parameters camParams = mCamera.getParameters();
	    // The sizes are chosen only when no size is cached, so the first camera configured after a
	    // reset decides them.
	    if (mainPictureSize == null) {
	    	List<Camera.Size> supportedPreviewSizes = camParams.getSupportedPreviewSizes();
	    	List<Camera.Size> supportedPictureSizes = camParams.getSupportedPictureSizes();
	    	// Prefers the first supported size 320 wide, then one 640 wide, and otherwise takes
	    	// the first size in the list. The preview size below follows the same order.
	    	for (int i=0; i < supportedPictureSizes.size(); i ++) {
	    		if (supportedPictureSizes.get(i) != null) {
	    			if (supportedPictureSizes.get(i).width == 320) {
	    				mainPictureSize = supportedPictureSizes.get(i);
	    				break;
	    			}
	    		}
	    	}
	    	if (mainPictureSize == null) {
	    		for (int i=0; i < supportedPictureSizes.size(); i ++) {
		    		if (supportedPictureSizes.get(i) != null) {
		    			if (supportedPictureSizes.get(i).width == 640) {
		    				mainPictureSize = supportedPictureSizes.get(i);
		    				break;
		    			}
		    		}
		    	}
	    	}
	    	if (mainPictureSize == null) {
	    		// This fallback assumes the camera reports at least one picture size. An empty
	    		// list would throw here.
	    		mainPictureSize = supportedPictureSizes.get(0);
	    	}
	    	
	    	for (int i=0; i < supportedPreviewSizes.size(); i ++) {
	    		if (supportedPreviewSizes.get(i) != null) {
	    			if (supportedPreviewSizes.get(i).width == 320) {
	    				mainPreviewSize = supportedPreviewSizes.get(i);
	    				break;
	    			}
	    		}
	    	}
	    	if (mainPreviewSize == null) {
	    		for (int i=0; i < supportedPreviewSizes.size(); i ++) {
		    		if (supportedPreviewSizes.get(i) != null) {
		    			if (supportedPreviewSizes.get(i).width == 640) {
		    				mainPreviewSize = supportedPreviewSizes.get(i);
		    				break;
		    			}
		    		}
		    	}
	    	}
	    	if (mainPreviewSize == null) {
	    		mainPreviewSize = supportedPreviewSizes.get(0);
	    	}
	    }
	    cameraParams.setPreviewSize(mainPreviewSize.width, mainPreviewSize.height);
	    cameraParams.setPictureSize(mainPictureSize.width, mainPictureSize.height);
	    
	    mCamera.setParameters(cameraParams);
	}
	
	@SuppressLint("NewApi")
	public void changeCamera() {
		// Toggle between the back and the front-facing camera
		if (isFaceCameraSelected) {
			try {
				mCamera.release();
				mCamera = Camera.open();
				
				if (mCamera != null) {
					isFaceCameraSelected = false;
					
					mCamera.setPreviewDisplay(surfaceHolder);
					mCamera.startPreview();
					
					Camera.Parameters cameraParams = mCamera.getParameters();
					
					boolean portrait = isPortrait();
					configureCameraParameters(cameraParams, portrait);
					
					// Turn on & off flashlight
					if (isFlashOn) {
						flashLightOn();
					} else {
						flashLightOff();
					}		
					btnFlash.setVisibility(View.VISIBLE);
				}
			}
			catch(Exception e){
				// No camera is held after a failure, so a photo tap is ignored.
				if (mCamera != null) mCamera.release();
				mCamera = null;
			}
		} else {
			faceCameraId = findFrontFacingCamera();
			// With no front camera, only the flag is reset and the current camera is kept.
			if (faceCameraId >=0) {
				// The front camera chooses its own sizes, not the back camera's cached ones.
				mainPictureSize = null;
				mainPreviewSize = null;
			    try {
			    	if (mCamera != null) {
					    mCamera.release();
					    mCamera = null;
			    	}
			    }
			    catch(Exception exc) {
			      mCamera = null;
			    }
			    					    
			    try {
			    	// Camera.open(int) exists only from Gingerbread on. Below that, or if it gave
			    	// null, the default camera is opened instead, although the flag is still set
			    	// to front.
			    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				    	mCamera = Camera.open(faceCameraId);
				    }
				    if (mCamera == null) {
				    	mCamera = Camera.open();
				    }
				    if (mCamera != null) {
				    	isFaceCameraSelected = true;
					    
					    mCamera.setPreviewDisplay(surfaceHolder);
					    mCamera.startPreview();
					    
					    Camera.Parameters cameraParams = mCamera.getParameters();
					    
					    boolean portrait = isPortrait();
					    configureCameraParameters(cameraParams, portrait);
					    
					    // The flash button is hidden while the front camera is in use.
					    btnFlash.setVisibility(View.GONE);
				    }
			    }
			    catch (Exception exc) {
			    	if (mCamera != null) mCamera.release();
			    	mCamera = null;
			    }
		    } else {
		    	isFaceCameraSelected = false;
		    }
			// Clearing the cached sizes makes the next configureCameraParameters call choose them
			// again from whichever camera is open then.
			mainPictureSize = null;
			mainPreviewSize = null;
		}		
	}
	
	@SuppressLint("NewApi")
	@TargetApi(9)
	private int findFrontFacingCamera() {
		int cameraId = -1;
		
		// Cameras are only searched above API 9. At API 9 and below the result stays -1, which
		// makes changeCamera keep the back camera.
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			// Search for the front facing camera
		    int numberOfCameras = Camera.getNumberOfCameras();
		    for (int i = 0; i < numberOfCameras; i++) {
		    	Camera.CameraInfo info = new Camera.CameraInfo();
		    	Camera.getCameraInfo(i, info);
		        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
		            cameraId = i;
		            break;
		        }
		    }
		}
	    
	    return cameraId;
	}
	
	// Change camera flash
	private void changeCameraFlash() {
		
		// Does nothing when no camera is open. Otherwise it flips isFlashOn, applies the mode and
		// swaps the button icon to match.
		if (mCamera != null) {
			if (isFlashOn) {
				flashLightOff();
				isFlashOn = false;
				btnFlash.setImageResource(R.drawable.btn_camera_flash_on);
				
			} else {
				flashLightOn();
				isFlashOn = true;
				btnFlash.setImageResource(R.drawable.btn_camera_flash_off);
			}
			
		}
		
	}
	
	// Turn on flash light
	public void flashLightOn() { 
		try { 
			// Skips devices without a flash. Any exception from the camera parameters is printed
			// and ignored.
			if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) { 
				if ( mCamera != null) { 
					Camera.Parameters p = mCamera.getParameters(); 
					p.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
					mCamera.setParameters(p);
				} 
			} 
		} catch (Exception e) { 
			e.printStackTrace();
		}
	}
	
	// Turn off flash light
	private void flashLightOff() {
		try {
			if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
				if (mCamera != null) {
					Camera.Parameters p = mCamera.getParameters();
					p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
					mCamera.setParameters(p);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void takePhoto() {
		// Does nothing when no camera is open or a capture is still running. The JPEG bytes
		// arrive in photoCallback.
		if (mCamera == null || mCamera == mCapturingCamera)
			return;
		mCapturingCamera = mCamera;
		mCamera.takePicture(null, null, photoCallback);
	}
	
	private void resetCam() {
		// The preview stops after a picture is taken, so it is restarted here so the user can keep
		// shooting.
		if (mCamera != null) mCamera.startPreview();
	}	
	
	Camera.PictureCallback photoCallback =  new Camera.PictureCallback() {
	    @Override
	    public void onPictureTaken(byte[] data, Camera camera) {
	    	mCapturingCamera = null;
	    	// Writing the file is moved off the UI thread. The preview restarts at once, without
	    	// waiting for the save.
	    	new SaveImageTask().execute(data);
	        resetCam();
	    }
	};
	
	private class SaveImageTask extends AsyncTask<byte[], Void, Integer> {
		@Override
		protected Integer doInBackground(byte[]... data) {
			try {
				// Always the same file name, so each new photo replaces the previous one.
				File outFile = new File(GlobalConstrants.LOCAL_PATH + "/camera_tmp.jpg");
				if (outFile.exists()) {
					outFile.delete();
				}
				try (FileOutputStream outStream = new FileOutputStream(outFile)) {
					outStream.write(data[0]);
					outStream.flush();
				}

	            // 1 means the file was written, and 0 means a write error, which is only printed.
	            return 1;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			
			// PhotoPaintActivity is opened only after a successful write, with the same path that
			// was written.
			if (result == 1) {
				Intent intent = new Intent( CameraActivity.this, PhotoPaintActivity.class);
				intent.putExtra("filePath", GlobalConstrants.LOCAL_PATH + "/camera_tmp.jpg");
		        startActivity( intent);
			}
		}
	}
	
	public boolean isPortrait() {
		return (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
	        case R.id.btnTurnCamera:
	            	changeCamera();
	            	break;
	        case R.id.btnBack:
	        		showChatListActivity();
	        		break;
	        case R.id.btnFlash:
	        		changeCameraFlash();
	        		break;
	        case R.id.btnTakePhoto:
	        		takePhoto();
	        		break;
	        case R.id.btnLogo:
	        		showProfileActivity();
	        		break;
	        // The pictures button opens MapActivity, marked with "pictureList" as its caller.
	        case R.id.btnPictures:
	        		showMapActivity();
	        		break;
	    }
	}
	
	private void showMapActivity() {
		Intent intent = new Intent(this, MapActivity.class);
		intent.putExtra("callFrom", "pictureList");
		startActivity(intent);
	}
	
	private void showPicturesActivity() {
		Intent intent = new Intent(this, PictureListActivity.class);
		startActivity(intent);
	}
	
	private void showProfileActivity() {
		Intent intent = new Intent(this, ProfileActivity.class);
		startActivity(intent);
	}
	
	private void showChatListActivity() {
		Intent intent = new Intent( this, ChatListActivity.class);
        startActivity( intent);
	}
	
	@Override
	public void didReceivedNotification(int id, Object... args) {
		// Closes this screen when notification 80001 is posted. Other ids are ignored.
		if (id == 80001) {
			finish();
		}
	}
}
