package com.aldatia.toollist_three.icon;

/**
 * Keys of the extras that the tool list hands back.
 */
public enum AldaTiaToolKeys {
	/**
	 * The constants carry no value of their own, and reordering them changes their ordinal().
	 */
	Account,
	Password
}
