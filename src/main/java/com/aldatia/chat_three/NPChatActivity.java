/*
 * Shows a chat screen with one tab and one NPChatFragment page per channel, for up to three
 * channels passed as serializable intent extras. onCreate first reads the extras into fields. It
 * then builds the custom action bar, sizes the underline cursor and finally creates the tabs and
 * pager, since each later step reads what the earlier ones set. Selecting a page moves the cursor,
 * swaps every tab icon between pressed and normal, and shows the selected channel's branch name in
 * the bar. The selected page is kept in the static NPPlayGameSDK.chatPageIndex, which this
 * activity reads at start and writes on each change.
 */
package com.aldatia.chat_three;

import android.graphics.Matrix;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aldatia.authclient_three.NPChatChannelData;
import com.aldatia.authclient_three.NPPlayGameSDK;
import com.aldatia.toollist_three.tool.NPToolUtils;

import java.util.ArrayList;
import java.util.List;

public class NPChatActivity extends AppCompatActivity 
{	
	private Toolbar toolbar;
	/**
	 * These are resource names, not ids: each is resolved at runtime through getIdentifier against
	 * the app package, so the names must exist in that package's resources.
	 */
	private String textViewpager = "viewpager", tabs = "tabs", texttoolbar = "toolbar", textAreaAndSchool = "AreaAndSchool", textlogout = "logout";
	private ImageView logout;
	private TabLayout tabLayout;	
	private ViewPager viewPager;	
	private ImageView cursorView;
	
	/**
	 * Cursor geometry in pixels (slot width, centring offset and screen width), filled in by
	 * setCursorView and read when the page listener is created.
	 */
	private int offset = 0, bmpW = 0, screenW = 0;
		
	private String RoleID = "";
	
	/**
	 * Defaults kept when the matching extra is absent: show the branch line, 20 messages, the
	 * title 聊天室 and server "0".
	 */
	private boolean showChatBarInfo = true;
	private int displayMessageCount = 20;
	private String chatBarTitle = "聊天室";
	private String serverID =  "0";
	
	private TextView chatBarInfoTV;
	
