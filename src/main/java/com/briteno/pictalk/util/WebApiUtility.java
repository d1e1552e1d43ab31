package com.briteno.pictalk.util;
import com.briteno.pictalk.app.ImApp;
import java.io.IOException;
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
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class WebApiUtility {

    private static String REGISTER_EMAIL_URL="http://server.example/pictalkweb/registeremail.php";
    private static String SET_USERNAME_URL="http://server.example/pictalkweb/setusername.php";
    private static String UPLOAD_PHOTO_URL="http://server.example/pictalkweb/uploadphoto.php";
    private static String REMOVE_PHOTO_URL="http://server.example/pictalkweb/removephoto.php";
    private static String GET_VERICODE_URL="http://server.example/pictalkweb/getvericode.php";
    private static String VERIFY_CODE_URL="http://server.example/pictalkweb/verifycode.php";
    private static String GET_FB_LIST_URL="http://server.example/pictalkweb/getfblist.php";
    public static String GET_PHOTO_URL="http://server.example/pictalkweb/getphoto.php";
    private static String SET_FBID_URL="http://server.example/pictalkweb/setfacebookid.php";
    private static String GET_FRIENDLIST_URL="http://server.example/pictalkweb/getfriendlist.php";
    private static String LOGIN_BYUSERNAME_URL="http://server.example/pictalkweb/loginbyusername.php";
    private static String LOGIN_BYFACEBOOK_URL="http://server.example/pictalkweb/loginbyfacebook.php";
    private static String FIND_BYUSERNAME_URL="http://server.example/pictalkweb/findbyusername.php";
    private static String ADD_FRIEND_URL="http://server.example/pictalkweb/addfriend.php";
    private static String ADD_FRIEND_BY_PHONE_URL="http://server.example/pictalkweb/addfriendbyphone.php";
    private static String ADD_FRIEND_BY_FACEBOOK_URL="http://server.example/pictalkweb/addfriendbyfacebook.php";
    private static String CANBE_FRIENDLIST_URL="http://server.example/pictalkweb/getcanbefriendlist.php";
    private static String SET_FRIENDNAME_URL="http://server.example/pictalkweb/setfriendname.php";
    private static String BLOCK_FRIEND_URL="http://server.example/pictalkweb/blockfriend.php";
    private static String UNBLOCK_FRIEND_URL="http://server.example/pictalkweb/unblockfriend.php";
    private static String REMOVE_FRIEND_URL="http://server.example/pictalkweb/removefriend.php";
    private static String UPLOAD_IMAGE_URL="http://server.example/pictalkweb/uploadimg.php";
    private static String POST_IMAGE_URL="http://server.example/pictalkweb/postimg.php";
    private static String FIND_IMAGES_URL="http://server.example/pictalkweb/findimages.php";
    private static String FIND_IMAGES_INMAP_URL="http://server.example/pictalkweb/findimagesinmap.php";
    private static String REMOVE_PIN_URL="http://server.example/pictalkweb/removepin.php";
    private static String PIN_FRIEND_URL="http://server.example/pictalkweb/pinfriend.php";
    private static String GETLIKECOUNT_URL="http://server.example/pictalkweb/getlikecount.php";
    private static String SHOW_PHOTO_URL="http://server.example/pictalkweb/showphoto.php";
    private static String LIKE_PHOTO_URL="http://server.example/pictalkweb/likephoto.php";
    private static String FIND_PASSWORD_URL="http://server.example/pictalkweb/findpassword.php";
    public static String GET_SERVER_TIME_URL="http://server.example/pictalkweb/gettime.php";
    public static String PRIVACY_POLICY_URL="http://server.example/pictalkweb/privacy_en.htm";
    public static String TERMS_OF_USE_URL="http://server.example/pictalkweb/terms_en.htm";
    public static String CLEAR_HISTORY_URL="http://server.example/pictalkweb/clearhistory.php";
	public static String CLEAR_ALL_HISTORY_URL="http://server.example/pictalkweb/clearallhistory.php";
    public static String DEL_PUBLIC_IMAGE_URL="http://server.example/pictalkweb/deletephoto.php";

	private static int DEFAULT_TIMEOUT = 10 * 60 * 1000; // 10 minutes
    
    
    public static HashMap<String, String> RegisterEmail (String email, String password) {
    	HashMap<String, String> res=new HashMap<String, String>();	        				    
        res.put("code", String.valueOf(-1000));
    	if(ImApp.getInstance().isNetworkAvailableAndConnected())
    	{
    		HttpClient httpclient = null;
            try
            {
            	httpclient = new DefaultHttpClient();
	            HttpPost httppost = new HttpPost(REGISTER_EMAIL_URL);
	            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);										
	        	
				// request values and the response body are DES-encrypted
				nameValuePairs.add(new BasicNameValuePair("email", EncDecDes.getInstance().encrypt(email)));
				nameValuePairs.add(new BasicNameValuePair("password", EncDecDes.getInstance().encrypt(password)));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,"UTF-8"));
			    HttpResponse response = httpclient.execute(httppost);
	    		HttpEntity r_entity = response.getEntity();

				String xmlString = EntityUtils.toString(r_entity);

				xmlString = EncDecDes.getInstance().decrypt(xmlString);
				JSONObject mainObject = new JSONObject(xmlString);
				if(mainObject!=null)
		        {
		        	try {
		        		String result = mainObject.getString("code");
		        		if(result!=null && result.equals("Y")){
			        		res.put("code", String.valueOf(0));
			        		res.put("apikey", mainObject.getString("apikey"));
                            res.put("id", mainObject.getString("id"));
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

				String xmlString = EntityUtils.toString(r_entity);

				xmlString = EncDecDes.getInstance().decrypt(xmlString);
				JSONObject mainObject = new JSONObject(xmlString);


				if(mainObject!=null)
		        {
		        	try {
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
  
}
