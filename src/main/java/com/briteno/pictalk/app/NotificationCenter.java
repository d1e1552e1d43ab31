/*
 * Process-wide publish and subscribe keyed by an int id. Observers register per id, and
 * postNotificationName calls each of them on the posting thread with the given arguments.
 */
package com.briteno.pictalk.app;

import java.util.ArrayList;
import java.util.HashMap;

public class NotificationCenter {

	public interface NotificationCenterDelegate {
		void didReceivedNotification(int id, Object... args);
	}

	private static final NotificationCenter mInstance = new NotificationCenter();
	private final HashMap<Integer, ArrayList<NotificationCenterDelegate>> observers = new HashMap<Integer, ArrayList<NotificationCenterDelegate>>();

	public static NotificationCenter getInstance() {
		return mInstance;
	}

	public synchronized void addObserver(NotificationCenterDelegate delegate, int id) {
		ArrayList<NotificationCenterDelegate> list = observers.get(id);
		if (list == null) {
			list = new ArrayList<NotificationCenterDelegate>();
			observers.put(id, list);
		}
		// The same delegate is added once per id, however often it registers.
		if (!list.contains(delegate))
			list.add(delegate);
	}

	public synchronized void removeObserver(NotificationCenterDelegate delegate, int id) {
		ArrayList<NotificationCenterDelegate> list = observers.get(id);
		if (list != null)
			list.remove(delegate);
	}

	public void postNotificationName(int id, Object... args) {
		ArrayList<NotificationCenterDelegate> list;
		synchronized (this) {
			list = observers.get(id);
			if (list == null)
				return;
			// The copy is taken under the lock but called outside it, so a delegate may add or
			// remove observers during dispatch without a ConcurrentModificationException.
			list = new ArrayList<NotificationCenterDelegate>(list);
		}
		for (NotificationCenterDelegate delegate : list)
			delegate.didReceivedNotification(id, args);
	}
}
