/*
 * Shows the full player screen for one track, taken from the fragment arguments: cover art,
 * artist, live title, a play/pause button, a favorite toggle and, for channels only, a
 * play-history list. Playback is controlled only through local broadcasts. Commands go out on
 * "activity_controls" and "service_controls", and replies come back on "metatag" (title) and
 * "activity_controls" (the "currentstate" extra). Favorites live as one comma-joined string under
 * "favorites" in the "settings" preferences, which setView reads and action_likebutton rewrites. A
 * timer refreshes the history once a minute with GetHistory, which downloads XML, parses the track
 * elements and fills the list.
 */
package ru.bririra.radiokrishna_help.fragments;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.common.base.Charsets;
import com.google.common.io.CharStreams;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.text.StringEscapeUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import ru.bririra.radiokrishna_help.R;
import ru.bririra.radiokrishna_help.activities.PlaylistActivity;
import ru.bririra.radiokrishna_help.adapters.HistoryListAdapter;
import ru.bririra.radiokrishna_help.classes.Utility;

import xdroid.toaster.Toaster;

public class PlayerFragment extends Fragment {

	ImageButton recordButton;
	ImageButton playButton;
	ImageButton pauseButton;
	ImageButton stopButton;
	ImageButton nextButton;
	ImageButton prevButton;
	ImageButton likeButton;
	ImageButton historyButton;

	/**
	 * Track fields are filled from the argument bundle in onCreateView, using the same keys that
	 * PlayerNavigationFragment puts in it.
	 */
	String track_id;
	String track_url;
	String track_image;
	String track_artist;
	String track_type;

	ImageView image_front;
	TextView artist;
	TextView title;
	Timer timer;
	/**
	 * Last playback state received. It is compared with PlaybackStateCompat.STATE_PLAYING to pick
	 * the play or pause icon.
	 */
	Integer currentState = 0;
	Integer track_download = 0;

	ListView lvMain;
	String preferences;
	Context mContext;
	SharedPreferences mSettings;
	SharedPreferences.Editor editor;

	public static PlayerFragment newInstance(String service_id, String track_id) {
		return new PlayerFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The retained instance survives configuration changes, so onCreate runs once while
		// onCreateView runs for every new view.
		setRetainInstance(true);
	}

