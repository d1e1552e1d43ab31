/*
 * Shows a screen offering three ways to add friends, and starts the activity that handles
 * whichever row the user taps. onCreate sets up the action bar with an Up button, dims the
 * background image, and registers this activity as the click listener for all three rows. onClick
 * routes each tap by view id to a helper that starts the matching activity with a plain explicit
 * Intent. Pressing Up closes the screen.
 */
package com.briteno.pictalk.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import com.actionbarsherlock.view.MenuItem;
import com.briteno.pictalk.R;

public class AddFriendsActivity extends BaseActivity implements View.OnClickListener {
    View        layoutAddByUsername;
    View        layoutAddContact;
    View        layoutAddFacebook;
    ImageView   imgBg;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionbar.setHomeButtonEnabled(true);
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setTitle(getString(R.string.Add_Friends));

        setContentView(R.layout.add_friends_activity);
        imgBg = (ImageView)findViewById(R.id.imgBg);
        // A zero-length animation from 0.8 to 0.8 with setFillAfter(true) leaves the background
        // image fixed at 80% opacity once it has run.
        AlphaAnimation animation = new AlphaAnimation(0.8F, 0.8F);
        animation.setDuration(0);
        animation.setFillAfter(true);
        imgBg.setAnimation(animation);
        layoutAddByUsername = findViewById(R.id.layoutAddByUsername);
        // The three rows share this activity as their listener, so onClick must tell them apart by
        // view id.
        layoutAddByUsername.setOnClickListener(this);
        layoutAddContact = findViewById(R.id.layoutAddContact);
        layoutAddContact.setOnClickListener(this);
        layoutAddFacebook = findViewById(R.id.layoutAddFacebook);
        layoutAddFacebook.setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(final com.actionbarsherlock.view.MenuItem item) {
        int id=item.getItemId();

        switch(id) {
            // Up only closes this screen rather than opening a parent. super still runs
            // afterwards, and its return value is what this method returns.
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layoutAddByUsername:
                showAddByUsernameActivity();
                break;
            case R.id.layoutAddContact:
                showInviteContactFriendsActivity();
                break;
            case R.id.layoutAddFacebook:
                showInviteFBFriendsActivity();
                break;
            default:
                break;
        }
    }

    private void showAddByUsernameActivity() {
        Intent i = new Intent(this, AddbyUsernameActivity.class);
        startActivity(i);
    }

    private void showInviteContactFriendsActivity() {
        Intent i = new Intent(this, InviteContactFriendsActivity.class);
        startActivity(i);
    }

    private void showInviteFBFriendsActivity() {
        Intent i = new Intent(this, InviteFBFriendsActivity.class);
        startActivity(i);
    }
}
