/*
 * Lets the user pick a file on the connected remote machine for a player or presentation app,
 * using three tabs: a browse list of remote folders, a recent list and, for the player apps only,
 * a favorites list. onResume and the root menu item send a root query and start GetFolderData,
 * which polls the shared BluetoothHandler flag, splits the reply on "*" and pushes it as a new
 * level on mFolderHierarchy. Tapping a folder row sends a subfolder query the same way, and the
 * "..." row pops a level. Recent and favorite full paths live in shared preferences as ";"-joined
 * strings, and picking a file returns its full path in the result intent and finishes.
 */
package pt.teixeira.BlueServerActivity;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import pt.teixeira.BlueServer;
import pt.teixeira.Bluetooth.BluetoothHandler;
import pt.teixeira.R;

/**
 * Tab indexes 0, 1 and 2 match the order in which init adds the browse, recent and favorites tabs,
 * so the INDEX constants and setCurrentTab calls stay valid only while that order is kept.
 */
public class FileBrowserActivity extends TabActivity implements TabHost.OnTabChangeListener {
	
	private static final String TAG_MAIN_DEBUG = "FILE BROWSE ACTIVITY";
	private static final boolean D = true;
    
	public static final String TAB_BROWSE = "File Browse";
	private static final String TAB_RECENT = "Recent";
	private static final String TAB_FAVS = "Favorites";
	private static final int INDEX_TAB_BROWSE = 0;
	private static final int INDEX_TAB_RECENT = 1;
	private static final int INDEX_TAB_FAVS = 2;
    

    /**
     * Static, taken from the launching activity's own static handler by getBluetoothHandler, so
     * this screen writes to that activity's existing connection.
     */
    private static BluetoothHandler mBlueService = null;
	private Handler mHandler = null;
	/**
	 * Display names of the current level, index-aligned with the last array in mFolderHierarchy,
	 * so a list position picks the full path at the same index.
	 */
	List<String> mFilesArray = new ArrayList<String>();
	List<String> mRecentArray = new ArrayList<String>();
	List<String> mFavsArray = new ArrayList<String>();
	/**
	 * Stack of folder levels; each entry is one server reply split on "*", holding full paths, and
	 * the last entry is the level shown in the browse list.
	 */
	List<String[]> mFolderHierarchy = new ArrayList<String []>() ;
	SharedPreferences prefs = null;
	int mBlueServerAppType = BlueServer.APP_NAME_NONE;
	/**
	 * Full paths behind the recent and favorites tabs, index-aligned with mRecentArray and
	 * mFavsArray when loaded, so a row click returns the path at that position.
	 */
	List<String> mRecentFilesList = new ArrayList<String> ();
	List<String> mFavsFilesList = new ArrayList<String> ();

	/**
	 * Joins the stored recent and favorites path strings, e.g. "C:\a.mp3;C:\b.mp3".
	 */
	private static final String SEPARATOR_RECENT_FILES = ";";  
	
