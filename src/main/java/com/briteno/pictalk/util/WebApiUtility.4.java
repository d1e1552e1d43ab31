package com.briteno.pictalk.util;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import com.briteno.pictalk.PrefUtil.mPref;
import com.briteno.pictalk.app.DatabaseUtils;
import com.briteno.pictalk.app.ImApp;
import com.briteno.pictalk.app.im.IContactListManager;
import com.briteno.pictalk.app.im.IImConnection;
import com.briteno.pictalk.app.im.engine.Contact;
import com.briteno.pictalk.app.im.plugin.xmpp.XmppAddress;
import com.briteno.pictalk.util.datamodel.PicFriendItem;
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
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class WebApiUtility
{
	private static String LOGIN_BYUSERNAME_URL = "http://chat.server.example/pictalkweb/loginbyusername.php";	
	private static String CANBE_FRIENDLIST_URL = "http://chat.server.example/pictalkweb/getcanbefriendlist.php";
	
	public static Bitmap getFacebookProfilePicture(String userID, String sizetype)
	{
		// a leading '-' is not part of the Facebook id
	    if(userID.startsWith("-")) {
			userID = userID.substring(1);
		}
		URL imageURL;
		URLConnection conn = null;
		InputStream is = null;
		Bitmap image_value = null;
		try
		{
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
				if (is!=null)
					is.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	    
	    return image_value;
	}
	
	public static HashMap<String,String> LoginByUserName(String username, String pwd) 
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
	        HttpPost httppost = new HttpPost(LOGIN_BYUSERNAME_URL);
	        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("username", EncDecDes.getInstance().encrypt(username)));
            nameValuePairs.add(new BasicNameValuePair("password", EncDecDes.getInstance().encrypt(pwd)));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
            HttpResponse response = httpclient.execute(httppost);
            HttpEntity r_entity = response.getEntity();
            String xmlString = EntityUtils.toString(r_entity);
            xmlString = EncDecDes.getInstance().decrypt(xmlString);
            JSONObject mainObject = new JSONObject(xmlString);
            if (mainObject != null) {
            	try {
					String codeResult = mainObject.getString("code");
					if(codeResult != null && codeResult.equals("Y")) {
						res.put("code", String.valueOf(0));
						res.put("id", mainObject.getString("id"));
						res.put("username", mainObject.getString("username"));
						res.put("email", mainObject.getString("email"));
						res.put("fbid", mainObject.getString("fbid"));
						res.put("apikey", mainObject.getString("apikey"));
						res.put("prefix", mainObject.getString("prefix"));
						res.put("phone", mainObject.getString("phone"));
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
            String xmlString = EntityUtils.toString(r_entity);
            xmlString = EncDecDes.getInstance().decrypt(xmlString);
            JSONObject mainObject = new JSONObject(xmlString);
            if (mainObject != null) {
            	try {
					String codeResult = mainObject.getString("code");
					if(codeResult != null && codeResult.equals("Y")) {
						res.put("code", String.valueOf(0));
						res.put("list", mainObject.getJSONArray("list").toString());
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
	
	public static void getPicFriendList(String apiKey, boolean add2Contact) 
	{
		if(ImApp.getInstance().mPicFriendList != null) {
			ImApp.getInstance().mPicFriendList.clear();
		}
		HashMap<String,String> res = GetFriendList(apiKey);
		try {
			if(res != null) {
				String resCode = res.get("code");
				if(resCode != null) {
					int errCode = Integer.valueOf(resCode).intValue();
					if(errCode == 0) {
						ImApp.getInstance().mPicFriendList = new ArrayList<PicFriendItem>();
						String fbList = res.get("list");
						JSONArray fbArray = new JSONArray(fbList);
						if(fbArray != null) {
							long providerId = mPref.getLong("PicaProviderID", -1);
							long accountId = mPref.getLong("PicaAccountID", -1);
							IImConnection mIConn = ImApp.getInstance().getConnection(providerId);
							IContactListManager mContactListMgr = null;
							if(mIConn != null) {
								mContactListMgr = mIConn.getContactListManager();
							}
							int size = fbArray.length();
							for(int i = 0; i < size; i++) {
								JSONObject fbObj = fbArray.getJSONObject(i);
								if(fbObj != null) {
									String id = null;
									try {
										id = fbObj.getString("id");
									}
									catch(Exception e) {
										e.printStackTrace();
									}
									String username = null;
									try {
										username = fbObj.getString("username");
									}
									catch(Exception e) {
										e.printStackTrace();
									}
									String isblocked = null;
									try {
										isblocked = fbObj.getString("isblocked");
									}
									catch(Exception e) {
										e.printStackTrace();
									}
									String isalarmoff = null;
									try {
										isalarmoff = fbObj.getString("isalarmoff");
									}
									catch(Exception e) {
										e.printStackTrace();
									}
									String location = null;
									try {
										location = fbObj.getString("location");
									}
									catch(Exception e) {
										e.printStackTrace();
									}
									String created = null;
									try {
										created = fbObj.getString("created");
									}
									catch(Exception e) {
										e.printStackTrace();
									}
									String fb_id = null;
									try {
										fb_id = fbObj.getString("fbid");
									}
									catch(Exception e) {
										e.printStackTrace();
									}
									String phone = null;
									try {
										phone = fbObj.getString("phone");
									}
									catch(Exception e) {
										e.printStackTrace();
									}
									if(id != null && username != null) {
										PicFriendItem item = new PicFriendItem();
										item.id = id;
										item.username = EncDecDes.getInstance().decrypt(username);
										item.isblocked = isblocked;
										item.isalarmoff = isalarmoff;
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
			                    		if(add2Contact && DatabaseUtils.insertPicFriend(item, providerId, accountId)) {
		                    		    	String sContact = id + "@" + "chat.server.example";
		                    		    	Contact contact = new Contact(new XmppAddress(sContact), username);
		                    		    	if(mContactListMgr != null) {
			                            	    try {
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
			e.printStackTrace();
		}
	}

}
