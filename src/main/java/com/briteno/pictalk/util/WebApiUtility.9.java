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

    private static String LIKE_PHOTO_URL = "http://api.example/pictalkweb/likephoto.php";
    private static String FIND_PASSWORD_URL = "http://api.example/pictalkweb/findpassword.php";
    public static String CLEAR_ALL_HISTORY_URL = "http://api.example/pictalkweb/clearallhistory.php";
    public static String DEL_PUBLIC_IMAGE_URL = "http://api.example/pictalkweb/deletephoto.php";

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
            nameValuePairs.add(new BasicNameValuePair("like", EncDecDes.getInstance().encrypt(like)));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
            HttpResponse response = httpclient.execute(httppost);
            HttpEntity responseEntity = response.getEntity();
            String xmlString = EntityUtils.toString(responseEntity);
            xmlString = EncDecDes.getInstance().decrypt(xmlString);
            JSONObject  mainObject = new JSONObject(xmlString);
            if(mainObject != null) {
                try {
                    String codeResult = mainObject.getString("code");
                    if(codeResult != null && codeResult.equals("Y"))
                    {
                        res.put("code", String.valueOf(0));

                        String liked = mainObject.getString("liked");
                        String showed = mainObject.getString("showed");
                        String canlike = mainObject.getString("canlike");
                        if(liked != null)
                            res.put("liked", liked);
                        if(showed != null)
                            res.put("showed", showed);
                        if(canlike != null)
                            res.put("canlike", canlike);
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
            String xmlString = EntityUtils.toString(responseEntity);
            xmlString = EncDecDes.getInstance().decrypt(xmlString);
            JSONObject  mainObject = new JSONObject(xmlString);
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
            String xmlString = EntityUtils.toString(responseEntity);
            xmlString = EncDecDes.getInstance().decrypt(xmlString);
            JSONObject  mainObject = new JSONObject(xmlString);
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
            String xmlString = EntityUtils.toString(responseEntity);
            xmlString = EncDecDes.getInstance().decrypt(xmlString);
            JSONObject  mainObject = new JSONObject(xmlString);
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
};
