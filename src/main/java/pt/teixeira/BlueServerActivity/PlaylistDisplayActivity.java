package pt.teixeira.BlueServerActivity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import pt.teixeira.R;

/**
 * Displays a playlist that was marshaled into an array list, and returns the index of the
 * selected item in the result of the operation 
 * 
 *
 */
public class PlaylistDisplayActivity extends Activity implements AdapterView.OnItemClickListener {

	/**
	 * Intent keys shared with the caller: the playlist goes in under the first, the chosen index
	 * comes back under the second.
	 */
	public final static String  EXTRA_PLAYLIST_DATA = "EXTRA_PLAYLIST_DATA";
	
	public final static String  EXTRA_PLAYLIST_INDEX = "EXTRA_PLAYLIST_INDEX";

	private ListView mPlaylistView = null;
	
	ArrayList<String> mPlaylistArray = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.player_playlist);
		// The order of this list defines the indices returned from onItemClick.
		mPlaylistArray = getIntent().getStringArrayListExtra(EXTRA_PLAYLIST_DATA);
		mPlaylistView = (ListView) findViewById(R.id.playlistData);
	}

	@Override
	public void onResume() {
		super.onResume();
		mPlaylistView.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, mPlaylistArray));
		mPlaylistView.setOnItemClickListener(this);
	}

	// On click returns the selected item 
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int idx, long id) {
		Intent data = new Intent();
		// idx is the clicked row's position, which equals the index in mPlaylistArray because the
		// adapter shows that list in order.
		data.putExtra(EXTRA_PLAYLIST_INDEX, idx);
		setResult(Activity.RESULT_OK, data);
		finish();
	}
}
