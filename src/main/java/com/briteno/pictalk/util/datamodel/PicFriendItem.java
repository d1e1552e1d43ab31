/*
 * Plain field holder for one user record, with every field kept as a string, plus a separate
 * isFriend flag that defaults to false.
 */
package com.briteno.pictalk.util.datamodel;

public class PicFriendItem {

	public String email = null;
	public String isblocked = null;
	public String location = null;
	public String created = null;
	public String id = null;
	public String phone = null;
	public String apikey = null;
	public String isalarmoff = null;
	public String username = null;
	public String fbid = null;
	public String prefix = null;

	public boolean isFriend = false;

}
