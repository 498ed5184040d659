package com.aldatia.toollist_three.icon;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Animation;

/**
 * One item of the tool-list menu: its image (a name, a resource id or a drawable), the view that
 * slides out and in, the clickable copy left in place, and their animations.
 */
public class NPToolListItem {

	/**
	 * Fixed at construction. Which of the three image sources is filled in is up to the caller.
	 */
	private final int id;
	private final int imgResourceId;
	private final Drawable imgDrawable;
	private final String imgName;
	/**
	 * Null until setView or setCloneView is called. The item never creates either view itself.
	 */
	private View view;
	private View cloneView;
	private Animation inAnimation;
	private Animation outAnimation;
	private Animation clickAnimation;
	private int finalX;

	public NPToolListItem(int id, int imgResourceId, Drawable imgDrawable, String imgName) {
		this.id = id;
		this.imgResourceId = imgResourceId;
		this.imgDrawable = imgDrawable;
		// A null name is stored as "", so getImgName never returns null.
		this.imgName = imgName == null ? "" : imgName;
	}

	public int getId() {
		return id;
	}

	public int getImgResourceId() {
		return imgResourceId;
	}

	public Drawable getImgDrawable() {
		return imgDrawable;
	}

	public String getImgName() {
		return imgName;
	}

	public View getView() {
		return view;
	}

	public void setView(View view) {
		this.view = view;
	}

	public View getCloneView() {
		return cloneView;
	}

	public void setCloneView(View cloneView) {
		this.cloneView = cloneView;
	}

	public void setInAnimation(Animation inAnimation) {
		this.inAnimation = inAnimation;
	}

	public void setOutAnimation(Animation outAnimation) {
		this.outAnimation = outAnimation;
	}

	public Animation getClickAnimation() {
		return clickAnimation;
	}

	public void setClickAnimation(Animation clickAnimation) {
		this.clickAnimation = clickAnimation;
	}

	public void setFinalX(int finalX) {
		this.finalX = finalX;
	}
}
