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
    private static String ADD_FRIEND_BY_FACEBOOK_URL = "http://server.example/pictalkweb/addfriendbyfacebook.php";
    private static String SET_FRIENDNAME_URL = "http://server.example/pictalkweb/setfriendname.php";
    private static String BLOCK_FRIEND_URL = "http://server.example/pictalkweb/blockfriend.php";
    private static String UNBLOCK_FRIEND_URL = "http://server.example/pictalkweb/unblockfriend.php";
    private static String REMOVE_FRIEND_URL = "http://server.example/pictalkweb/removefriend.php";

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
            String xmlString = EntityUtils.toString(r_entity);

            xmlString = EncDecDes.getInstance().decrypt(xmlString);

            JSONObject mainObject = new JSONObject(xmlString);
            if (mainObject != null) {
                try{
                    String codeResult = mainObject.getString("code");
                    if (codeResult != null && codeResult.equals("Y")) {
                        result.put("code",String.valueOf(0));
                        result.put("uid", mainObject.getString("uid"));
                        result.put("username",EncDecDes.getInstance().decrypt(mainObject.getString("username")));
                        result.put("fbid", mainObject.getString("fbid"));
                        String phoneNum = EncDecDes.getInstance().decrypt(mainObject.getString("phone"));
                        result.put("phone", phoneNum);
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
            nameValuePairs.add(new BasicNameValuePair("username", EncDecDes.getInstance().encrypt(EncDecDes.getInstance().encrypt(username))));

            // Set the POST entity.
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

            // Send the HTTP POST request.
            HttpResponse response = httpclient.execute(httppost);

            // Get the response HTTP entity.
            HttpEntity r_entity = response.getEntity();

            // Read the encrypted HTTP response string.
            String xmlString = EntityUtils.toString(r_entity);

            xmlString = EncDecDes.getInstance().decrypt(xmlString);

            JSONObject mainObject = new JSONObject(xmlString);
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
            String xmlString = EntityUtils.toString(r_entity);

            xmlString = EncDecDes.getInstance().decrypt(xmlString);

            JSONObject mainObject = new JSONObject(xmlString);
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
            String xmlString = EntityUtils.toString(r_entity);

            xmlString = EncDecDes.getInstance().decrypt(xmlString);

            JSONObject mainObject = new JSONObject(xmlString);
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
            String xmlString = EntityUtils.toString(r_entity);

            xmlString = EncDecDes.getInstance().decrypt(xmlString);

            JSONObject mainObject = new JSONObject(xmlString);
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

}
