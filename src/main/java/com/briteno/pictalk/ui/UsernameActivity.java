/*
 * Lets a signed-in user set a username and, optionally, a profile photo. onCreate reads the stored
 * api_key and user_id, and closes the screen if either is missing. Tapping the avatar starts a
 * chain of results: a gallery pick or camera capture goes to PhotoCropActivity, and the cropped
 * path it returns leads to uploadUserPhoto, which uploads the full image and then a 200x200
 * thumbnail. Tapping continue sends the trimmed name through WebApiUtility.SetUserName on a
 * background task, and on code 0 stores it and opens VerifyPhoneActivity. Notification 80000
 * finishes the screen; its observer is added in onCreate and removed in onDestroy.
 */
package com.briteno.pictalk.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.briteno.pictalk.R;
import com.briteno.pictalk.app.ImApp;
import com.briteno.pictalk.app.NotificationCenter;
import com.briteno.pictalk.global.GlobalConstrants;
import com.briteno.pictalk.global.GlobalFunc;
import com.briteno.pictalk.util.BitmapUtil;
import com.briteno.pictalk.util.WebApiUtility;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;
import java.util.HashMap;

import org.apache.commons.io.FileUtils;

public class UsernameActivity extends BaseActivity implements NotificationCenter.NotificationCenterDelegate, View.OnClickListener{

	EditText etUserName;
	TextView btnContinue;
	ProgressDialog mProgressDialog;
	/**
	 * Both values are read once in onCreate; uid also serves as the image-loader key for the
	 * avatar and as the file name in the upload paths.
	 */
	String api_key, uid;
	
	ImageView imgAvatar;
	/**
	 * These request codes tell onActivityResult which step of the photo chain has returned.
	 */
	private static final int GET_CAMERA = 1009;
	private static final int GET_GALLERY = 1010;
	private static final int REQUEST_CODE_PHOTO_CROP = 1008;
	
