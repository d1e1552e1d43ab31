package com.briteno.pictalk.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import com.briteno.pictalk.app.ImApp;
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
import org.json.JSONObject;

/**
 * WebApiUtility
 * 
 * Client include function for connecting to server.
 */


public class WebApiUtility {
    public static String GET_PHOTO_URL = "http://webapi.example/pictalkweb/getphoto.php";

    private static String SET_FBID_URL = "http://webapi.example/pictalkweb/setfacebookid.php";
    private static String GET_FRIENDLIST_URL = "http://webapi.example/pictalkweb/getfriendlist.php";

    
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
	       		httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
	       		
	       		//step 2
	       		HttpResponse response = httpclient.execute(httppost);
	       		
	       		//step 3
	             HttpEntity r_entity = response.getEntity();	           
	             String xmlString = EntityUtils.toString(r_entity);
	             
	             xmlString = EncDecDes.getInstance().decrypt(xmlString);
        	   
	             JSONObject mainObject = new JSONObject(xmlString); 
	             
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
    
    public static Bitmap getPhoto(Context cont, String host_or_name, String tp){
    
		Bitmap bimage = null;
		
		InputStream inputstream = null;
		 
	    try {
	    
	    	URL image_value = new URL(GET_PHOTO_URL + "?uid=" + host_or_name + "&type=" + tp);

	    	URLConnection conn = image_value.openConnection();
	    	if(conn!=null) inputstream = conn.getInputStream();
	    	
	    	if(inputstream!=null) bimage = BitmapFactory.decodeStream(inputstream); // Convert to bitmap
	    	
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	    finally {
	    	try {
	    		if(inputstream!=null)
	    			inputstream.close();
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    	}
	    }
    	
    	return bimage;
    }
    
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
	             String xmlString = EntityUtils.toString(r_entity);
	             
	             xmlString = EncDecDes.getInstance().decrypt(xmlString);
	             
        	     JSONObject mainObject = new JSONObject(xmlString);         		
	             if (mainObject != null)	             		             		
	            	 try{		        
	            		 String result = mainObject.getString("code");					
	            		 if ((result != null) && result.equals("Y")) {	
	            			 retmap.put("code", String.valueOf(0));
		        	      	 retmap.put("list", mainObject.getJSONArray("list").toString());	            			 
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
}
