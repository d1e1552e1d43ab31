/*
 * Wraps each web service operation in a blocking static method: it checks connectivity through
 * ImApp, encrypts each form value with EncDecDes, posts a UTF-8 form through a DefaultHttpClient
 * made for that call, then decrypts the reply and parses it as JSON. The form methods return a
 * string map whose "code" is "-800" offline, "0" when the reply's code is "Y", the reply's errcode
 * otherwise, and "-1000" if the call fails before one of these is stored; the reply fields a
 * method needs sit beside it. getPicFriendList turns GetFriendList's reply into ImApp's shared
 * friend list and, optionally, stored friends and chat contacts. The bitmap loaders use plain GET
 * requests, and UploadImg posts asynchronously to a handler.
 */
package com.briteno.pictalk.util;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import com.briteno.pictalk.PrefUtil.mPref;
import com.briteno.pictalk.app.DatabaseUtils;
import com.briteno.pictalk.app.ImApp;
import com.briteno.pictalk.app.im.IContactListManager;
import com.briteno.pictalk.app.im.IImConnection;
import com.briteno.pictalk.app.im.engine.Contact;
import com.briteno.pictalk.app.im.plugin.xmpp.XmppAddress;
import com.briteno.pictalk.global.GlobalConstrants;
import com.briteno.pictalk.util.datamodel.PicFriendItem;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

// Static helpers that post form requests to the PicTalk web endpoints and collect the reply
// into a result map.
public class WebApiUtility {

    /**
     * Each address below is the endpoint for one server operation, and each form method posts to
     * exactly one of them, so changing an address here redirects every call of the method that
     * uses it.
     */
    private static String REGISTER_EMAIL_URL="https://server.example/pictalkweb/registeremail.php";
    private static String SET_USERNAME_URL="https://server.example/pictalkweb/setusername.php";
    private static String UPLOAD_PHOTO_URL="https://server.example/pictalkweb/uploadphoto.php";
    private static String REMOVE_PHOTO_URL="https://server.example/pictalkweb/removephoto.php";
    private static String GET_VERICODE_URL="https://server.example/pictalkweb/getvericode.php";
    private static String VERIFY_CODE_URL="https://server.example/pictalkweb/verifycode.php";
    private static String GET_FB_LIST_URL="https://server.example/pictalkweb/getfblist.php";
    /**
     * Public, and used by getPhoto, which appends uid and type as query parameters and fetches the
     * image with a GET rather than a form post.
     */
    public static String GET_PHOTO_URL="https://server.example/pictalkweb/getphoto.php";
    private static String SET_FBID_URL="https://server.example/pictalkweb/setfacebookid.php";
    private static String GET_FRIENDLIST_URL="https://server.example/pictalkweb/getfriendlist.php";
    private static String LOGIN_BYUSERNAME_URL="https://server.example/pictalkweb/loginbyusername.php";
    private static String LOGIN_BYFACEBOOK_URL="https://server.example/pictalkweb/loginbyfacebook.php";
    private static String FIND_BYUSERNAME_URL="https://server.example/pictalkweb/findbyusername.php";
    private static String ADD_FRIEND_URL="https://server.example/pictalkweb/addfriend.php";
    private static String ADD_FRIEND_BY_PHONE_URL="https://server.example/pictalkweb/addfriendbyphone.php";
    private static String ADD_FRIEND_BY_FACEBOOK_URL="https://server.example/pictalkweb/addfriendbyfacebook.php";
    private static String CANBE_FRIENDLIST_URL="https://server.example/pictalkweb/getcanbefriendlist.php";
    private static String SET_FRIENDNAME_URL="https://server.example/pictalkweb/setfriendname.php";
    private static String BLOCK_FRIEND_URL="https://server.example/pictalkweb/blockfriend.php";
    private static String UNBLOCK_FRIEND_URL="https://server.example/pictalkweb/unblockfriend.php";
    private static String REMOVE_FRIEND_URL="https://server.example/pictalkweb/removefriend.php";
    private static String UPLOAD_IMAGE_URL="https://server.example/pictalkweb/uploadimg.php";
    private static String POST_IMAGE_URL="https://server.example/pictalkweb/postimg.php";
    private static String FIND_IMAGES_URL="https://server.example/pictalkweb/findimages.php";
    private static String FIND_IMAGES_INMAP_URL="https://server.example/pictalkweb/findimagesinmap.php";
    private static String REMOVE_PIN_URL="https://server.example/pictalkweb/removepin.php";
    private static String PIN_FRIEND_URL="https://server.example/pictalkweb/pinfriend.php";
    private static String GETLIKECOUNT_URL="https://server.example/pictalkweb/getlikecount.php";
    private static String SHOW_PHOTO_URL="https://server.example/pictalkweb/showphoto.php";
    private static String LIKE_PHOTO_URL="https://server.example/pictalkweb/likephoto.php";
    private static String FIND_PASSWORD_URL="https://server.example/pictalkweb/findpassword.php";
    /**
     * From here to the end of the list the addresses are public, so other classes can read them
     * directly; ClearAllHistory and DeletePublicPhoto post to the last two.
     */
    public static String GET_SERVER_TIME_URL="https://server.example/pictalkweb/gettime.php";
    public static String PRIVACY_POLICY_URL="https://server.example/pictalkweb/privacy_en.htm";
    public static String TERMS_OF_USE_URL="https://server.example/pictalkweb/terms_en.htm";
    public static String CLEAR_HISTORY_URL="https://server.example/pictalkweb/clearhistory.php";
	public static String CLEAR_ALL_HISTORY_URL="https://server.example/pictalkweb/clearallhistory.php";
    public static String DEL_PUBLIC_IMAGE_URL="https://server.example/pictalkweb/deletephoto.php";

	/**
	 * Passed to AsyncHttpClient.setTimeout in UploadImg, which takes milliseconds: 10 * 60 * 1000
	 * gives 600000. The blocking form methods never read it and keep the DefaultHttpClient's own
	 * timeout settings.
	 */
	private static int DEFAULT_TIMEOUT = 10 * 60 * 1000; // 10 minutes
    
    
    /**
     * Registers an account from an email and a password. On success the map carries apikey, id and
     * code "0"; otherwise code holds the server's errcode, "-800" when offline, or "-1000" when no
     * reply code could be read.
     */
    public static HashMap<String, String> RegisterEmail (String email, String password) {
    	HashMap<String, String> res=new HashMap<String, String>();	        				    
        // Seeded before any work, so every path that fails before a server code is read, including
        // the exceptions caught further down, returns "-1000".
        res.put("code", String.valueOf(-1000));
    	// When the device reports no usable network, the else branch stores "-800" and no client
    	// is built or request sent.
    	if(ImApp.getInstance().isNetworkAvailableAndConnected())
    	{
    		HttpClient httpclient = null;
            try
            {
            	// A new client per call; the finally block shuts its connection manager down, so
            	// no connection is shared between calls or threads.
            	httpclient = new DefaultHttpClient();
	            HttpPost httppost = new HttpPost(REGISTER_EMAIL_URL);
	            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);										
	        	
				// request values and the response body are DES-encrypted
				nameValuePairs.add(new BasicNameValuePair("email", EncDecDes.getInstance().encrypt(email)));
				nameValuePairs.add(new BasicNameValuePair("password", EncDecDes.getInstance().encrypt(password)));
				// The encrypted strings are URL-encoded into an application/x-www-form-urlencoded
				// body using UTF-8.
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,"UTF-8"));
			    // Blocks the calling thread until the server answers; connection and read failures
			    // throw IOException, which the outer catch turns into an unchanged "-1000".
			    HttpResponse response = httpclient.execute(httppost);
	    		HttpEntity r_entity = response.getEntity();

				// Reads the whole body into one string, using the charset the entity declares, or
				// ISO-8859-1 when it declares none.
				String jsonString = EntityUtils.toString(r_entity);

