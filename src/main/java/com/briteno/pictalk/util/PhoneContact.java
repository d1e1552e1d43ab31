/*
 * Plain holder for one phone contact: number, nickname, id, picture id and friend flag.
 */
package com.briteno.pictalk.util;

public class PhoneContact {

	public String phoneNumber = null;
	public String nickName = "";		
	public String id = "";
	public String picuid;
	public boolean isFriend = false;
}
