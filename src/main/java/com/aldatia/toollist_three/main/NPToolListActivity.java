/*
 * Shows a dimmed, centered panel with a strip of bookmark buttons beside or above one content
 * frame. The bookmarks, their order and their bitmaps come from NPPlayGameSDK.npBookMarkDataList.
 * onCreate measures the screen and reads the orientation, then builds one fragment per known
 * bookmark type, opening the first one. It then builds the landscape or portrait view tree around
 * the shared contentFrameLayout. Each button click goes through onClickListener to changeTab,
 * which swaps the pressed and released bitmaps and shows the chosen fragment. A red dot marks the
 * board button while the server logdate is newer than the locally saved one. Results from the QR
 * scanner are parsed and passed to the member fragment.
 */
package com.aldatia.toollist_three.main;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.aldatia.auth.util.NPQRCodeResult;
import com.aldatia.authclient_three.LocalData;
import com.aldatia.authclient_three.NPPlayGameSDK;
import com.aldatia.toollist_three.fragment.NPBannerFragment;
import com.aldatia.toollist_three.fragment.NPBoardFragment;
import com.aldatia.toollist_three.fragment.NPMemberFragment;
import com.aldatia.toollist_three.fragment.NPSuggestFragment;
import com.aldatia.toollist_three.fragment.NPVIPFragment;
import com.aldatia.toollist_three.tool.NPBitmapUtils;
import com.aldatia.toollist_three.tool.NPResolutionCounter;
import com.aldatia.toollist_three.tool.NPToolUtils;

public class NPToolListActivity extends Activity
{

	/**
	 * Request code that both onActivityResult and parseActivityResult match. Any code that starts
	 * the scanner for this activity must pass it, or the result is ignored here.
	 */
	public static final int TOOLLIST_QRCODE = 120374;// scan qr code -->
														// requestCode
	private static final String TAG = "ToolMenu";

	/**
	 * Replaced on every onCreate by a helper built from this activity. onDestroy does not reset
	 * it.
	 */
	public static NPBitmapUtils npBitmapUtils = null;

	/**
	 * The single container for whichever fragment is current. initFragment creates it and gives it
	 * an id before any fragment transaction targets it. portraitUI or landScapeUI then adds it to
	 * the layout.
	 */
	private FrameLayout contentFrameLayout = null;

	/**
	 * Holds one of the TAB_ constants. initFragment sets it from the first bookmark, and changeTab
	 * updates it. It stays 0, which is TAB_BANNER, when the list is empty or the first type
	 * matches no case.
	 */
	int mTabSelect;

	/**
	 * These are local tab keys used by the switches only. A button's tag, not these values, gives
	 * its index into npBookMarkDataList.
	 */
	final int TAB_BANNER = 0;
	final int TAB_BOARD = 1;
	final int TAB_MEMBER = 2;
	final int TAB_SUGGEST = 3;
	final int TAB_VIP = 4;

	/**
	 * A fragment exists only for a type that appears in the bookmark list. The others stay null,
	 * so changeTab must only be reached for tabs whose button was built.
	 */
	private NPBannerFragment bannerFragment = null;
	private NPBoardFragment boardFragment = null;
	private NPMemberFragment memberFragment = null;
	private NPSuggestFragment suggestFragment = null;
	private NPVIPFragment vipFragment = null;

	private String roleID = "";
	private String serverID = "";

	/**
	 * There is one button per bookmark type, tagged with its list index. A button stays null when
	 * its type is absent, or for VIP when the player is not a VIP player.
	 */
	private Button bannerBtn;
	private Button boardBtn;
	private Button memberBtn;
	private Button suggestBtn;
	private Button vipBtn;

	/**
	 * Pixel sizes filled by StartCount. StartCount must run before initFragment copies bannerWidth
	 * and bannerHeight into the fragments' arguments, and before either UI builder uses them.
	 */
	private int bannerWidth;
	private int bannerHeight;
	private int barWidth;
	private int barHeight;
	private int cancelBtnWidth;
	private int menuListHeight;
	private int menuListWidth;
	private int baseDialogWidth;
	private int baseDialogHeight;

	/**
	 * -1 until getConfigurationOrientation copies the configuration value. Any value other than
	 * landscape or portrait leaves the activity without a content view.
	 */
	private int npToolListOrientation = -1;

	/**
	 * Set by check9SGroupMessageTime before the UI is built. It decides whether the board button
	 * gets redDotNew, and changeTab resets it once the board tab is opened.
	 */
	private boolean is9SGroupNewMessage = false;
	private ImageView redDotNew = null;

	/**
	 * The call order matters. Sizes come before fragments, because the fragments receive the sizes
	 * in their arguments, and fragments come before the UI, because the UI places
	 * contentFrameLayout. The fragment add is committed asynchronously, so the frame is already in
	 * the view tree when it runs.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setBackgrandAlpha();

		Log.d(TAG, "NPToolListActivity onCreate");

		check9SGroupMessageTime();

		npBitmapUtils = new NPBitmapUtils(NPToolListActivity.this);

		StartCount();
		getConfigurationOrientation();

		initFragment(savedInstanceState);

		if (npToolListOrientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			setContentView(landScapeUI());
		}
		else if (npToolListOrientation == Configuration.ORIENTATION_PORTRAIT)
		{
			setContentView(portraitUI());
		}
		else
		{
			Log.i(TAG, "Orientation = " + npToolListOrientation);
		}
	}

	/**
	 * Dimming the content behind the window needs both parts: a dimAmount of 0.5 darkens it by
	 * half, and FLAG_DIM_BEHIND turns the dimming on.
	 */
	private void setBackgrandAlpha()
	{
		// 背景變暗
		WindowManager.LayoutParams windowLP = getWindow().getAttributes();
		windowLP.dimAmount = 0.5f;
		getWindow().setAttributes(windowLP);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	}

