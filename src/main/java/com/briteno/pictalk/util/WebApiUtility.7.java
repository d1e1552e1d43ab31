package com.briteno.pictalk.util;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.briteno.pictalk.app.ImApp;

import java.io.File;
import java.io.FileNotFoundException;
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

	private static String UPLOAD_IMAGE_URL = "http://webapi.example/pictalkweb/uploadimg.php";
	
	private static String POST_IMAGE_URL = "http://webapi.example/pictalkweb/postimg.php";
	
	private static String FIND_IMAGES_URL = "http://webapi.example/pictalkweb/findimages.php";

	private static String FIND_IMAGES_INMAP_URL = "http://webapi.example/pictalkweb/findimagesinmap.php";
	
	private static int DEFAULT_TIMEOUT = 10 * 60 * 1000; // 10 mins
	
	public static int UploadImg(String apikey,String file, String filename,AsyncHttpResponseHandler responseHandler)
	{
		
		RequestParams params = new RequestParams();
		
		try {
			params.put("apikey", EncDecDes.getInstance().encrypt(apikey));
			params.put("uploadFile1",new File(file));
	        params.put("filename", filename);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			return -1;
		}
		
		int ret =-1;
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.setTimeout(DEFAULT_TIMEOUT);
		
		try {
			
			client.post(UPLOAD_IMAGE_URL,params,responseHandler); 
			ret = 0;
			
		} catch (Exception e) {

			e.printStackTrace();	
		}
		
		
		return ret;
	}
	
	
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
		 
				String xmlString = EntityUtils.toString(r_entity);
					
				xmlString = EncDecDes.getInstance().decrypt(xmlString);
				
				JSONObject mainObject = new JSONObject(xmlString);
				
				if (mainObject != null)
				{
					try
					{
						String codeResult = mainObject.getString("code");
						if (codeResult != null && codeResult.equals("Y"))
						{
							res.put("code", String.valueOf(0));
							String pid = mainObject.getString("pid");
							if (pid != null)
							{
								res.put("pid", pid);
							}	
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
			throw rethrow$(thrown);
		}
	}
	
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
		 
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(13);
				
				nameValuePairs.add(new BasicNameValuePair("apikey",EncDecDes.getInstance().encrypt(apikey)));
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
		 
				String xmlString = EntityUtils.toString(r_entity);
					
				xmlString = EncDecDes.getInstance().decrypt(xmlString);
				
				JSONObject mainObject = new JSONObject(xmlString);
				
				if (mainObject != null)
				{
					try
					{
						String codeResult = mainObject.getString("code");
						if (codeResult != null && codeResult.equals("Y"))
						{
							res.put("code", String.valueOf(0));
							res.put("list",mainObject.getJSONArray("list").toString());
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
			throw rethrow$(thrown);
		}
	}
	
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
		 
				String xmlString = EntityUtils.toString(r_entity);
					
				xmlString = EncDecDes.getInstance().decrypt(xmlString);
				
				JSONObject mainObject = new JSONObject(xmlString);
				
				if (mainObject != null)
				{
					try
					{
						String codeResult = mainObject.getString("code");
						if (codeResult != null && codeResult.equals("Y"))
						{
							res.put("code", String.valueOf(0));
							res.put("list",mainObject.getJSONArray("list").toString());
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
			throw rethrow$(thrown);
		}
	}
	
}
