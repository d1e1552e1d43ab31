package com.briteno.pictalk.app.im.provider;

/**
 * Empty class with no fields or methods, so it holds no database state and nothing can call into
 * it.
 */
public class ImpsDatabaseHelper {
	
}