	private void initFragment(Bundle savedInstanceState)
	{

		if (contentFrameLayout == null)
		{
			contentFrameLayout = new FrameLayout(NPToolListActivity.this);
		}
		// generateViewId is a static View method, called here through the instance. It returns a
		// fresh id, and every fragment transaction in this class finds the frame by that id.
		contentFrameLayout.setId(contentFrameLayout.generateViewId());

		// One Bundle instance goes to every fragment. It carries the banner size, the orientation
		// and one entry per bookmark, keyed by type with the title as value. If two bookmarks
		// share a type, the later title overwrites the earlier one.
		Bundle b = new Bundle();
		b.putInt("bannerWidth", bannerWidth);
		b.putInt("bannerHeight", bannerHeight);
		b.putInt("npToolListOrientation", npToolListOrientation);
		// 將NPBookMarkDataList裡的資料塞進bundle裡
		for (int i = 0; i < NPPlayGameSDK.npBookMarkDataList.size(); i++)
		{
			b.putString(NPPlayGameSDK.npBookMarkDataList.get(i).getBookmarkType(), NPPlayGameSDK.npBookMarkDataList.get(i).getBookmarkTitle());
		}
		// 依書籤類型建立fragment, 第一個書籤作為初始頁面
		for (int i = 0; i < NPPlayGameSDK.npBookMarkDataList.size(); i++)
		{
			// Only the first bookmark's fragment is committed. The rest are kept in fields until
			// changeTab shows them. An unrecognized type creates nothing. If a type repeats, the
			// field holds the later fragment, while a first-position one that was already
			// committed stays in the frame.
			switch (NPPlayGameSDK.npBookMarkDataList.get(i).getBookmarkType())
			{
			// 公告頁
			case "Banner":
				bannerFragment = new NPBannerFragment();
				bannerFragment.setArguments(b);
				if (i == 0)
				{
					getFragmentManager().beginTransaction().add(contentFrameLayout.getId(), bannerFragment).commit();
					mTabSelect = TAB_BANNER;
				}
				break;

			case "9sGroup":
				boardFragment = new NPBoardFragment();
				boardFragment.setArguments(b);
				if (i == 0)
				{
					getFragmentManager().beginTransaction().add(contentFrameLayout.getId(), boardFragment).commit();
					mTabSelect = TAB_BOARD;
				}
				break;

			case "Account":
				memberFragment = new NPMemberFragment();
				memberFragment.setArguments(b);
				if (i == 0)
				{
					getFragmentManager().beginTransaction().add(contentFrameLayout.getId(), memberFragment).commit();
					mTabSelect = TAB_MEMBER;
				}
				break;

			case "9sCs":
				suggestFragment = new NPSuggestFragment();
				suggestFragment.setArguments(b);
				if (i == 0)
				{
					getFragmentManager().beginTransaction().add(contentFrameLayout.getId(), suggestFragment).commit();
					mTabSelect = TAB_SUGGEST;
				}
				break;

			// The VIP fragment is created whatever NPPlayGameSDK.isVIPPlayer says. Only the VIP
			// button depends on that flag.
			case "VIP":
				vipFragment = new NPVIPFragment();
				vipFragment.setArguments(b);
				if (i == 0)
				{
					getFragmentManager().beginTransaction().add(contentFrameLayout.getId(), vipFragment).commit();
					mTabSelect = TAB_VIP;
				}

			default:
				break;

			}
		}

	}

