/*
 * Builds an AlertDialog around a five-star RatingBar and sends each of its three exits (Rate,
 * Later, cancel) to the one listener set beforehand. The listener must be set before the dialog is
 * shown; the ids given to the constructor only go into the rating message.
 */
package com.aldatia.niceplayfivestarrate;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.RatingBar;

/**
 * The five-star rating dialog. Rating reports code 1 with the stars chosen; closing it reports
 * code 0 with no stars.
 */
public class NPRateBuilder {

	public interface OnFiveStarDialogListener {
		void onEvent(int Code, int Select, String Message);
	}

	private final Activity act;
	private final String appid;
	private final String serverID;
	private final String roleID;
	private OnFiveStarDialogListener listener;

	public NPRateBuilder(Activity act, int orientation, String appid, String serverID, String roleID) {
		this.act = act;
		this.appid = appid;
		this.serverID = serverID;
		this.roleID = roleID;
	}

	/**
	 * Returns this so the setter can be chained before create().
	 */
	public NPRateBuilder setFiveStarDialogListener(OnFiveStarDialogListener listener) {
		this.listener = listener;
		return this;
	}

	public Dialog create() {
		final RatingBar stars = new RatingBar(act);
		stars.setNumStars(5);
		// Step 1 keeps the rating on whole stars, so the int cast below loses nothing; with no
		// touch the rating stays 0.
		stars.setStepSize(1);
		// a RatingBar as wide as the dialog would draw stars past the fifth, so it keeps its own width
		FrameLayout frame = new FrameLayout(act);
		frame.addView(stars, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		return new AlertDialog.Builder(act).setTitle("Rate this game").setView(frame)
				.setPositiveButton("Rate", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// A rating of 4.0 gives 4, reported as code 1 with the message starting
						// "Rated 4 stars".
						int selection = (int) stars.getRating();
						listener.onEvent(1, selection, "Rated " + selection + " stars (app " + appid + ", server "
								+ serverID + ", role " + roleID + ")");
					}
				})
				.setNegativeButton("Later", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.onEvent(0, 0, "Closed");
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Back or a touch outside the dialog is reported the same as Later, so the
						// listener sees code 0 either way.
						listener.onEvent(0, 0, "Closed");
					}
				})
				.create();
	}
}
