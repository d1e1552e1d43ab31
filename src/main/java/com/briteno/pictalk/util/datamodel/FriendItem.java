/*
 * Friend row data: names, location, and the letter and header flag for sectioned display.
 */
package com.briteno.pictalk.util.datamodel;

public class FriendItem {

	public String nickName = null;
	public String userName = null;
	public String location = null;

	public char firstChar;
	public boolean showItemHeader;
}
