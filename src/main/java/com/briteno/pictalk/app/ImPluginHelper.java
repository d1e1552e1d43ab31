package com.briteno.pictalk.app;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;

import com.briteno.pictalk.app.im.provider.Imps;

import java.util.Arrays;
import java.util.List;

/** The chat protocols the app has (XMPP) and the provider rows made for them. */
public class ImPluginHelper {
	private final Context mContext;

	private ImPluginHelper(Context context) {
		mContext = context;
	}

	/** Called from field initialisers, before the activity is a usable context: only the reference is kept. */
	public static ImPluginHelper getInstance(Context context) {
		return new ImPluginHelper(context);
	}

	public List<String> getProviderNames() {
		return Arrays.asList("XMPP");
	}

	/** Adds a provider row for the protocol and returns its id. */
	public long createAdditionalProvider(String name) {
		ContentValues values = new ContentValues(1);
		values.put("name", name);
		return ContentUris.parseId(mContext.getContentResolver().insert(Imps.Provider.CONTENT_URI, values));
	}
}
