/*
 * Downloads one audio file over HTTP on its own thread, saves it to the app-private file tts.wav
 * and plays it. run does the whole job: a GET with 10 s timeouts, a 1 KB copy loop into the file,
 * then a MediaPlayer that is published in the static mediaPlayer field and releases itself when
 * playback ends. Each run overwrites tts.wav and replaces the static reference.
 */
package com.calvedex.app.activity;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class VoiceDownloader extends Thread implements Runnable {
    private Context context = null;
    private String url = null;
    public static MediaPlayer mediaPlayer;

    public VoiceDownloader(Context context, String urlstring) {
        this.context = context;
        this.url = urlstring;
    }

    public void run() {
        InputStream inputStream = null;
        String state = Environment.getExternalStorageState();
        FileOutputStream fileOutputStream = null;
        @SuppressWarnings("deprecation")
        HttpGet httpGet;
        Log.v("downurl", this.url);

        @SuppressWarnings("deprecation")
        DefaultHttpClient client = new DefaultHttpClient();
        httpGet = new HttpGet(this.url);
        try {
            HttpParams nHttpParams = client.getParams();
            // The connect and read timeouts are both 10 000 ms, and a stalled server ends in an
            // IOException caught below.
            HttpConnectionParams.setConnectionTimeout(nHttpParams, 10000);
            HttpConnectionParams.setSoTimeout(nHttpParams, 10000);

            HttpResponse response = null;
            response = client.execute(httpGet);
            HttpEntity entity = response.getEntity();
            inputStream = entity.getContent();
            if(entity!=null){
                // 1 KByte 씩 읽어서, 파일로 저장
                fileOutputStream = this.context.openFileOutput("tts.wav", Context.MODE_PRIVATE);
                byte[] data = new byte[1024];
                int read = 0;
                // read returns -1 at end of stream, which ends the loop, and each pass writes only
                // the bytes actually read.
                while((read=inputStream.read(data)) > 0){
                    fileOutputStream.write(data, 0, read);
                }
                // 사용한 리소스 close
                inputStream.close();
                fileOutputStream.close();

                // getFileStreamPath resolves the same name in the app's files directory that
                // openFileOutput wrote to.
                File outputFile = this.context.getFileStreamPath("tts.wav");

                if(outputFile.isFile()) {
                    Log.v("MediaPlayer", outputFile.getAbsolutePath());

                    mediaPlayer = new MediaPlayer();

                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            // Releasing in the completion callback frees the player when playback
                            // ends, but the static field still points at it afterwards.
                            mp.release();
                        }
                    });

                    mediaPlayer.reset();
                    mediaPlayer.setDataSource(outputFile.toString());
                    // prepare is synchronous, so this thread blocks until the file is ready to
                    // play.
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                }

            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Covers early exits: if execute or the copy throws, the streams opened so far are
            // closed here. On the normal path they are closed again here, and any IOException is
            // ignored.
            try {
                if(inputStream != null) {
                    inputStream.close();
                }
                if(fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (IOException e) {
            }
        }
    }

}
