/*
 * Asks a server for voice info, parses the XML reply and starts a VoiceDownloader when the reply
 * reports success. fetchVoiceInfo runs the GET on a new thread. The response handler parses the
 * body with parseResponse, stores the pair in the shared result field and, on retcode "200",
 * passes the voiceurl to a downloader. The caller gets nothing back, and all effects happen on the
 * worker thread.
 */
package com.calvedex.app.activity;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class VoiceRequestHandler extends Handler{
    Context context = null;
    /**
     * Holds {retcode, voiceurl} from the latest reply. It is written on the worker thread and
     * replaced by each fetch.
     */
    String[] result  = new String[2];
    public VoiceRequestHandler(Context context) {
        this.context = context;
    }
    public void fetchVoiceInfo(String url) {
        final ResponseHandler responseHandler = new ResponseHandler<String>() {
            @Override
            public String handleResponse(HttpResponse response) throws
                    IOException {
                HttpEntity entity = response.getEntity();
                result = parseResponse(entity.getContent());
                if(result != null) {
                    Log.d("SexOffender","rtnStr = " + result[0]+" - "+result[1]);

                    if(result[0].equals("200")) {
                        new VoiceDownloader(context, result[1]).start();
                    }
                    // This string is what client.execute returns, and the worker thread discards
                    // it.
                    return "true";
                }
                else
                    return "false";
            }
        };

        final Thread workerThread = new Thread() {
            public void run() {
                HttpClient client = new DefaultHttpClient();
                HttpGet get =null;
                String webUrl = url;
                get=new HttpGet(webUrl);
                try {
                    // execute with a ResponseHandler runs handleResponse and consumes the entity
                    // afterwards. Any failure, including one thrown from the handler, is only
                    // printed.
                    client.execute(get, responseHandler);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        workerThread.start();
    }

    public String[] parseResponse(InputStream is){
        String[] returnValue = new String[2];
        try{
            XmlPullParserFactory factory =XmlPullParserFactory.newInstance();
            XmlPullParser xpp =factory.newPullParser();
            String name  = "";
            xpp.setInput(is, "UTF-8");
            int event =xpp.getEventType();
            while(event !=XmlPullParser.END_DOCUMENT){
                switch(event){
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        // name keeps the last start tag and is not reset at END_TAG, so every TEXT
                        // event until the next start tag is matched against it, and a later match
                        // overwrites the earlier value.
                        name=xpp.getName();

                        break;
                    case XmlPullParser.END_TAG:

                        break;
                    case XmlPullParser.TEXT:
                        if(name.equals("retcode") ){
                            returnValue[0] = xpp.getText();
                            Log.i("retcode",returnValue[0]);
                        }
                        if(name.equals("voiceurl") ){
                            returnValue[1] = xpp.getText();
                            Log.i("voiceurl",returnValue[1]);
                        }
                        break;
                }
                event = xpp.next();
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        // Example: <r><retcode>200</retcode><voiceurl>u</voiceurl></r> gives {"200", "u"}. A
        // missing tag or a parse error leaves that slot null.
        return returnValue;
    }
}
