/*
 * Shows the signed-in user's profile screen and lets them replace their profile picture. onCreate
 * reads api_key and user_id from shared preferences and closes the screen if either is missing.
 * Tapping the profile row opens a gallery-or-camera dialog. onActivityResult resolves the chosen
 * picture to a path and passes it to PhotoCropActivity, and the crop's result starts
 * uploadUserPhoto. uploadUserPhoto sends the full image and a 200x200 thumbnail to S3, then
 * refreshes the view and the cached avatar. The photoPath, croppedPhotoPath and croppedPhotoBmp
 * fields carry state between these steps, and the other rows open settings and friend screens.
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
import android.provider.MediaStore.Images;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.briteno.pictalk.R;
import com.briteno.pictalk.app.ImApp;
import com.briteno.pictalk.global.GlobalConstrants;
import com.briteno.pictalk.global.GlobalFunc;
import com.briteno.pictalk.util.BitmapUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;

import org.apache.commons.io.FileUtils;

public class ProfileActivity extends BaseActivity implements View.OnClickListener {

	ImageView btnBack;
	
	/* Profile */
	View layout_profile;
	/**
	 * Request codes that tell onActivityResult which started activity is returning, so the three
	 * values must stay distinct.
	 */
	private static final int REQUEST_CODE_PHOTO_CROP = 1008;
	private static final int GET_CAMERA = 1009;
	private static final int GET_GALLERY = 1010;
	TextView txtUsername;
	String apikey;
	String uid;
	ImageView imgProfile;
	/**
	 * The same name is reused for the camera output file in the storage root, the gallery copy
	 * under LOCAL_PATH, and the written thumbnail.
	 */
	private static final String tmpFileName = "pictalk_temp";
	String photoPath;
	/**
	 * Set from the crop activity's result and read by the background upload.
	 */
	String croppedPhotoPath;
	/**
	 * Decoded from the cropped file on the background thread, shown on success, and recycled
	 * before each new decode and in onDestroy.
	 */
	Bitmap croppedPhotoBmp;
	/* End */

	ProgressDialog mProgressDialog;

	/* Invite Friends Settings */
	View layout_AddedMe;
	View layout_AddFriends;
	View layout_MyFriends;

	ImageView btnSetting;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_activity);
		// Both values must be non-null; otherwise the activity finishes without binding any views
		// or listeners.
		apikey=ImApp.getInstance().getSharedPrefValueString("api_key");
		uid = ImApp.getInstance().getSharedPrefValueString("user_id");
		if (apikey!=null && uid!=null) {
			actionbar.hide();
			txtUsername = (TextView) findViewById(R.id.txtUsername);
			
			btnBack = (ImageView) findViewById(R.id.btnBack);
			btnBack.setOnClickListener(this);
			
			layout_profile = findViewById(R.id.layout_profile);
			layout_profile.setOnClickListener(this);
			imgProfile = (ImageView) findViewById(R.id.imgProfile);

			btnSetting = (ImageView) findViewById(R.id.btnSetting);
			btnSetting.setOnClickListener(this);

			layout_AddedMe = findViewById(R.id.layout_AddedMe);
			layout_AddedMe.setOnClickListener(this);

			layout_AddFriends = findViewById(R.id.layout_AddFriends);
			layout_AddFriends.setOnClickListener(this);

			layout_MyFriends = findViewById(R.id.layout_MyFriends);
			layout_MyFriends.setOnClickListener(this);

			String username = ImApp.getInstance().getSharedPrefValueString("user_name");
			if (username!=null) {
				txtUsername.setText(username);
			}

			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setCancelable(false);
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.setMessage(getString(R.string.please_wait_momment));
			
			/* Display information */
			ImageLoader.getInstance().displayImage(uid, imgProfile, ImApp.getInstance().avatar_thumb_options);
			/* End display information */
		}else{
			this.finish();
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		case R.id.layout_profile:
			showChoosePhotoDialog();
			break;
		case R.id.btnSetting:
			showSettingActivity();
			break;
		case R.id.layout_AddedMe:
			showAddedMeActivity();
			break;
		case R.id.layout_AddFriends:
			showAddFriendsActivity();
			break;
		case R.id.layout_MyFriends:
			showMyFriendsActivity();
			break;
		default:
			break;
		}
	}

