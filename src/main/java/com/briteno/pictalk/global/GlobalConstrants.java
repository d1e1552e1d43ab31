/*
 * Holds app-wide constants: preference keys, the chat server host and web root, login step values,
 * and local storage paths. The path fields are static but not final, and each is built by
 * concatenating an earlier one when the class is initialized. Reassigning LOCAL_PATH later
 * therefore leaves THUMB_DIR_PATH, IMAGE_DIR_PATH and the paths built from them unchanged.
 */
package com.briteno.pictalk.global;

import android.os.Environment;

public class GlobalConstrants {
	public static final String USER_ID_KEY = "user_id";
	public static final String API_KEY = "api_key";
	public static final String LOCALE = "app_locale";
	
	public static final String store_picaProviderId = "PicaProviderID";
	public static final String store_picaAccountId = "PicaAccountID";
	public static final String store_planpassword = "plan_password";
	public static final String store_encryptKey = "encryption_key";
	public static final String store_encpassword = "enc_password";
	public static final String SAVE_STEP_KEY = "save_step_key";
	public static final String SHOW_PINNED_USERNAMES = "show_pinned_usernames";
	public static final String TIME_DIFF_WITH_SERVER = "time_diff_with_server";
	public static final String TOKEN_ACCOUNTID = "AccountID";

	public static final String XMPP_RESOURCE = "android";

	public static final String server_domain = "chat-server.example";
	public static final String web_server_root = "http://chat-server.example/pictalkweb/";

	private static String LOCAL_DIR_NAME = "SpyChatter"; 
	/**
	 * Every path ends in "/", so a sub-folder or file name can be appended directly; for storage
	 * at /sdcard this gives /sdcard/ + LOCAL_DIR_NAME + /, and the avatar thumbnails go in its
	 * Thumbs/Avatars/ folder.
	 */
	public static String LOCAL_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()+"/" 
			+ LOCAL_DIR_NAME +"/";
	public static  String THUMB_DIR_PATH = LOCAL_PATH+"Thumbs/";
	public static  String IMAGE_DIR_PATH = LOCAL_PATH+"Images/";
	
	public static  String THUMB_AVATAR_DIR_PATH = THUMB_DIR_PATH+"Avatars/";
	public static  String THUMB_IMAGE_DIR_PATH = THUMB_DIR_PATH+"Image/";
	public static  String IMAGE_AVATAR_DIR_PATH = IMAGE_DIR_PATH+"Avatars/";
	public static  String IMAGE_IMAGE_DIR_PATH = IMAGE_DIR_PATH+"Image/";
	
	/**
	 * LOCAL_PATH as a file URI for the image loader.
	 */
	public static  String IMAGE_LOADER_DIR_PATH = "file://"+LOCAL_PATH;

	public static final int CONTACT_AVATAR_SIZE = 200;
	
	public final static String USER_FBID_KEY = "user_fbid";
	public final static String USER_NAME_KEY = "user_name";
	public final static String USER_PHONE_KEY = "user_phone";
	public final static String USER_PHONE_PREFIX_KEY = "user_phone_prefix";
	public final static String USER_EMAIL_KEY = "user_email";
	
	public static String APP_ID = "YOUR_APP_ID";
	
	public static final int STEP_LOGIN = 0;
	public static final int STEP_MAIN = 1;

	public static final int LOCK_DISTANCE = 1000;
}
