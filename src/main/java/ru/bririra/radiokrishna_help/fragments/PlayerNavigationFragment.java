/*
 * Shows a compact player bar for the current track, with artist, live title, cover art and a
 * play/pause button, and keeps them current through the same local broadcasts as the full player.
 * Tapping the bar swaps it for a PlayerFragment built from the same track arguments and puts that
 * swap on the back stack. The play button sends the track id and then a "play" action on
 * "activity_controls". Title and state replies arrive on "metatag" and "activity_controls" through
 * receivers that live as long as the view.
 */
package ru.bririra.radiokrishna_help.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ru.bririra.radiokrishna_help.R;
import ru.bririra.radiokrishna_help.activities.PlaylistActivity;

public class PlayerNavigationFragment extends Fragment {

	/**
	 * Play is the only button here; it shows the play or pause icon according to currentState.
	 */
	ImageButton playButton;

	String track_id;
	String track_url;
	String track_image;
	String track_artist;
	String track_type;

	ImageView image_front;
	TextView artist;
	TextView title;
	/**
	 * Holds a PlaybackStateCompat state code that stateReceiver parses from the "currentstate"
	 * extra.
	 */
	Integer currentState = 0;
	Integer track_download = 0;

	Context mContext;

	public static PlayerNavigationFragment newInstance(String service_id, String track_id) {
		return new PlayerNavigationFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Because the instance is retained, the track fields outlive the view and are read again
		// from the arguments on each onCreateView.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		mContext = this.getActivity();
		track_id = this.getArguments().getString("track_id");
		track_url = this.getArguments().getString("track_url");
		track_image = this.getArguments().getString("track_image");
		track_artist = this.getArguments().getString("track_artist");
		track_download = this.getArguments().getInt("track_download");
		track_type = this.getArguments().getString("track_type");

		final View view = inflater.inflate(R.layout.fragment_player_navigation, container,
				false);

		LinearLayout mlinearClicklayout = view.findViewById(R.id.click_zone);

		title = view.findViewById(R.id.title);
		artist = view.findViewById(R.id.artist);
		image_front = view.findViewById(R.id.imageView_front);
		playButton = view.findViewById(R.id.play);
		mlinearClicklayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The bundle keys match those that PlayerFragment.onCreateView reads, so the full
				// player opens on the same track.
				Bundle args = new Bundle();
				args.putString("track_id", track_id);
				args.putString("track_url", track_url);
				args.putString("track_image", track_image);
				args.putString("track_artist", track_artist);
				args.putInt("track_download", track_download);
				args.putString("track_type", track_type);

				PlayerFragment playerFragment = new PlayerFragment();
				playerFragment.setArguments(args);
				FragmentManager manager = getActivity().getSupportFragmentManager();
				// Removing this bar and adding the player in one back-stack transaction means
				// popping the stack brings the bar back.
				manager.beginTransaction()
						.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
						.remove(PlayerNavigationFragment.this)
						.add(R.id.playlist, playerFragment, "PlayerFragment")
						.addToBackStack(null)
						.commit();
			}
		});
		artist.setText(track_artist);
		// The cover comes from art/ in the files directory, named by the last segment of
		// track_image.
		image_front.setImageDrawable(Drawable.createFromPath((mContext.getFilesDir() + "/art/" + track_image.substring(track_image.lastIndexOf('/') + 1))));
		playButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendBroadcast("activity_controls", "track_id", track_id.toString());
				sendBroadcast("activity_controls", "action", "play");
			}
		});
		// Registering before the metatag request and the state request means the replies reach
		// these receivers.
		LocalBroadcastManager.getInstance(mContext).registerReceiver(titleReceiver, new IntentFilter("metatag"));
		LocalBroadcastManager.getInstance(mContext).registerReceiver(stateReceiver, new IntentFilter("activity_controls"));
		sendBroadcast("service_controls", "action", "metatag");
		((PlaylistActivity) getActivity()).getCurrentStateBroadcast();
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The receivers serve this view; onCreateView registers them again.
		LocalBroadcastManager.getInstance(mContext).unregisterReceiver(titleReceiver);
		LocalBroadcastManager.getInstance(mContext).unregisterReceiver(stateReceiver);
	}

	BroadcastReceiver titleReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getStringExtra("title") != null) {
				// Unchanged titles are skipped so the text is not set again; selecting the view
				// enables marquee scrolling.
				if (!intent.getStringExtra("title").equals(title.getText().toString())) {
					title.setText(intent.getStringExtra("title"));
					title.setSelected(true);
				}
			}
		}
	};

	BroadcastReceiver stateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Intents on this channel that carry no "currentstate" extra, such as this fragment's
			// own play commands, are ignored.
			if (intent.getStringExtra("currentstate") != null) {
				currentState = Integer.parseInt(intent.getStringExtra("currentstate"));
				setView();
			}
		}
	};

	public void setView() {
		// Any state other than STATE_PLAYING shows the play icon.
		if (currentState == PlaybackStateCompat.STATE_PLAYING)
			playButton.setImageResource(R.drawable.ic_pause);
		else
			playButton.setImageResource(R.drawable.ic_play);
	}

	/**
	 * Sends one local broadcast with the channel as its action and a single string extra.
	 */
	private void sendBroadcast(String channel, String key, String value) {
		Intent intent = new Intent(channel);
		intent.putExtra(key, value);
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	}
}