	/**
	 * Pops one entry if there is one, which brings back whatever the transaction that added this
	 * fragment replaced.
	 */
	public void onBackPressed() {
		FragmentManager fm = getActivity().getSupportFragmentManager();
		if (fm.getBackStackEntryCount() > 0) {
			fm.popBackStack();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		((PlaylistActivity) getActivity()).showNavigation(false);
		mContext = this.getActivity();
		// Every value comes from getArguments(), so the fragment must be created with setArguments
		// before it is attached.
		track_id = this.getArguments().getString("track_id");
		track_url = this.getArguments().getString("track_url");
		track_image = this.getArguments().getString("track_image");
		track_artist = this.getArguments().getString("track_artist");
		track_download = this.getArguments().getInt("track_download");
		track_type = this.getArguments().getString("track_type");

		final View view = inflater.inflate(R.layout.fragment_player, container,
				false);

		stopButton = view.findViewById(R.id.stop);
		playButton = view.findViewById(R.id.play);
		likeButton = view.findViewById(R.id.buttonlike);
		lvMain = view.findViewById(R.id.lv);

		image_front = view.findViewById(R.id.imageView_front);
		title = view.findViewById(R.id.f_title);
		artist = view.findViewById(R.id.f_artist);
		artist.setText(track_artist);

		playButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Two separate intents are sent on the same channel, the track id first and then
				// "play", so a listener gets the id before the action.
				sendBroadcast("activity_controls", "track_id", track_id.toString());
				sendBroadcast("activity_controls", "action", "play");
			}
		});
		stopButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendBroadcast("activity_controls", "action", "stop_from_activity");
			}
		});
		likeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				action_likebutton();
			}
		});
		lvMain.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemClicked, int position, long id) {
				// Copies the tapped history row's textChild text to the clipboard as plain text
				// and confirms with a toast.
				TextView tv = itemClicked.findViewById(R.id.textChild);
				ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText("", tv.getText().toString());
				clipboard.setPrimaryClip(clip);
				Toaster.toast("Скопировано в буфер обмена");
			}
		});

		// Cover art is loaded from the local files directory under art/, using only the last path
		// segment of track_image; for example, "covers/abc.png" becomes "<filesDir>/art/abc.png".
		image_front.setImageDrawable(Drawable.createFromPath((mContext.getFilesDir() + "/art/" + track_image.substring(track_image.lastIndexOf('/') + 1))));
		// Both receivers are registered before the metatag and state requests below, so replies to
		// those requests reach them.
		LocalBroadcastManager.getInstance(mContext).registerReceiver(titleReceiver, new IntentFilter("metatag"));
		// This fragment also sends on "activity_controls"; those intents carry no "currentstate"
		// extra, so stateReceiver ignores them.
		LocalBroadcastManager.getInstance(mContext).registerReceiver(stateReceiver, new IntentFilter("activity_controls"));
		sendBroadcast("service_controls", "action", "metatag");

		// Only channels get history. The first fetch runs at once (delay 0), and later fetches run
		// every 60 000 ms on the timer thread.
		if (track_type.equals("channel")) {
			timer = new Timer();
			int interval = 60 * 1000;
			timer.scheduleAtFixedRate(new TimerTask() {
				public void run() {
					new GetHistory().execute();
				}
			}, 0, interval);
		}
		((PlaylistActivity) getActivity()).getCurrentStateBroadcast();
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The receivers and the history timer serve this view; onCreateView starts them again.
		LocalBroadcastManager.getInstance(mContext).unregisterReceiver(titleReceiver);
		LocalBroadcastManager.getInstance(mContext).unregisterReceiver(stateReceiver);
		if (timer != null) {
			timer.cancel();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (timer != null) {
			timer.cancel();
		}
		((PlaylistActivity) getActivity()).showNavigation(true);
	}

	BroadcastReceiver titleReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getStringExtra("title") != null) {
				// Only a changed title is set, so an identical repeat leaves the text as it is;
				// setSelected(true) enables marquee scrolling.
				if (!intent.getStringExtra("title").equals(title.getText().toString())) {
					title.setText(intent.getStringExtra("title"));
					title.setSelected(true);
					title.setVisibility(View.VISIBLE);
				}
			}
		}
	};

	BroadcastReceiver stateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getStringExtra("currentstate") != null) {
				// The state arrives as a decimal string and is parsed to the int form of a
				// PlaybackStateCompat state.
				currentState = Integer.parseInt(intent.getStringExtra("currentstate"));
				setView();
			}
		}
	};

	/**
	 * Refreshes both buttons: the play icon from currentState, and the heart from whether track_id
	 * appears in the stored favorites.
	 */
	public void setView() {
		if (getActivity() != null) {
			if (currentState == PlaybackStateCompat.STATE_PLAYING)
				playButton.setImageResource(R.drawable.ic_pause);
			else
				playButton.setImageResource(R.drawable.ic_play);
		}
		mSettings = mContext.getSharedPreferences("settings", Context.MODE_PRIVATE);
		preferences = mSettings.getString("favorites", "");
		// split drops trailing empty strings, so "12,34," gives [12, 34], while an empty
		// preference gives a single empty entry that matches no id.
		ArrayList<String> items = new ArrayList<String>(Arrays.asList(preferences.split(",")));
		if (track_id != null && items.contains(track_id)) {
			likeButton.setImageResource(R.drawable.ic_heart_pink_24dp);
			likeButton.setColorFilter(Color.argb(255, 255, 64, 129));
		} else {
			likeButton.setImageResource(R.drawable.ic_heart_border_grey_24dp);
			likeButton.setColorFilter(Color.argb(255, 113, 113, 113));
		}
	}

	/**
	 * Toggles track_id in the favorites and rebuilds the stored string, skipping empty entries and
	 * ending each id with a comma. For example, "12,34," with track 34 becomes "12,".
	 */
	public void action_likebutton() {
		preferences = "";
		Boolean status = false;
		mSettings = mContext.getSharedPreferences("settings", Context.MODE_PRIVATE);
		String favorites = mSettings.getString("favorites", "");
		ArrayList<String> items = new ArrayList<String>(Arrays.asList(favorites.split(",")));
		if (!items.contains(track_id)) {
			items.add(track_id);
		} else {
			items.remove(track_id);
		}
		for (String item : items) {
			if (item != null && item.length() > 0) {
				preferences += item + ",";
			}
		}
		SharedPreferences.Editor editor = mSettings.edit();
		editor.putString("favorites", preferences);
		// apply() writes asynchronously, but the in-memory preferences update at once, so the
		// setView call below already reads the new list.
		editor.apply();
		setView();
		if (getActivity() != null) {
			((PlaylistActivity) getActivity()).refreshPlayList();
		}
	}

	/**
	 * Sends one local broadcast with the channel as its action and a single string extra.
	 */
	private void sendBroadcast(String channel, String key, String value) {
		Intent intent = new Intent(channel);
		intent.putExtra(key, value);
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	}

	/**
	 * Downloads the history for track_id and turns each track element into {name, url, starttime,
	 * style}, with HTML entities unescaped. It returns null when the connection or parsing fails,
	 * and the list then keeps its current contents.
	 */
	class GetHistory extends AsyncTask<Void, Void, ArrayList<String[]>> {

		protected ArrayList<String[]> doInBackground(Void... params) {
			BufferedInputStream is = null;
			try {
				URL url;
				HttpURLConnection urlConnection;
				url = new URL("http://radio-history.example/index.php?route=common/history&track_id=" + track_id);
				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.connect();
				is = new BufferedInputStream(urlConnection.getInputStream());
			} catch (IOException e) {
				e.printStackTrace();
			}

			ArrayList<String[]> array = new ArrayList<String[]>();
			if (is != null) {
				InputStream inputstream = null;

				try {
					// The whole response is read into memory here, so the network stream can be
					// closed right after.
					inputstream = escapeAmpersands(is);
					is.close();
					XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
					pullParserFactory.setNamespaceAware(true);
					XmlPullParser parser = pullParserFactory.newPullParser();
					// A null encoding lets the parser work out the charset from the document
					// itself.
					parser.setInput(inputstream, null);
					int eventType = parser.getEventType();
					while (eventType != XmlPullParser.END_DOCUMENT) {
						String eltName = null;
						switch (eventType) {
							case XmlPullParser.START_TAG:
								eltName = parser.getName();
								// Attributes missing from a track element end up as null entries
								// in the row.
								if (eltName.equals("track")) {
									String[] arrayline = {
											StringEscapeUtils.unescapeHtml4(parser.getAttributeValue(null, "name")),
											StringEscapeUtils.unescapeHtml4(parser.getAttributeValue(null, "url")),
											StringEscapeUtils.unescapeHtml4(parser.getAttributeValue(null, "starttime")),
											StringEscapeUtils.unescapeHtml4(parser.getAttributeValue(null, "style"))
									};
									array.add(arrayline);
								}
								break;
						}
						eventType = parser.next();
					}

				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					return null;
				} catch (XmlPullParserException e) {
					e.printStackTrace();
					return null;
				} catch (IOException e) {
					e.printStackTrace();
					return null;
				}

				return array;
			} else
				return null;
		}

		protected void onPostExecute(ArrayList<String[]> array) {
			if (array != null) {
				HistoryListAdapter listAdapter = new HistoryListAdapter(mContext, mContext, array, track_download);
				lvMain.setAdapter(listAdapter);
				// scroll to two rows above the track marked as playing now
				int position = array.size();
				for (int i = 0; i < array.size(); i++) {
					if (array.get(i)[3] != null && array.get(i)[3].contains("now")) {
						position = i;
						break;
					}
				}
				lvMain.setSelection(position - 2);
				// Sizes the list to its full content height, so it does not scroll on its own
				// inside the page.
				Utility.setListViewHeightBasedOnChildren(lvMain);
			}
		}

	}

	// Escapes ampersands so the history feed can be parsed as XML
	public InputStream escapeAmpersands(InputStream is) {
		String xml = null;
		try {
			xml = CharStreams.toString(new InputStreamReader(is, Charsets.UTF_8));
			// This also turns existing entities into "&amp;amp;". The parser decodes that to
			// "&amp;", which unescapeHtml4 then turns back into "&". Returns null if reading
			// fails.
			xml = xml.replaceAll("&", "&amp;");
			is = new ByteArrayInputStream(xml.getBytes());
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return is;
	}
}