	private Bundle npChatBundle = null;
	/**
	 * Channels in extra order; stays null when the intent has no extras, in which case no tabs,
	 * pages or page listener are set up.
	 */
	private List<NPChatChannelData> npChannelList = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);				
		// Keeps the soft keyboard hidden when the screen opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);	
	
		// Must run first, because the toolbar text, cursor width and tab list all read the fields
		// it fills.
		getBundleData();
		setToolBar();
		
		View mChatLayout = LayoutInflater.from(this).inflate(getResources().getIdentifier("np_chat_activity_chat_main", "layout", getPackageName()), null);	
		// Cursor sizing divides by the channel count, so it has to run before the tabs are built;
		// with no channel there is no cursor to size.
		setCursorView(mChatLayout);		
		setTabViewAndViewPager(mChatLayout);
		setContentView(mChatLayout);		
	}	
	
	private void setToolBar()
	{		
		// Lets the inflated bar view fill the whole action bar, centred.
		ActionBar.LayoutParams alTitle = new ActionBar.LayoutParams(ActionBar.LayoutParams.FILL_PARENT, ActionBar.LayoutParams.FILL_PARENT, Gravity.CENTER);
		// The theme must provide a support action bar; the custom view is installed on it at the
		// end of this method.
		ActionBar mActionBar = getSupportActionBar();
		
		View mActionBarView = LayoutInflater.from(this).inflate(getResources().getIdentifier("np_chat_actionbar_main", "layout", getPackageName()), null);
		
		TextView chatBarTV = (TextView) mActionBarView.findViewById(getResources().getIdentifier("chatTitle", "id", getPackageName()));	
		chatBarTV.setText(chatBarTitle);	
		
		chatBarInfoTV = (TextView) mActionBarView.findViewById(getResources().getIdentifier(textAreaAndSchool, "id", getPackageName()));		
        
        // The flag only governs this initial text; onPageSelected writes the selected channel's
        // branch name whatever its value.
        if(showChatBarInfo)
        {
        	if(npChannelList != null && !npChannelList.isEmpty())
        	{
        		// The first channel's branch; with no channel the line stays empty.
        		chatBarInfoTV.setText(npChannelList.get(0).getBranchName());
        	}
        	else
        	{
        		chatBarInfoTV.setText("");
        	}
        }
        else
        {
        	chatBarInfoTV.setText("");
        }
				
		// The logout icon just closes this activity.
		logout = (ImageView) mActionBarView.findViewById(getResources().getIdentifier(textlogout, "id", getPackageName()));	
		logout.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{
				finish();	
			}
		});		

		mActionBar.setCustomView(mActionBarView, alTitle);
		mActionBar.setDisplayHomeAsUpEnabled(false);
		mActionBar.setDisplayShowTitleEnabled(false);
		// setDisplayOptions replaces the whole flag set with DISPLAY_SHOW_CUSTOM, so the
		// home-as-up and title flags cleared above stay off and only the custom view shows.
		mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);			
		mActionBar.setDisplayShowCustomEnabled(true);
	}	
	
	private void getBundleData()
	{
		// Without extras every field keeps its default and npChannelList stays null.
		Bundle getbundle = getIntent().getExtras();
		if (getbundle != null) 
		{
			npChatBundle = getbundle;
			
			// Each value is taken only if its key is present, so a caller can pass any subset.
			if(getbundle.containsKey("ShowChatBarInfo"))
			{
				showChatBarInfo = getbundle.getBoolean("ShowChatBarInfo");
			}
			
			if(getbundle.containsKey("DisplayMessageCount"))
			{
				displayMessageCount = getbundle.getInt("DisplayMessageCount");
			}
			
			if(getbundle.containsKey("RoleName"))
			{
				RoleID = getbundle.getString("RoleName");
			}
			
			if(getbundle.containsKey("ChatBarTitle"))
			{
				chatBarTitle =  getbundle.getString("ChatBarTitle");
			}
			
			if(getbundle.containsKey("ServerID"))
			{
				serverID =  getbundle.getString("ServerID");
			}
			
			// Channels are appended in First, Second, Third order and absent keys are skipped, so
			// indices close up: with only First and Third present, Third becomes index 1.
			npChannelList = new ArrayList<NPChatChannelData>();    		
    		
			if(getbundle.containsKey("FirstChannelData"))
			{    			
        		npChannelList.add((NPChatChannelData)getbundle.getSerializable("FirstChannelData"));     		
    		}
    		
    		if(getbundle.containsKey("SecondChannelData"))
			{
        		npChannelList.add((NPChatChannelData)getbundle.getSerializable("SecondChannelData"));   		
    		}
    		
    		if(getbundle.containsKey("ThirdChannelData"))
			{
        		npChannelList.add((NPChatChannelData)getbundle.getSerializable("ThirdChannelData"));
    		}
		}		  
	}
	
	/**
	 * Public getters for values taken from the extras; RoleID holds the RoleName extra, and
	 * getCount returns DisplayMessageCount, 20 by default.
	 */
	public String getRoleID()
	{
		return RoleID;
	}
	
	public int getCount()
	{
		return displayMessageCount;
	}
	
	public String getServerID()
	{
		return serverID;
	}
		
	/**
	 * Tab view i and page i are built together for each channel index i, so a click on tab i and
	 * page i always refer to the same channel.
	 */
	private void setTabViewAndViewPager(View view)
	{		
				
		if(npChannelList != null)
    	{
    		LinearLayout mainTabLayout = (LinearLayout) view.findViewById(getResources().getIdentifier("tab_linearlayout", "id", getPackageName()));
    		
    		viewPager = (ViewPager)view.findViewById(getResources().getIdentifier(textViewpager, "id", getPackageName()));
    		
    		ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
    		    		   		
    		for(int i = 0; i < npChannelList.size(); i++)
    		{
    			View mTabView = LayoutInflater.from(this).inflate(getResources().getIdentifier("np_chat_tab_ui", "layout", getPackageName()), null);
   			    			
    			mTabView.setClickable(true);
    			
    			LinearLayout tab_view = (LinearLayout) mTabView.findViewById(getResources().getIdentifier("tab_view", "id", getPackageName()));
    			// Weight 1 on every tab splits the tab row's width equally among the channels.
    			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    			layoutParams.weight = 1;
    			
    			tab_view.setLayoutParams(layoutParams);
    			
    			ImageView tab_img = (ImageView) mTabView.findViewById(getResources().getIdentifier("tab_img", "id", getPackageName()));    			    		
    			// The tab's icon view is stored on the channel record so onPageSelected can swap
    			// its drawable later.
    			npChannelList.get(i).setIconImg(tab_img);
    			    		    		
    			TextView tab_txt = (TextView) mTabView.findViewById(getResources().getIdentifier("tab_txt", "id", getPackageName()));
    			
    			// Tab 0 starts with its pressed icon and the rest with normal ones;
    			// NPToolUtils.getIDFromDrawable turns the channel's icon file name into a drawable
    			// id.
    			if(i == 0)
    			{
    				tab_img.setImageDrawable(getResources().getDrawable(NPToolUtils.getIDFromDrawable(this, npChannelList.get(i).getIconPressFileName())));	
    			}
    			else
    			{
    				tab_img.setImageDrawable(getResources().getDrawable(NPToolUtils.getIDFromDrawable(this, npChannelList.get(i).getIconFileName())));		
    			}    			
    			
    			tab_txt.setText(npChannelList.get(i).getChannelName());
    			
    			mTabView.setOnClickListener(new onChatTabClickListener(i));
    			
    			mainTabLayout.addView(mTabView);
    			
    			NPChatFragment npChatFragment = new NPChatFragment();
    			
    			Bundle bundle = new Bundle();
    			// Each fragment gets a position tag such as Channel0 or Channel1, plus its
    			// channel's branch name and branch tag.
    			bundle.putString("ChannelTag", "Channel" + i);
    			bundle.putString("BranchName", npChannelList.get(i).getBranchName());
    			bundle.putString("BranchTag", npChannelList.get(i).getBranchTag());
    			
    			npChatFragment.setArguments(bundle);    			
    			
    			// Page titles are 頻道- plus the index, e.g. 頻道-2 for the third channel.
    			adapter.addFrag(npChatFragment,"頻道-" + i);
    		}
    		    		    		    		    		    		    		    		    		
    		// A limit equal to the page count keeps every channel's fragment alive (3 channels
    		// give a limit of 3), so switching tabs does not recreate pages.
    		viewPager.setOffscreenPageLimit(adapter.getCount());
    		viewPager.setAdapter(adapter);    			
    		// The listener is created here, after setCursorView, because it copies offset and bmpW
    		// into its step width when constructed.
    		viewPager.addOnPageChangeListener(new onChatPageChangeListener());
    		// Opens on the index saved in the static chatPageIndex, so a reopened chat returns to
    		// the last channel; ViewPager clamps it to the page range.
    		viewPager.setCurrentItem(NPPlayGameSDK.chatPageIndex);	
    	}								
	}
	
	/**
	 * screenW is stored before the empty check, so it is set even when no cursor geometry is
	 * computed.
	 */
	private void setCursorView(View view)
	{
		cursorView = (ImageView) view.findViewById(getResources().getIdentifier("cursor", "id", getPackageName()));	
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		screenW = dm.widthPixels;
		if (npChannelList == null || npChannelList.isEmpty())
		{
			return;
		}
		// Each cursor slot is an equal share of screen width, e.g. 1080 px over 3 channels gives
		// 360 px.
		bmpW = screenW / npChannelList.size();
		
		final float scale = getResources().getDisplayMetrics().density;		
		// Converts 4 dp to pixels, rounded to nearest: at density 2.75, 4 * 2.75 + 0.5 = 11.5
		// gives 11 px.
		int pixels = (int) (4 * scale + 0.5f);
		
		// The cursor becomes one slot wide and 4 dp tall; RelativeLayout params assume its parent
		// in the layout is a RelativeLayout.
		cursorView.setLayoutParams(new RelativeLayout.LayoutParams(screenW / npChannelList.size(), pixels));
		
		// Centres the cursor image inside its slot; since bmpW equals the slot width, this is (360
		// - 360) / 2 = 0.
		offset = ((screenW / npChannelList.size()) - bmpW) / 2;	
		
		Matrix matrix = new Matrix();
		matrix.postTranslate(offset, 0);			
				
		Log.e("chattest", "offset = " + offset);
		
		cursorView.setImageMatrix(matrix);// 設置動畫起始位置
	}
	
	/**
	 * Two parallel lists that addFrag grows together, so one position indexes both a fragment and
	 * its title.
	 */
	class ViewPagerAdapter extends FragmentPagerAdapter 
	{		
		private final List<Fragment> mFragmentList = new ArrayList<>();
		private final List<String> mFragmentTitleList = new ArrayList<>();
		
		public ViewPagerAdapter(FragmentManager manager) 
		{
			super(manager);
		}

		@Override
		public Fragment getItem(int position) 
		{
			return mFragmentList.get(position);
		}

		@Override
		public int getCount() 
		{
			return mFragmentList.size();
		}

		public void addFrag(Fragment fragment, String title) 
		{
			mFragmentList.add(fragment);
			mFragmentTitleList.add(title);
		}

		@Override
		public CharSequence getPageTitle(int position) 
		{
			return mFragmentTitleList.get(position);
		}
	}
	
	/**
	 * Each tab gets its own listener holding that tab's index, which it selects on click.
	 */
	private class onChatTabClickListener implements View.OnClickListener
	{
		private int index = 0;	
		
		public onChatTabClickListener(int i)
		{
			index = i;
		}

		@Override
		public void onClick(View v) 
		{
			viewPager.setCurrentItem(index);	
		}	
	}
	
	private class onChatPageChangeListener implements ViewPager.OnPageChangeListener
	{
		/**
		 * Step width per page, fixed when the listener is built; offset 0 and bmpW 360 give 360
		 * px.
		 */
		int one = offset * 2 + bmpW;// 頁卡1 -> 頁卡2 偏移量
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) 
		{
						
		}

		@Override
		public void onPageSelected(int position) 
		{
			// Must read chatPageIndex before it is overwritten: moving from page 0 to page 2 with
			// a 360 px step animates from 0 to 720.
			Animation animation = new TranslateAnimation(one * NPPlayGameSDK.chatPageIndex, one * position, 0, 0);
			NPPlayGameSDK.chatPageIndex = position;			
			
			animation.setFillAfter(true);// True:圖片停在動畫結束位置
			animation.setDuration(300);
			cursorView.startAnimation(animation);			
			
			// Every tab's stored icon is reset, pressed for the selected page and normal for the
			// rest, and the bar shows the selected channel's branch name.
			for(int i = 0; i < npChannelList.size(); i++)
			{
				if(i == NPPlayGameSDK.chatPageIndex)
				{
					npChannelList.get(i).getIconImg().setImageDrawable(getResources().getDrawable(NPToolUtils.getIDFromDrawable(NPChatActivity.this, npChannelList.get(i).getIconPressFileName())));	
					
					chatBarInfoTV.setText(npChannelList.get(i).getBranchName());
				}
				else
				{
					npChannelList.get(i).getIconImg().setImageDrawable(getResources().getDrawable(NPToolUtils.getIDFromDrawable(NPChatActivity.this, npChannelList.get(i).getIconFileName())));		
				}
			}	
		}

		@Override
		public void onPageScrollStateChanged(int state) 
		{
						
		}		
	}

		
	/**
	 * These lifecycle overrides only pass through to the superclass.
	 */
	@Override
	public void onResume() 
	{	
		super.onResume();
	}

	@Override
	public void onPause() 
	{	
		super.onPause();
	}

	@Override
	public void onStop() 
	{
		super.onStop();
	}

	@Override
	public void onDestroy() 
	{	
		super.onDestroy();
	}	
}
