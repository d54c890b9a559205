/*
 * Asks a URL-shortening web service for a short form of a URL: it POSTs a JSON body with the field
 * longUrl, reads the reply as text and returns its id field. Any failure, network or parsing, is
 * printed and the method returns null.
 */
package com.calvedex.app.b;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class UrlShortener
{
	public static String shortenUrl(String GeneralUrl)
	{
		String shortenUrl = null;
		AbstractHttpClient hc = null;
		// A new client is made per call; the finally block shuts its connections down even on
		// failure.
		hc = new DefaultHttpClient();

		try {
        	// The service address can be pointed elsewhere with the system property urlshortener.url.
        	HttpPost httppost = new HttpPost(System.getProperty("urlshortener.url", "https://www.googleapis.com/urlshortener/v1/url?key=YOUR_API_KEY"));
            
            httppost.setHeader("Content-Type", "application/json");
            JSONObject json = new JSONObject();
            json.put("longUrl", GeneralUrl);
            AppLog.logDebug("UrlShortener.java | shorten" , "|" + GeneralUrl+ " | " + json+ "|");
           
            
            
            httppost.setEntity(new StringEntity(json.toString(), "UTF-8"));
            // Blocking network call; on Android's main thread it throws, the outer catch swallows
            // that and null is returned.
            HttpResponse response = hc.execute(httppost);
            HttpEntity entity = response.getEntity();
            // The body is read whatever the status code; a reply without id makes getString throw,
            // leaving the result null.
            String jsonResult = EntityUtils.toString(entity);
            AppLog.logDebug("UrlShortener.java | jsonResult" , "| " + jsonResult+ " | ");
            try
            {
            	JSONObject obj = new JSONObject(jsonResult);
                shortenUrl = obj.getString("id");
            }
            catch(Exception e)
            {
            	e.printStackTrace();
            }
            
            AppLog.logDebug("UrlShortener.java | shorten" , "|" + shortenUrl+ "|");
        } catch (Exception e) {
        	e.printStackTrace();
        } 
        finally
        {
            // this call's client is done: release its connections
        	hc.getConnectionManager().shutdown();
        }
        return shortenUrl;
	}
}
