/*
 * Decides at startup whether to download a new playlist and then opens the playlist screen. A
 * background thread reads version numbers from the server and compares the playlist version with
 * the one saved in the "settings" preferences. If the server's version is newer, the thread
 * downloads the playlist file and then the cover images. Progress and error text reach the status
 * TextView through a Handler, because only the UI thread may touch views. Every path that does not
 * end in an error opens PlaylistActivity; a failed playlist download opens it too, with the stored
 * playlist.
 */
package ru.bririra.radiokrishna_help.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.common.io.ByteStreams;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import ru.bririra.radiokrishna_help.R;
import ru.bririra.radiokrishna_help.classes.MusicRepositoryHelper;

import xdroid.toaster.Toaster;

public class SplashActivity2 extends AppCompatActivity {

    String TAG="____";
    Context mContext=this;
    InputStream filecontent;

    SharedPreferences mSettings;

    TextView status;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash2);
        overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
        mSettings = mContext.getSharedPreferences("settings", Context.MODE_PRIVATE);
        status = findViewById(R.id.status);
        // Network access is not allowed on the main thread, so the whole version check and
        // download chain runs on this thread.
        new Thread(null, dorun1, "Background").start();


    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The Handler is built while the activity is constructed, so it is tied to the main looper,
     * and handleMessage updates the view on the UI thread.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            status.setText(msg.getData().getString("Key"));
        }
    };

    /**
     * Callable from any thread: the text travels in a Bundle under "Key", which is the key
     * handleMessage reads.
     */
    private void setStatus(String s){
        Message msg = handler.obtainMessage();
        Bundle b = new Bundle();
        b.putString("Key", s);
        msg.setData(b);
        handler.sendMessage(msg);
    }

    private Runnable dorun1 = new Runnable() {
        @Override
        public void run() {
            getversion();
        }

        private void getversion() {
            String inline = "";
            // Stays 0 if the request or JSON parsing fails. The stored version is at least 0, so
            // the comparison below then opens the existing playlist.
            Integer version_playlist_file_in_server = 0;
            Integer version_playlist_in_shared_settings = 0;
            try {
                URL url = new URL("http://radio-server.example/index.php?route=common/api/getversion");
                BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
                String inputLine;
                while ((inputLine = in.readLine()) != null) {
                    inline += inputLine;
                }
                in.close();
                if (inline != null) {
                    JSONObject jsonObj = new JSONObject(inline);
                    version_playlist_file_in_server = jsonObj.getInt("version_radiolist");
                    mSettings.edit().putInt("appversion_from_site", jsonObj.getInt("version_app")).apply();
                }
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                setStatus("Ошибка подключения к серверу");
            }

            try {
                version_playlist_in_shared_settings = mSettings.getInt("playlist_version", 0);
                // Example: stored 3, server 5 means 3 < 5, so the playlist is downloaded. Stored
                // 5, server 5 goes straight to PlaylistActivity.
                if (version_playlist_in_shared_settings < version_playlist_file_in_server) {
                    getRadiolist(version_playlist_file_in_server);
                    // The stored version equals the server's only when getRadiolist reached its
                    // commit, so the toast appears only after a successful save.
                    if (mSettings.getInt("playlist_version", 0) == version_playlist_file_in_server)
                        Toaster.toast("Плейлист обновлен");
                } else {
                    Intent intent = new Intent(mContext, PlaylistActivity.class);
                    startActivity(intent);
                }
            } catch (NullPointerException e) {
                setStatus("Ошибка подключения к серверу");
            }
        }

        private void getRadiolist(Integer version) {
            setStatus("Загрузка нового плейлиста");
            try {
                URL url = new URL("http://radio-server.example/radiolist.xml");
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.connect();
                filecontent = new BufferedInputStream(urlConnection.getInputStream());
                if (filecontent != null) {
                    // Read whole before the stored playlist is overwritten.
                    byte[] radiolist = ByteStreams.toByteArray(filecontent);
                    filecontent.close();
                    FileOutputStream fos = getApplicationContext().openFileOutput("radiolist.xml", Context.MODE_PRIVATE);
                    fos.write(radiolist);
                    fos.close();
                    // The version is recorded only after the file is written. If the download
                    // fails, the old number stays and the next start tries again.
                    mSettings.edit().putInt("playlist_version", version).commit();
                    download_playlist_images();
                }
            } catch (IOException e) {
                e.printStackTrace();
                setStatus("Ошибка загрузки нового плейлиста");
                // The stored playlist opens, as when the server can't be reached.
                startActivity(new Intent(mContext, PlaylistActivity.class));
            }
        }

        private void download_playlist_images() {
            // The created instance is discarded; the static getters below are called after it has
            // been constructed.
            new MusicRepositoryHelper(mContext);
            ArrayList<String> all_images = MusicRepositoryHelper.getImages();
            ArrayList<String> temp_all = new ArrayList<>();
            ArrayList<String> temp_check = new ArrayList<>();
            if (all_images != null) {
                for (String s : all_images) {
                    // Removes duplicates in order, for example [a, b, a] becomes [a, b], so each
                    // image is fetched at most once.
                    if (temp_all.indexOf(s) == -1) {
                        temp_all.add(s);
                    }
                }
            }

            all_images = temp_all;
            ArrayList<String[]> all_categorys = MusicRepositoryHelper.getCategorys();
            if (all_categorys != null) {
                for (String[] s : all_categorys) {
                    // The third element of each category entry holds an image URL; it is added
                    // only if the list does not already contain it.
                    if (all_images.indexOf(s[2]) == -1) {
                        all_images.add(s[2]);
                    }
                }
            }
            int count = 1;
            File f = new File(mContext.getFilesDir(), "/art");
            if (!f.exists())
                f.mkdirs();
            // images that are missing or older than one week are downloaded again
            for (String a : all_images) {
                // Files are named by the text after the last '/', so two URLs ending in the same
                // name share one file in "art".
                String name = a.substring(a.lastIndexOf('/') + 1);
                File file = new File(f + "/" + name);
                if (file.exists()) {
                    if (file.exists()) {
                        // Both times are converted to whole seconds before they are subtracted, so
                        // the age is in seconds.
                        if (!(((System.currentTimeMillis() / 1000) - (file.lastModified() / 1000)) <= 604800)) {
                            temp_check.add(a);
                        }
                    }
                } else {
                    temp_check.add(a);
                }
            }
            for (String a : temp_check) {
                String name = a.substring(a.lastIndexOf('/') + 1);
                String finalCount = String.valueOf(count);
                // count starts at 1, so the status reads like "1/4" through "4/4" over the images
                // being fetched.
                setStatus("Обновление изображений " + finalCount + "/" + temp_check.size());
                FileOutputStream out = null;
                try {
                    URL url = new URL(a);
                    BufferedInputStream in = new BufferedInputStream(url.openStream());
                    out = new FileOutputStream(f + "/" + name);
                    byte data[] = new byte[1024];
                    int count2;
                    // read returns the number of bytes it read, and only that many are written; -1
                    // marks the end of the stream.
                    while ((count2 = in.read(data, 0, 1024)) != -1) {
                        out.write(data, 0, count2);
                    }
                    in.close();
                    out.close();
                } catch (IOException e) {
                    setStatus("Ошибка обновления изображений " + finalCount + "/" + temp_check.size());
                    // A part of an image is not kept, so the next start fetches it again.
                    if (out != null)
                        new File(f + "/" + name).delete();
                }
                count++;
            }

            // Reached even if some images failed. Those are missing or stale on the next start, so
            // they are fetched again then.
            Intent intent = new Intent(mContext, PlaylistActivity.class);
            startActivity(intent);
        }
    };
}
