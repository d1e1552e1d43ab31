/*
 * Plain holder for one picture: ids, creation time, URL, coordinates, pin state, receiver, sender
 * name and unread count.
 */
package com.briteno.pictalk.util.datamodel;

public class PictureItem {

	public String pid;
	public String uid;
	public String created;
	public String photoUrl;
	public String lname;
	public double lat;
	public double lng;
	public boolean isPinned;
	public int receiver;
	public String username;
	public int unreadcnt;
	public String distance;
}