				// The body is decrypted before parsing; if the decrypted text is not valid JSON
				// the JSONObject constructor throws, and the outer catch leaves code at "-1000".
				jsonString = EncDecDes.getInstance().decrypt(jsonString);
				JSONObject mainObject = new JSONObject(jsonString);
				if(mainObject!=null)
		        {
		        	try {
		        		// getString throws when the key is absent, so a reply without "code" lands
		        		// in the inner catch with code still "-1000".
		        		String result = mainObject.getString("code");
		        		if(result!=null && result.equals("Y")){
			        		// apikey is stored before id, so a reply that has apikey but lacks id
			        		// leaves apikey in the map while code stays "-1000"; callers must test
			        		// code before trusting the other entries.
			        		res.put("apikey", mainObject.getString("apikey"));
                            res.put("id", mainObject.getString("id"));
			        		// Written last, so "0" appears only after both apikey and id were
			        		// copied.
			        		res.put("code", String.valueOf(0));
			        	}
		        		else{
		        			// The reply's errcode is passed through as text; if it is missing as
		        			// well, getString throws and code stays "-1000".
		        			result = mainObject.getString("errcode");
		        			if(result!=null){
		        				res.put("code", result);		        				
		        			}		        			
		        		}
	        		}		
	        		catch (Exception e) {
	    				e.printStackTrace();
	    			}		        		
		        }
            }
            catch (ClientProtocolException e) {
            } catch (IOException e) {
            	// Connection, timeout and read failures end here with the seeded "-1000" still in
            	// place.
            	e.printStackTrace();
            } catch (Exception e) {
				e.printStackTrace();
			}
            finally{
				// Runs on every path once the client exists, releasing its connections even when
				// parsing threw.
				if(httpclient != null && httpclient.getConnectionManager() != null){
					httpclient.getConnectionManager().shutdown();
				}
            }
    	}
    	else
		{
			// Reached only when ImApp reports the network unavailable; no request is sent.
			res.put("code", String.valueOf(-800));
		}
    	// The map is never null; callers only need to inspect its "code" entry first.
    	return res;
    }
	/**
	 * Posts apikey with a new user name; only the code comes back, "0" on a "Y" reply, the errcode
	 * otherwise, with the same "-800" and "-1000" cases as RegisterEmail.
	 */
	public static HashMap<String, String> SetUserName (String apiKey, String userName) {
    	HashMap<String, String> res=new HashMap<String, String>();	        				    
        res.put("code", String.valueOf(-1000));
    	if(ImApp.getInstance().isNetworkAvailableAndConnected())
    	{
    		HttpClient httpclient = null;
            try
            {
            	httpclient = new DefaultHttpClient();
	            HttpPost httppost = new HttpPost(SET_USERNAME_URL);
	            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);										

				nameValuePairs.add(new BasicNameValuePair("apikey", EncDecDes.getInstance().encrypt(apiKey)));
				nameValuePairs.add(new BasicNameValuePair("username", EncDecDes.getInstance().encrypt(userName)));

				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,"UTF-8"));
			    HttpResponse response = httpclient.execute(httppost);
	    		HttpEntity r_entity = response.getEntity();

				String jsonString = EntityUtils.toString(r_entity);

				// The whole reply body, field names included, is ciphertext, so it cannot be
				// parsed until this step has run.
				jsonString = EncDecDes.getInstance().decrypt(jsonString);
				JSONObject mainObject = new JSONObject(jsonString);


				if(mainObject!=null)
		        {
		        	try {
		        		// Nothing but code or errcode is read, so a successful reply with extra
		        		// fields still maps to just "0".
		        		String result = mainObject.getString("code");
		        		if(result!=null && result.equals("Y")){
			        		res.put("code", String.valueOf(0));
			        	}
		        		else{
		        			result = mainObject.getString("errcode");
		        			if(result!=null){
		        				res.put("code", result);		        				
		        			}		        			
		        		}
	        		}		
	        		catch (Exception e) {
	    				e.printStackTrace();
	    			}		        		
		        }
            }
            catch (ClientProtocolException e) {
            } catch (IOException e) {
            	e.printStackTrace();
            } catch (Exception e) {
				e.printStackTrace();
			}
            finally{
				if(httpclient != null && httpclient.getConnectionManager() != null){
					httpclient.getConnectionManager().shutdown();
				}
            }
    	}
    	else
		{
			res.put("code", String.valueOf(-800));
		}
    	return res;
    }

	/**
	 * Posts apikey, prefix, phone and lang, and returns the mapped code together with the reply's
	 * count.
	 */
	public static HashMap<String, String> GetVeriCode(String apikey, String prefix, String phone, String lang) 
	{
		HashMap<String, String> res = new HashMap<String, String>();
		res.put("code", String.valueOf(-1000)); 
		// The negated test puts the offline case first; the outcome matches RegisterEmail, "-800"
		// and no request.
		if (!ImApp.getInstance().isNetworkAvailableAndConnected()) 
		{
			res.put("code", String.valueOf(-800));
		}
		else
		{ 
			HttpClient httpclient=null;
			try 
			{
				httpclient=new DefaultHttpClient();
				HttpPost httppost=new HttpPost(GET_VERICODE_URL); 
				List<NameValuePair> nameValuePairs=new ArrayList<NameValuePair>(4);
				nameValuePairs.add(new BasicNameValuePair("apikey", EncDecDes.getInstance().encrypt(apikey)));
				nameValuePairs.add(new BasicNameValuePair("prefix", EncDecDes.getInstance().encrypt(prefix)));
				nameValuePairs.add(new BasicNameValuePair("phone", EncDecDes.getInstance().encrypt(phone)));
				nameValuePairs.add(new BasicNameValuePair("lang", EncDecDes.getInstance().encrypt(lang)));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
				HttpResponse response=httpclient.execute(httppost);
				HttpEntity r_entity=response.getEntity();
				String jsonString=EntityUtils.toString(r_entity);
				jsonString = EncDecDes.getInstance().decrypt(jsonString);
				JSONObject mainObject = new JSONObject(jsonString);
				if (mainObject!=null)
				{
					 try 
					 {
					        String codeResult = mainObject.getString("code");
					        if (codeResult!=null &&codeResult.equals("Y"))
					        {
					        	res.put("code", String.valueOf(0));
					        }
					        else 
					        {
					        	String errResult = mainObject.getString("errcode");
					        	if (errResult!=null) 
					        	{
					        		res.put("code", errResult);
							    }
							}
					        
					         // count is read after either branch, so it is copied on error replies
					         // too. If the reply lacks count, getString throws after code was
					         // already set, and the map keeps that code without a count entry; for
					         // example {"code":"N","errcode":"5"} returns code "5" and no count.
					         String count = mainObject.getString("count");
					         res.put("count", count);
					      }
				   catch (Exception ex)
				    {
						  ex.printStackTrace();
					}
					
				}
			 } 
			catch(ClientProtocolException e) 
			{   
			 } 
			catch(IOException e) 
			{   
				e.printStackTrace();
			}
			 catch (Exception e) 
			{
				e.printStackTrace();
			}
			finally
			{
				if (httpclient!=null &&httpclient.getConnectionManager()!= null) 
				{
					httpclient.getConnectionManager().shutdown();
				}
			}
		}
		return res;
	}
	
	/**
	 * Posts apikey, prefix, phone and vericode and returns only the mapped code, "0" when the
	 * server answers "Y".
	 */
	public static HashMap<String, String> VerifyCode(String apikey, String prefix, String phone, String vericode) 
	{
		HashMap<String, String> res = new HashMap<String, String>();
		res.put("code", String.valueOf(-1000)); 
		if (!ImApp.getInstance().isNetworkAvailableAndConnected()) 
		{
			res.put("code", String.valueOf(-800));
		}
		else
		{ 
			HttpClient httpclient=null;
			try 
			{
				httpclient=new DefaultHttpClient();
				HttpPost httppost=new HttpPost(VERIFY_CODE_URL); 
				List<NameValuePair> nameValuePairs=new ArrayList<NameValuePair>(4);
				nameValuePairs.add(new BasicNameValuePair("apikey", EncDecDes.getInstance().encrypt(apikey)));
				nameValuePairs.add(new BasicNameValuePair("prefix", EncDecDes.getInstance().encrypt(prefix)));
				nameValuePairs.add(new BasicNameValuePair("phone", EncDecDes.getInstance().encrypt(phone)));
				nameValuePairs.add(new BasicNameValuePair("vericode", EncDecDes.getInstance().encrypt(vericode)));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
				HttpResponse response=httpclient.execute(httppost);
				HttpEntity r_entity=response.getEntity();
				String jsonString=EntityUtils.toString(r_entity);
				jsonString = EncDecDes.getInstance().decrypt(jsonString);
				JSONObject mainObject = new JSONObject(jsonString);
				if (mainObject!=null)
				{
					 try 
					 {
					        String codeResult = mainObject.getString("code");
					        if (codeResult!=null &&codeResult.equals("Y"))
					        {
					        	res.put("code", String.valueOf(0));
					        }
					        else 
					        {
					        	// errcode is returned verbatim; the negative values -800 and -1000
					        	// are produced locally and never come from the server through this
					        	// path.
					        	String errResult = mainObject.getString("errcode");
					        	if (errResult!=null) 
					        	{
					        		res.put("code", errResult);
							    }
							}
					      }
				   catch (Exception ex)
				    {
						  ex.printStackTrace();
					}
					
				}
			 } 
			catch(ClientProtocolException e) 
			{   
			 } 
			catch(IOException e) 
			{   
				e.printStackTrace();
			}
			 catch (Exception e) 
			{
				e.printStackTrace();
			}
			finally
			{
				if (httpclient!=null &&httpclient.getConnectionManager()!= null) 
				{
					httpclient.getConnectionManager().shutdown();
				}
			}
		}
		return res;
	}
	
	/**
	 * Posts apikey, fbid and fblist, all encrypted once, and on success returns the reply's list
	 * array re-serialised as JSON text under "list", which callers parse with JSONArray.
	 */
	public static HashMap<String, String> GetFBList(String apikey, String fbid, String fblist) 
	{
		HashMap<String, String> res = new HashMap<String, String>();
		res.put("code", String.valueOf(-1000)); 
		if (!ImApp.getInstance().isNetworkAvailableAndConnected()) 
		{
			res.put("code", String.valueOf(-800));
		}
		else
		{ 
			HttpClient httpclient=null;
			try 
			{
				httpclient=new DefaultHttpClient();
				HttpPost httppost=new HttpPost(GET_FB_LIST_URL); 
				List<NameValuePair> nameValuePairs=new ArrayList<NameValuePair>(3);
				nameValuePairs.add(new BasicNameValuePair("apikey", EncDecDes.getInstance().encrypt(apikey)));
				nameValuePairs.add(new BasicNameValuePair("fbid", EncDecDes.getInstance().encrypt(fbid)));
				// fblist is one string; whatever format the caller joins it in reaches the server
				// unchanged apart from encryption.
				nameValuePairs.add(new BasicNameValuePair("fblist", EncDecDes.getInstance().encrypt(fblist)));
				
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
				HttpResponse response=httpclient.execute(httppost);
				HttpEntity r_entity=response.getEntity();
				String jsonString=EntityUtils.toString(r_entity);
				jsonString = EncDecDes.getInstance().decrypt(jsonString);
				JSONObject mainObject = new JSONObject(jsonString);
				if (mainObject!=null)
				{
					 try 
					 {
					        String codeResult = mainObject.getString("code");
					        if (codeResult!=null &&codeResult.equals("Y"))
					        {
					        	// list is read before code is set to "0", so a "Y" reply without
					        	// an array under list leaves code "-1000" and no list entry.
					        	res.put("list", mainObject.getJSONArray("list").toString());
					        	res.put("code", String.valueOf(0));
					        }
					        else 
					        {
					        	String errResult = mainObject.getString("errcode");
					        	if (errResult!=null) 
					        	{
					        		res.put("code", errResult);
							    }
							}
					      }
				   catch (Exception ex)
				    {
						  ex.printStackTrace();
					}
					
				}
			 } 
			catch(ClientProtocolException e) 
			{   
			 } 
			catch(IOException e) 
			{   
				e.printStackTrace();
			}
			 catch (Exception e) 
			{
				e.printStackTrace();
			}
			finally
			{
				if (httpclient!=null &&httpclient.getConnectionManager()!= null) 
				{
					httpclient.getConnectionManager().shutdown();
				}
			}
		}
		return res;
	}

    /**
     * Posts fbid with apikey and returns only the mapped code; the offline and failure codes match
     * the other form methods.
     */
    public static HashMap<String, String> SetFBId(String apikey, String fbid) {   
    
		HashMap<String, String> retmap = new HashMap<String, String>();
		retmap.put("code", String.valueOf(-1000));
		
		if(ImApp.getInstance().isNetworkAvailableAndConnected()){	
		 
	    	HttpClient httpclient = null;
	    	 
	       	try {
	       	 	
	       	 	//step 1	       	 	
	       	 	httpclient = new DefaultHttpClient();       	   	
	       		HttpPost httppost = new HttpPost(SET_FBID_URL);
	       		
	       		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
	       		nameValuePairs.add(new BasicNameValuePair("apikey", EncDecDes.getInstance().encrypt(apikey)));
	       		nameValuePairs.add(new BasicNameValuePair("fbid", EncDecDes.getInstance().encrypt(fbid)));
	       		// HTTP.UTF_8 is the constant "UTF-8", the same encoding the other methods name
	       		// literally.
	       		httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
	       		
	       		//step 2
	       		HttpResponse response = httpclient.execute(httppost);
	       		
	       		//step 3
	             HttpEntity r_entity = response.getEntity();	           
	             String jsonString = EntityUtils.toString(r_entity);
	             
	             jsonString = EncDecDes.getInstance().decrypt(jsonString);
        	   
	             JSONObject mainObject = new JSONObject(jsonString); 
	             
	             // The if has no braces, so it governs only the try block that follows.
	             if (mainObject != null)	             		             		
	            	 try{		        
	            		 String result = mainObject.getString("code");					
	            		 if ((result != null) && result.equals("Y")) {       	
	            			 retmap.put("code", String.valueOf(0));
	            		 }else{ 
	            			 result = mainObject.getString("errcode");
	            			 if (result != null)  retmap.put("code", result);	
	            		 }
	            			 
	            	 }catch (Exception e) {  
	            		 e.printStackTrace();
	            	 }  		            
        	    	         		   	             	         				    			 
	       	}catch(ClientProtocolException e) { 				
	       		
			}catch(IOException e) {				
				e.printStackTrace();
			}catch(Exception e) {	
				e.printStackTrace();
			}finally{
				// When HttpClient instance is no longer needed,
			    // shut down the connection manager to ensure
			    // immediate deallocation of all system resources
				if (httpclient != null && httpclient.getConnectionManager() != null) {
					httpclient.getConnectionManager().shutdown();
				}
			}
		}else{
			retmap.put("code", String.valueOf(-800));
			 
		}
      
    	return retmap;
    }
    
    /**
     * Downloads a user's picture with a GET to GET_PHOTO_URL and decodes it into a Bitmap,
     * returning null on any failure. Unlike the form methods it skips the connectivity check,
     * sends uid and tp unencrypted, and reads a raw image rather than an encrypted JSON reply.
     */
    public static Bitmap getPhoto(Context cont, String uid, String tp){
    
		Bitmap bimage = null;
		
		InputStream inputstream = null;
		 
	    try {
	    
	    	// uid and tp are appended without URL encoding, so they must already be safe inside a
	    	// query string; for example uid "42" and tp "small" give the query
	    	// "?uid=42&type=small".
	    	URL imageUrl = new URL(GET_PHOTO_URL + "?uid=" + uid + "&type=" + tp);

	    	URLConnection conn = imageUrl.openConnection();
	    	// For HTTP URLs an error status makes getInputStream throw; the catch below then
	    	// leaves bimage null.
	    	if(conn!=null) inputstream = conn.getInputStream();
	    	
	    	// decodeStream returns null when the bytes are not a decodable image, which also
	    	// yields a null result.
	    	if(inputstream!=null) bimage = BitmapFactory.decodeStream(inputstream); // Convert to bitmap
	    	
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	    finally {
	    	// The stream is closed whether decoding succeeded or not; a failure while closing is
	    	// only printed.
	    	try {
	    		if(inputstream!=null)
	    			inputstream.close();
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    	}
	    }
    	
    	return bimage;
    }
    
    /**
     * Posts apikey and, on success, returns the reply's friend array as JSON text under "list";
     * getPicFriendList parses that text into PicFriendItem objects.
     */
    public static HashMap<String, String> GetFriendList(String apikey) {   
    
		HashMap<String, String> retmap = new HashMap<String, String>();
		retmap.put("code", String.valueOf(-1000));  
		
		if(ImApp.getInstance().isNetworkAvailableAndConnected()){	
			 
	    	HttpClient httpclient = null;
	    	 
	       	try {
	       	 	
	       	 	//step 1	       	 	
	       	 	httpclient = new DefaultHttpClient();       	   	
	       		HttpPost httppost = new HttpPost(GET_FRIENDLIST_URL);
	       		
	       		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
	       		nameValuePairs.add(new BasicNameValuePair("apikey", EncDecDes.getInstance().encrypt(apikey)));	           	
	       		httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
	       		
	       		//step 2
	       		HttpResponse response = httpclient.execute(httppost);
	       		
	       		//step 3
	             HttpEntity r_entity = response.getEntity();	           
	             String jsonString = EntityUtils.toString(r_entity);
	             
	             jsonString = EncDecDes.getInstance().decrypt(jsonString);
	             
        	     JSONObject mainObject = new JSONObject(jsonString);         		
	             if (mainObject != null)	             		             		
	            	 try{		        
	            		 String result = mainObject.getString("code");					
	            		 if ((result != null) && result.equals("Y")) {	
		        	      	 // list is copied before code becomes "0", so code "0" guarantees a
		        	      	 // list entry, which getPicFriendList relies on.
		        	      	 retmap.put("list", mainObject.getJSONArray("list").toString());	            			 
	            			 retmap.put("code", String.valueOf(0));
	            		 }else{ 
	            			 result = mainObject.getString("errcode");
	            			 if (result != null)  retmap.put("code", result);	
	            		 }
	            			 
	            	 }catch (Exception e) {  
	            		 e.printStackTrace();
	            	 }		    			
					  	             	         				    			 
	       	}catch(ClientProtocolException e) { 				
	       		
			}catch(IOException e) {				
				e.printStackTrace();
			}catch(Exception e) {	
				e.printStackTrace();
			} finally {
				// When HttpClient instance is no longer needed,
			    // shut down the connection manager to ensure
			    // immediate deallocation of all system resources
				if (httpclient != null && httpclient.getConnectionManager() != null) {
					httpclient.getConnectionManager().shutdown();
				}
			}
		}else{
			retmap.put("code", String.valueOf(-800));
			 
		}
    	
    	return retmap;
    }

	/**
	 * Loads a profile picture from the public Facebook Graph picture endpoint for userID at the
	 * requested sizetype, returning null on any failure. userID must be non-null, because
	 * startsWith runs before the try and a null would throw out of this method.
	 */
	public static Bitmap getFacebookProfilePicture(String userID, String sizetype)
	{
		// a leading '-' is not part of the Facebook id
	    if(userID.startsWith("-")) {
			// Example: "-1234" becomes "1234"; an id without the sign is used as given.
			userID = userID.substring(1);
		}
		URL imageURL;
		URLConnection conn = null;
		InputStream is = null;
		Bitmap image_value = null;
		try
		{
			// userID and sizetype are concatenated unencoded, so both must already be valid in a
			// URL path and query.
			imageURL = new URL("https://graph.facebook.com/" + userID + "/picture?type=" + sizetype);
			if(imageURL != null)
			conn = imageURL.openConnection();
			
			if(conn != null)
			is = conn.getInputStream();
			
			if(is != null)
			image_value = BitmapFactory.decodeStream(is);
		}
		catch (Exception e)
		{

		}
		finally
		{
			try
			{
				// Closing happens in finally so the stream is released even when decodeStream
				// throws.
				if (is!=null)
					is.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	    
	    // null whenever the URL, connection or decoding failed, since the catch above discards the
	    // exception without printing it.
	    return image_value;
	}
	
	/**
	 * Logs in with username and password and returns the account fields from the reply: id,
	 * username, email, fbid, apikey, prefix and phone beside code "0".
	 */
	public static HashMap<String,String> LoginByUserName(String username, String pwd) 
	{
		HashMap<String,String> res = new HashMap<String,String>();
		res.put("code", String.valueOf(-1000));
		// Returning here skips client creation, so the finally below is never entered for the
		// offline case.
		if(ImApp.getInstance().isNetworkAvailableAndConnected() == false) {
		    res.put("code", String.valueOf(-800));
	    	return res;
	    }
		
		HttpClient httpclient = null;
		try 
        {
        	httpclient = new DefaultHttpClient();
	        HttpPost httppost = new HttpPost(LOGIN_BYUSERNAME_URL);
	        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("username", EncDecDes.getInstance().encrypt(username)));
            nameValuePairs.add(new BasicNameValuePair("password", EncDecDes.getInstance().encrypt(pwd)));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
            HttpResponse response = httpclient.execute(httppost);
            HttpEntity r_entity = response.getEntity();
            String jsonString = EntityUtils.toString(r_entity);
            jsonString = EncDecDes.getInstance().decrypt(jsonString);
            JSONObject mainObject = new JSONObject(jsonString);
            if (mainObject != null) {
            	try {
					String codeResult = mainObject.getString("code");
					if(codeResult != null && codeResult.equals("Y")) {
						// Seven fields are copied in order id, username, email, fbid, apikey,
						// prefix, phone; if any is missing getString throws midway, leaving the
						// earlier ones in the map with code "-1000". Example: a reply without
						// prefix yields id, username, email, fbid and apikey but no success code.
						res.put("id", mainObject.getString("id"));
						res.put("username", mainObject.getString("username"));
						res.put("email", mainObject.getString("email"));
						res.put("fbid", mainObject.getString("fbid"));
						res.put("apikey", mainObject.getString("apikey"));
						res.put("prefix", mainObject.getString("prefix"));
						res.put("phone", mainObject.getString("phone"));
						// Set only after all seven fields were copied.
						res.put("code", String.valueOf(0));
					} else {
						// Server errors pass through as the errcode text.
						String errResult = mainObject.getString("errcode");
						if( errResult != null) {
		        			res.put("code", errResult);
		        		}
					}
				} catch (Exception e) { 
					e.printStackTrace();
				}
            }
        }
	    catch (ClientProtocolException e) 
	    {
	       
	    } 
	    catch (IOException e) 
	    {
            e.printStackTrace();
        } 
		catch (Exception e) 
	    {
	        e.printStackTrace();
	    }
	    finally {
	    	if(httpclient != null && httpclient.getConnectionManager() != null) {
				httpclient.getConnectionManager().shutdown();
			}
	    }
	    return res;
	}
	
	/**
	 * Posts apikey to CANBE_FRIENDLIST_URL and returns the reply's list array as JSON text under
	 * "list" when the reply code is "Y".
	 */
	public static HashMap<String,String> GetCanbeFriendList(String apikey) 
	{
		HashMap<String,String> res = new HashMap<String,String>();
		res.put("code", String.valueOf(-1000));
		if(ImApp.getInstance().isNetworkAvailableAndConnected() == false) {
		    res.put("code", String.valueOf(-800));
	    	return res;
	    }
		
		HttpClient httpclient = null;
		try 
        {
        	httpclient = new DefaultHttpClient();
	        HttpPost httppost = new HttpPost(CANBE_FRIENDLIST_URL);
	        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
            nameValuePairs.add(new BasicNameValuePair("apikey", EncDecDes.getInstance().encrypt(apikey)));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
            HttpResponse response = httpclient.execute(httppost);
            HttpEntity r_entity = response.getEntity();
            String jsonString = EntityUtils.toString(r_entity);
            jsonString = EncDecDes.getInstance().decrypt(jsonString);
            JSONObject mainObject = new JSONObject(jsonString);
            if (mainObject != null) {
            	try {
					String codeResult = mainObject.getString("code");
					if(codeResult != null && codeResult.equals("Y")) {
						// The array is serialised back to text because the result map holds only
						// strings; callers rebuild it with JSONArray.
						res.put("list", mainObject.getJSONArray("list").toString());
						res.put("code", String.valueOf(0));
					} else {
						String errResult = mainObject.getString("errcode");
						if( errResult != null) {
		        			res.put("code", errResult);
		        		}
					}
				} catch (Exception e) { 
					e.printStackTrace();
				}
            }
        }
	    catch (ClientProtocolException e) 
	    {
	       
	    } 
	    catch (IOException e) 
	    {
            e.printStackTrace();
        } 
		catch (Exception e) 
	    {
	        e.printStackTrace();
	    }
	    finally {
	    	if(httpclient != null && httpclient.getConnectionManager() != null) {
				httpclient.getConnectionManager().shutdown();
			}
	    }
	    return res;
	}
	
	/**
	 * Rebuilds ImApp's shared mPicFriendList from GetFriendList, decrypting the name, location and
	 * phone of each entry. With add2Contact set, each friend for which
	 * DatabaseUtils.insertPicFriend returns true is also added to the contact list of the chat
	 * connection. The request blocks the calling thread and nothing is returned; callers read the
	 * shared list afterwards.
	 */
	public static void getPicFriendList(String apiKey, boolean add2Contact) 
	{
		// The old list is emptied before the request, so any failure below leaves an empty list
		// rather than stale entries; on success a new list object replaces it, so holders of the
		// old reference keep an empty one.
		if(ImApp.getInstance().mPicFriendList != null) {
			ImApp.getInstance().mPicFriendList.clear();
		}
		// res is never null here, since GetFriendList always returns a map seeded with a code.
		HashMap<String,String> res = GetFriendList(apiKey);
		try {
			if(res != null) {
				String resCode = res.get("code");
				if(resCode != null) {
					// Integer.valueOf accepts "0", "-800" and "-1000" but throws
					// NumberFormatException on a non-numeric errcode; that exception reaches the
					// outer catch and the list stays empty.
					int errCode = Integer.valueOf(resCode).intValue();
					if(errCode == 0) {
						// Replaced only on code 0; on any other code mPicFriendList keeps the
						// cleared old list, or stays null if there was none.
						ImApp.getInstance().mPicFriendList = new ArrayList<PicFriendItem>();
						String friendList = res.get("list");
						// list is always present when code is 0, because GetFriendList stores it
						// before setting the code.
						JSONArray friendArray = new JSONArray(friendList);
						if(friendArray != null) {
							// Provider and account ids come from mPref, -1 when not stored; both
							// are passed to insertPicFriend, and providerId also selects the
							// connection below.
							long providerId = mPref.getLong("PicaProviderID", -1);
							long accountId = mPref.getLong("PicaAccountID", -1);
							IImConnection mIConn = ImApp.getInstance().getConnection(providerId);
							IContactListManager mContactListMgr = null;
							// Without a connection for providerId the manager stays null: friends
							// are still stored in the database but not added as contacts.
							if(mIConn != null) {
								mContactListMgr = mIConn.getContactListManager();
							}
							int size = friendArray.length();
							// getJSONObject throws for an entry that is not an object; the outer
							// catch then ends the loop, so later entries are not added.
							for(int i = 0; i < size; i++) {
								JSONObject friendObj = friendArray.getJSONObject(i);
								if(friendObj != null) {
									// Each field is read in its own try so a missing field leaves
									// just that value null instead of dropping the whole entry.
									String id = null;
									try {
										id = friendObj.getString("id");
									}
									catch(Exception e) {
										e.printStackTrace();
									}
									String username = null;
									try {
										username = friendObj.getString("username");
									}
									catch(Exception e) {
										e.printStackTrace();
									}
									String isblocked = null;
									try {
										isblocked = friendObj.getString("isblocked");
									}
									catch(Exception e) {
										e.printStackTrace();
									}
									String isalarmoff = null;
									try {
										isalarmoff = friendObj.getString("isalarmoff");
									}
									catch(Exception e) {
										e.printStackTrace();
									}
									String location = null;
									try {
										location = friendObj.getString("location");
									}
									catch(Exception e) {
										e.printStackTrace();
									}
									String created = null;
									try {
										created = friendObj.getString("created");
									}
									catch(Exception e) {
										e.printStackTrace();
									}
									String fb_id = null;
									try {
										fb_id = friendObj.getString("fbid");
									}
									catch(Exception e) {
										e.printStackTrace();
									}
									String phone = null;
									try {
										phone = friendObj.getString("phone");
									}
									catch(Exception e) {
										e.printStackTrace();
									}
									// Entries lacking id or username are skipped; every other
									// field may be null at this point.
									if(id != null && username != null) {
										PicFriendItem item = new PicFriendItem();
										item.id = id;
										// username, location and phone arrive encrypted inside the
										// decrypted reply and are decrypted once more here;
										// isblocked, isalarmoff, created and fbid are kept exactly
										// as received.
										item.username = EncDecDes.getInstance().decrypt(username);
										item.isblocked = isblocked;
										item.isalarmoff = isalarmoff;
										// A missing location becomes the empty string rather than
										// null.
										if(location != null) {
										  item.location = EncDecDes.getInstance().decrypt(location);
										}
										else {
											item.location = "";
	                    				}
										item.created = created;
			                    		item.fbid = fb_id;
			                    		item.phone = EncDecDes.getInstance().decrypt(phone);
			                    		ImApp.getInstance().mPicFriendList.add(item);
			                    		// The && short-circuits: insertPicFriend runs only when
			                    		// add2Contact is true, and the contact is added only when
			                    		// it returns true; the item is in the shared list either
			                    		// way.
			                    		if(add2Contact && DatabaseUtils.insertPicFriend(item, providerId, accountId)) {
		                    		    	// The chat address is the friend's id at the
		                    		    	// configured server domain, for example id "42" gives
		                    		    	// "42@" followed by GlobalConstrants.server_domain.
		                    		    	String sContact = id + "@" + GlobalConstrants.server_domain;
		                    		    	// The decrypted username becomes the contact's display
		                    		    	// name.
		                    		    	Contact contact = new Contact(new XmppAddress(sContact), item.username);
		                    		    	if(mContactListMgr != null) {
			                            	    try {
												    // A failure adding one contact is printed and the
												    // loop carries on with the next friend.
												    mContactListMgr.addContact(contact);
			                            	    }
			                            	    catch(Exception e) {
			                            		    e.printStackTrace();
			                            	   }
		                    		    	}
			                    		}
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e) {
			// Any other failure, such as a malformed list array, stops processing; entries already
			// added stay in the shared list.
			e.printStackTrace();
		}
	}

    /**
     * Logs in with a Facebook id alone and returns the same seven account fields and codes as
     * LoginByUserName.
     */
    public static HashMap<String, String> LoginByFacebook(String fbid) {

        HashMap<String, String> res =new HashMap<>();
        res.put("code", String.valueOf(-1000));

        if (!ImApp.getInstance().isNetworkAvailableAndConnected()) {
            res.put("code", String.valueOf(-800));
            return res;
        }

        HttpClient httpclient = null;

        try {

            httpclient = new DefaultHttpClient();

            HttpPost httppost = new HttpPost(LOGIN_BYFACEBOOK_URL);

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
            // Only fbid is sent, encrypted once; no password accompanies it.
            nameValuePairs.add(new BasicNameValuePair("fbid", EncDecDes.getInstance().encrypt(fbid)));

            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

            //Execute and get the response.
            HttpResponse response = httpclient.execute(httppost);
            HttpEntity responseEntity = response.getEntity();

            String jsonString = EntityUtils.toString(responseEntity);

            // Decryption runs on the raw body text before any JSON parsing, exactly as in the
            // other form methods.
            jsonString = EncDecDes.getInstance().decrypt(jsonString);

            JSONObject mainObject = new JSONObject(jsonString);

            if (mainObject != null) {

                try {
                    String codeResult = mainObject.getString("code");
                    if (codeResult != null && codeResult.equals("Y")) {
                        // As in LoginByUserName, a missing field aborts the copy midway and leaves
                        // code "-1000" with the earlier fields present.
                        res.put("id", mainObject.getString("id"));
                        res.put("username", mainObject.getString("username"));
                        res.put("email", mainObject.getString("email"));
                        res.put("fbid", mainObject.getString("fbid"));
                        res.put("apikey", mainObject.getString("apikey"));
                        res.put("prefix", mainObject.getString("prefix"));
                        res.put("phone", mainObject.getString("phone"));
                        res.put("code", String.valueOf(0));
                    }
                    else {
                        String errResult = mainObject.getString("errcode");
                        if (errResult != null) {
                            res.put("code", errResult);
                        }

                    }
                } catch (Exception jsone) {
                    jsone.printStackTrace();

                }

            }

        } catch (ClientProtocolException e) {
            // protocol errors leave the default result code

        } catch (IOException e) {

            e.printStackTrace();

        }catch (Exception e) {

            e.printStackTrace();

        } finally {

            if (httpclient !=null && httpclient .getConnectionManager() != null)
                httpclient .getConnectionManager().shutdown();

        }

        return res;

    }

    /**
     * Posts a username to search for and, on success, returns the reply's uid and username as
     * received, without decrypting them.
     */
    public static HashMap<String, String> FindByUsername(String username) {
        HashMap<String,String> res =new HashMap<>();
        res.put("code", String.valueOf(-1000));

        if (!ImApp.getInstance().isNetworkAvailableAndConnected()) {
            res.put("code", String.valueOf(-800));
            return res;
        }
        HttpClient httpclient=null;

        try {
            httpclient=new DefaultHttpClient();

            HttpPost httppost = new HttpPost(FIND_BYUSERNAME_URL);

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
            // The username is encrypted, and that ciphertext encrypted again, before it is
            // form-encoded.
            nameValuePairs.add(new BasicNameValuePair("username", EncDecDes.getInstance().encrypt(EncDecDes.getInstance().encrypt(username))));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,"UTF-8"));

            //Execute and get the response.
            HttpResponse response=httpclient.execute(httppost);
            HttpEntity responseEntity = response.getEntity();

            String jsonString = EntityUtils.toString(responseEntity);

            jsonString = EncDecDes.getInstance().decrypt(jsonString);

            JSONObject mainObject = new JSONObject(jsonString);

            if (mainObject != null) {

                try {
                    String codeResult = mainObject.getString("code");
                    if (codeResult != null && codeResult.equals("Y")) {
                        // uid and username are copied without a further decrypt, unlike AddFriend,
                        // which decrypts username and phone from its reply.
                        res.put("uid", mainObject.getString("uid"));
                        res.put("username", mainObject.getString("username"));
                        res.put("code", String.valueOf(0));
                    }
                    else {
                        String errResult = mainObject.getString("errcode");
                        if (errResult != null) {
                            res.put("code", errResult);
                        }
                    }
                }
                catch (Exception jsone) {
                    jsone.printStackTrace();

                }

            }

        } catch (ClientProtocolException e) {
            // protocol errors leave the default result code

        } catch (IOException e) {

            e.printStackTrace();

        }catch (Exception e) {

            e.printStackTrace();
        } finally {

            if (httpclient !=null && httpclient .getConnectionManager() != null)
                httpclient .getConnectionManager().shutdown();

        }

        return res;

    }


    /**
     * Posts apikey and the uid to add; on success returns the friend's uid and fbid as received
     * and its username and phone decrypted.
     */
    public static HashMap<String, String> AddFriend(String apikey, String uid) {

        HashMap<String, String> res =new HashMap<String, String>();
        res.put("code", String.valueOf(-1000));

        if (!ImApp.getInstance().isNetworkAvailableAndConnected()) {
            res.put("code", String.valueOf(-800));
            return res;
        }

        HttpClient httpclient=null;

        try {
            httpclient=new DefaultHttpClient();

            HttpPost httppost = new HttpPost(ADD_FRIEND_URL);

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("apikey", EncDecDes.getInstance().encrypt(apikey)));
            nameValuePairs.add(new BasicNameValuePair("uid", EncDecDes.getInstance().encrypt(uid)));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

            //Execute and get the response.
            HttpResponse response=httpclient.execute(httppost);
            HttpEntity responseEntity = response.getEntity();

            String jsonString = EntityUtils.toString(responseEntity);

            jsonString = EncDecDes.getInstance().decrypt(jsonString);

            JSONObject mainObject = new JSONObject(jsonString);

            if (mainObject != null) {

                try{

                    String codeResult = mainObject.getString("code");
                    if (codeResult != null && codeResult.equals("Y")) {
                        res.put("uid", mainObject.getString("uid"));
                        // username and phone come back encrypted inside the decrypted reply, so
                        // each is decrypted again; uid and fbid are stored as received.
                        res.put("username", EncDecDes.getInstance().decrypt(mainObject.getString("username")));
                        res.put("fbid", mainObject.getString("fbid"));

                        // If phone is missing, getString throws after uid, username and fbid were
                        // stored, leaving those entries with code "-1000".
                        String phone = EncDecDes.getInstance().decrypt(mainObject.getString("phone"));
                        res.put("phone", phone);
                        res.put("code", String.valueOf(0));

                    }
                    else {
                        String errResult = mainObject.getString("errcode");
                        if (errResult != null) {
                            res.put("code", errResult);
                        }

                    }
                } catch (Exception jsone) {
                    jsone.printStackTrace();

                }

            }

        } catch (ClientProtocolException e) {
            // protocol errors leave the default result code

        } catch (IOException e) {

            e.printStackTrace();

        }catch (Exception e) {

            e.printStackTrace();

        } finally {

            if (httpclient !=null && httpclient .getConnectionManager() != null)
                httpclient .getConnectionManager().shutdown();

        }

        return res;

    }

    /**
     * Same reply handling as AddFriend, but the friend is picked by a phone number instead of a
     * uid.
     */
    public static HashMap<String, String> AddFriendByPhone(String apikey, String phone) {

        HashMap<String,String> res =new HashMap<String, String>();
        res.put("code", String.valueOf(-1000));

        if (!ImApp.getInstance().isNetworkAvailableAndConnected())
        {
            res.put("code", String.valueOf(-800));
            return res;
        }

        HttpClient httpclient=null;

        try {
            httpclient=new DefaultHttpClient();

            HttpPost httppost = new HttpPost(ADD_FRIEND_BY_PHONE_URL);

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("apikey", EncDecDes.getInstance().encrypt(apikey)));
            // phone is encrypted twice, like username in FindByUsername, while apikey gets a
            // single encryption.
            nameValuePairs.add(new BasicNameValuePair("phone", EncDecDes.getInstance().encrypt(EncDecDes.getInstance().encrypt(phone))));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

            //Execute and get the response.
            HttpResponse response=httpclient.execute(httppost);
            HttpEntity responseEntity = response.getEntity();

            String jsonString = EntityUtils.toString(responseEntity);

            jsonString = EncDecDes.getInstance().decrypt(jsonString);

            JSONObject mainObject = new JSONObject(jsonString);
            if (mainObject != null) {

                try
                {

                    String codeResult = mainObject.getString("code");
                    if (codeResult != null && codeResult.equals("Y"))
                    {
                        res.put("uid", mainObject.getString("uid"));
                        res.put("username", EncDecDes.getInstance().decrypt(mainObject.getString("username")));
                        res.put("fbid", mainObject.getString("fbid"));

                        // phoneNum holds the friend's decrypted number from the reply, not the
                        // phone argument that was sent.
                        String phoneNum = EncDecDes.getInstance().decrypt(mainObject.getString("phone"));
                        res.put("phone", phoneNum);
                        res.put("code", String.valueOf(0));
                    }
                    else {
                        String errResult = mainObject.getString("errcode");
                        if (errResult != null)
                        {
                            res.put("code", errResult);
                        }

                    }
                } catch (Exception jsone) {
                    jsone.printStackTrace();
                }
            }

        } catch (ClientProtocolException e) {
            // protocol errors leave the default result code

        } catch (IOException e) {

            e.printStackTrace();

        }catch (Exception e) {

            e.printStackTrace();

        } finally {

            if (httpclient !=null && httpclient .getConnectionManager() != null)
                httpclient .getConnectionManager().shutdown();

        }

        return res;

    }

    /**
     * Same reply handling as AddFriend, picking the friend by a Facebook id that is encrypted
     * once.
     */
    public static HashMap<String,String> AddFriendByFacebook (String apikey,
                                                              String fbid)
    {
        HashMap<String, String> result = new HashMap<String, String>();
        result.put("code",String.valueOf(-1000));

        if (!ImApp.getInstance().isNetworkAvailableAndConnected()) {
            result.put("code",String.valueOf(-800));
            return result;
        }

        HttpClient httpclient = null;

        try {
            httpclient = new DefaultHttpClient();

            // Create a new HttpPost object.
            HttpPost httppost = new HttpPost(ADD_FRIEND_BY_FACEBOOK_URL);

            // Construct a new List object to hold the HTTP POST name/value pairs.
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

            // Add the name/value pairs to the List object.
            nameValuePairs.add(new BasicNameValuePair("apikey", EncDecDes.getInstance().encrypt(apikey)));
            nameValuePairs.add(new BasicNameValuePair("fbid", EncDecDes.getInstance().encrypt(fbid)));

            // Set the POST entity.
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

            // Send the HTTP POST request.
            HttpResponse response = httpclient.execute(httppost);

            // Get the response HTTP entity.
            HttpEntity r_entity = response.getEntity();

            // Read the encrypted HTTP response string.
            String jsonString = EntityUtils.toString(r_entity);

            jsonString = EncDecDes.getInstance().decrypt(jsonString);

            JSONObject mainObject = new JSONObject(jsonString);
            if (mainObject != null) {
                try{
                    String codeResult = mainObject.getString("code");
                    if (codeResult != null && codeResult.equals("Y")) {
                        result.put("uid", mainObject.getString("uid"));
                        // uid is stored first, so a reply missing any later field still leaves uid
                        // in the map beside code "-1000".
                        result.put("username",EncDecDes.getInstance().decrypt(mainObject.getString("username")));
                        result.put("fbid", mainObject.getString("fbid"));
                        String phoneNum = EncDecDes.getInstance().decrypt(mainObject.getString("phone"));
                        result.put("phone", phoneNum);
                        result.put("code",String.valueOf(0));
                    }
                    else {
                        String errResult = mainObject.getString("errcode");
                        if (errResult != null) {
                            result.put("code",errResult);
                        }
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        } catch (ClientProtocolException e) {
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e1) {
            e1.printStackTrace();
        } finally {
            if (httpclient!=null && httpclient.getConnectionManager()!=null)
                httpclient.getConnectionManager().shutdown();
        }

        return result;
    }

    /**
     * Posts apikey, uid and a new username for that uid; only the mapped code comes back.
     */
    public static HashMap<String,String> SetFriendName (String apikey,
                                                        String uid,
                                                        String username)
    {
        HashMap<String, String> result = new HashMap<String, String>();
        result.put("code",String.valueOf(-1000));

        if (!ImApp.getInstance().isNetworkAvailableAndConnected()) {
            result.put("code",String.valueOf(-800));
            return result;
        }

        HttpClient httpclient = null;

        try {
            httpclient = new DefaultHttpClient();

            // Create a new HttpPost object.
            HttpPost httppost = new HttpPost(SET_FRIENDNAME_URL);

            // Construct a new List object to hold the HTTP POST name/value pairs.
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);

            // Add the name/value pairs to the List object.
            nameValuePairs.add(new BasicNameValuePair("apikey", EncDecDes.getInstance().encrypt(apikey)));
            nameValuePairs.add(new BasicNameValuePair("uid", EncDecDes.getInstance().encrypt(uid)));
            // The new name is encrypted twice, while apikey and uid are encrypted once.
            nameValuePairs.add(new BasicNameValuePair("username", EncDecDes.getInstance().encrypt(EncDecDes.getInstance().encrypt(username))));

            // Set the POST entity.
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

            // Send the HTTP POST request.
            HttpResponse response = httpclient.execute(httppost);

            // Get the response HTTP entity.
            HttpEntity r_entity = response.getEntity();

            // Read the encrypted HTTP response string.
            String jsonString = EntityUtils.toString(r_entity);

            jsonString = EncDecDes.getInstance().decrypt(jsonString);

            JSONObject mainObject = new JSONObject(jsonString);
            if (mainObject != null) {
                try{
                    String codeResult = mainObject.getString("code");
                    if (codeResult != null && codeResult.equals("Y")) {
                        result.put("code",String.valueOf(0));
                    }
                    else {
                        String errResult = mainObject.getString("errcode");
                        if (errResult != null) {
                            result.put("code",errResult);
                        }
                    }

                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        } catch (ClientProtocolException e) {
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e1) {
            e1.printStackTrace();
        } finally {
            if (httpclient!=null && httpclient.getConnectionManager()!=null)
                httpclient.getConnectionManager().shutdown();
        }

        return result;
    }

    /**
     * Posts apikey and uid to the block endpoint and returns only the mapped code; UnblockFriend
     * and RemoveFriend differ from it only in the endpoint.
     */
    public static HashMap<String,String> BlockFriend (String apikey,
                                                      String uid)
    {
        HashMap<String, String> result = new HashMap<String, String>();
        result.put("code",String.valueOf(-1000));

        if (!ImApp.getInstance().isNetworkAvailableAndConnected()) {
            result.put("code",String.valueOf(-800));
            return result;
        }

        HttpClient httpclient = null;

        try {
            httpclient = new DefaultHttpClient();

            // Create a new HttpPost object.
            HttpPost httppost = new HttpPost(BLOCK_FRIEND_URL);

            // Construct a new List object to hold the HTTP POST name/value pairs.
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);

            // Add the name/value pairs to the List object.
            nameValuePairs.add(new BasicNameValuePair("apikey", EncDecDes.getInstance().encrypt(apikey)));
            nameValuePairs.add(new BasicNameValuePair("uid", EncDecDes.getInstance().encrypt(uid)));

            // Set the POST entity.
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

            // Send the HTTP POST request.
            HttpResponse response = httpclient.execute(httppost);

            // Get the response HTTP entity.
            HttpEntity r_entity = response.getEntity();

            // Read the encrypted HTTP response string.
            String jsonString = EntityUtils.toString(r_entity);

            jsonString = EncDecDes.getInstance().decrypt(jsonString);

            JSONObject mainObject = new JSONObject(jsonString);
            if (mainObject != null) {
                try{
                    String codeResult = mainObject.getString("code");
                    if (codeResult != null && codeResult.equals("Y")) {
                        // Nothing but the code is read from a "Y" reply.
                        result.put("code",String.valueOf(0));
                    }
                    else {
                        String errResult = mainObject.getString("errcode");
                        if (errResult != null) {
                            result.put("code",errResult);
                        }
                    }

                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        } catch (ClientProtocolException e) {
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e1) {
            e1.printStackTrace();
        } finally {
            if (httpclient!=null && httpclient.getConnectionManager()!=null)
                httpclient.getConnectionManager().shutdown();
        }

        return result;
    }

    /**
     * Same request and reply handling as BlockFriend, sent to UNBLOCK_FRIEND_URL.
     */
    public static HashMap<String,String> UnblockFriend (String apikey,
                                                        String uid)
    {
        HashMap<String, String> result = new HashMap<String, String>();
        result.put("code",String.valueOf(-1000));

        if (!ImApp.getInstance().isNetworkAvailableAndConnected()) {
            result.put("code",String.valueOf(-800));
            return result;
        }

        HttpClient httpclient = null;

        try {
            httpclient = new DefaultHttpClient();

            // Create a new HttpPost object.
            HttpPost httppost = new HttpPost(UNBLOCK_FRIEND_URL);

            // Construct a new List object to hold the HTTP POST name/value pairs.
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);

            // Add the name/value pairs to the List object.
            nameValuePairs.add(new BasicNameValuePair("apikey", EncDecDes.getInstance().encrypt(apikey)));
            nameValuePairs.add(new BasicNameValuePair("uid", EncDecDes.getInstance().encrypt(uid)));

            // Set the POST entity.
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

            // Send the HTTP POST request.
            HttpResponse response = httpclient.execute(httppost);

            // Get the response HTTP entity.
            HttpEntity r_entity = response.getEntity();

            // Read the encrypted HTTP response string.
            String jsonString = EntityUtils.toString(r_entity);

            jsonString = EncDecDes.getInstance().decrypt(jsonString);

            JSONObject mainObject = new JSONObject(jsonString);
            if (mainObject != null) {
                try{
                    String codeResult = mainObject.getString("code");
                    if (codeResult != null && codeResult.equals("Y")) {
                        result.put("code",String.valueOf(0));
                    }
                    else {
                        String errResult = mainObject.getString("errcode");
                        if (errResult != null) {
                            result.put("code",errResult);
                        }
                    }

                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        } catch (ClientProtocolException e) {
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e1) {
            e1.printStackTrace();
        } finally {
            if (httpclient!=null && httpclient.getConnectionManager()!=null)
                httpclient.getConnectionManager().shutdown();
        }

        return result;
    }

    /**
     * Same request and reply handling as BlockFriend, sent to REMOVE_FRIEND_URL; the shared friend
     * list and the database are not changed by this method.
     */
    public static HashMap<String,String> RemoveFriend (String apikey,
                                                       String uid)
    {
        HashMap<String, String> result = new HashMap<String, String>();
        result.put("code",String.valueOf(-1000));

        if (!ImApp.getInstance().isNetworkAvailableAndConnected()) {
            result.put("code",String.valueOf(-800));
            return result;
        }

        HttpClient httpclient = null;

        try {
            httpclient = new DefaultHttpClient();

            // Create a new HttpPost object.
            HttpPost httppost = new HttpPost(REMOVE_FRIEND_URL);

            // Construct a new List object to hold the HTTP POST name/value pairs.
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);

            // Add the name/value pairs to the List object.
            nameValuePairs.add(new BasicNameValuePair("apikey", EncDecDes.getInstance().encrypt(apikey)));
            nameValuePairs.add(new BasicNameValuePair("uid", EncDecDes.getInstance().encrypt(uid)));

            // Set the POST entity.
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

            // Send the HTTP POST request.
            HttpResponse response = httpclient.execute(httppost);

            // Get the response HTTP entity.
            HttpEntity r_entity = response.getEntity();

            // Read the encrypted HTTP response string.
            String jsonString = EntityUtils.toString(r_entity);

            jsonString = EncDecDes.getInstance().decrypt(jsonString);

            JSONObject mainObject = new JSONObject(jsonString);
            if (mainObject != null) {
                try{
                    String codeResult = mainObject.getString("code");
                    if (codeResult != null && codeResult.equals("Y")) {
                        result.put("code",String.valueOf(0));
                    }
                    else {
                        String errResult = mainObject.getString("errcode");
                        if (errResult != null) {
                            result.put("code",errResult);
                        }
                    }

                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        } catch (ClientProtocolException e) {
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e1) {
            e1.printStackTrace();
        } finally {
            if (httpclient!=null && httpclient.getConnectionManager()!=null)
                httpclient.getConnectionManager().shutdown();
        }

        return result;
    }

	/**
	 * Starts an asynchronous multipart upload of the file at path file to UPLOAD_IMAGE_URL and
	 * returns at once: -1 when the file cannot be opened, 0 once the post was handed to the
	 * client, -1 if that hand-off threw. The server's answer reaches responseHandler later, so
	 * this method neither checks connectivity nor decrypts a reply.
	 */
	public static int UploadImg(String apikey,String file, String filename,AsyncHttpResponseHandler responseHandler)
	{
		
		RequestParams params = new RequestParams();
		
		try {
			// Only apikey is encrypted; the file body and filename are sent as given.
			params.put("apikey", EncDecDes.getInstance().encrypt(apikey));
			// RequestParams throws FileNotFoundException here when no file exists at the path,
			// caught just below.
			params.put("uploadFile1",new File(file));
	        params.put("filename", filename);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			// Returns before any client is created, so a missing file never reaches the network.
			return -1;
		}
		
		int ret =-1;
		
		AsyncHttpClient client = new AsyncHttpClient();
		// Gives this client's requests the 600000 ms limit from DEFAULT_TIMEOUT.
		client.setTimeout(DEFAULT_TIMEOUT);
		
		try {
			
			client.post(UPLOAD_IMAGE_URL,params,responseHandler); 
			// 0 only means the request was queued; success or failure is reported to
			// responseHandler.
			ret = 0;
			
		} catch (Exception e) {

			e.printStackTrace();	
		}
		
		
		return ret;
	}
	
	
	/**
	 * Posts apikey, type, uidlist, lat, lng, lname and photourl; on success returns the reply's
	 * pid beside code "0".
	 */
	public static HashMap<String,String> PostImage(
			String apikey,
			String type,
			String uidlist,
			String lat, 
			String lng, 
			String lname, 
			String photourl)
	{
		// anything unexpected is passed on unchanged
		try
		{
		// Everything from here sits inside the outer try whose catch passes throwables on through
		// rethrow.
		HashMap<String,String> res = new HashMap<String, String>();
		res.put("code", String.valueOf(-1000));
		
		if (!ImApp.getInstance().isNetworkAvailableAndConnected())
		{
			res.put("code", String.valueOf(-800));
		}
		else
		{
			HttpClient httpClient = null;
	 
			try 
			{
				httpClient = new DefaultHttpClient();
	
				HttpPost httpPost = new HttpPost(POST_IMAGE_URL);
		 
				// The capacity is only an initial size; the list grows to hold all seven pairs.
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
				
				nameValuePairs.add(new BasicNameValuePair("apikey",EncDecDes.getInstance().encrypt(apikey)));
				nameValuePairs.add(new BasicNameValuePair("type", EncDecDes.getInstance().encrypt(type)));
				nameValuePairs.add(new BasicNameValuePair("uidlist", EncDecDes.getInstance().encrypt(uidlist)));
		        nameValuePairs.add(new BasicNameValuePair("lat", EncDecDes.getInstance().encrypt(lat)));
		        nameValuePairs.add(new BasicNameValuePair("lng", EncDecDes.getInstance().encrypt(lng)));
		        // lname is encrypted twice
		        nameValuePairs.add(new BasicNameValuePair("lname", EncDecDes.getInstance().encrypt(EncDecDes.getInstance().encrypt(lname))));
		        nameValuePairs.add(new BasicNameValuePair("photourl", EncDecDes.getInstance().encrypt(photourl)));
		              
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
		 
				// execute HTTP post request
				HttpResponse response = httpClient.execute(httpPost);
				HttpEntity r_entity = response.getEntity();
		 
				String jsonString = EntityUtils.toString(r_entity);
					
				jsonString = EncDecDes.getInstance().decrypt(jsonString);
				
				JSONObject mainObject = new JSONObject(jsonString);
				
				if (mainObject != null)
				{
					try
					{
						String codeResult = mainObject.getString("code");
						if (codeResult != null && codeResult.equals("Y"))
						{
							// pid is read before code is set, so a "Y" reply without pid throws
							// and leaves code "-1000" with no pid entry.
							String pid = mainObject.getString("pid");
							if (pid != null)
							{
								res.put("pid", pid);
							}	
							res.put("code", String.valueOf(0));
						}
						else
						{
							String errResult = mainObject.getString("errcode");
							if (errResult != null)
							{
								res.put("code", errResult);
							}
						}
					}
					catch (Exception e)
					{
	
						e.printStackTrace();
					}
				}
			} catch (ClientProtocolException e) {
				// protocol errors keep the current code silently
			} catch (IOException e) {
	
				e.printStackTrace();
			} 
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				if (httpClient != null && httpClient.getConnectionManager() != null)
					httpClient.getConnectionManager().shutdown();
			}
		}
	
		return res;
		}
		catch (Throwable thrown)
		{
			// Only throwables escaping the inner handlers reach here: Errors, and exceptions from
			// the connectivity check or the finally block. rethrow lets them propagate with their
			// original type even though PostImage declares no checked exceptions.
			throw rethrow(thrown);
		}
	}
	
	/**
	 * Posts apikey, three boolean flags (istime, isuser, islocation) and nine value strings to
	 * FIND_IMAGES_URL; on success "list" holds the reply's array as JSON text. Every value is sent
	 * whatever the flags say.
	 */
	public static HashMap<String,String> FindImages(
			String apikey,
			boolean istime, 
			String from, 
			String end, 
			boolean isuser,
			String uid,
			boolean islocation,
		    String lat,
		    String lng,
		    String radius,
		    String created,
		    String direction,
		    String limit)
	{
		// anything unexpected is passed on unchanged
		try
		{
		HashMap<String,String> res = new HashMap<String, String>();
		res.put("code", String.valueOf(-1000));
		
		if (!ImApp.getInstance().isNetworkAvailableAndConnected())
		{
			res.put("code", String.valueOf(-800));
		}
		else
		{
			HttpClient httpClient = null;
	 
			try 
			{
				httpClient = new DefaultHttpClient();
	
				HttpPost httpPost = new HttpPost(FIND_IMAGES_URL);
		 
				// 13 matches the pairs added: apikey, three flags and nine values.
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(13);
				
				nameValuePairs.add(new BasicNameValuePair("apikey",EncDecDes.getInstance().encrypt(apikey)));
				// Booleans become "1" or "0" before encryption; for example istime true is sent as
				// the encryption of "1".
				nameValuePairs.add(new BasicNameValuePair("istime", EncDecDes.getInstance().encrypt(istime?"1":"0")));
				nameValuePairs.add(new BasicNameValuePair("from", EncDecDes.getInstance().encrypt(from)));
				nameValuePairs.add(new BasicNameValuePair("end", EncDecDes.getInstance().encrypt(end)));
		        nameValuePairs.add(new BasicNameValuePair("isuser", EncDecDes.getInstance().encrypt(isuser?"1":"0")));
		        nameValuePairs.add(new BasicNameValuePair("uid", EncDecDes.getInstance().encrypt(uid)));
		        nameValuePairs.add(new BasicNameValuePair("islocation", EncDecDes.getInstance().encrypt(islocation?"1":"0")));
		        nameValuePairs.add(new BasicNameValuePair("lat", EncDecDes.getInstance().encrypt(lat)));
		        nameValuePairs.add(new BasicNameValuePair("lng", EncDecDes.getInstance().encrypt(lng)));
		        nameValuePairs.add(new BasicNameValuePair("radius", EncDecDes.getInstance().encrypt(radius)));
		        nameValuePairs.add(new BasicNameValuePair("created", EncDecDes.getInstance().encrypt(created)));
		        nameValuePairs.add(new BasicNameValuePair("direction", EncDecDes.getInstance().encrypt(direction)));
		        nameValuePairs.add(new BasicNameValuePair("limit", EncDecDes.getInstance().encrypt(limit)));
				
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
		 
				// execute HTTP post request
				HttpResponse response = httpClient.execute(httpPost);
				HttpEntity r_entity = response.getEntity();
		 
				String jsonString = EntityUtils.toString(r_entity);
					
				jsonString = EncDecDes.getInstance().decrypt(jsonString);
				
				JSONObject mainObject = new JSONObject(jsonString);
				
				if (mainObject != null)
				{
					try
					{
						String codeResult = mainObject.getString("code");
						if (codeResult != null && codeResult.equals("Y"))
						{
							// As in the other list methods, list is copied before code becomes
							// "0".
							res.put("list",mainObject.getJSONArray("list").toString());
							res.put("code", String.valueOf(0));
						}
						else
						{
							String errResult = mainObject.getString("errcode");
							if (errResult != null)
							{
								res.put("code", errResult);
							}
						}
					}
					catch (Exception e)
					{
	
						e.printStackTrace();
					}
				}
			} catch (ClientProtocolException e) {
				// protocol errors keep the current code silently
			} catch (IOException e) {
	
				e.printStackTrace();
			} 
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				if (httpClient != null && httpClient.getConnectionManager() != null)
					httpClient.getConnectionManager().shutdown();
			}
		}
	
		return res;
		}
		catch (Throwable thrown)
		{
			throw rethrow(thrown);
		}
	}
	
	/**
	 * Same request fields and reply handling as FindImages, posted to FIND_IMAGES_INMAP_URL
	 * instead; keep the two in step when changing the field list.
	 */
	public static HashMap<String,String> FindImagesInMap(
			String apikey,
			boolean istime, 
			String from, 
			String end, 
			boolean isuser,
			String uid,
			boolean islocation,
		    String lat,
		    String lng,
		    String radius,
		    String created,
		    String direction,
		    String limit)
	{
		// anything unexpected is passed on unchanged
		try
		{
		HashMap<String,String> res = new HashMap<String, String>();
		res.put("code", String.valueOf(-1000));
		
		if (!ImApp.getInstance().isNetworkAvailableAndConnected())
		{
			res.put("code", String.valueOf(-800));
		}
		else
		{
			HttpClient httpClient = null;
	 
			try 
			{
				httpClient = new DefaultHttpClient();
	
				HttpPost httpPost = new HttpPost(FIND_IMAGES_INMAP_URL);
		 
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(13);
				
				nameValuePairs.add(new BasicNameValuePair("apikey",EncDecDes.getInstance().encrypt(apikey)));
				// Same "1"/"0" mapping of the flags as in FindImages.
				nameValuePairs.add(new BasicNameValuePair("istime", EncDecDes.getInstance().encrypt(istime?"1":"0")));
				nameValuePairs.add(new BasicNameValuePair("from", EncDecDes.getInstance().encrypt(from)));
				nameValuePairs.add(new BasicNameValuePair("end", EncDecDes.getInstance().encrypt(end)));
		        nameValuePairs.add(new BasicNameValuePair("isuser", EncDecDes.getInstance().encrypt(isuser?"1":"0")));
		        nameValuePairs.add(new BasicNameValuePair("uid", EncDecDes.getInstance().encrypt(uid)));
		        nameValuePairs.add(new BasicNameValuePair("islocation", EncDecDes.getInstance().encrypt(islocation?"1":"0")));
		        nameValuePairs.add(new BasicNameValuePair("lat", EncDecDes.getInstance().encrypt(lat)));
		        nameValuePairs.add(new BasicNameValuePair("lng", EncDecDes.getInstance().encrypt(lng)));
		        nameValuePairs.add(new BasicNameValuePair("radius", EncDecDes.getInstance().encrypt(radius)));
		        nameValuePairs.add(new BasicNameValuePair("created", EncDecDes.getInstance().encrypt(created)));
		        nameValuePairs.add(new BasicNameValuePair("direction", EncDecDes.getInstance().encrypt(direction)));
		        nameValuePairs.add(new BasicNameValuePair("limit", EncDecDes.getInstance().encrypt(limit)));
				
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
		 
				// execute HTTP post request
				HttpResponse response = httpClient.execute(httpPost);
				HttpEntity r_entity = response.getEntity();
		 
				String jsonString = EntityUtils.toString(r_entity);
					
				jsonString = EncDecDes.getInstance().decrypt(jsonString);
				
				JSONObject mainObject = new JSONObject(jsonString);
				
				if (mainObject != null)
				{
					try
					{
						String codeResult = mainObject.getString("code");
						if (codeResult != null && codeResult.equals("Y"))
						{
							res.put("list",mainObject.getJSONArray("list").toString());
							res.put("code", String.valueOf(0));
						}
						else
						{
							String errResult = mainObject.getString("errcode");
							if (errResult != null)
							{
								res.put("code", errResult);
							}
						}
					}
					catch (Exception e)
					{
	
						e.printStackTrace();
					}
				}
			} catch (ClientProtocolException e) {
				// protocol errors keep the current code silently
			} catch (IOException e) {
	
				e.printStackTrace();
			} 
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				if (httpClient != null && httpClient.getConnectionManager() != null)
					httpClient.getConnectionManager().shutdown();
			}
		}
	
		return res;
		}
		catch (Throwable thrown)
		{
			throw rethrow(thrown);
		}
	}

    /**
     * Posts apikey, uid and location and returns only the mapped code.
     */
    public static HashMap<String, String> PinFriend(String apikey,String location,String uid)
    {
        HashMap<String, String> res = new HashMap<>();

        res.put("code", String.valueOf(-1000));

        if (!ImApp.getInstance().isNetworkAvailableAndConnected()) {
            res.put("code", String.valueOf(-800));
            return res;
        }

        HttpClient httpclient = null;
        try {
            httpclient = new DefaultHttpClient();
            // 创建 HttpPost
            HttpPost httppost = new HttpPost(PIN_FRIEND_URL);
            // post方式提交的数据

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
            nameValuePairs.add(new BasicNameValuePair("apikey", EncDecDes.getInstance().encrypt(apikey)));
            nameValuePairs.add(new BasicNameValuePair("uid", EncDecDes.getInstance().encrypt(uid)));
            // location is encrypted twice, as lname is in PostImage; apikey and uid once.
            nameValuePairs.add(new BasicNameValuePair("location",EncDecDes.getInstance().encrypt( EncDecDes.getInstance().encrypt(location))));

            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

            HttpResponse response;

            // execute blocks until the reply arrives; failures are handled by the catches below.
            response = httpclient.execute(httppost);

            HttpEntity r_entity = response.getEntity();
            String jsonString = EntityUtils.toString(r_entity);

            jsonString = EncDecDes.getInstance().decrypt(jsonString);

            JSONObject mainObject = new JSONObject(jsonString);
            if (mainObject != null) {
                try {
                    String codeResult = mainObject.getString("code");
                    if (codeResult != null && codeResult.equals("Y")) {
                        res.put("code", String.valueOf(0));
                    }
                    else
                    {
                        String errResult = mainObject.getString("errcode");
                        if(errResult!=null) {
                            res.put("code", errResult);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } catch (ClientProtocolException e) {

        } catch (IOException e) {
            e.printStackTrace();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (httpclient != null && httpclient.getConnectionManager() != null) {
                httpclient.getConnectionManager().shutdown();
            }
        }
        return res;
    }

    /**
     * Posts apikey and uid to REMOVE_PIN_URL and returns only the mapped code; no location is
     * sent, unlike PinFriend.
     */
    public static HashMap<String, String> REMOVEPIN(String apikey,String uid)
    {
        HashMap<String, String> res = new HashMap<>();

        res.put("code", String.valueOf(-1000));

        if (!ImApp.getInstance().isNetworkAvailableAndConnected()) {
            res.put("code", String.valueOf(-800));
            return res;
        }

        HttpClient httpclient = null;
        try {
            httpclient = new DefaultHttpClient();
            // 创建 HttpPost
            HttpPost httppost = new HttpPost(REMOVE_PIN_URL);
            // post方式提交的数据

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("apikey", EncDecDes.getInstance().encrypt(apikey)));
            nameValuePairs.add(new BasicNameValuePair("uid",  EncDecDes.getInstance().encrypt(uid)));

            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

            HttpResponse response;

            response = httpclient.execute(httppost);

            HttpEntity r_entity = response.getEntity();
            String jsonString = EntityUtils.toString(r_entity);

            jsonString = EncDecDes.getInstance().decrypt(jsonString);

            JSONObject mainObject = new JSONObject(jsonString);
            if (mainObject != null) {
                try {
                    String codeResult = mainObject.getString("code");
                    if (codeResult != null && codeResult.equals("Y")) {
                        res.put("code", String.valueOf(0));
                    }
                    else
                    {
                        String errResult = mainObject.getString("errcode");
                        if(errResult!=null) {
                            res.put("code", errResult);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } catch (ClientProtocolException e) {

        } catch (IOException e) {
            e.printStackTrace();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (httpclient != null && httpclient.getConnectionManager() != null) {
                httpclient.getConnectionManager().shutdown();
            }
        }
        return res;
    }

    /**
     * Posts apikey and pid and returns the reply's liked, showed and canlike values beside the
     * code.
     */
    public static HashMap<String, String> GetLikeCount(String apikey,String pid)
    {
        HashMap<String, String> res = new HashMap<>();

        res.put("code", String.valueOf(-1000));

        if (!ImApp.getInstance().isNetworkAvailableAndConnected()) {
            res.put("code", String.valueOf(-800));
            return res;
        }

        HttpClient httpclient = null;
        try {
            httpclient = new DefaultHttpClient();
            // 创建 HttpPost
            HttpPost httppost = new HttpPost(GETLIKECOUNT_URL);
            // post方式提交的数据

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("apikey", EncDecDes.getInstance().encrypt(apikey)));
            nameValuePairs.add(new BasicNameValuePair("pid",  EncDecDes.getInstance().encrypt(pid)));

            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

            HttpResponse response;

            response = httpclient.execute(httppost);

            HttpEntity r_entity = response.getEntity();
            String jsonString = EntityUtils.toString(r_entity);

            jsonString = EncDecDes.getInstance().decrypt(jsonString);

            JSONObject mainObject = new JSONObject(jsonString);
            if (mainObject != null) {
                try {
                    String codeResult = mainObject.getString("code");
                    if (codeResult != null && codeResult.equals("Y")) {

                        // All three values are read before any is stored, so a "Y" reply lacking
                        // any one of them stores none and keeps code "-1000".
                        String liked = mainObject.getString("liked");
                        String showed = mainObject.getString("showed");
                        String canlike = mainObject.getString("canlike");

                        if(liked!=null) {
                            res.put("liked", liked);
                        }

                        if(showed!=null) {
                            res.put("showed", showed);
                        }

                        if(canlike!=null) {
                            res.put("canlike", canlike);
                        }
                        // Reached only after all three were copied.
                        res.put("code", String.valueOf(0));

                    }
                    else
                    {
                        String errResult = mainObject.getString("errcode");
                        if(errResult!=null) {
                            res.put("code", errResult);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } catch (ClientProtocolException e) {

        } catch (IOException e) {
            e.printStackTrace();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (httpclient != null && httpclient.getConnectionManager() != null) {
                httpclient.getConnectionManager().shutdown();
            }
        }
        return res;
    }

    /**
     * Same request and reply handling as GetLikeCount, posted to SHOW_PHOTO_URL.
     */
    public static HashMap<String, String> ShowPhoto(String apikey,String pid)
    {
        HashMap<String, String> res = new HashMap<>();

        res.put("code", String.valueOf(-1000));

        if (!ImApp.getInstance().isNetworkAvailableAndConnected()) {
            res.put("code", String.valueOf(-800));
            return res;
        }

        HttpClient httpclient = null;
        try {
            httpclient = new DefaultHttpClient();
            // 创建 HttpPost
            HttpPost httppost = new HttpPost(SHOW_PHOTO_URL);
            // post方式提交的数据

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("apikey", EncDecDes.getInstance().encrypt(apikey)));
            nameValuePairs.add(new BasicNameValuePair("pid",  EncDecDes.getInstance().encrypt(pid)));

            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

            HttpResponse response;

            response = httpclient.execute(httppost);

            HttpEntity r_entity = response.getEntity();
            String jsonString = EntityUtils.toString(r_entity);

            jsonString = EncDecDes.getInstance().decrypt(jsonString);

            JSONObject mainObject = new JSONObject(jsonString);
            if (mainObject != null) {
                try {
                    String codeResult = mainObject.getString("code");
                    if (codeResult != null && codeResult.equals("Y")) {

                        String liked = mainObject.getString("liked");
                        String showed = mainObject.getString("showed");
                        String canlike = mainObject.getString("canlike");

                        if(liked!=null) {
                            res.put("liked", liked);
                        }

                        if(showed!=null) {
                            res.put("showed", showed);
                        }

                        if(canlike!=null) {
                            res.put("canlike", canlike);
                        }
                        res.put("code", String.valueOf(0));

                    }
                    else
                    {
                        String errResult = mainObject.getString("errcode");
                        if(errResult!=null) {
                            res.put("code", errResult);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } catch (ClientProtocolException e) {

        } catch (IOException e) {
            e.printStackTrace();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (httpclient != null && httpclient.getConnectionManager() != null) {
                httpclient.getConnectionManager().shutdown();
            }
        }
        return res;
    }

    /**
     * Posts apikey, pid and like, and returns liked, showed and canlike in the same way as
     * GetLikeCount.
     */
    public static HashMap<String, String> LikePhoto(String apikey, String pid, String like) {
        HashMap<String, String> res = new HashMap<String, String>();
        res.put("code", String.valueOf(-1000));
        if(ImApp.getInstance().isNetworkAvailableAndConnected() == false)
        {
            res.put("code", String.valueOf(-800));
            return res;
        }

        HttpClient httpclient = null;
        try {
            httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(LIKE_PHOTO_URL);
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
            nameValuePairs.add(new BasicNameValuePair("apikey", EncDecDes.getInstance().encrypt(apikey)));
            nameValuePairs.add(new BasicNameValuePair("pid", EncDecDes.getInstance().encrypt(pid)));
            // like is the caller's string, encrypted once; this method does not restrict its
            // value.
            nameValuePairs.add(new BasicNameValuePair("like", EncDecDes.getInstance().encrypt(like)));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
            HttpResponse response = httpclient.execute(httppost);
            HttpEntity responseEntity = response.getEntity();
            String jsonString = EntityUtils.toString(responseEntity);
            jsonString = EncDecDes.getInstance().decrypt(jsonString);
            JSONObject  mainObject = new JSONObject(jsonString);
            if(mainObject != null) {
                try {
                    String codeResult = mainObject.getString("code");
                    if(codeResult != null && codeResult.equals("Y"))
                    {

                        String liked = mainObject.getString("liked");
                        String showed = mainObject.getString("showed");
                        String canlike = mainObject.getString("canlike");
                        if(liked != null)
                            res.put("liked", liked);
                        if(showed != null)
                            res.put("showed", showed);
                        if(canlike != null)
                            res.put("canlike", canlike);
                        res.put("code", String.valueOf(0));
                    }
                    else
                    {
                        String errResult = mainObject.getString("errcode");
                        if(errResult != null)
                        {
                            res.put("code", errResult);
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (ClientProtocolException e) {
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if(httpclient != null && httpclient.getConnectionManager() != null)
                httpclient.getConnectionManager().shutdown();
        }
        return res;
    }

    /**
     * Posts an email to FIND_PASSWORD_URL and returns only the mapped code; unlike the other
     * account calls no apikey or password is sent.
     */
    public static HashMap<String, String> FINDPASSWORDBYEMAIL(String email)
    {
        HashMap<String, String> res = new HashMap<String, String>();
        res.put("code", String.valueOf(-1000));
        if(ImApp.getInstance().isNetworkAvailableAndConnected() == false)
        {
            res.put("code", String.valueOf(-800));
            return res;
        }

        HttpClient httpclient = null;
        try {
            httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(FIND_PASSWORD_URL);
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
            nameValuePairs.add(new BasicNameValuePair("email", EncDecDes.getInstance().encrypt(email)));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
            HttpResponse response = httpclient.execute(httppost);
            HttpEntity responseEntity = response.getEntity();
            String jsonString = EntityUtils.toString(responseEntity);
            jsonString = EncDecDes.getInstance().decrypt(jsonString);
            JSONObject  mainObject = new JSONObject(jsonString);
            if(mainObject != null) {
                try {
                    String codeResult = mainObject.getString("code");
                    if(codeResult != null && codeResult.equals("Y"))
                    {
                        res.put("code", String.valueOf(0));
                    }
                    else
                    {
                        String errResult = mainObject.getString("errcode");
                        if(errResult != null)
                        {
                            res.put("code", errResult);
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (ClientProtocolException e) {
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if(httpclient != null && httpclient.getConnectionManager() != null)
                httpclient.getConnectionManager().shutdown();
        }
        return res;
    }

    /**
     * Posts apikey and pid to DEL_PUBLIC_IMAGE_URL and returns only the mapped code.
     */
    public static HashMap<String, String> DeletePublicPhoto(String apikey, String pid) {
        HashMap<String, String> res = new HashMap<String, String>();
        res.put("code", String.valueOf(-1000));
        if(ImApp.getInstance().isNetworkAvailableAndConnected() == false)
        {
            res.put("code", String.valueOf(-800));
            return res;
        }

        HttpClient httpclient = null;
        try {
            httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(DEL_PUBLIC_IMAGE_URL);
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("apikey", EncDecDes.getInstance().encrypt(apikey)));
            nameValuePairs.add(new BasicNameValuePair("pid", EncDecDes.getInstance().encrypt(pid)));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
            HttpResponse response = httpclient.execute(httppost);
            HttpEntity responseEntity = response.getEntity();
            String jsonString = EntityUtils.toString(responseEntity);
            jsonString = EncDecDes.getInstance().decrypt(jsonString);
            JSONObject  mainObject = new JSONObject(jsonString);
            if(mainObject != null) {
                try {
                    String codeResult = mainObject.getString("code");
                    if(codeResult != null && codeResult.equals("Y"))
                    {
                        res.put("code", String.valueOf(0));
                    }
                    else
                    {
                        String errResult = mainObject.getString("errcode");
                        if(errResult != null)
                        {
                            res.put("code", errResult);
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (ClientProtocolException e) {
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if(httpclient != null && httpclient.getConnectionManager() != null)
                httpclient.getConnectionManager().shutdown();
        }
        return res;
    }

    /**
     * Posts apikey alone to CLEAR_ALL_HISTORY_URL and returns only the mapped code.
     */
    public static HashMap<String, String> ClearAllHistory(String apikey) {
        HashMap<String, String> res = new HashMap<String, String>();
        res.put("code", String.valueOf(-1000));
        if(ImApp.getInstance().isNetworkAvailableAndConnected() == false)
        {
            res.put("code", String.valueOf(-800));
            return res;
        }

        HttpClient httpclient = null;
        try {
            httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(CLEAR_ALL_HISTORY_URL);
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
            nameValuePairs.add(new BasicNameValuePair("apikey", EncDecDes.getInstance().encrypt(apikey)));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
            HttpResponse response = httpclient.execute(httppost);
            HttpEntity responseEntity = response.getEntity();
            String jsonString = EntityUtils.toString(responseEntity);
            jsonString = EncDecDes.getInstance().decrypt(jsonString);
            JSONObject  mainObject = new JSONObject(jsonString);
            if(mainObject != null) {
                try {
                    String codeResult = mainObject.getString("code");
                    if(codeResult != null && codeResult.equals("Y"))
                    {
                        res.put("code", String.valueOf(0));
                    }
                    else
                    {
                        String errResult = mainObject.getString("errcode");
                        if(errResult != null)
                        {
                            res.put("code", errResult);
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (ClientProtocolException e) {
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if(httpclient != null && httpclient.getConnectionManager() != null)
                httpclient.getConnectionManager().shutdown();
        }
        return res;
    }

	/**
	 * The cast to the type variable T is unchecked and erased, so the throwable is thrown
	 * unchanged, checked or not. At the call site throw rethrow(...) the compiler infers T as
	 * RuntimeException, so callers need no throws clause, and the RuntimeException return type
	 * lets them write throw, marking that path as ending.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