	/**
	 * Builds a full-screen root holding a centered vertical column of baseDialogWidth by
	 * baseDialogHeight. The column has the close bar on top, then a body whose height is
	 * bannerHeight plus menuListHeight. In the body, a horizontal tab strip sits above the content
	 * frame.
	 */
	private View portraitUI()
	{

		RelativeLayout baseRelativeLayout = new RelativeLayout(NPToolListActivity.this);
		RelativeLayout.LayoutParams baseLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		baseRelativeLayout.setLayoutParams(baseLayoutParams);

		LinearLayout baseDialogLayout = new LinearLayout(NPToolListActivity.this);
		RelativeLayout.LayoutParams baseDialogLayoutParams = new RelativeLayout.LayoutParams(baseDialogWidth,
				baseDialogHeight);
		baseDialogLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		baseDialogLayout.setLayoutParams(baseDialogLayoutParams);
		baseDialogLayout.setOrientation(LinearLayout.VERTICAL);
		baseRelativeLayout.addView(baseDialogLayout);

		RelativeLayout barRelativeLayout = new RelativeLayout(NPToolListActivity.this);
		RelativeLayout.LayoutParams barLayoutParams = new RelativeLayout.LayoutParams(barWidth, barHeight);
		barRelativeLayout.setLayoutParams(barLayoutParams);
		baseDialogLayout.addView(barRelativeLayout);

		// The close button is a square cancelBtnWidth on a side, pinned to the bar's right edge
		// and centered vertically. Tapping it finishes the activity.
		Button cancelBtn = new Button(NPToolListActivity.this);
		cancelBtn.setBackgroundResource(NPToolUtils.getIDFromDrawable(NPToolListActivity.this, "toollist_btn_close"));
		RelativeLayout.LayoutParams cancelButtonLayoutParams = new RelativeLayout.LayoutParams(cancelBtnWidth,
				cancelBtnWidth);
		cancelButtonLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		cancelButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		cancelBtn.setLayoutParams(cancelButtonLayoutParams);
		cancelBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				NPToolListActivity.this.finish();
			}
		});
		barRelativeLayout.addView(cancelBtn);

		// The body is sized so the strip and the content stack exactly: menuListHeight plus
		// bannerHeight.
		LinearLayout baseTwoDialogLayout = new LinearLayout(NPToolListActivity.this);
		baseTwoDialogLayout.setBackgroundColor(Color.parseColor("#fffdf0"));
		LinearLayout.LayoutParams baseTwoDialogLayoutParams = new LinearLayout.LayoutParams(baseDialogWidth,
				bannerHeight + menuListHeight);
		baseTwoDialogLayout.setLayoutParams(baseTwoDialogLayoutParams);
		baseTwoDialogLayout.setOrientation(LinearLayout.VERTICAL);
		baseDialogLayout.addView(baseTwoDialogLayout);

		// The scroll view lets a strip with more square cells than fit in menuListWidth scroll
		// sideways.
		HorizontalScrollView menuScrollView = new HorizontalScrollView(NPToolListActivity.this);
		menuScrollView.setBackgroundColor(Color.parseColor("#ebe3ca"));
		menuScrollView.setHorizontalScrollBarEnabled(false);
		LinearLayout.LayoutParams menuScrollParams = new LinearLayout.LayoutParams(menuListWidth, menuListHeight);
		menuScrollView.setLayoutParams(menuScrollParams);
		baseTwoDialogLayout.addView(menuScrollView);

		LinearLayout menuLayout = new LinearLayout(NPToolListActivity.this);
		LinearLayout.LayoutParams menuLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				menuListHeight);
		menuLayout.setLayoutParams(menuLayoutParams);
		menuLayout.setOrientation(LinearLayout.HORIZONTAL);
		menuScrollView.addView(menuLayout);

		// Every bookmark gets a square cell of menuListHeight, in list order. The cell is added
		// before the switch, so a VIP bookmark for a non-VIP player still takes up an empty slot.
		for (int i = 0; i < NPPlayGameSDK.npBookMarkDataList.size(); i++)
		{
			RelativeLayout bookMarkRelativeLayout = new RelativeLayout(NPToolListActivity.this);
			LinearLayout.LayoutParams bookMarkRelativeLayoutParams = new LinearLayout.LayoutParams(menuListHeight,
					menuListHeight);
			bookMarkRelativeLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
			bookMarkRelativeLayout.setLayoutParams(bookMarkRelativeLayoutParams);
			menuLayout.addView(bookMarkRelativeLayout);

			switch (NPPlayGameSDK.npBookMarkDataList.get(i).getBookmarkType())
			{
			case "Banner":
				if (bannerBtn == null)
				{
					bannerBtn = new Button(NPToolListActivity.this);
				}
				// A button kept from an earlier build is reused but receives a new id. Its tag is
				// set to its list index, which changeTab uses to fetch its bitmaps.
				bannerBtn.setId(bannerBtn.generateViewId());
				bannerBtn.setTag(i);

				// The pressed bitmap goes on index 0 only, which matches the fragment that
				// initFragment committed as the first page.
				if (i == 0)
					bannerBtn.setBackground(new BitmapDrawable(getResources(), NPPlayGameSDK.npBookMarkDataList.get(i).getBookmarkBitmapPressed())); // 讓第一個按鈕亮起來
				else
					bannerBtn.setBackground(new BitmapDrawable(getResources(), NPPlayGameSDK.npBookMarkDataList.get(i).getBookmarkBitmapRelease()));

				LinearLayout.LayoutParams bannerButtonLayoutParams = new LinearLayout.LayoutParams(menuListHeight,
						menuListHeight);
				bannerButtonLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
				bannerBtn.setLayoutParams(bannerButtonLayoutParams);
				bannerBtn.setOnClickListener(onClickListener);
				bookMarkRelativeLayout.addView(bannerBtn);
				break;
			case "9sGroup":
				if (boardBtn == null)
				{
					boardBtn = new Button(NPToolListActivity.this);
				}
				boardBtn.setId(boardBtn.generateViewId());
				boardBtn.setTag(i);

				if (i == 0)
					boardBtn.setBackground(new BitmapDrawable(getResources(), NPPlayGameSDK.npBookMarkDataList.get(i).getBookmarkBitmapPressed())); // 如果
																																												// n
																																												// ==
																																												// 0,
																																												// 讓第一個按鈕亮起來
				else
					boardBtn.setBackground(new BitmapDrawable(getResources(), NPPlayGameSDK.npBookMarkDataList.get(i).getBookmarkBitmapRelease()));

				LinearLayout.LayoutParams boardButtonLayoutParams = new LinearLayout.LayoutParams(menuListHeight,
						menuListHeight);
				boardButtonLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
				boardBtn.setLayoutParams(boardButtonLayoutParams);
				boardBtn.setOnClickListener(onClickListener);
				bookMarkRelativeLayout.addView(boardBtn);

				// The dot is a fifth of the cell on a side and sits a ninth of the cell in from
				// the top-left corner. For example, a 90 px cell gives an 18 px dot with 10 px
				// margins. It is kept in redDotNew so that changeTab can hide it.
				if (is9SGroupNewMessage == true)
				{
					redDotNew = null;
					redDotNew = new ImageView(NPToolListActivity.this);
					redDotNew.setBackgroundResource(NPToolUtils.getIDFromDrawable(NPToolListActivity.this, "reddot"));
					RelativeLayout.LayoutParams redDotNewLayoutParams = new RelativeLayout.LayoutParams(
							menuListHeight / 5, menuListHeight / 5);

					redDotNewLayoutParams.setMargins(menuListHeight / 9, menuListHeight / 9, 0, 0);
					redDotNew.setLayoutParams(redDotNewLayoutParams);

					bookMarkRelativeLayout.addView(redDotNew);
				}
				break;
			case "Account":
				if (memberBtn == null)
				{
					memberBtn = new Button(NPToolListActivity.this);
				}
				memberBtn.setId(memberBtn.generateViewId());
				memberBtn.setTag(i);
				if (i == 0)
					memberBtn.setBackground(new BitmapDrawable(getResources(), NPPlayGameSDK.npBookMarkDataList.get(i).getBookmarkBitmapPressed())); // 如果
																																												// n
																																												// ==
																																												// 0,
																																												// 讓第一個按鈕亮起來
				else
					memberBtn.setBackground(new BitmapDrawable(getResources(), NPPlayGameSDK.npBookMarkDataList.get(i).getBookmarkBitmapRelease()));

				LinearLayout.LayoutParams memberButtonLayoutParams = new LinearLayout.LayoutParams(menuListHeight,
						menuListHeight);
				memberButtonLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
				memberBtn.setLayoutParams(memberButtonLayoutParams);
				memberBtn.setOnClickListener(onClickListener);
				bookMarkRelativeLayout.addView(memberBtn);
				break;
			case "9sCs":
				if (suggestBtn == null)
				{
					suggestBtn = new Button(NPToolListActivity.this);
				}
				suggestBtn.setId(suggestBtn.generateViewId());
				suggestBtn.setTag(i);
				if (i == 0)
					suggestBtn.setBackground(new BitmapDrawable(getResources(), NPPlayGameSDK.npBookMarkDataList.get(i).getBookmarkBitmapPressed())); // 如果
																																												// n
																																												// ==
																																												// 0,
																																												// 讓第一個按鈕亮起來
				else
					suggestBtn.setBackground(new BitmapDrawable(getResources(), NPPlayGameSDK.npBookMarkDataList.get(i).getBookmarkBitmapRelease()));

				LinearLayout.LayoutParams suggestButtonLayoutParams = new LinearLayout.LayoutParams(menuListHeight,
						menuListHeight);
				suggestButtonLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
				suggestBtn.setLayoutParams(suggestButtonLayoutParams);
				suggestBtn.setOnClickListener(onClickListener);
				bookMarkRelativeLayout.addView(suggestBtn);
				break;
			case "VIP":
				// The button is built only for VIP players. If VIP is the first bookmark for
				// another player, its fragment still opens as the first page, but no button can
				// select it.
				if (NPPlayGameSDK.isVIPPlayer)
				{
					if (vipBtn == null)
					{
						vipBtn = new Button(NPToolListActivity.this);
					}
					vipBtn.setId(vipBtn.generateViewId());
					vipBtn.setTag(i);
					if (i == 0)
						vipBtn.setBackground(new BitmapDrawable(getResources(), NPPlayGameSDK.npBookMarkDataList.get(i).getBookmarkBitmapPressed())); // 如果
																																													// n
																																													// ==
																																													// 0,
																																													// 讓第一個按鈕亮起來
					else
						vipBtn.setBackground(new BitmapDrawable(getResources(), NPPlayGameSDK.npBookMarkDataList.get(i).getBookmarkBitmapRelease()));

					LinearLayout.LayoutParams vipButtonLayoutParams = new LinearLayout.LayoutParams(menuListHeight,
							menuListHeight);
					vipButtonLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
					vipBtn.setLayoutParams(vipButtonLayoutParams);
					vipBtn.setOnClickListener(onClickListener);
					bookMarkRelativeLayout.addView(vipBtn);
				}
				break;
			default:
				break;
			}

		}

		// The content frame is added after the strip, so in portrait it sits below the tabs at the
		// banner size.
		RelativeLayout.LayoutParams contentLayoutParams = new RelativeLayout.LayoutParams(bannerWidth, bannerHeight);
		contentFrameLayout.setLayoutParams(contentLayoutParams);
		baseTwoDialogLayout.addView(contentFrameLayout);

		return baseRelativeLayout;
	}

	/**
	 * Same tree as portraitUI, except that the body is horizontal and only bannerHeight tall. A
	 * vertical scroll column of menuListWidth sits to the left of the content frame, and each cell
	 * is square with menuListWidth sides.
	 */
	private View landScapeUI()
	{

		RelativeLayout baseRelativeLayout = new RelativeLayout(NPToolListActivity.this);
		RelativeLayout.LayoutParams baseLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		baseRelativeLayout.setLayoutParams(baseLayoutParams);

		LinearLayout baseDialogLayout = new LinearLayout(NPToolListActivity.this);
		RelativeLayout.LayoutParams baseDialogLayoutParams = new RelativeLayout.LayoutParams(baseDialogWidth,
				baseDialogHeight);
		baseDialogLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		baseDialogLayout.setLayoutParams(baseDialogLayoutParams);
		baseDialogLayout.setOrientation(LinearLayout.VERTICAL);
		baseRelativeLayout.addView(baseDialogLayout);

		RelativeLayout barRelativeLayout = new RelativeLayout(NPToolListActivity.this);
		RelativeLayout.LayoutParams barLayoutParams = new RelativeLayout.LayoutParams(barWidth, barHeight);
		barRelativeLayout.setLayoutParams(barLayoutParams);
		baseDialogLayout.addView(barRelativeLayout);

		Button cancelBtn = new Button(NPToolListActivity.this);
		cancelBtn.setBackgroundResource(NPToolUtils.getIDFromDrawable(NPToolListActivity.this, "toollist_btn_close"));
		RelativeLayout.LayoutParams cancelButtonLayoutParams = new RelativeLayout.LayoutParams(cancelBtnWidth,
				cancelBtnWidth);
		cancelButtonLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		cancelButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		cancelBtn.setLayoutParams(cancelButtonLayoutParams);
		// The listener is attached after addView here, which has the same effect as setting it
		// before.
		barRelativeLayout.addView(cancelBtn);
		cancelBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				NPToolListActivity.this.finish();
			}
		});

		LinearLayout baseTwoDialogLayout = new LinearLayout(NPToolListActivity.this);
		baseTwoDialogLayout.setBackgroundColor(Color.parseColor("#fffdf0"));
		LinearLayout.LayoutParams baseTwoDialogLayoutParams = new LinearLayout.LayoutParams(baseDialogWidth,
				bannerHeight);
		baseTwoDialogLayout.setLayoutParams(baseTwoDialogLayoutParams);
		baseTwoDialogLayout.setOrientation(LinearLayout.HORIZONTAL);
		baseDialogLayout.addView(baseTwoDialogLayout);

		ScrollView menuScrollView = new ScrollView(NPToolListActivity.this);
		menuScrollView.setVerticalScrollBarEnabled(false);
		menuScrollView.setBackgroundColor(Color.parseColor("#ebe3ca"));
		LinearLayout.LayoutParams menuScrollParams = new LinearLayout.LayoutParams(menuListWidth, menuListHeight);

		menuScrollView.setLayoutParams(menuScrollParams);
		baseTwoDialogLayout.addView(menuScrollView);

		LinearLayout menuLayout = new LinearLayout(NPToolListActivity.this);
		LinearLayout.LayoutParams menuLayoutParams = new LinearLayout.LayoutParams(menuListWidth,
				LayoutParams.MATCH_PARENT);
		menuLayout.setLayoutParams(menuLayoutParams);
		menuLayout.setOrientation(LinearLayout.VERTICAL);
		menuScrollView.addView(menuLayout);

		for (int i = 0; i < NPPlayGameSDK.npBookMarkDataList.size(); i++)
		{
			RelativeLayout bookMarkRelativeLayout = new RelativeLayout(NPToolListActivity.this);
			LinearLayout.LayoutParams bookMarkRelativeLayoutParams = new LinearLayout.LayoutParams(menuListWidth,
					menuListWidth);
			bookMarkRelativeLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
			bookMarkRelativeLayout.setLayoutParams(bookMarkRelativeLayoutParams);
			menuLayout.addView(bookMarkRelativeLayout);

			switch (NPPlayGameSDK.npBookMarkDataList.get(i).getBookmarkType())
			{
			case "Banner":
				if (bannerBtn == null)
				{
					bannerBtn = new Button(NPToolListActivity.this);
				}
				bannerBtn.setId(bannerBtn.generateViewId());
				bannerBtn.setTag(i);
				if (i == 0)
					bannerBtn.setBackground(new BitmapDrawable(getResources(), NPPlayGameSDK.npBookMarkDataList.get(i).getBookmarkBitmapPressed())); // 讓第一個按鈕亮起來
				else
					bannerBtn.setBackground(new BitmapDrawable(getResources(), NPPlayGameSDK.npBookMarkDataList.get(i).getBookmarkBitmapRelease()));

				RelativeLayout.LayoutParams bannerButtonLayoutParams = new RelativeLayout.LayoutParams(menuListWidth,
						menuListWidth);
				bannerBtn.setLayoutParams(bannerButtonLayoutParams);
				bannerBtn.setOnClickListener(onClickListener);
				bookMarkRelativeLayout.addView(bannerBtn);
				break;
			case "9sGroup":
				if (boardBtn == null)
				{
					boardBtn = new Button(NPToolListActivity.this);
				}
				boardBtn.setId(boardBtn.generateViewId());
				boardBtn.setTag(i);
				if (i == 0)
					boardBtn.setBackground(new BitmapDrawable(getResources(), NPPlayGameSDK.npBookMarkDataList.get(i).getBookmarkBitmapPressed())); // 如果
																																												// n
																																												// ==
																																												// 0,
																																												// 讓第一個按鈕亮起來
				else
					boardBtn.setBackground(new BitmapDrawable(getResources(), NPPlayGameSDK.npBookMarkDataList.get(i).getBookmarkBitmapRelease()));

				RelativeLayout.LayoutParams boardButtonLayoutParams = new RelativeLayout.LayoutParams(menuListWidth,
						menuListWidth);
				boardBtn.setLayoutParams(boardButtonLayoutParams);
				boardBtn.setOnClickListener(onClickListener);
				bookMarkRelativeLayout.addView(boardBtn);

				// The dot is scaled from menuListWidth here, because landscape cells use the
				// column width as their side.
				if (is9SGroupNewMessage == true)
				{
					redDotNew = null;
					redDotNew = new ImageView(NPToolListActivity.this);
					redDotNew.setBackgroundResource(NPToolUtils.getIDFromDrawable(NPToolListActivity.this, "reddot"));
					RelativeLayout.LayoutParams redDotNewLayoutParams = new RelativeLayout.LayoutParams(
							menuListWidth / 5, menuListWidth / 5);

					redDotNewLayoutParams.setMargins(menuListWidth / 9, menuListWidth / 9, 0, 0);
					redDotNew.setLayoutParams(redDotNewLayoutParams);

					bookMarkRelativeLayout.addView(redDotNew);
				}
				break;
			case "Account":
				if (memberBtn == null)
				{
					memberBtn = new Button(NPToolListActivity.this);
				}
				memberBtn.setId(memberBtn.generateViewId());
				memberBtn.setTag(i);
				if (i == 0)
					memberBtn.setBackground(new BitmapDrawable(getResources(), NPPlayGameSDK.npBookMarkDataList.get(i).getBookmarkBitmapPressed())); // 如果
																																												// n
																																												// ==
																																												// 0,
																																												// 讓第一個按鈕亮起來
				else
					memberBtn.setBackground(new BitmapDrawable(getResources(), NPPlayGameSDK.npBookMarkDataList.get(i).getBookmarkBitmapRelease()));

				RelativeLayout.LayoutParams memberButtonLayoutParams = new RelativeLayout.LayoutParams(menuListWidth,
						menuListWidth);
				memberBtn.setLayoutParams(memberButtonLayoutParams);
				memberBtn.setOnClickListener(onClickListener);
				bookMarkRelativeLayout.addView(memberBtn);
				break;
			case "9sCs":
				if (suggestBtn == null)
				{
					suggestBtn = new Button(NPToolListActivity.this);
				}
				suggestBtn.setId(suggestBtn.generateViewId());
				suggestBtn.setTag(i);
				if (i == 0)
					suggestBtn.setBackground(new BitmapDrawable(getResources(), NPPlayGameSDK.npBookMarkDataList.get(i).getBookmarkBitmapPressed())); // 如果
																																												// n
																																												// ==
																																												// 0,
																																												// 讓第一個按鈕亮起來
				else
					suggestBtn.setBackground(new BitmapDrawable(getResources(), NPPlayGameSDK.npBookMarkDataList.get(i).getBookmarkBitmapRelease()));

				RelativeLayout.LayoutParams suggestButtonLayoutParams = new RelativeLayout.LayoutParams(menuListWidth,
						menuListWidth);
				suggestBtn.setLayoutParams(suggestButtonLayoutParams);
				suggestBtn.setOnClickListener(onClickListener);
				bookMarkRelativeLayout.addView(suggestBtn);
				break;
			case "VIP":
				if (NPPlayGameSDK.isVIPPlayer)
				{
					if (vipBtn == null)
					{
						vipBtn = new Button(NPToolListActivity.this);
					}
					vipBtn.setId(vipBtn.generateViewId());
					vipBtn.setTag(i);
					if (i == 0)
						vipBtn.setBackground(new BitmapDrawable(getResources(), NPPlayGameSDK.npBookMarkDataList.get(i).getBookmarkBitmapPressed())); // 如果
																																													// n
																																													// ==
																																													// 0,
																																													// 讓第一個按鈕亮起來
					else
						vipBtn.setBackground(new BitmapDrawable(getResources(), NPPlayGameSDK.npBookMarkDataList.get(i).getBookmarkBitmapRelease()));

					RelativeLayout.LayoutParams vipButtonLayoutParams = new RelativeLayout.LayoutParams(menuListWidth,
							menuListWidth);
					vipBtn.setLayoutParams(vipButtonLayoutParams);
					vipBtn.setOnClickListener(onClickListener);
					bookMarkRelativeLayout.addView(vipBtn);
				}
				break;
			default:
				break;
			}

		}

		// The content frame is added after the menu column, so it sits to the right of the tabs.
		RelativeLayout.LayoutParams contentLayoutParams = new RelativeLayout.LayoutParams(bannerWidth, bannerHeight);
		contentFrameLayout.setLayoutParams(contentLayoutParams);
		baseTwoDialogLayout.addView(contentFrameLayout);

		return baseRelativeLayout;
	}

	/**
	 * Copies the resource configuration's orientation. onCreate reads it to pick the builder and
	 * passes it to the fragments.
	 */
	private void getConfigurationOrientation()
	{
		Configuration configuration = getResources().getConfiguration();
		npToolListOrientation = configuration.orientation;
	}

	/**
	 * The screen counts as portrait only when height exceeds width, so a square screen takes the
	 * landscape branch. countbannerratio always receives the long side first. Each branch fills
	 * every size field, choosing the portrait or landscape keys.
	 */
	private void StartCount()
	{
		// 建立一個螢幕資訊的類別
		DisplayMetrics metrics = new DisplayMetrics();
		// 取得窗口物件
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		if (metrics != null)
		{
			// 螢幕高
			int ScreenHeight = metrics.heightPixels;
			// 螢幕寬
			int ScreenWidth = metrics.widthPixels;

			// In portrait, the strip spans the banner width and the bar takes what remains. For
			// example, a dialog 1200 high, a banner 900 high and a strip 150 high leave a bar of
			// 150.
			if (ScreenHeight > ScreenWidth)
			{
				Bundle b = NPResolutionCounter.countbannerratio("", ScreenHeight, ScreenWidth);
				menuListHeight = b.getInt("titlebutton");
				bannerWidth = b.getInt("bannershortside");
				bannerHeight = b.getInt("bannerlongside");
				menuListWidth = bannerWidth;
				baseDialogWidth = b.getInt("webviewshortport");
				baseDialogHeight = b.getInt("webviewlongport");
				barHeight = baseDialogHeight - bannerHeight - menuListHeight;
				barWidth = baseDialogWidth;
				cancelBtnWidth = b.getInt("cancelbutton");
			}
			else
			{
				// In landscape, the tab column is titlebutton wide and as tall as the banner. The
				// bar is the dialog height minus the banner height, so 700 minus 600 gives 100.
				Bundle b = NPResolutionCounter.countbannerratio("", ScreenWidth, ScreenHeight);
				menuListWidth = b.getInt("titlebutton");
				bannerWidth = b.getInt("bannerlongside");
				bannerHeight = b.getInt("bannershortside");
				menuListHeight = bannerHeight;
				baseDialogWidth = b.getInt("webviewlongland");
				baseDialogHeight = b.getInt("webviewshortland");
				barHeight = baseDialogHeight - bannerHeight;
				barWidth = baseDialogWidth;
				cancelBtnWidth = b.getInt("cancelbutton");
			}
		}

	}

	/**
	 * The old tab's button is released first, because mTabSelect still names the old tab until the
	 * final line. The new button is then pressed and its fragment picked, starting from
	 * bannerFragment as the default. The button index comes from each button's tag, so the bitmaps
	 * always match that button's bookmark.
	 */
	private void changeTab(int tabNew)
	{

		Fragment fragmentNew = bannerFragment;

		switch (mTabSelect)
		{
		case TAB_BANNER:
			bannerBtn.setBackground(new BitmapDrawable(getResources(),
					NPPlayGameSDK.npBookMarkDataList.get((Integer) bannerBtn.getTag()).getBookmarkBitmapRelease()));
			break;

		case TAB_BOARD:
			boardBtn.setBackground(new BitmapDrawable(getResources(),
					NPPlayGameSDK.npBookMarkDataList.get((Integer) boardBtn.getTag()).getBookmarkBitmapRelease()));
			break;

		case TAB_MEMBER:
			memberBtn.setBackground(new BitmapDrawable(getResources(),
					NPPlayGameSDK.npBookMarkDataList.get((Integer) memberBtn.getTag()).getBookmarkBitmapRelease()));
			break;

		case TAB_SUGGEST:
			suggestBtn.setBackground(new BitmapDrawable(getResources(),
					NPPlayGameSDK.npBookMarkDataList.get((Integer) suggestBtn.getTag()).getBookmarkBitmapRelease()));
			break;

		// When VIP was the opening page for a non-VIP player, mTabSelect is TAB_VIP but vipBtn is
		// null, so there is no button to release.
		case TAB_VIP:
			// a non-VIP player opens on a first VIP page that has no button
			if (vipBtn != null)
				vipBtn.setBackground(new BitmapDrawable(getResources(),
						NPPlayGameSDK.npBookMarkDataList.get((Integer) vipBtn.getTag()).getBookmarkBitmapRelease()));
			break;

		default:
			break;
		}

		switch (tabNew)
		{
		case TAB_BANNER:

			bannerBtn.setBackground(new BitmapDrawable(getResources(),
					NPPlayGameSDK.npBookMarkDataList.get((Integer) bannerBtn.getTag()).getBookmarkBitmapPressed()));
			fragmentNew = bannerFragment;

			break;

		case TAB_BOARD:

			boardBtn.setBackground(new BitmapDrawable(getResources(),
					NPPlayGameSDK.npBookMarkDataList.get((Integer) boardBtn.getTag()).getBookmarkBitmapPressed()));
			fragmentNew = boardFragment;

			// Opening the board clears the dot only while it is shown. The server logdate replaces
			// the saved one, so the next check9SGroupMessageTime finds saved greater than or equal
			// to server and shows no dot.
			if (is9SGroupNewMessage == true)
			{
				if (redDotNew != null)
				{
					redDotNew.setVisibility(View.GONE);
					LocalData.clear9SGroupLogdate(NPToolListActivity.this);
					LocalData.save9SGroupLogdate(NPToolListActivity.this, NPPlayGameSDK.boardLogdate.toString());
					Log.d(TAG, "save9SGroupLogdate = " + NPPlayGameSDK.boardLogdate.toString());
					is9SGroupNewMessage = false;
				}
			}

			break;

		case TAB_MEMBER:

			memberBtn.setBackground(new BitmapDrawable(getResources(),
					NPPlayGameSDK.npBookMarkDataList.get((Integer) memberBtn.getTag()).getBookmarkBitmapPressed()));
			fragmentNew = memberFragment;

			break;

		case TAB_SUGGEST:

			suggestBtn.setBackground(new BitmapDrawable(getResources(),
					NPPlayGameSDK.npBookMarkDataList.get((Integer) suggestBtn.getTag()).getBookmarkBitmapPressed()));
			fragmentNew = suggestFragment;

			break;

		case TAB_VIP:

			vipBtn.setBackground(new BitmapDrawable(getResources(),
					NPPlayGameSDK.npBookMarkDataList.get((Integer) vipBtn.getTag()).getBookmarkBitmapPressed()));
			fragmentNew = vipFragment;

			break;
		default:
			break;
		}

		// Tapping the selected tab again detaches and reattaches its fragment, which keeps its
		// view. Banner, board and VIP also reload their page. A different tab replaces the
		// fragment in the frame.
		if (mTabSelect == tabNew)
		{
			// Reselecting the current tab runs detach and attach in one transaction, so the
			// fragment stays in the frame and its view is rebuilt.
			getFragmentManager().beginTransaction().detach(fragmentNew).attach(fragmentNew).commit();
			if (tabNew == TAB_BANNER)
				bannerFragment.refreshPage();
			else if (tabNew == TAB_BOARD)
				boardFragment.refreshPage();
			else if (tabNew == TAB_VIP)
				vipFragment.refreshPage();
		}
		else
		{
			// replace removes whatever fragment the frame holds and adds the new one.
			getFragmentManager().beginTransaction().replace(contentFrameLayout.getId(), fragmentNew).commit();
		}
		// This assignment must come last, because the release step above and the reselect test
		// both need the previous tab.
		mTabSelect = tabNew;

	}

	private View.OnClickListener onClickListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			// Each button got its own generated id, so comparing ids picks the tab. A click from
			// any other view matches nothing and does nothing.
			int id = v.getId();

			// 書籤清單不一定包含所有類型, 未建立的按鈕為 null
			if (bannerBtn != null && id == bannerBtn.getId())
			{
				changeTab(TAB_BANNER);
			}
			else if (boardBtn != null && id == boardBtn.getId())
			{
				changeTab(TAB_BOARD);

			}
			else if (memberBtn != null && id == memberBtn.getId())
			{
				changeTab(TAB_MEMBER);

			}
			else if (suggestBtn != null && id == suggestBtn.getId())
			{
				changeTab(TAB_SUGGEST);

			}
			else if (vipBtn != null && id == vipBtn.getId())
			{
				changeTab(TAB_VIP);

			}

		}
	};

	/**
	 * Dropping the references to fragments, buttons and views after super.onDestroy stops this
	 * instance from holding them.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		Log.d(TAG, "onDestroy()");
		contentFrameLayout = null;
		bannerFragment = null;
		boardFragment = null;
		memberFragment = null;
		suggestFragment = null;
		vipFragment = null;

		redDotNew = null;

		bannerBtn = null;
		boardBtn = null;
		memberBtn = null;
		suggestBtn = null;
		vipBtn = null;
	}

	/**
	 * There are three outcomes. An empty server logdate means no dot. No saved logdate means a
	 * dot. Otherwise both are parsed as ints and compared: a saved 20 against a server 25 gives a
	 * dot, and a saved 25 against a server 25 gives none. Both strings must parse as ints for this
	 * branch.
	 */
	private void check9SGroupMessageTime()
	{

		if (NPPlayGameSDK.boardLogdate.toString().compareTo("") == 0 && NPPlayGameSDK.boardLogdate.length() == 0)
		{
			// NPPlayGameSDK.boardLogdate is empty
			is9SGroupNewMessage = false;
		}
		else if (LocalData.get9SGroupLogdate(NPToolListActivity.this, false).compareTo("") == 0
				&& LocalData.get9SGroupLogdate(NPToolListActivity.this, false).length() == 0)
		{
			// no locally saved 9SGroup logdate yet
			is9SGroupNewMessage = true;
		}
		else
		{
			if (Integer.valueOf(LocalData.get9SGroupLogdate(NPToolListActivity.this, true)) >= Integer
					.valueOf(NPPlayGameSDK.boardLogdate))
			{
				is9SGroupNewMessage = false;
			}
			else
			{
				is9SGroupNewMessage = true;
			}

		}

	}

	/**
	 * Returns null for any other request code. On RESULT_OK it builds a result from the scanner
	 * extras. An absent orientation extra arrives as Integer.MIN_VALUE and becomes null. Any other
	 * result code yields an empty NPQRCodeResult.
	 */
	private NPQRCodeResult parseActivityResult(int requestCode, int resultCode, Intent intent)
	{
		NPQRCodeResult npQRCodeResult = null;
		if (requestCode == NPToolListActivity.TOOLLIST_QRCODE)
		{
			if (resultCode == RESULT_OK)
			{
				String contents = intent.getStringExtra("SCAN_RESULT");
				String format = intent.getStringExtra("SCAN_RESULT_FORMAT");

				// Handle successful scan
				byte[] rawBytes = intent.getByteArrayExtra("SCAN_RESULT_BYTES");
				int intentOrientation = intent.getIntExtra("SCAN_RESULT_ORIENTATION", Integer.MIN_VALUE);
				Integer orientation = (intentOrientation == Integer.MIN_VALUE) ? null : intentOrientation;
				String errorCorrectionLevel = intent.getStringExtra("SCAN_RESULT_ERROR_CORRECTION_LEVEL");
				String imagePath = intent.getStringExtra("SCAN_RESULT_IMAGE_PATH");
				npQRCodeResult = new NPQRCodeResult(contents, format, rawBytes, orientation, errorCorrectionLevel,
						imagePath);
			}
			else
			{
				// Handle cancel
				npQRCodeResult = new NPQRCodeResult();

			}
		}
		return npQRCodeResult;

	}

	/**
	 * Scan results go to memberFragment. This requires an Account bookmark in the list, since
	 * initFragment creates that fragment only for one.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// check if we've got a result for scanning
		Log.d(TAG, "requestCode = " + requestCode + " , resultCode = " + resultCode + " , data = " + data);

		if (requestCode == NPToolListActivity.TOOLLIST_QRCODE)
		{
			NPQRCodeResult npQRCodeResult = parseActivityResult(requestCode, resultCode, data);
			memberFragment.prcessScanningResult(npQRCodeResult);

		}

	}
}
