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

public class WebApiUtility
{
	private static String GET_VERICODE_URL= "http://api.example/web/getvericode.php"; 
	private static String VERIFY_CODE_URL = "http://api.example/web/verifycode.php"; 
	private static String GET_FB_LIST_URL = "http://api.example/web/getfblist.php"; 
	
	public static HashMap<String, String> GetVeriCode(String apikey, String prefix, String phone, String lang) 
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
				HttpPost httppost=new HttpPost(GET_VERICODE_URL); 
				List<NameValuePair> nameValuePairs=new ArrayList<NameValuePair>(4);
				nameValuePairs.add(new BasicNameValuePair("apikey", EncDecDes.getInstance().encrypt(apikey)));
				nameValuePairs.add(new BasicNameValuePair("prefix", EncDecDes.getInstance().encrypt(prefix)));
				nameValuePairs.add(new BasicNameValuePair("phone", EncDecDes.getInstance().encrypt(phone)));
				nameValuePairs.add(new BasicNameValuePair("lang", EncDecDes.getInstance().encrypt(lang)));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
				HttpResponse response=httpclient.execute(httppost);
				HttpEntity r_entity=response.getEntity();
				String xmlString=EntityUtils.toString(r_entity);
				xmlString = EncDecDes.getInstance().decrypt(xmlString);
				JSONObject mainObject = new JSONObject(xmlString);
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
				String xmlString=EntityUtils.toString(r_entity);
				xmlString = EncDecDes.getInstance().decrypt(xmlString);
				JSONObject mainObject = new JSONObject(xmlString);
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
				nameValuePairs.add(new BasicNameValuePair("fblist", EncDecDes.getInstance().encrypt(fblist)));
				
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
				HttpResponse response=httpclient.execute(httppost);
				HttpEntity r_entity=response.getEntity();
				String xmlString=EntityUtils.toString(r_entity);
				xmlString = EncDecDes.getInstance().decrypt(xmlString);
				JSONObject mainObject = new JSONObject(xmlString);
				if (mainObject!=null)
				{
					 try 
					 {
					        String codeResult = mainObject.getString("code");
					        if (codeResult!=null &&codeResult.equals("Y"))
					        {
					        	res.put("code", String.valueOf(0));
					        	res.put("list", mainObject.getJSONArray("list").toString());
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
}