	/**
	 * One name serves three uses: the camera output in the external storage root, the gallery copy
	 * in LOCAL_PATH, and the thumbnail written during upload.
	 */
	private static final String tmpFileName = "pictalk_temp";
	String photoPath;
	Bitmap croppedPhotoBmp;
	String croppedPhotoPath;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.username_activity);
		
		actionbar.setDisplayHomeAsUpEnabled(true);
		actionbar.setHomeButtonEnabled(true);
		actionbar.setTitle(getString(R.string.Username));
		
		imgAvatar = (ImageView)findViewById(R.id.imgAvatar);
		imgAvatar.setOnClickListener(this);
		etUserName = (EditText)findViewById(R.id.et_username);
		btnContinue = (TextView)findViewById(R.id.btnContinue);
		btnContinue.setOnClickListener(this);
		
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(getString(R.string.please_wait_momment));
				
		api_key = ImApp.getInstance().getSharedPrefValueString("api_key");
		uid = ImApp.getInstance().getSharedPrefValueString("user_id");
		// Both the username request and the photo upload need these values.
		if((api_key == null) || (uid == null)) {
			this.finish();
		}
		// The avatar is looked up by uid, the same key that is purged from the memory cache after
		// a successful upload.
		ImageLoader.getInstance().displayImage(uid, imgAvatar, ImApp.getInstance().avatar_thumb_options);
		// didReceivedNotification answers this id by finishing the activity.
		NotificationCenter.getInstance().addObserver(this, 80000);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch(id) {   
		   case android.R.id.home:
		   	finish();
		   	break;
		}
		// The home case still falls through to super after finish().
		return super.onOptionsItemSelected(item);
	};
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btnContinue:
			doContinue();
			break;
		case R.id.imgAvatar:
			showChoosePhotoDialog();
			break;
		}
	}
	
	private void showChoosePhotoDialog() {
		// Item order fixes the indexes used below: 0 is the album and 1 is the camera.
		String[] items = {getString(R.string.photo_album), getString(R.string.camera)};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.add_photo));
		
		builder.setItems(items, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int item) {// which = 0, 1
				switch(item) {
				case 0:
					Intent intent = new Intent(Intent.ACTION_PICK);
		        	intent.setType("image/*");
		        	startActivityForResult(intent, GET_GALLERY);
		        	break;
				case 1:
					Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		            // The camera writes to a fixed file in the external storage root; the
		            // GET_CAMERA branch finds the result by this same name.
		            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), tmpFileName)));
		            startActivityForResult(cameraIntent, GET_CAMERA);
		            break;
				}
			}
		});
								
		AlertDialog alert = builder.create();
		alert.setCanceledOnTouchOutside(true);
		alert.show();
	}
	
	private void doContinue() {
		// Trimming means a name of only spaces is rejected here, before any network call.
		final String username = etUserName.getText().toString().trim();
		if(username.length() == 0) {
			GlobalFunc.showToast(UsernameActivity.this, R.string.empty_username, false);
			return;
		}
		AsyncTask<Void, Void, HashMap<String, String>> setUserNameTask = new AsyncTask<Void, Void, HashMap<String, String>>(){
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// show progress bar
				if (mProgressDialog != null && !UsernameActivity.this.isFinishing()) {
					mProgressDialog.setCanceledOnTouchOutside(false);
					mProgressDialog.show();
				}
			}
			@Override
			protected HashMap<String, String> doInBackground(Void... params) {
				// Runs off the UI thread; a null map is reported as a failed operation.
				return WebApiUtility.SetUserName(api_key, username);
				
			}
			@Override
			protected void onPostExecute(HashMap<String, String> result) {
				super.onPostExecute(result);
				// hide progress bar
				if (mProgressDialog != null && !UsernameActivity.this.isFinishing()) {
					mProgressDialog.hide();
				}
				if(result == null) {
					GlobalFunc.showToast(UsernameActivity.this, R.string.alert_operation_failed, false);
				} else {
					// The -1 default sends a missing or non-numeric code to the generic failure
					// toast. For example, "abc" makes Integer.valueOf throw, nResCode stays -1,
					// and it matches neither -800, 4 nor 0.
					int nResCode = -1;
					String resCode = result.get("code");
					try{
						nResCode = Integer.valueOf(resCode);
					} catch(Exception e)
					{
						e.printStackTrace();
					}
					
					// Only code 0 counts as success; -800 and 4 get their own messages, and every
					// other code gets the generic one.
					if(nResCode == -800) {
						GlobalFunc.showToast(UsernameActivity.this, R.string.network_error, false);
						
					} else if(nResCode == 4) {
						GlobalFunc.showToast(UsernameActivity.this, R.string.username_exist, false);
					} else if(nResCode != 0) {
						GlobalFunc.showToast(UsernameActivity.this, R.string.alert_operation_failed, false);
					} else {
						// The name is saved only after the server accepts it; this screen is not
						// finished here.
						ImApp.getInstance().setSharedPrefValueString("user_name", username);
						// success, go to next activity
						Intent intent = new Intent(UsernameActivity.this, VerifyPhoneActivity.class);
						startActivity(intent);
						
					}
				}		
			}
		};
		setUserNameTask.execute();
	}
	
	private void uploadUserPhoto() {
		AsyncTask<Void, Void, Boolean> uploadPhotoTask = new AsyncTask<Void, Void, Boolean>() {
						
			@Override
			protected void onPreExecute() {
				if (mProgressDialog != null && !isFinishing()) {
					mProgressDialog.show();
					// A placeholder avatar is shown for the whole upload.
					imgAvatar.setImageResource(R.drawable.anonymoususer);
				}
			}
			
			@Override
			protected Boolean doInBackground(Void... params) {
				int uploadRes;
				// The full cropped image is uploaded first; a non-zero result ends the task before
				// the thumbnail is made.
				uploadRes = ImApp.getInstance().uploadFileToS3Bucket(UsernameActivity.this, "images/profile/" + uid + ".jpg", croppedPhotoPath);
				if(uploadRes != 0) {
					return false;
				} else {
					// release croppedPhotoBmp
					try {
						// Any earlier bitmap is recycled before the cropped file is decoded again
						// into the same field.
						if((croppedPhotoBmp != null) && (croppedPhotoBmp.isRecycled() == false)) {
							croppedPhotoBmp.recycle();
							croppedPhotoBmp = null;
						}
					} catch(Exception e) {
						e.printStackTrace();
					}
					croppedPhotoBmp = BitmapUtil.getBitmapFromFile(croppedPhotoPath);
					if(croppedPhotoBmp == null) {
						return false;
					}
					
					// The thumbnail is scaled to 200x200 and written under the shared temp name in
					// LOCAL_PATH.
					Bitmap bmThumb = BitmapUtil.resizeBitmap(croppedPhotoBmp, 200, 200);	
					String tmpFilePath = GlobalConstrants.LOCAL_PATH + tmpFileName;
					if(!BitmapUtil.writeBmpToFile(bmThumb, tmpFilePath)) {
						return false;
					}
					
					try {
						// Only the written file is needed from here, so the thumbnail bitmap is
						// recycled.
						if((bmThumb != null) && (bmThumb.isRecycled() == false)) {
							bmThumb.recycle();
						}	
					} catch (Exception e) {
						e.printStackTrace();
					}
					// The task returns true only if both uploads returned 0.
					uploadRes = ImApp.getInstance().uploadFileToS3Bucket(UsernameActivity.this, "thumbnails/profile/" + uid + ".jpg", tmpFilePath);
					if(uploadRes != 0) {
						return false;							
					} else {
						return true;
					}
				}	
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				if (mProgressDialog != null && !isFinishing())
					mProgressDialog.hide();
				if((result != null) && result) {
					
					if(croppedPhotoBmp != null)
						imgAvatar.setImageBitmap(croppedPhotoBmp);
					// invalidate cache memory and display
					try {
						// Dropping the uid entry stops the image loader from showing the old
						// avatar from memory.
						MemoryCacheUtils.removeFromCache(uid, ImageLoader.getInstance().getMemoryCache());				
					} catch(Exception e) {
						e.printStackTrace();
					}
					// delete local avatar file
					File fileAvatar = new File(GlobalConstrants.IMAGE_AVATAR_DIR_PATH + uid + ".jpg");
					if(fileAvatar.exists())
						fileAvatar.delete();
					
					// delete local thumb-avatar file
					File fileThumb = new File(GlobalConstrants.THUMB_AVATAR_DIR_PATH + uid + ".jpg");
					if(fileThumb.exists())
						fileThumb.delete();
						
				} else {
					GlobalFunc.showToast(UsernameActivity.this, R.string.alert_operation_failed, false);
					// On failure the placeholder is replaced by the avatar the loader has for uid.
					ImageLoader.getInstance().displayImage(uid, imgAvatar, ImApp.getInstance().avatar_thumb_options);
				}
			}
		};
		uploadPhotoTask.execute();
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Each branch ends with a return, so one result is handled per call.
        if (requestCode == REQUEST_CODE_PHOTO_CROP) {
        	if ((resultCode == Activity.RESULT_OK) && (data != null)) {
        		// The crop screen hands back its output as the "croppedPhotoPath" string extra; a
        		// null path only shows a toast.
        		croppedPhotoPath = data.getStringExtra("croppedPhotoPath");
        		if(croppedPhotoPath == null)
        			GlobalFunc.showToast(this, R.string.alert_operation_failed, false);
        		else // preview and upload photo to server
        			uploadUserPhoto();
        	}
        	return;
        }
        
        if(requestCode == GET_CAMERA) {
        	if(resultCode == Activity.RESULT_OK) {
	        	// The external storage root is scanned for the camera's temp file. If it is
	        	// absent, f stays the directory, isFile() is false, and nothing happens.
	        	File f = new File(Environment.getExternalStorageDirectory().toString());
		        if (f != null && f.listFiles() != null) {
			        for (File temp : f.listFiles()) {
			            if (temp != null && temp.getName() != null && temp.getName().equals(tmpFileName)) {
			                f = temp;
			                break;
			            }
			        }
		        	if (f.isFile()) {
		        		photoPath = f.getAbsolutePath();
		        		String photoPathParam;
		        		String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			            if (photoPath.startsWith(sdcardPath))
			            	photoPathParam = "file:///mnt/sdcard/" + photoPath.substring(sdcardPath.length());
			            else 
			            	photoPathParam = photoPath;
			            
			            Intent intent = new Intent(this, PhotoCropActivity.class);
		            	intent.putExtra("photoPath", photoPathParam);
		            	startActivityForResult(intent, REQUEST_CODE_PHOTO_CROP);
		        	}
	        	}
        	}
        	return;
        }
        
        if(requestCode == GET_GALLERY) {
        	if(resultCode == Activity.RESULT_OK) {
        		Uri selectedPhoto = data.getData(); 
    			if (selectedPhoto != null) {
    				photoPath = null;
    				// The DATA column turns the content URI into a file path; any failure in the
    				// query leaves photoPath null.
    				String[] filePathColumn = { MediaStore.Images.Media.DATA };
    				Cursor c = null;
    				try {
	    				c = getContentResolver().query(selectedPhoto, filePathColumn, null, null, null);
	    			    if (c.moveToFirst()) {
		    			 try {
		    				 int columnIndex = c.getColumnIndex(filePathColumn[0]);
		    		    	 photoPath = c.getString(columnIndex);
		    			 } catch (Exception e) {
		    				 
		    			 }
	    			    } 	    			    
    				} catch(Exception e) {
    					e.printStackTrace();	
    				} finally {
    					if(c != null)
    			    		c.close();
    				}
	    			// no file path found: fall back to the content URI
	    			if ((photoPath == null) && (selectedPhoto.getHost() != null) && (selectedPhoto.getHost().startsWith("com.")))
		                photoPath = data.getData().toString();
	    			// photoPath is now either a file path or, from the fallback above, a content
	    			// URI string.
	    			if(photoPath != null) {
	    				String photoPathParam;
	    				String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
    		            // A file under external storage is first copied to LOCAL_PATH/tmpFileName,
    		            // and any earlier copy is deleted. The prefix rewrite is then applied to
    		            // the copy's path.
    		            if (photoPath.startsWith(sdcardPath)) { 
    		            	// copy the photo to the local temp file
    		            	File fileDest = new File(GlobalConstrants.LOCAL_PATH + "/" + tmpFileName);
    		            	if(fileDest.exists())
    		            		fileDest.delete();
    		            	File fileSrc = new File(photoPath);
							try {
								FileUtils.copyFile(fileSrc, fileDest);
								photoPath = fileDest.getAbsolutePath();
			            		photoPathParam = "file:///mnt/sdcard/" + photoPath.substring(sdcardPath.length());
							} catch (Exception e) {
								e.printStackTrace();
								// A failed copy ends the flow with no message to the user.
								return;
							}	
    		            } 					    		            	
    		            else
    		            	
    		            	photoPathParam = photoPath;
	    				    	            
	    		        Intent intent = new Intent(this, PhotoCropActivity.class);
	    		        intent.putExtra("photoPath", photoPathParam);
	    		        startActivityForResult(intent, REQUEST_CODE_PHOTO_CROP);
	    			}
        		}
        	}
	    	return;
        }	    
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The dialog is only hidden after a request, so its window is released here.
		if (mProgressDialog != null)
			mProgressDialog.dismiss();
		
		// release photo bitmap
		imgAvatar.setImageDrawable(null);
		try {
			if((croppedPhotoBmp != null) && (croppedPhotoBmp.isRecycled() == false)) {
				croppedPhotoBmp.recycle();
				croppedPhotoBmp = null;
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		// This removal matches the addObserver call in onCreate, so a destroyed activity gets no
		// further notifications.
		NotificationCenter.getInstance().removeObserver(this, 80000);
	}
	@Override
	public void didReceivedNotification(int id, Object... args) {
		// 80000 is the only id acted on; any other id is ignored.
		if(id == 80000) {
			finish();
		}
	}
	
}