private void showChoosePhotoDialog() {
		
		// Choices shown in the dialog
		final CharSequence[] items = {getString(R.string.photo_album),getString(R.string.camera) };
		// Item index 0 is the album and 1 is the camera, matching the order of the items array.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.add_photo));
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				switch (item) {
				case 0:
					Intent intent = new Intent(Intent.ACTION_PICK);
					intent.setType("image/*");
					startActivityForResult(intent, GET_GALLERY);
					break;
				case 1:
					Intent cameraIntent = new Intent(
							android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
					// The camera writes its full-size picture to tmpFileName in the external
					// storage root, where onActivityResult later looks for it by name.
					cameraIntent.putExtra(
							android.provider.MediaStore.EXTRA_OUTPUT,
							Uri.fromFile(new File(Environment
									.getExternalStorageDirectory(),
									tmpFileName)));
					startActivityForResult(cameraIntent, GET_CAMERA);
					break;
				default:
					break;
				}
			}
		});
		AlertDialog alert = builder.create();
		
		alert.setCanceledOnTouchOutside(true);
		alert.show();
	}
private void showSettingActivity(){
	Intent intent=new Intent(this,SettingsActivity.class);
	startActivity(intent);
}
private void showAddedMeActivity(){
	Intent intent=new Intent(this,AddedMeActivity.class);
	startActivity(intent);
}
private void showAddFriendsActivity(){
	Intent intent=new Intent(this,AddFriendsActivity.class);
	startActivity(intent);
}
private void showMyFriendsActivity(){
	Intent intent=new Intent(this,MyFriendsActivity.class);
	startActivity(intent);
}
private void uploadUserPhoto() {
	AsyncTask<Void, Void, Boolean> mAsyncTask = new AsyncTask<Void, Void, Boolean>() {
		@Override
		protected void onPreExecute() {
			if (mProgressDialog != null && !isFinishing()) {
				mProgressDialog.show();
				// A placeholder is shown while uploading, so the failure path must reload the old
				// avatar.
				imgProfile.setImageResource(R.drawable.anonymoususer);  
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean uploaded = false;
			// A return value of 0 means success; any other value skips the thumbnail and leaves
			// the result false.
			int res = ImApp.getInstance().uploadFileToS3Bucket(ProfileActivity.this,"images/profile/" + uid + ".jpg",croppedPhotoPath);
			if (res == 0) {
				/* Keep photo in mobile */
				try {
					// Frees the bitmap from an earlier upload in this activity before decoding the
					// new one.
					if (croppedPhotoBmp != null && !croppedPhotoBmp.isRecycled()) {
						croppedPhotoBmp.recycle();
						croppedPhotoBmp = null;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				croppedPhotoBmp = BitmapUtil.getBitmapFromFile(croppedPhotoPath);
				if (croppedPhotoBmp != null) {
					Bitmap bmThumb = BitmapUtil.resizeBitmap(croppedPhotoBmp,200, 200);
					String tmpFilePath = GlobalConstrants.LOCAL_PATH + tmpFileName;
					boolean bWriteToFile = BitmapUtil.writeBmpToFile(bmThumb,tmpFilePath);
					// If the thumbnail cannot be written, the result stays false even though the
					// full image was already uploaded.
					if (bWriteToFile) {
						try {
							if (bmThumb != null && !bmThumb.isRecycled()) {
								bmThumb.recycle();
								bmThumb = null;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						// The thumbnail goes to a parallel key, for example images/profile/42.jpg
						// and thumbnails/profile/42.jpg for uid 42.
						res = ImApp.getInstance().uploadFileToS3Bucket(ProfileActivity.this,"thumbnails/profile/" + uid + ".jpg",tmpFilePath);
						if (res == 0) {
							uploaded = true;
						}
					}
				}
			}
			// True only when both uploads returned 0.
			return uploaded;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (mProgressDialog != null && !isFinishing()) {
				mProgressDialog.hide();
			}

			if (result==null || !result){
				GlobalFunc.showToast(ProfileActivity.this,R.string.alert_operation_failed,false);
				ImageLoader.getInstance().displayImage(uid, imgProfile, ImApp.getInstance().avatar_thumb_options);
			} else {
				if (croppedPhotoBmp!=null) {
					imgProfile.setImageBitmap(croppedPhotoBmp);
				}
				/* Remove old photo on cache */
				try {
					// Evicts the old picture stored under the uid key so later displays do not
					// reuse it from memory.
					MemoryCacheUtils.removeFromCache(uid, ImageLoader.getInstance().getMemoryCache());
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Local copies of the avatar and its thumbnail named after the uid are deleted as
				// well.
				File f = new File(GlobalConstrants.IMAGE_AVATAR_DIR_PATH + uid + ".jpg");
				if (f.exists()) {
					f.delete();
				}
				File ft = new File(GlobalConstrants.THUMB_AVATAR_DIR_PATH + uid + ".jpg");
				if (ft.exists()) {
					ft.delete();
				}
			}
		}
	};
	mAsyncTask.execute();
}

/*************************************************************************
 ***************************** Upload Photo ******************************
 *************************************************************************/
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {	
		/* REQUEST_CODE_PHOTO_CROP */
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE_PHOTO_CROP) {				
			if (resultCode == Activity.RESULT_OK) {
				if(data != null){
					// The crop activity returns its output file path in the croppedPhotoPath
					// extra; a missing extra shows a failure toast and uploads nothing.
					croppedPhotoPath = data.getStringExtra("croppedPhotoPath");
					if (croppedPhotoPath==null){
						GlobalFunc.showToast(this,R.string.alert_operation_failed,false);
					}else{
						uploadUserPhoto();
					}
				}
			}			
		} 		
		/* GET_CAMERA */
		else if (requestCode == GET_CAMERA) {
			if (resultCode == Activity.RESULT_OK) {
				// The search starts at the storage root; if no child matches tmpFileName, f
				// remains the root directory.
				File f = new File(Environment.getExternalStorageDirectory().toString());
				// A storage root that cannot be listed (listFiles() gives null) ends here; a missing
				// temp file is only caught afterwards by the isFile() check.
				if (f==null || f.listFiles()==null){
					return;
				}
				for (File temp : f.listFiles()) {
					if (temp!=null && temp.getName()!=null){
						if (temp.getName().equals(tmpFileName)) {
							f = temp;
							break;
						}
					}
				}
				if (f.isFile()) {
					photoPath = f.getAbsolutePath();

					String mMnt = Environment.getExternalStorageDirectory().getAbsolutePath();
					String photoPathConvert = photoPath;
					if (photoPath.startsWith(mMnt)){
						photoPathConvert = "file:///mnt/sdcard/" + photoPath.substring(mMnt.length());
					}
					Intent intent = new Intent(this,PhotoCropActivity.class); 
					intent.putExtra("photoPath", photoPathConvert);
					startActivityForResult(intent, REQUEST_CODE_PHOTO_CROP);
				}
			}
			/* GET_GALLERY */
		} else if (requestCode == GET_GALLERY) {
			if (resultCode == Activity.RESULT_OK) {
				Uri selectedPhoto = data.getData();
				if (selectedPhoto!=null){
					photoPath = null;
					// Asks the provider for the DATA column, which holds a file path for
					// media-store images.
					String[] projection = { Images.Media.DATA };
					Cursor cursor = null; 
					try { 
						cursor = getContentResolver().query(selectedPhoto, projection, null, null, null);
						// An empty cursor leaves photoPath null, and any query exception is
						// printed and also leaves it null.
						if (cursor.moveToFirst()) {
							int column_index = cursor.getColumnIndex(Images.Media.DATA);
							photoPath = cursor.getString(column_index);
						}
					}catch(Exception e){
						e.printStackTrace();
					}finally { 
						if (cursor != null) {
							cursor.close();
						}
					}

					/* No file path from the provider: fall back to the URI string */
					if (photoPath==null && selectedPhoto.getHost()!=null && selectedPhoto.getHost().startsWith("com.")){
						photoPath = data.getData().toString();
					}

					// photoPath was cleared above, so a path left over from an earlier pick is not
					// cropped again when this query finds nothing.
					if (photoPath!=null) {
						
						String mMnt = Environment.getExternalStorageDirectory().getAbsolutePath();						
						String photoPathConvert = photoPath;
						// Pictures under external storage are copied to LOCAL_PATH first and the
						// copy is cropped. Paths elsewhere, including the URI-string fallback, go
						// to the crop activity unchanged.
						if (photoPath.startsWith(mMnt)){
							File fileDest = new File(GlobalConstrants.LOCAL_PATH+"/"+tmpFileName);
							if(fileDest.exists()){
								fileDest.delete();
							}
							File fileSrc = new File(photoPath);							
							try {
								FileUtils.copyFile(fileSrc, fileDest);
							} catch (Exception e) {
								e.printStackTrace();
								// A failed copy aborts without starting the crop.
								return;
							}
							photoPath = fileDest.getAbsolutePath();
							// Cuts the first mMnt.length() characters from the copy's absolute
							// path and prefixes the file URI, as in the camera branch.
							photoPathConvert = "file:///mnt/sdcard/" + photoPath.substring(mMnt.length());
						}

						// Crop photo
						Intent intent = new Intent(this,PhotoCropActivity.class); 
						intent.putExtra("photoPath", photoPathConvert);
						startActivityForResult(intent, REQUEST_CODE_PHOTO_CROP);
					}
				}
			}
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The dialog is only hidden after an upload, so its window is released here.
		if (mProgressDialog != null)
			mProgressDialog.dismiss();
		if(imgProfile!=null){
			// Replaces the shown picture with the placeholder, so the view no longer holds the
			// bitmap that is recycled below.
			imgProfile.setImageResource(R.drawable.anonymoususer);

		}
		/* Release croppedPhotoBmp */
		try {
			if (croppedPhotoBmp != null && !croppedPhotoBmp.isRecycled()) {
				croppedPhotoBmp.recycle();
				croppedPhotoBmp = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
