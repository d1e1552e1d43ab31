package com.briteno.pictalk.ui;

/**
 * Add Friends → Facebook: the list of FindFBFriendActivity, without the sign-up steps.
 */
public class InviteFBFriendsActivity extends FindFBFriendActivity {

	@Override
	protected boolean isSignUpStep() {
		return false;
	}
}