	private TabHost tabHost;
    private ListView listFiles;
    private ListView listRecent;
    private ListView listFavs;

    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        if(D) Log.e(TAG_MAIN_DEBUG, "OnCreate started");
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.file_browser_tab);	
        mHandler = new Handler() ;
        // The launching activity passes the app type; it selects the query strings, the Bluetooth
        // handler, the accepted file kinds and whether favorites exist.
        mBlueServerAppType =  getIntent().getIntExtra("EXTRA_APP_NAME", BlueServer.APP_NAME_NONE);
        mBlueService = getBluetoothHandler(mBlueServerAppType);
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        init();
        
        if(D) Log.e(TAG_MAIN_DEBUG, "OnCreate ended");
    }
    
    
    @Override
	public void onResume() {
		super.onResume();

		// The query string depends only on the app type, and any other type leaves it empty, so
		// sendMessage sends nothing.
		String queryRootData = "";
		switch(mBlueServerAppType) {
		case BlueServer.APP_NAME_BLUE_PLAYER_LITE: // player apps
		case BlueServer.APP_NAME_BLUE_PLAYER_PRO:
			queryRootData = "S*C****"; break;
		case BlueServer.APP_NAME_BLUE_PRESENT_LITE: // presentation apps
		case BlueServer.APP_NAME_BLUE_PRESENT_PRO:
			queryRootData = "A*7****"; break;
		default: break;
		}
		sendMessage(queryRootData);
        // Set before the poller starts, so that BluetoothHandler raises its new-string flag when
        // the reply ends; GetFolderData(true) then replaces the whole hierarchy with the root
        // reply.
        BluetoothHandler.setReportEndOfString(true);
        (new GetFolderData(true)).start();
        
        // switch tabs once so the browse tab gets refreshed
        mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				tabHost.setCurrentTab(INDEX_TAB_RECENT);
				tabHost.setCurrentTab(INDEX_TAB_BROWSE);
			}
		}, 100);
        
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			if(D) Log.e("KEY DOWN","back button pressed");
			
			// Back goes up a folder only when the first row shown in the browse list is the "..."
			// parent entry; otherwise, and with no row shown, the default back handling runs.
			if(listFiles == null || listFiles.getChildAt(0) == null)
				return super.onKeyDown(keyCode, event);
			TextView tv = ((TextView)listFiles.getChildAt(0).findViewById(R.id.list_item_text));
			String text = tv.getText().toString();
			
			if(D) Log.e("LIST TEXT VALUE = ", text);
			
			if (text.equals("...")) {
				if(D) Log.e("PERFORMING CLICK", "text matches ...");
				performGotoPreviousFolderAction();
			}
			else
				return super.onKeyDown(keyCode, event);
			// Consuming the key keeps the activity open while the parent level is restored.
			return true;
	    }
		return super.onKeyDown(keyCode, event);
	}
    
     
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if(D) Log.e(TAG_MAIN_DEBUG, "+++ ON CREATE OPTIONS MENU +++");
    	MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.file_browse_menu, menu);
        return true;
    }
    
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// The favorites tab falls to the default case, so the menu items keep whatever enabled
    	// state they last had.
    	switch(tabHost.getCurrentTab()) {
    	case 	INDEX_TAB_BROWSE: 
			menu.findItem(R.id.menu_go_to_root).setEnabled(true);
    		menu.findItem(R.id.menu_view_path).setEnabled(true);
    		menu.findItem(R.id.menu_delete_recent).setEnabled(false);
    		return true;
		case   INDEX_TAB_RECENT: 
			menu.findItem(R.id.menu_go_to_root).setEnabled(false);
			menu.findItem(R.id.menu_view_path).setEnabled(false);
    		menu.findItem(R.id.menu_delete_recent).setEnabled(true);
    		return true;
		default: return super.onPrepareOptionsMenu(menu);
    	}
    }
    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

    	if(D) Log.e(TAG_MAIN_DEBUG, "+++ ON MENU ITEM SELECTED +++");

    	// Re-runs the onResume root request, which clears the folder hierarchy and shows the top
    	// level again.
    	if(item.getItemId() == R.id.menu_go_to_root) {
    		String queryRootData = "";
    		switch(mBlueServerAppType) {
    		case BlueServer.APP_NAME_BLUE_PLAYER_LITE:
    		case BlueServer.APP_NAME_BLUE_PLAYER_PRO:
    			queryRootData = "S*C****"; break;
    		case BlueServer.APP_NAME_BLUE_PRESENT_LITE:
    		case BlueServer.APP_NAME_BLUE_PRESENT_PRO:
    			queryRootData = "A*7****"; break;
    		default: break;	
    		}
            sendMessage(queryRootData);
            BluetoothHandler.setReportEndOfString(true);
            (new GetFolderData(true)).start();
    		return true;
    	}
    	if(item.getItemId() == R.id.menu_view_path) {
    		// Shows the path of entry 1 at the current level with its last backslash segment
    		// removed, so "C:\Music\a.mp3" gives "C:\Music\". With no such entry, before any
    		// reply or in a level of one entry, the path shown is empty.
    		String itemPath = "";
    		String fullPath = "";
    		try {
    			String[] curFolderList = mFolderHierarchy.get(mFolderHierarchy.size()-1);
    			itemPath = curFolderList [1];
    			String[] filepaths = itemPath.split("\\\\"); 
    			fullPath = itemPath.replace(filepaths[filepaths.length - 1], "");
    		} catch (Exception e) {fullPath = itemPath;}
    		
    		Toast.makeText(getApplicationContext(), fullPath, Toast.LENGTH_LONG).show();
    		return true;
    	}
    	if(item.getItemId() == R.id.menu_delete_recent) {
    		// Clears the display and path lists together so they stay index-aligned, then stores
    		// an empty string, which init reads as no recent files.
    		mRecentArray.clear();
    		mRecentFilesList.clear();
            // Switching to another tab and back makes the recent tab show the emptied list.
            tabHost.setCurrentTab(INDEX_TAB_BROWSE);
            
            SharedPreferences.Editor prefEditor = prefs.edit();
            prefEditor.putString("FILES_RECENT_LIST", "");
            prefEditor.commit();
            
            tabHost.setCurrentTab(INDEX_TAB_RECENT);
    		return true;
    	}

		return false;
    }
    
    
    
	/**
	 * Reads the stored recent and favorites strings, splits each on ";" into a full-path list plus
	 * a display-name list, and binds the three list views to adapters over the shared arrays.
	 */
	void init() {
        
        // The tab host is there in every case; the tabs and the lists below are set up only when
        // connected, and stay unset otherwise.
        tabHost = getTabHost();
        if(mBlueService.getState()!=BluetoothHandler.STATE_CONNECTED)
        {
    		Toast.makeText(getApplicationContext(), "Not connected", 1000).show();
        }
        else
        {
            
            tabHost.setOnTabChangedListener(this);
            
            // Favorites are loaded and their tab added only for the two player app types;
            // otherwise listFavs stays null, which the adapter checks before showing the favorite
            // toggle.
            if ((mBlueServerAppType==BlueServer.APP_NAME_BLUE_PLAYER_LITE) || 
            	(mBlueServerAppType==BlueServer.APP_NAME_BLUE_PLAYER_PRO)) {
	            listFavs = (ListView) findViewById(R.id.listFavs);
	            String favsFiles = prefs.getString("FILES_FAVS_LIST", "");
                if(D) Log.e(TAG_MAIN_DEBUG, "favs files list in prefs : " + favsFiles);
	            
	            if (favsFiles != "") {
		            String[] favsFilesList = favsFiles.split(SEPARATOR_RECENT_FILES);
		            for(String e : favsFilesList) {
		            	mFavsFilesList.add(e);
		    			try {
		    				// Shows only the part after the last backslash, so "C:\Music\a.mp3"
		    				// appears as "a.mp3"; if the split leaves no segment, the whole entry
		    				// is shown.
		    				String[] showStr = e.split("\\\\"); // UGLY HACK
		    				mFavsArray.add(showStr[showStr.length-1]);
		    			} catch (Exception e2) {mFavsArray.add(e);}
		            }
	            }
	    		listFavs.setAdapter(new ListItemAdapter(this, mFavsArray));
	    		listFavs.setOnItemClickListener(new ListItemClickHandler());
            }
            
    		listRecent = (ListView) findViewById(R.id.listRecent);

            // A missing key gives the empty string, and the list then stays empty.
            String recentFiles = prefs.getString("FILES_RECENT_LIST", "");
            if(D) Log.e(TAG_MAIN_DEBUG, "recent files list in prefs : " + recentFiles);
            
            if (recentFiles != "") {
	            String[] recentFilesList = recentFiles.split(SEPARATOR_RECENT_FILES);
	            for(String e : recentFilesList) {
	            	mRecentFilesList.add(e);
	    			try {
	    				String[] showStr = e.split("\\\\"); // UGLY HACK
	    				mRecentArray.add(showStr[showStr.length-1]);
	    			} catch (Exception e2) {mRecentArray.add(e);}
	            }
            }
            
    		listRecent.setAdapter(new ListItemAdapter(this, mRecentArray));
    		listRecent.setOnItemClickListener(new ListItemClickHandler());
    		
    		
    		listFiles = (ListView) findViewById(R.id.listFiles);
    		listFiles.setAdapter(new ListItemAdapter(this, mFilesArray));
    		listFiles.setOnItemClickListener(new ListItemClickHandler());

    		// Each tab's content factory returns the list view already found in the layout, so the
    		// adapters set above are the ones shown.
    		tabHost.addTab(tabHost.newTabSpec(TAB_BROWSE).setIndicator(TAB_BROWSE, getResources().getDrawable(R.drawable.ic_menu_files))
        		  .setContent(new TabHost.TabContentFactory() {
	        			@Override
	        			public View createTabContent(String tag) {
	        			return listFiles;
	        		  }
        		  }));
            
            tabHost.addTab(tabHost.newTabSpec(TAB_RECENT).setIndicator(TAB_RECENT, getResources().getDrawable(R.drawable.ic_menu_recent))
                .setContent(new TabHost.TabContentFactory() {
                    @Override
                    public View createTabContent(String tag) {
                    return listRecent;
                  }
                  }));
            
            if ((mBlueServerAppType==BlueServer.APP_NAME_BLUE_PLAYER_LITE) || 
                (mBlueServerAppType==BlueServer.APP_NAME_BLUE_PLAYER_PRO))
	            tabHost.addTab(tabHost.newTabSpec(TAB_FAVS).setIndicator(TAB_FAVS, getResources().getDrawable(android.R.drawable.btn_star_big_off))
	                .setContent(new TabHost.TabContentFactory() {
	                    @Override
	                    public View createTabContent(String tag) {
	                    return listFavs;
	                  }
	                  }));
            
            ((ListView)tabHost.getTabContentView().getChildAt(0)).setBackgroundColor(Color.TRANSPARENT);
            ((ListView)tabHost.getTabContentView().getChildAt(0)).setCacheColorHint(Color.TRANSPARENT);
            ((ListView)tabHost.getTabContentView().getChildAt(1)).setBackgroundColor(Color.TRANSPARENT);
            ((ListView)tabHost.getTabContentView().getChildAt(1)).setCacheColorHint(Color.TRANSPARENT);
            if ((mBlueServerAppType==BlueServer.APP_NAME_BLUE_PLAYER_LITE) || 
                (mBlueServerAppType==BlueServer.APP_NAME_BLUE_PLAYER_PRO)) { 
                ((ListView)tabHost.getTabContentView().getChildAt(2)).setBackgroundColor(Color.TRANSPARENT);
                ((ListView)tabHost.getTabContentView().getChildAt(2)).setCacheColorHint(Color.TRANSPARENT);
            }
            
            // The lists above are made transparent, with a transparent cache color hint for
            // scrolling, so this gradient window background shows through them.
            getWindow().setBackgroundDrawableResource(R.drawable.gradient_000_whiteblue);

        }	      
    }
    
    
    /**
     * One handler serves all three lists and tells them apart by view id: the recent and favorites
     * rows return a stored path, and browse rows either go up, return a file or open a folder.
     */
    class ListItemClickHandler implements AdapterView.OnItemClickListener
    {
    	public ListItemClickHandler() {}

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position,long id) {
			
			
			if(adapterView.getId() == R.id.listRecent) {
				
				// Position indexes the full-path list, not the display list, so the returned extra
				// holds the complete path.
				String path = mRecentFilesList.get(position);
				Intent recentFileIntent = new Intent ();
				recentFileIntent.putExtra("FILES_RECENT_PATH_LAST_SELECTED", path);
				FileBrowserActivity.this.setResult(RESULT_OK, recentFileIntent);
			    FileBrowserActivity.this.finish();	
			}
			
			else if(adapterView.getId() == R.id.listFavs) {
				
				String path = mFavsFilesList.get(position);
				Intent faveFileIntent = new Intent();
				faveFileIntent.putExtra("FILES_RECENT_PATH_LAST_SELECTED", path);
				FileBrowserActivity.this.setResult(RESULT_OK, faveFileIntent);
			    FileBrowserActivity.this.finish();	
			}
			else if(adapterView.getId() == R.id.listFiles) {
				

		    	final TextView tv = (TextView)view.findViewById(R.id.list_item_text);
				
				String text = tv.getText().toString();
				
				// The parent row is recognised only at position 0 with the exact text "...".
				if ((position == 0) && (text.equals("..."))) { 
					performGotoPreviousFolderAction();
				}
				else {					
					// Names with no accepted extension for this app type are treated as folders
					// and opened, so any unknown name leads to a subfolder query.
					if(isFileExtensionAdequate(text, mBlueServerAppType)) { 
					
						if(D) Log.e(TAG_MAIN_DEBUG,"a file has been selected");
						
						// ADD TO RECENT TAB
						mRecentArray.add(text);

				    	// The tapped position indexes the current level, whose full paths line up
				    	// with the displayed names.
				    	String fileFullPath = mFolderHierarchy.get(mFolderHierarchy.size()-1)[position];
						
						// The new path goes to the front, and the loop below removes an equal path
						// further down, so a re-picked file moves to the top.
						mRecentFilesList.add(0, fileFullPath);
						
						for(int k=1;k<mRecentFilesList.size();k++) {
	                		if(D) Log.e(TAG_MAIN_DEBUG,"RECENT FILE COMPARE: " + mRecentFilesList.get(k) + " = " + fileFullPath);
	                		if (mRecentFilesList.get(k).equals(fileFullPath)) { 
	                			mRecentFilesList.remove(k);	                			
	                		}
	                	}
						
						// The limit comes from preferences with a default of 10; since one path is
						// added per pick, dropping the last entry brings the list back to the
						// limit.
						if(mRecentFilesList.size()> prefs.getInt("FILES_RECENT_MAX_STORAGE", 10)) {
							mRecentFilesList.remove(mRecentFilesList.size()-1);
						}

						// For ["C:\a.mp3", "C:\b.mp3"] the loop builds "C:\a.mp3;C:\b.mp3;", and
						// the substring below removes the trailing ";".
						String newPaths = "";
						for (String filePath : mRecentFilesList) {
							newPaths += filePath + SEPARATOR_RECENT_FILES;
						}
						// The list always holds at least the path just added, so newPaths is never
						// empty here.
						newPaths = newPaths.substring(0, newPaths.length() - 1);
	                    if(D) Log.e(TAG_MAIN_DEBUG, "recent files added to prefs: " + newPaths);
	                    
						SharedPreferences.Editor prefEditor = prefs.edit();
						prefEditor.putString("FILES_RECENT_PATH_LAST_SELECTED", fileFullPath);
						prefEditor.putString("FILES_RECENT_LIST", newPaths); 
						prefEditor.commit();
						
						
						Intent newFileIntent = new Intent();
					    newFileIntent.putExtra("FILES_RECENT_PATH_LAST_SELECTED", fileFullPath);
					    FileBrowserActivity.this.setResult(RESULT_OK, newFileIntent);
					    FileBrowserActivity.this.finish();
					}
					else { // it's a folder request subfolders data
				   	        
	   					if(D) Log.e(TAG_MAIN_DEBUG,"get subfolders requested");
	   					
	                    // Pads the position to four digits, so 5 gives "0005", 12 gives "0012" and
	                    // 123 gives "0123"; four or more digits are sent unchanged.
	                    String sel = String.valueOf(position);
	                    if(sel.length()==1) { sel = "000"+sel; }
	                    else if(sel.length()==2) { sel = "00"+sel; }
	                    else if(sel.length()==3) { sel = "0"+sel; }
	                    
	                    String queryFolderData = "";
	                    switch(mBlueServerAppType) {
	                    case BlueServer.APP_NAME_BLUE_PLAYER_LITE:
	                    case BlueServer.APP_NAME_BLUE_PLAYER_PRO:
	                    	queryFolderData = "S*D" + sel;
	                    	break;
	                    case BlueServer.APP_NAME_BLUE_PRESENT_LITE:
	                    case BlueServer.APP_NAME_BLUE_PRESENT_PRO:
	                    	queryFolderData = "A*8" + sel;
	                    	break;
	                    default: break;
	                    }
	    				sendMessage(queryFolderData);
	                    // false keeps the existing levels, so the reply is pushed on top and "..."
	                    // can later pop back to this level.
	                    BluetoothHandler.setReportEndOfString(true);
	                    (new GetFolderData(false)).start();
	                    
					}
					 
				}
		 
				
			}

		}
    	
    }
    
    
    /**
     * Keeps the list it was built with, so changes to mFilesArray, mRecentArray or mFavsArray show
     * once a new adapter is set or the list redraws.
     */
    class ListItemAdapter extends ArrayAdapter<String> implements View.OnClickListener {
		List<String> mmData = null;
    	
        public ListItemAdapter(Context context, List<String> filesList) {
            super(context, 0, filesList);
            mmData = filesList;
        }
        
        
        /**
         * Inflates a new row on each call, sets the text, and picks the icon from the name's
         * extension.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	
            if(D) Log.e("CREATED ITEM",String.valueOf(position));
            
        	LayoutInflater inflater = getLayoutInflater();
            View myView = inflater.inflate(R.layout.list_item_view, parent , false);
            
            final TextView tv = (TextView) myView.findViewById(R.id.list_item_text);
            tv.setText(mmData.get(position));
            
            ImageView iv = (ImageView) myView.findViewById(R.id.list_item_icon);
	    	// Alpha 127 of 255 draws the icon at about half opacity.
	    	iv.setAlpha(127); 
            iv.setImageResource(getIconResourceId(mmData.get(position)));
        	
            ToggleButton toggle = (ToggleButton) myView.findViewById(R.id.list_item_fave);
        	boolean isMediaFile = (isMusicFile(mmData.get(position)) || isVideoFile(mmData.get(position)));
            
			// The favorite toggle appears only for music and video rows in the browse list, and only
			// where there is a Favorites list (app types 7 and 8); every other row hides it.
			if(isMediaFile && parent.getId()==R.id.listFiles && listFavs != null) { 
				if(D) Log.e("FAV ICON SHOW", "**************");
				toggle.setVisibility(View.VISIBLE);
				// The tag stores the row position, which onClick uses to find the full path in the
				// current folder level and the display name in mFilesArray.
				toggle.setTag(Integer.valueOf(position));
				toggle.setOnClickListener(this);
			}
			else {
				toggle.setVisibility(View.GONE);
			}
            
            return myView;
        }

		
        
		/**
		 * Adds or removes the toggled file in the stored favorites string and in mFavsArray, then
		 * sets a new adapter so the favorites tab shows the change.
		 */
		@Override
		public void onClick(View v) {
			
			ToggleButton tb = (ToggleButton)v;
			int index = Integer.parseInt(tb.getTag().toString());
	    	String fileFullPath = mFolderHierarchy.get(mFolderHierarchy.size()-1)[index];
	    	String fileRelativePath = mFilesArray.get(index);
			
	    	String favsPaths = prefs.getString("FILES_FAVS_LIST", ""); 
    		
	    	if(tb.isChecked())
	    	{
	    		// The containment test is on the whole stored string, so a path already present is
	    		// not added twice.
	    		if(!favsPaths.contains(fileFullPath)) {
		    		if(favsPaths.equals(""))
		    			favsPaths = fileFullPath;
		    		else
		    			favsPaths = favsPaths + SEPARATOR_RECENT_FILES + fileFullPath;
		    		Log.e("FAVS PATH", favsPaths);
		            SharedPreferences.Editor e = prefs.edit();
		        	e.putString("FILES_FAVS_LIST", favsPaths); 
		        	e.commit(); 
		        	mFavsArray.add(fileRelativePath);
		    		listFavs.setAdapter(new ListItemAdapter(FileBrowserActivity.this, mFavsArray));
	    		}
	    	}
	    	else if(!tb.isChecked() && favsPaths.contains(fileFullPath))
	    	{
	    		// The three cases remove the path with its separator: for "A;B", removing A
	    		// replaces "A;" to give "B", removing B replaces ";B" to give "A", and a string
	    		// equal to the path becomes "".
	    		if(favsPaths.length()==fileFullPath.length()) { // only one element in favs list
	    			favsPaths = "";
	    		}
	    		else if(favsPaths.indexOf(fileFullPath) == 0) {  // occurrence is first path in the list
	    			favsPaths = favsPaths.replace(fileFullPath + SEPARATOR_RECENT_FILES, "");
	    		}
	    		else { // occurrence is not the first path in the list
	    			favsPaths = favsPaths.replace(SEPARATOR_RECENT_FILES + fileFullPath, "");
	    		}
	            SharedPreferences.Editor e = prefs.edit();
	        	e.putString("FILES_FAVS_LIST", favsPaths); 
	        	e.commit(); 
	        	// Removes the first display name equal to the toggled one.
	        	mFavsArray.remove(fileRelativePath);
	    		listFavs.setAdapter(new ListItemAdapter(FileBrowserActivity.this, mFavsArray));
	    	}

		}
		
    }
	
	/**
	 * True only for a four-character message with 'Q' at index 1 and 'I' at index 2; any other
	 * length gives false.
	 */
	boolean queryAnswerReceived(String serverMsg) {
		
		char[] msg = serverMsg.toCharArray();
		
		String comm = "";
		String commVal = "";
		if(serverMsg.length()==4) {
		 comm = String.valueOf(msg[1]);
		 commVal = String.valueOf(msg[2]);
		}
		
		if ((comm != "") && (commVal != "") && (comm.equals("Q")) && (commVal.equals("I")))
			return true;
		else
			return false;
		
	}

	
	/** return to parent folder **/
	void performGotoPreviousFolderAction() {
		if(D) Log.e(TAG_MAIN_DEBUG, "return to parent folder requested");
		
        // Posted to the UI thread because the lists are changed here; it pops the current level
        // and rebuilds the display names from the parent, which needs at least two levels on the
        // stack.
        mHandler.post(new Runnable() {
			@Override
			public void run() {
				mFilesArray.clear();	    			
				mFolderHierarchy.remove(mFolderHierarchy.size()-1);
				String[] filesList = mFolderHierarchy.get(mFolderHierarchy.size()-1);
				for(String e : filesList) {
	    			try {
	    				String[] showStr = e.split("\\\\"); // UGLY HACK
	    				mFilesArray.add(showStr[showStr.length-1]);
	    			} catch (Exception e2) {mFilesArray.add(e);}
					
				}
				listFiles.setAdapter(new ListItemAdapter(FileBrowserActivity.this, mFilesArray));
			}
		});
        
        // The parent query is sent without starting GetFolderData, so the list is rebuilt from the
        // stored level and not from a server reply.
        String queryFolderData = "";
        switch(mBlueServerAppType) {
        case BlueServer.APP_NAME_BLUE_PLAYER_LITE:
        case BlueServer.APP_NAME_BLUE_PLAYER_PRO:
        	queryFolderData = "S*E****";
        	break;
        case BlueServer.APP_NAME_BLUE_PRESENT_LITE:
        case BlueServer.APP_NAME_BLUE_PRESENT_PRO:
        	queryFolderData = "A*9****";
        	break;
        default: break;	
        }
		sendMessage(queryFolderData);
	
	}
	
	

	/**
	 * Polls on its own thread for the server reply to a folder query and hands the list update to
	 * the UI thread through mHandler.
	 */
	class GetFolderData extends Thread {
    	private boolean mmIsRoot;
    	private int mmDeadlockBreaker;
    	private final int REFRESH_TIME = 200;
    	private final int WAIT_TIMEOUT = 6000; 
    	
    	public GetFolderData(boolean isRootFolder) {
    		mmIsRoot = isRootFolder;
    		mmDeadlockBreaker = 0;
    	}
    	
		@Override
		public void run() {

			while(true) {
				try {	
				   // Checks 0 to 30 pass and the 32nd check breaks, so without a reply the thread
				   // gives up after 31 sleeps of 200 ms, about 6.2 seconds.
				   if(mmDeadlockBreaker++ > (WAIT_TIMEOUT/REFRESH_TIME)) {
					   Log.e(TAG_MAIN_DEBUG,"deadlock broken");
					   break;
				   }
				   sleep(REFRESH_TIME);
				   
					// Reads the flag that BluetoothHandler sets once a full string has arrived,
					// after setReportEndOfString(true).
					if(BluetoothHandler.mNewStringReceived) {
	                    mHandler.post(new Runnable() {
						  @Override
						  public void run() {
	            	       // The reply is "*"-separated full paths; one root reply clears the
	            	       // stack first, so it starts a fresh hierarchy.
	            	       String sData = BluetoothHandler.getStringBuffer();
	            	       String[] filesList = sData.split("\\*");
		    			    if (mmIsRoot) {
			    		    	mFolderHierarchy.clear();
			    		    }  
			    		    mFolderHierarchy.add(filesList);

	                       mFilesArray.clear();
	                       for(String e : filesList) {
                   			   if(D) Log.e(TAG_MAIN_DEBUG,"folder item added: " + e);
                   			   
                   			   try {
                   				   String[] showStr = e.split("\\\\"); // UGLY HACK
                   				   mFilesArray.add(showStr[showStr.length-1]);
                   			   }
                   			   catch (Exception e2) 
                   			   {
                   				  if(D) Log.e(TAG_MAIN_DEBUG, "data: " + Pattern.quote(File.separator));
                   				  mFilesArray.add(e);
                   			   }
	                       }
                   		   listFiles.setAdapter(new ListItemAdapter(FileBrowserActivity.this, mFilesArray));
						  }
	                    });

						break;
					}
					

				} catch (InterruptedException e) {
					if(D) Log.e(TAG_MAIN_DEBUG,"folder receiving interrupted");
					break;
				}
			}
			// Cleared on every exit, whether a reply came, the wait timed out or the thread was
			// interrupted, so the next query does not see an old flag.
			BluetoothHandler.mNewStringReceived = false;
			if(D) Log.e(TAG_MAIN_DEBUG,"new string received changed to false");
		}
    }
    
    
    
    
    /** Sends a message. @param message  A string of text to send. */
    private void sendMessage(String message) {
    	
    	// The "*" delimiters only reserve the first and last bytes, which are then overwritten
    	// with 2 and 3.
    	String delim = "*";
        // Check that we're actually connected before trying anything
        if (mBlueService.getState() != BluetoothHandler.STATE_CONNECTED) {
            return;
        }

        // Check that there's actually something to send
        if (message.length() > 0) {
            // Get the message bytes, frame them with STX/ETX and tell the BluetoothHandler to write
        	byte[] buf = (delim + message + delim).getBytes();
        	// For "S*C****" the buffer "*S*C*****" becomes the bytes 2, the seven message
        	// characters, and then 3.
        	buf[0] = 2;
        	buf[buf.length-1] = 3;
            mBlueService.write(buf);
        }
    }
    
    
    /**
     * Player and presentation types borrow the static handler of their own activity, and any other
     * type yields null.
     */
    BluetoothHandler getBluetoothHandler(int blueAppId) {
    	BluetoothHandler returnInfo;
		switch(blueAppId) {
		case BlueServer.APP_NAME_BLUE_PLAYER_LITE:
        case BlueServer.APP_NAME_BLUE_PLAYER_PRO:
        	returnInfo = BluePlayerActivity.mBlueService;
        	break;
        case BlueServer.APP_NAME_BLUE_PRESENT_LITE:
        case BlueServer.APP_NAME_BLUE_PRESENT_PRO:
        	returnInfo = BluePresentActivity.mBlueService;
        	break;
        default: returnInfo = null; break;	
        }
		return returnInfo;
    }
    
    /**
     * Decides which browse rows count as selectable files: media and playlists for the player
     * apps, slide files for the presentation apps, and nothing for any other type.
     */
    boolean isFileExtensionAdequate(String filepath, int blueAppId) { 
    	boolean retVal = false;
    	switch(blueAppId) {
    	case BlueServer.APP_NAME_BLUE_PLAYER_LITE:
    	case BlueServer.APP_NAME_BLUE_PLAYER_PRO:
    		retVal = (isMusicFile(filepath)||isVideoFile(filepath)||isPlaylistFile(filepath));
    		break;
    	case BlueServer.APP_NAME_BLUE_PRESENT_LITE:
    	case BlueServer.APP_NAME_BLUE_PRESENT_PRO:
    		retVal = (isPowerpointFile(filepath));
    		break;
    	default: break;	
    	}
		return retVal;
    }
    
    
    /**
     * All the extension tests lower-case the name and look for the extension anywhere in it, so
     * "TALK.PPT" and "x.pptx" both match.
     */
    boolean isPowerpointFile(String filepath) {
    	return (filepath.toLowerCase().contains(".ppt"))||(filepath.toLowerCase().contains(".pptx"));
    }
    
    
    boolean isPlaylistFile(String filepath) {
    	return (filepath.toLowerCase().contains(".wpl"));
    }
    
    
    /**
     * Music includes ".m3u" names, which are also what decides whether a browse row gets the
     * favorite toggle.
     */
    boolean isMusicFile(String filepath) {
    	return (filepath.toLowerCase().contains(".mp3"))||(filepath.toLowerCase().contains(".wav"))||(filepath.toLowerCase().contains(".wma")) ||(filepath.toLowerCase().contains(".m3u"));
    }
    
    
    boolean isVideoFile(String filepath) {
 		return (filepath.toLowerCase().contains(".avi"))||(filepath.toLowerCase().contains(".mpg"))||
 		       (filepath.toLowerCase().contains(".mpeg"))||(filepath.toLowerCase().contains(".mov"))|| 
 		       (filepath.toLowerCase().contains(".wmv"))||(filepath.toLowerCase().contains(".asf"));
	
    }
    
    
    /**
     * The order of tests decides the icon: "..." first, then playlist, slides, music and video,
     * and any other name gets the folder icon.
     */
    int getIconResourceId(String item) {
    	int iconResId = 0;
    	if(item.equals("...")) {
        	iconResId = R.drawable.my_icon_arrow_left;
        }
        else if (isPlaylistFile(item)) {
            iconResId = R.drawable.my_icon_playlist;
        }
    	else if (isPowerpointFile(item)) {
    		iconResId = R.drawable.my_icon_projector;
    	}
        else if(isMusicFile(item)) {
        	iconResId = R.drawable.my_icon_music;
        }
        else if(isVideoFile(item)) {
        	iconResId = R.drawable.my_icon_movie;
        }
        else {
        	iconResId = R.drawable.my_icon_folder;
        }
    	return iconResId;
    	
    }


	@Override
	public void onTabChanged(String tabTag) {
		
		if(tabTag.equals(TAB_BROWSE))
		{
		
		}
		else if(tabTag.equals(TAB_RECENT))
		{
			
		}
		
	}
	
}
