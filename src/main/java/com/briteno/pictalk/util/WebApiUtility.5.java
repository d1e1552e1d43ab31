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
    private static String LOGIN_BYFACEBOOK_URL = "http://api-server.example/pictalkweb/loginbyfacebook.php";
    private static String FIND_BYUSERNAME_URL = "http://api-server.example/pictalkweb/findbyusername.php";
    private static String ADD_FRIEND_URL = "http://api-server.example/pictalkweb/addfriend.php";
    private static String ADD_FRIEND_BY_PHONE_URL = "http://api-server.example/pictalkweb/addfriendbyphone.php";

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
            nameValuePairs.add(new BasicNameValuePair("fbid", EncDecDes.getInstance().encrypt(fbid)));

            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

            //Execute and get the response.
            HttpResponse response = httpclient.execute(httppost);
            HttpEntity responseEntity = response.getEntity();

            String xmlString = EntityUtils.toString(responseEntity);

            xmlString = EncDecDes.getInstance().decrypt(xmlString);

            JSONObject mainObject = new JSONObject(xmlString);

            if (mainObject != null) {

                try {
                    String codeResult = mainObject.getString("code");
                    if (codeResult != null && codeResult.equals("Y")) {
                        res.put("code", String.valueOf(0));
                        res.put("id", mainObject.getString("id"));
                        res.put("username", mainObject.getString("username"));
                        res.put("email", mainObject.getString("email"));
                        res.put("fbid", mainObject.getString("fbid"));
                        res.put("apikey", mainObject.getString("apikey"));
                        res.put("prefix", mainObject.getString("prefix"));
                        res.put("phone", mainObject.getString("phone"));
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
            nameValuePairs.add(new BasicNameValuePair("username", EncDecDes.getInstance().encrypt(EncDecDes.getInstance().encrypt(username))));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,"UTF-8"));

            //Execute and get the response.
            HttpResponse response=httpclient.execute(httppost);
            HttpEntity responseEntity = response.getEntity();

            String xmlString = EntityUtils.toString(responseEntity);

            xmlString = EncDecDes.getInstance().decrypt(xmlString);

            JSONObject mainObject = new JSONObject(xmlString);

            if (mainObject != null) {

                try {
                    String codeResult = mainObject.getString("code");
                    if (codeResult != null && codeResult.equals("Y")) {
                        res.put("code", String.valueOf(0));
                        res.put("uid", mainObject.getString("uid"));
                        res.put("username", mainObject.getString("username"));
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

            String xmlString = EntityUtils.toString(responseEntity);

            xmlString = EncDecDes.getInstance().decrypt(xmlString);

            JSONObject mainObject = new JSONObject(xmlString);

            if (mainObject != null) {

                try{

                    String codeResult = mainObject.getString("code");
                    if (codeResult != null && codeResult.equals("Y")) {
                        res.put("code", String.valueOf(0));
                        res.put("uid", mainObject.getString("uid"));
                        res.put("username", EncDecDes.getInstance().decrypt(mainObject.getString("username")));
                        res.put("fbid", mainObject.getString("fbid"));

                        String phone = EncDecDes.getInstance().decrypt(mainObject.getString("phone"));
                        res.put("phone", phone);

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
            nameValuePairs.add(new BasicNameValuePair("phone", EncDecDes.getInstance().encrypt(EncDecDes.getInstance().encrypt(phone))));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

            //Execute and get the response.
            HttpResponse response=httpclient.execute(httppost);
            HttpEntity responseEntity = response.getEntity();

            String xmlString = EntityUtils.toString(responseEntity);

            xmlString = EncDecDes.getInstance().decrypt(xmlString);

            JSONObject mainObject = new JSONObject(xmlString);
            if (mainObject != null) {

                try
                {

                    String codeResult = mainObject.getString("code");
                    if (codeResult != null && codeResult.equals("Y"))
                    {
                        res.put("code", String.valueOf(0));
                        res.put("uid", mainObject.getString("uid"));
                        res.put("username", EncDecDes.getInstance().decrypt(mainObject.getString("username")));
                        res.put("fbid", mainObject.getString("fbid"));

                        String phoneNum = EncDecDes.getInstance().decrypt(mainObject.getString("phone"));
                        res.put("phone", phoneNum);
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

}
