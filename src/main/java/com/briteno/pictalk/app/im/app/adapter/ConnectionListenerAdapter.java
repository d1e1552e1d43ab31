package com.briteno.pictalk.app.im.app.adapter;

import android.os.Handler;

import com.briteno.pictalk.app.im.IImConnection;
import com.briteno.pictalk.app.im.engine.ImErrorInfo;

/**
 * Listener of a connection: the connection reports from any thread and the on... methods, to be
 * overridden, run on the handler's thread. States: 0 disconnected, 1 logging in, 2 logged in.
 */
public class ConnectionListenerAdapter {
	private final Handler mHandler;

	public ConnectionListenerAdapter(Handler handler) {
		mHandler = handler;
	}

	public void connectionStateChanged(final IImConnection connection, final int state, final ImErrorInfo error) {
		mHandler.post(new Runnable() {
			public void run() {
				onConnectionStateChange(connection, state, error);
				if (state == IImConnection.LOGGED_IN)
					onSelfPresenceUpdated(connection);
			}
		});
	}

	public void onConnectionStateChange(IImConnection connection, int state, ImErrorInfo error) {
	}

	public void onUpdateSelfPresenceError(IImConnection connection, ImErrorInfo error) {
	}

	public void onSelfPresenceUpdated(IImConnection connection) {
	}
}
