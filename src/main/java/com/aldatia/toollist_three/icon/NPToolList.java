/*
 * Shows a draggable floating icon over a game activity as an application panel window, and opens a
 * tool-list or chat activity when the icon is tapped. Start asks the server for the tool-list
 * state and then for its bookmarks, and loads their bitmaps on a background thread. Back on the UI
 * thread it calls setIcon, setFunctionList, setChatBundle and show, in that order. setIcon works
 * out the new-message badge, measures the screen and builds the view tree; show adds that tree to
 * the window manager. A touch listener handles dragging, snapping to the left or right edge, and
 * taps, while a 10-second idle timer fades the icon and slides it half off the edge; the side and
 * Y position are kept in static NPPlayGameSDK fields so a rebuilt icon reappears where it was
 * left.
 */
package com.aldatia.toollist_three.icon;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.aldatia.auth.util.NPUtil;
import com.aldatia.authclient_three.AuthCommandType;
import com.aldatia.authclient_three.AuthHttpClient;
import com.aldatia.authclient_three.LocalData;
import com.aldatia.authclient_three.NPBookMarkData;
import com.aldatia.authclient_three.NPChatChannelData;
import com.aldatia.authclient_three.NPPlayGameSDK;
import com.aldatia.toollist_three.tool.NPBitmapUtils;
import com.aldatia.toollist_three.tool.NPToolUtils;
import com.aldatia.toollist_three.tool.ToolListCommandType;
import com.aldatia.toollist_three.tool.ToolListHttpClient;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NPToolList {
	/**
	 * The one floating button, held in a static field. toolListOnDestory clears it, and the
	 * AlphaToHalf handler skips the fade when it is null.
	 */
	private static ImageButton menu;
	private FrameLayout rootLayout;
	/**
	 * Set in SetUI to 12% of the shorter screen side. It sizes the button, the badge and every
	 * item, and it is also the spacing between items.
	 */
	int iconsize;
	private RelativeLayout BtnMenuLayout;
	private LinearLayout MenuControl;
	/**
	 * Y used when no dragged Y is saved: the caller's value, or NICECOUNT_Y when the caller passes
	 * a negative number.
	 */
	private static int DefaultY = 0;
	CountDownTimer countdown;
	private WindowManager wm;
	private static int heightpixels;
	private static int widthpixels;
	/**
	 * Three quarters of the screen height, set in toolListOnCreate.
	 */
	private static int NICECOUNT_Y = 0;
	private WindowManager.LayoutParams params;
	private Activity mAct;
	private InternalOnClickListener internalOnClickListener;
	private static int shortside;
	private static int longside;
	/**
	 * True once the idle timer has faded the icon and slid it aside; the next touch-up only slides
	 * it back instead of acting as a tap or a snap.
	 */
	private boolean isHide = false;
	private AnimatorSet set = null;
	private ProgressBar progressBarNew = null;
	/**
	 * Set by checkToolListMessageTime; while true the button carries a spinning ProgressBar badge.
	 */
	private boolean isNewMessage = false;
	private Bitmap toollistIcon = null;
	private List<String> toollistFunctionList = null;
	/**
	 * Activity launched on a tap, chosen by setFunctionList; while it is null a tap only clears
	 * the badge.
	 */
	private Class<?> intentClass = null;
	private Bundle npChatBundle = null;
	/**
	 * True when the view tree from an earlier SetUI still exists; SetUI then rebuilds nothing, and
	 * show calls updateViewLayout instead of addView.
	 */
	boolean update = false;

	private static final String TAG = "NPToolList";
	private static boolean isDestory = false;

	/**
	 * Maps the function names the server sends to activity class names, which setFunctionList
	 * loads with Class.forName.
	 */
	private static final Map<String, String> npMapClassPath;

	static {
		final Map<String, String> aMap = new HashMap<String, String>();
		aMap.put("Toollist", "com.aldatia.toollist_three.main.NPToolListActivity");
		aMap.put("Chatroom", "com.aldatia.chat_three.NPChatActivity");
		npMapClassPath = Collections.unmodifiableMap(aMap);
	}

	/**
	 * Caches the screen size in static fields in the current orientation. For example, 1080x1920
	 * gives shortside 1080, longside 1920 and NICECOUNT_Y 1440; the quarter is taken before
	 * multiplying, so a height of 1001 gives 750.
	 */
	private void toolListOnCreate(Context context) {

		wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

		final int[] Rect = getPhoneMetrics(wm);
		widthpixels = Rect[0];
		heightpixels = Rect[1];
		if (widthpixels < heightpixels) {
			shortside = widthpixels;
			longside = heightpixels;
		} else {
			shortside = heightpixels;
			longside = widthpixels;
		}
		NICECOUNT_Y = (heightpixels / 4) * 3;
		DefaultY = NICECOUNT_Y;
	}

	/**
	 * A negative argument means "use the three-quarter default".
	 */
	public void toolListonStart(int nNICECOUNT_Y) {
		Log.e(TAG, "onStartCommand");
		try {
			if (nNICECOUNT_Y < 0)
				DefaultY = NICECOUNT_Y;
			else
				DefaultY = nNICECOUNT_Y;
		} catch (Exception e) {
			DefaultY = NICECOUNT_Y;
		}
		SetUI();
	}

	private void SetUI() {
		// For example, a short side of 1080 gives 129.6, which the cast truncates to 129.
		iconsize = (int) (shortside * 0.12);
		itemDistance = iconsize;
		Log.e(TAG, "onStartCommand");

		// A root layout left from an earlier build switches to update mode. In that mode nothing
		// is rebuilt and params are not recomputed, so show only re-applies the old params.
		if (rootLayout != null) {
			update = true;
		}

		if (!update) {
			Log.i(TAG, "update no");

			// Builds this tree: rootLayout (FrameLayout), then MenuControl (a horizontal row
			// iconsize tall), then BtnMenuLayout (an iconsize square holding the button and
			// optional badge); addItems later appends item views to MenuControl. TouchListen
			// recognises the button by the fixed id 106.
			rootLayout = new FrameLayout(mAct);
			rootLayout.setId(101);
			FrameLayout.LayoutParams rootparams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);
			rootLayout.setLayoutParams(rootparams);
			internalOnClickListener = new InternalOnClickListener(rootLayout);

			MenuControl = null;
			MenuControl = new LinearLayout(mAct);
			LinearLayout.LayoutParams menuparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					iconsize);
			MenuControl.setId(103);

			MenuControl.setLayoutParams(menuparams);
			rootLayout.addView(MenuControl);

			BtnMenuLayout = null;
			BtnMenuLayout = new RelativeLayout(mAct);
			RelativeLayout.LayoutParams BtnMenu_params = new RelativeLayout.LayoutParams(iconsize, iconsize);
			BtnMenuLayout.setLayoutParams(BtnMenu_params);

			BtnMenuLayout.setId(105);
			MenuControl.addView(BtnMenuLayout);

			menu = null;
			menu = new ImageButton(mAct);
			menu.setBackground(new BitmapDrawable(mAct.getResources(), toollistIcon));

			LinearLayout.LayoutParams menu_params = new LinearLayout.LayoutParams(iconsize, iconsize);

			menu.setScaleType(ImageView.ScaleType.FIT_XY);
			menu.setLayoutParams(menu_params);
			menu.setOnTouchListener(TouchListen);
			menu.setId(106);
			BtnMenuLayout.addView(menu);

			// The badge is an indeterminate ProgressBar stacked over the button inside the
			// RelativeLayout. At build time it always uses the "progress_new_r" drawable.
			if (isNewMessage) {
				progressBarNew = null;
				progressBarNew = new ProgressBar(mAct);
				progressBarNew.generateViewId();
				LinearLayout.LayoutParams progressBarNewParams = new LinearLayout.LayoutParams(iconsize, iconsize);

				menu.setScaleType(ImageView.ScaleType.FIT_XY);
				progressBarNew.setLayoutParams(progressBarNewParams);

				progressBarNew.setIndeterminateDrawable(
						mAct.getResources().getDrawable(NPToolUtils.getIDFromDrawable(mAct, "progress_new_r")));
				BtnMenuLayout.addView(progressBarNew);
			}

			/**
			 * Start param setting
			 */
			SetMenuToHalfAlpha();

			// Window params: not focusable and not touch-modal, so touches outside the icon still
			// reach the game. WRAP_CONTENT sizes the window to the icon row, and top-left gravity
			// makes x and y offsets from the screen's top-left corner. The idle fade timer has
			// already been started just above.
			params = new WindowManager.LayoutParams();
			params.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
			params.format = PixelFormat.RGBA_8888;
			params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
					| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

			params.width = FrameLayout.LayoutParams.WRAP_CONTENT;
			params.height = FrameLayout.LayoutParams.WRAP_CONTENT;
			params.gravity = Gravity.TOP | Gravity.LEFT;

			// A non-zero position means the right edge: with width 1080 and iconsize 129, x
			// becomes 951. Position 0 leaves x at its default of 0.
			if (NPPlayGameSDK.toollistPosition != 0) {
				params.x = widthpixels - iconsize;
			}
			// A Y saved from an earlier drag takes precedence. DefaultY is used while none is
			// saved (0).
			if (NPPlayGameSDK.toollistYaxis == 0) {
				params.y = DefaultY;
			} else {
				params.y = NPPlayGameSDK.toollistYaxis;
			}
		}
	}

	public void refreshNewIcon() {
	}

	/**
	 * <p>
	 * NPToolList setIcon.
	 * </p>
	 * param mAct.
	 * 
	 * @param toollistIcon
	 *            the toollistIcon to set
	 * @param nNICECOUNT_Y
	 *            int.
	 */
	public void setIcon(Activity mAct, final Bitmap toollistIcon, int nNICECOUNT_Y) {
		// Order matters. mAct must be set before checkToolListMessageTime reads LocalData.
		// toolListOnCreate must fill shortside and NICECOUNT_Y before toolListonStart runs SetUI,
		// and the icon bitmap must be stored before SetUI draws it.
		this.mAct = mAct;
		checkToolListMessageTime();
		toolListOnCreate(mAct);
		this.toollistIcon = toollistIcon;
		toolListonStart(nNICECOUNT_Y);
	}

	/**
	 * <p>
	 * Setting ChatBundle.
	 * </p>
	 *
	 * @param bundle
	 *            the bundle to set.
	 */
	public void setChatBundle(Bundle bundle) {
		// A null bundle is ignored and the previous bundle is kept.
		if (bundle != null) {
			npChatBundle = bundle;
		}
	}

	/**
	 * <p>
	 * Setting FunctionList.
	 * </p>
	 *
	 * @param aFunctionList
	 *            the aFunctionList to set.
	 */
	@SuppressWarnings("rawtypes")
	public void setFunctionList(List aFunctionList) {
		// A null list selects the default tool-list activity, and an empty list changes nothing. A
		// single name selects the activity whose map key equals it, so ["Chatroom"] selects the
		// chat activity and an unknown name leaves intentClass as it was. Longer lists are only
		// stored. A class that fails to load is logged, and intentClass is left unchanged.
		try {
			if (aFunctionList == null) {
				intentClass = Class.forName(npMapClassPath.get("Toollist"));
			} else if (aFunctionList.size() == 0) {
				Log.d(TAG, "Toollist function not set");
			} else if (aFunctionList.size() == 1) {
				for (Object key : npMapClassPath.keySet()) {
					if (aFunctionList.get(0).equals(key))
						intentClass = Class.forName(npMapClassPath.get(key));
				}
			} else if (aFunctionList.size() > 1) {
				toollistFunctionList = aFunctionList;
			}
		} catch (Exception e) {
			Log.d(TAG, "NPToolList " + e.toString());
		}
	}

	/**
	 * Any exception from the window manager is logged and swallowed, so the icon just does not
	 * appear.
	 */
	public void show() {
		try {
			if (update) {
				wm.updateViewLayout(rootLayout, params);
			} else {
				wm.addView(rootLayout, params);
			}
		} catch (Exception e) {
			Log.d(TAG, e.toString());
		}
	}

	/**
	 * Arms a 10-second countdown whose one-second ticks do nothing; when it finishes it posts a
	 * message to AlphaToHalf. If the timer already exists, cancel then start resets it to the full
	 * 10 seconds.
	 */
	private void SetMenuToHalfAlpha() {
		if (countdown == null) {
			countdown = new CountDownTimer(10000, 1000) {
				public void onTick(long millisUntilFinished) {

				}

				public void onFinish() {
					AlphaToHalf.sendEmptyMessage(1);

				}
			};
			countdown.start();
		} else {
			countdown.cancel();
			countdown.start();
		}
	}

	/**
	 * Runs on the thread that built this object, which is the UI thread on the Start path. It
	 * fades the button and badge to half opacity, marks the icon hidden and slides it aside.
	 */
	private Handler AlphaToHalf = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (menu != null) {
				isHide = true;
				menu.setAlpha(0.5f);
				if (isNewMessage && progressBarNew != null) {
					progressBarNew.setAlpha(0.5f);
				}
				move();
			}
		}
	};

	/**
	 * Slides the row half a button width toward the nearer edge over 300 ms, using params.x
	 * against half the screen width. For example, with x=0 and a width of 129 it moves to -64
	 * because of integer division; on the right half it moves to +64.
	 */
	private void move() {
		int w = widthpixels / 2;
		if (params.x < w) {
			set = null;
			set = new AnimatorSet();
			ObjectAnimator oa = ObjectAnimator.ofFloat(MenuControl, "translationX", 0,
					(0 - BtnMenuLayout.getWidth() / 2));
			oa.setDuration(300);
			set.play(oa);
			set.start();
		} else {
			set = null;
			set = new AnimatorSet();
			ObjectAnimator oa = ObjectAnimator.ofFloat(MenuControl, "translationX", 0,
					(BtnMenuLayout.getWidth() / 2 + 0));
			oa.setDuration(300);
			set.play(oa);
			set.start();
		}
	}

	/**
	 * isShown is true only while the root and all its ancestors are attached and visible.
	 */
	public boolean isShowing() {
		if (rootLayout != null) {
			return rootLayout.isShown();
		} else {
			return false;
		}
	}

	/**
	 * Undoes move over 100 ms, picking the side with the same test. params.x cannot change while
	 * the icon is hidden, because ACTION_MOVE is ignored then, so the direction matches the
	 * earlier slide.
	 */
	private void moveBack() {
		int w = widthpixels / 2;
		if (params.x < w) {
			set = null;
			set = new AnimatorSet();
			ObjectAnimator oa = ObjectAnimator.ofFloat(MenuControl, "translationX", (0 - BtnMenuLayout.getWidth() / 2),
					0);
			oa.setDuration(100);
			set.play(oa);
			set.start();
		} else {
			set = null;
			set = new AnimatorSet();
			ObjectAnimator oa = ObjectAnimator.ofFloat(MenuControl, "translationX", (BtnMenuLayout.getWidth() / 2 + 0),
					0);
			oa.setDuration(100);
			set.play(oa);
			set.start();

		}
	}

	@SuppressLint("ClickableViewAccessibility")
	private View.OnTouchListener TouchListen = new View.OnTouchListener() {
		// These fields persist between events of one gesture. ACTION_DOWN records the raw pointer
		// position and the window position, and ACTION_MOVE offsets from both.
		int lastX, lastY;
		int paramX, paramY;
		boolean usedup = false;
		boolean moveing = false;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Only the floating button, id 106, is handled here.
			if (v.getId() == 106) {// menu control
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					BtnMenuLayout.isFocusableInTouchMode();
					lastX = (int) event.getRawX();
					lastY = (int) event.getRawY();
					paramX = params.x;
					paramY = params.y;
					// Restores full opacity and stops the idle timer so the icon cannot fade
					// mid-gesture; ACTION_UP restarts it.
					menu.setAlpha(1.0f);
					if (isNewMessage && progressBarNew != null) {
						progressBarNew.setAlpha(1.0f);
					}
					if (countdown != null) {
						countdown.cancel();
					}
					break;

				case MotionEvent.ACTION_UP:
					// ACTION_UP checks these cases in order. A hidden icon only slides back. A
					// movement under 15 px on both axes counts as a tap. Anything else snaps to
					// the edge nearer to params.x.
					int w = widthpixels / 2;

					if (isHide) {
						isHide = false;
						moveBack();
					} else if ((Math.abs(lastX - event.getRawX()) < 15.0f)
							&& (Math.abs(lastY - event.getRawY()) < 15.0f)) {// 判断是否发生拖动

						// A tap removes the badge for good on this instance. It then launches
						// intentClass with the chat extras and the custom transition animations,
						// and saves the server's board date as the last one seen.
						if (isNewMessage) {
							BtnMenuLayout.removeView(progressBarNew);
							progressBarNew = null;
							isNewMessage = false;
						}
						if (intentClass != null) {
							Intent intent = new Intent(mAct, intentClass);
							if (npChatBundle != null) {
								intent.putExtras(npChatBundle);
							}
							mAct.startActivity(intent);
							mAct.overridePendingTransition(NPUtil.getIDFromAnim(mAct, "anim_enter"),
									NPUtil.getIDFromAnim(mAct, "anim_out"));
							// The stored date is cleared before the new one is saved.
							LocalData.clearToollistLogdate(mAct);
							LocalData.saveToollistLogdate(mAct, NPPlayGameSDK.boardLogdate.toString());

						}
					} else if (params.x < w) {
						// Left snap: x becomes 0, and position 0 is recorded so a rebuilt icon
						// starts on the left.
						NPPlayGameSDK.toollistPosition = 0;
						params.x = 0;

						wm.updateViewLayout(rootLayout, params);

						// The badge is rebuilt rather than moved. A left snap uses
						// "progress_new_r" and a right snap uses "progress_new_l".
						if (isNewMessage && progressBarNew != null) {
							BtnMenuLayout.removeView(progressBarNew);
							progressBarNew = null;
							progressBarNew = new ProgressBar(mAct);
							progressBarNew.generateViewId();
							LinearLayout.LayoutParams progressBarNewParams = new LinearLayout.LayoutParams(iconsize,
									iconsize);

							menu.setScaleType(ImageView.ScaleType.FIT_XY);
							progressBarNew.setLayoutParams(progressBarNewParams);

							progressBarNew.setIndeterminateDrawable(mAct.getResources()
									.getDrawable(NPToolUtils.getIDFromDrawable(mAct, "progress_new_r")));
							BtnMenuLayout.addView(progressBarNew);
						}
					} else {
						// Right snap uses the measured width of the button layout: a screen width
						// of 1080 and a width of 129 give x=951. Position 1 is recorded so a
						// rebuild places the icon on the right.
						NPPlayGameSDK.toollistPosition = 1;
						params.x = widthpixels - BtnMenuLayout.getWidth();

						wm.updateViewLayout(rootLayout, params);

						if (isNewMessage && progressBarNew != null) {
							BtnMenuLayout.removeView(progressBarNew);
							progressBarNew = null;
							progressBarNew = new ProgressBar(mAct);
							progressBarNew.generateViewId();

							LinearLayout.LayoutParams progressBarNewParams = new LinearLayout.LayoutParams(iconsize,
									iconsize);
							menu.setScaleType(ImageView.ScaleType.FIT_XY);
							progressBarNew.setLayoutParams(progressBarNewParams);

							progressBarNew.setIndeterminateDrawable(mAct.getResources()
									.getDrawable(NPToolUtils.getIDFromDrawable(mAct, "progress_new_l")));
							BtnMenuLayout.addView(progressBarNew);
						} // if
					}
					// Every touch-up path restarts the full 10-second fade.
					SetMenuToHalfAlpha();

					break;
				case MotionEvent.ACTION_MOVE:
					// Dragging is ignored while hidden. The new position is the window position at
					// DOWN plus the raw pointer delta: DOWN at (500,800) with window (0,1440),
					// then a move to (530,760), gives (30,1400). The Y is saved so SetUI can
					// restore it.
					if (!isHide) {
						int distanceX = (int) event.getRawX() - lastX; // 移動的距離
						int distanceY = (int) event.getRawY() - lastY; // 移動的距離
						Log.d(TAG, "dx = " + distanceX);
						Log.d(TAG, "dy = " + distanceY);
						// 修改ACTION_DOWN初始化的偏移量

						params.x = paramX + distanceX;
						params.y = paramY + distanceY;
						Log.d(TAG, "params.x = " + params.x);
						Log.d(TAG, "params.y = " + params.y);
						NPPlayGameSDK.toollistYaxis = params.y;
						if (rootLayout != null) {
							wm.updateViewLayout(rootLayout, params);
						}
					}
					break;
				}

				// Returning false lets the button's own touch handling also receive each event.
				return false;
			} // if 106

			return false;
		}

	};

	/**
	 * Removes the window view and resets root, update and button, so the next SetUI builds a fresh
	 * tree and show uses addView again. It also cancels the idle timer.
	 */
	public void toolListOnDestory() {
		if (rootLayout != null) {
			wm.removeView(rootLayout);
		}
		rootLayout = null;
		update = false;
		menu = null;
		if (countdown != null) {
			countdown.cancel();
		}
		isDestory = true;
	}

	/**
	 * Returns {width, height} in pixels of the default display in its current orientation.
	 */
	private int[] getPhoneMetrics(WindowManager wm) {
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		int widthpixels = metrics.widthPixels;
		int heightpixels = metrics.heightPixels;
		int[] Square = { widthpixels, heightpixels };
		return Square;
	}

	/**
	 * Decides whether the badge is shown. An empty server board date means no badge, and an empty
	 * stored date means a badge. Otherwise both are compared as integers and the badge shows only
	 * when the stored one is smaller: stored 100 with server 120 shows it, stored 120 with server
	 * 120 does not. Non-numeric text makes Integer.parseInt throw NumberFormatException, which is
	 * not caught here.
	 */
	private void checkToolListMessageTime() {

		if (NPPlayGameSDK.boardLogdate.toString().compareTo("") == 0 && NPPlayGameSDK.boardLogdate.length() == 0) {

			isNewMessage = false;
		} else if (LocalData.getToollistLogdate(mAct, false).compareTo("") != 0
				&& LocalData.getToollistLogdate(mAct, false).length() != 0) {
			Log.d("abc",
					"LocalData.getToollistLogdate = " + Integer.parseInt(LocalData.getToollistLogdate(mAct, true)));
			Log.d("abc", "boardLogdate = " + Integer.parseInt(NPPlayGameSDK.boardLogdate));
			if (Integer.parseInt(LocalData.getToollistLogdate(mAct, true)) >= Integer
					.parseInt(NPPlayGameSDK.boardLogdate)) {

				isNewMessage = false;
			} else {

				isNewMessage = true;
			}
		} else {

			isNewMessage = true;
		}

	}

	private boolean rotated = false;
	private AtomicBoolean plusAnimationActive = new AtomicBoolean(false);
	/**
	 * Duration in milliseconds passed to each item's in and out animations.
	 */
	private int expandDuration = 400;
	private List<NPToolListItem> menuItems = new ArrayList<NPToolListItem>();
	/**
	 * Static map from both the animated view and the clone of each item to that item; the
	 * animation and click listeners look items up here. Entries are only ever added.
	 */
	private static Map<View, NPToolListItem> viewToItemMap = new HashMap<View, NPToolListItem>();
	private static boolean closeItemsOnClick = true;
	/**
	 * Overwritten with iconsize by each SetUI.
	 */
	private int itemDistance = 200;

	/**
	 * Needs setIcon first, since it uses mAct, rootLayout, MenuControl, the click listener and
	 * iconsize. For each item it inflates two views from "np_toollist_item": an animated view and
	 * a clickable clone placed by its left margin. Both start GONE. With 3 items and iconsize 129
	 * the offsets are 129, 258 and 387.
	 */
	public void addItems(List<NPToolListItem> items) {

		menuItems = items;
		int n = menuItems.size();
		int[] degrees = getDegrees(n, itemDistance);
		int index = 0;

		for (NPToolListItem menuItem : menuItems) {
			final int finalX = degrees[index];

			ImageView itemView = (ImageView) LayoutInflater.from(mAct).inflate(
					mAct.getResources().getIdentifier("np_toollist_item", "layout", mAct.getPackageName()), rootLayout,
					false);
			itemView.setLayoutParams(new LinearLayout.LayoutParams(iconsize, iconsize));
			ImageView cloneView = (ImageView) LayoutInflater.from(mAct).inflate(
					mAct.getResources().getIdentifier("np_toollist_item", "layout", mAct.getPackageName()), rootLayout,
					false);
			cloneView.setLayoutParams(new LinearLayout.LayoutParams(iconsize, iconsize));
			itemView.setTag(menuItem.getId());

			cloneView.setVisibility(View.GONE);
			itemView.setVisibility(View.GONE);

			cloneView.setOnClickListener(internalOnClickListener);
			cloneView.setTag(menuItem.getId());

			LinearLayout.LayoutParams layoutParams = getLayoutParams(cloneView);
			layoutParams.leftMargin = Math.abs(finalX);
			cloneView.setLayoutParams(layoutParams);

			// With an empty image name, a positive resource id is used, otherwise the drawable,
			// otherwise no image. Any non-empty name always shows the "button_banana_close"
			// drawable.
			if (menuItem.getImgName().equalsIgnoreCase("")) {

				if (menuItem.getImgResourceId() > 0) {
					itemView.setImageResource(menuItem.getImgResourceId());
					cloneView.setImageResource(menuItem.getImgResourceId());
				} else if (menuItem.getImgDrawable() != null) {
					itemView.setImageDrawable(menuItem.getImgDrawable());
					cloneView.setImageDrawable(menuItem.getImgDrawable());
				}

			} else {
				itemView.setImageDrawable(
						mAct.getResources().getDrawable(NPUtil.getIDFromDrawable(mAct, "button_banana_close")));
				cloneView.setImageDrawable(
						mAct.getResources().getDrawable(NPUtil.getIDFromDrawable(mAct, "button_banana_close")));
			}

			Log.d("DEMO2", "finalX = " + finalX);
			Animation itemOut = NPAnimationCreator.createItemOutAnimation(mAct, index, expandDuration, finalX, 0);
			Animation itemIn = NPAnimationCreator.createItemInAnimation(mAct, index, expandDuration, finalX, 0);
			Animation itemClick = NPAnimationCreator.createItemClickAnimation(mAct);

			menuItem.setView(itemView);
			menuItem.setCloneView(cloneView);
			menuItem.setInAnimation(itemIn);
			menuItem.setOutAnimation(itemOut);
			menuItem.setClickAnimation(itemClick);
			menuItem.setFinalX(finalX);

			// Both listeners are keyed by the animated view. They look it up in viewToItemMap only
			// when an animation runs, after the put calls below have been made.
			itemIn.setAnimationListener(new NPAnimationListener(itemView, true, viewToItemMap));
			itemOut.setAnimationListener(new NPAnimationListener(itemView, false, viewToItemMap));
			itemClick.setAnimationListener(new NPItemClickAnimationListener(MenuControl, menuItem.getId()));

			// The animated view and then the clone follow BtnMenuLayout in the row, in item order.
			MenuControl.addView(itemView);
			MenuControl.addView(cloneView);

			viewToItemMap.put(itemView, menuItem);
			viewToItemMap.put(cloneView, menuItem);
			index++;
		}

	}

	/**
	 * Holds the menu row weakly and the item id; none of its callbacks takes any action.
	 */
	private static class NPItemClickAnimationListener implements Animation.AnimationListener {

		private int tag;
		private WeakReference<LinearLayout> menuRef;

		public NPItemClickAnimationListener(LinearLayout menu, int tag) {
			menuRef = new WeakReference<LinearLayout>(menu);
			this.tag = tag;
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
		}

	}

	/**
	 * Swaps visibility between an item's animated view and its clone. Both kinds of animation show
	 * the animated view while running. At the end an in-animation hides both views, while an
	 * out-animation leaves only the clone visible to receive clicks. The view is held weakly and
	 * skipped once it has been collected.
	 */
	private static class NPAnimationListener implements Animation.AnimationListener {

		private WeakReference<View> viewRef;
		private boolean isInAnimation;
		private Map<View, NPToolListItem> viewToItemMap;

		public NPAnimationListener(View view, boolean isInAnimation, Map<View, NPToolListItem> viewToItemMap) {
			viewRef = new WeakReference<View>(view);
			this.isInAnimation = isInAnimation;
			this.viewToItemMap = viewToItemMap;
		}

		@Override
		public void onAnimationStart(Animation animation) {
			if (viewRef != null) {
				View view = viewRef.get();
				if (view != null) {
					NPToolListItem menuItem = viewToItemMap.get(view);
					if (isInAnimation) {
						menuItem.getView().setVisibility(View.VISIBLE);
						menuItem.getCloneView().setVisibility(View.GONE);
					} else {
						menuItem.getCloneView().setVisibility(View.GONE);
						menuItem.getView().setVisibility(View.VISIBLE);
					}
				}
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			if (viewRef != null) {
				View view = viewRef.get();
				if (view != null) {
					NPToolListItem menuItem = viewToItemMap.get(view);
					if (isInAnimation) {
						menuItem.getView().setVisibility(View.GONE);
						menuItem.getCloneView().setVisibility(View.GONE);
					} else {
						menuItem.getCloneView().setVisibility(View.VISIBLE);
						menuItem.getView().setVisibility(View.GONE);
					}
				}
			}
		}

	}

	/**
	 * Handles clicks on item clones by playing that item's click animation, but only while the
	 * weakly held root layout still exists.
	 */
	private static class InternalOnClickListener implements View.OnClickListener {

		private WeakReference<FrameLayout> menuRef;

		public InternalOnClickListener(FrameLayout menu) {
			menuRef = new WeakReference<FrameLayout>(menu);
		}

		@Override
		public void onClick(View v) {
			Log.d("DEMO2", "click item");
			// there should be a check here, if the user clicked on a menu item
			// view (and not somewhere else on the screen)

			FrameLayout menu = menuRef.get();
			if (menu != null) {
				NPToolListItem menuItem = viewToItemMap.get(v);
				v.startAnimation(menuItem.getClickAnimation());
			}
		}

	}

	/**
	 * Get distances for menu items
	 * 
	 * @param n
	 *            numbers
	 * @param aDistance
	 *            between items
	 * @return x offsets according to buttons' index
	 */
	private int[] getDegrees(int n, int aDistance) {
		// Offsets grow linearly: n=3 with a distance of 129 gives 129, 258 and 387; n=0 gives an
		// empty array.
		int[] x = new int[n];
		for (int i = 0; i < n; i++) {
			x[i] = (i + 1) * aDistance;
		}
		return x;
	}

	/**
	 * The cast needs the view to already carry LinearLayout.LayoutParams, which addItems sets just
	 * before calling it.
	 */
	private static LinearLayout.LayoutParams getLayoutParams(View view) {
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
		return layoutParams;
	}

	/**
	 * Callback for getWebAccountLogin, carrying a result code, a message and extras.
	 */
	public interface onToolListListener {
		void onEvent(int code, String message, Bundle extras);
	}

	/** the icon over the game, set up again by each Start */
	private static NPToolList npToolList = null;

	/**
	 * Shows the tool-list icon over the game when the tool-list server has it on: the state, then
	 * the bookmarks (tabs, images, board date) and the player's VIP qualification.
	 */
	public static void Start(final Activity act, String appid, String appkey, final String serverID, final String roleID,
			int position, final int nNICECOUNT_Y) {
		// Stores the app credentials and the role data in static fields before any request is
		// made.
		AuthHttpClient.AppID = appid;
		AuthHttpClient.AppKey = appkey;
		NPPlayGameSDK.toollistServerID = serverID;
		NPPlayGameSDK.toollistRoleID = roleID;
		NPPlayGameSDK.toollistPosition = position;
		final AuthHttpClient client = new AuthHttpClient(act);
		client.setToolListHttpListener(new AuthHttpClient.OnToolListHttpListener() {
			private JSONArray functions;
			private Bundle chatBundle;

			@Override
			public void onEvent(int code, String message, String data, int type) {
				try {
					// A failed answer is only logged, and no icon is shown.
					if (code != 1) {
						Log.d(TAG, "Start " + type + " : " + code + " " + message);
					} else if (type == AuthCommandType.GetToolListState.getIntValue()) {
						JSONObject state = new JSONObject(data);
						functions = state.getJSONArray("FunctionList");
						chatBundle = chatBundleOf(state.optJSONObject("ChatRoom"), serverID, roleID);
						// Bookmarks are requested only when the tool list is switched on (1);
						// otherwise nothing more happens.
						if (state.getInt("ToolListState") == 1) {
							client.queryToolListBookMark();
						}
					} else {
						showToolList(act, new JSONObject(data), functions, chatBundle, nNICECOUNT_Y);
					}
				} catch (JSONException e) {
					Log.d(TAG, "Start " + e);
				}
			}
		});
		client.queryToolListState();
	}

	/** The chat room's extras, from the state answer's ChatRoom; null when it has none. */
	private static Bundle chatBundleOf(JSONObject chat, String serverID, String roleID) throws JSONException {
		// Only the first three channels are used, so four channels fill First, Second and Third
		// and one channel fills only First. A missing required key throws to the caller.
		if (chat == null) {
			return null;
		}
		Bundle b = new Bundle();
		b.putString("ChatBarTitle", chat.getString("ChatBarTitle"));
		b.putBoolean("ShowChatBarInfo", chat.getBoolean("ShowChatBarInfo"));
		b.putInt("DisplayMessageCount", chat.getInt("DisplayMessageCount"));
		b.putString("RoleName", roleID);
		b.putString("ServerID", serverID);
		String[] keys = { "FirstChannelData", "SecondChannelData", "ThirdChannelData" };
		JSONArray channels = chat.getJSONArray("Channels");
		for (int i = 0; i < channels.length() && i < keys.length; i++) {
			JSONObject c = channels.getJSONObject(i);
			b.putSerializable(keys[i], new NPChatChannelData(c.getString("Name"), c.getString("BranchName"),
					c.getString("BranchTag"), c.getString("Icon"), c.getString("IconPress")));
		}
		return b;
	}

	private static void showToolList(final Activity act, final JSONObject bookmarks, final JSONArray functions,
			final Bundle chatBundle, final int nNICECOUNT_Y) {
		// The VIP query runs on its own and only sets NPPlayGameSDK.isVIPPlayer; nothing waits for
		// it. The bitmaps are fetched on a separate thread so the UI thread is not blocked.
		ToolListHttpClient vip = new ToolListHttpClient(act);
		vip.setToolVIPHttpListener(new ToolListHttpClient.OnToolVIPListener() {
			@Override
			public void onEvent(int code, String data, String postData, int type) {
				NPPlayGameSDK.isVIPPlayer = code == 1;
			}
		});
		vip.getVIPMemberQualifications();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					NPBitmapUtils bitmapUtils = new NPBitmapUtils(act);
					final List<NPBookMarkData> list = new ArrayList<NPBookMarkData>();
					JSONArray array = bookmarks.getJSONArray("Bookmarks");
					for (int i = 0; i < array.length(); i++) {
						JSONObject mark = array.getJSONObject(i);
						list.add(new NPBookMarkData(mark.getString("Type"), mark.getString("Title"),
								bitmapUtils.getBitmap(mark.getString("Pressed")), bitmapUtils.getBitmap(mark.getString("Release"))));
					}
					final Bitmap icon = bitmapUtils.getBitmap(bookmarks.getString("IconUrl"));
					final List<String> functionList = new ArrayList<String>();
					for (int i = 0; i < functions.length(); i++) {
						functionList.add(functions.getString(i));
					}
					act.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							NPPlayGameSDK.npBookMarkDataList = list;
							// The board date must be published before setIcon, because
							// checkToolListMessageTime reads it.
							NPPlayGameSDK.boardLogdate = bookmarks.optString("BoardLogdate");
							// An existing instance is torn down first, so setIcon builds a fresh
							// tree and show adds it instead of updating a removed view.
							if (npToolList != null) {
								npToolList.toolListOnDestory();
							} else {
								npToolList = new NPToolList();
							}
							npToolList.setIcon(act, icon, nNICECOUNT_Y);
							npToolList.setFunctionList(functionList);
							npToolList.setChatBundle(chatBundle);
							npToolList.show();
						}
					});
				} catch (JSONException e) {
					Log.d(TAG, "showToolList " + e);
				}
			}
		}).start();
	}

	/**
	 * The web account and password of the signed-in player (1 with Account and Password), once the
	 * tool-list server answers for the account page; -11 when no Google account is bound, -1 when
	 * the server refuses.
	 */
	public void getWebAccountLogin(final Activity act, String appid, String appkey, final onToolListListener listener) {
		AuthHttpClient.AppID = appid;
		AuthHttpClient.AppKey = appkey;
		// With no stored OpenID the call ends right away with -11 and empty extras, without any
		// request.
		if (LocalData.getOpenID(act, false).length() == 0) {
			listener.onEvent(-11, "Google account not bound", new Bundle());
			return;
		}
		ToolListHttpClient.OnMemberHttpListener answer = new ToolListHttpClient.OnMemberHttpListener() {
			@Override
			public void onEvent(int code, String data, String postData, int type) {
				Bundle extras = new Bundle();
				// The account and password come from local storage, not from the response. Every
				// non-1 code is reported as -1, with the raw data as the message.
				if (code == 1) {
					extras.putString(AldaTiaToolKeys.Account.toString(), LocalData.getAccount(act, false));
					extras.putString(AldaTiaToolKeys.Password.toString(), LocalData.getPassword(act, false));
				}
				listener.onEvent(code == 1 ? 1 : -1, data, extras);
			}
		};
		ToolListHttpClient client = new ToolListHttpClient(act);
		client.setMemberHttpListener(answer);
		client.toolListHttpConnection(act, ToolListCommandType.GetMemberListItemTitle, -1, "");
	}

}
