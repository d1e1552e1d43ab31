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

// Static helpers that post form requests to the PicTalk web endpoints and collect the reply
// into a result map.
public class WebApiUtility {

    private static String REMOVE_PIN_URL = "http://api-server.example/pictalkweb/removepin.php";
    private static String PIN_FRIEND_URL = "http://api-server.example/pictalkweb/pinfriend.php";
    private static String GETLIKECOUNT_URL = "http://api-server.example/pictalkweb/getlikecount.php";
    private static String SHOW_PHOTO_URL = "http://api-server.example/pictalkweb/showphoto.php";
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
            nameValuePairs.add(new BasicNameValuePair("location",EncDecDes.getInstance().encrypt( EncDecDes.getInstance().encrypt(location))));

            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

            HttpResponse response;

            response = httpclient.execute(httppost);

            HttpEntity r_entity = response.getEntity();
            String xmlString = EntityUtils.toString(r_entity);

            xmlString = EncDecDes.getInstance().decrypt(xmlString);

            JSONObject mainObject = new JSONObject(xmlString);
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
            String xmlString = EntityUtils.toString(r_entity);

            xmlString = EncDecDes.getInstance().decrypt(xmlString);

            JSONObject mainObject = new JSONObject(xmlString);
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
            String xmlString = EntityUtils.toString(r_entity);

            xmlString = EncDecDes.getInstance().decrypt(xmlString);

            JSONObject mainObject = new JSONObject(xmlString);
            if (mainObject != null) {
                try {
                    String codeResult = mainObject.getString("code");
                    if (codeResult != null && codeResult.equals("Y")) {

                        res.put("code", String.valueOf(0));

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
            String xmlString = EntityUtils.toString(r_entity);

            xmlString = EncDecDes.getInstance().decrypt(xmlString);

            JSONObject mainObject = new JSONObject(xmlString);
            if (mainObject != null) {
                try {
                    String codeResult = mainObject.getString("code");
                    if (codeResult != null && codeResult.equals("Y")) {

                        res.put("code", String.valueOf(0));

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

}
