/*
 * Keeps one shared queue of push notification ids, checked against a maximum count that the server
 * sets, and writes the queue to a serialized cache entry so it survives restarts. The single
 * instance reads the count from MelrerelManager when the class is first initialized. A count above
 * zero builds an empty queue and then replaces it with any cached copy. A count of zero or less
 * leaves the queue null. Adds and removals normally write the whole queue back under
 * "notification_list". The two cancelling removals also clear the notification from the status bar
 * through NotificationManager, using the id cast to int.
 */
package com.melrerel.push.notificationqueue;

import android.app.NotificationManager;
import android.content.Context;

import com.melrerel.MelrerelManager;
import com.melrerel.utils.ObjectSerializer;
import com.melrerel.utils.Utils;

import java.io.IOException;
import java.util.PriorityQueue;

public class NotificationPriorityQueue {

    /**
     * Created eagerly, so the constructor and its read of the server count run once, when the
     * class is first initialized; later changes to the count neither enable nor resize the queue.
     */
    private static final NotificationPriorityQueue INSTANCE = new NotificationPriorityQueue();
    /**
     * The limit tested by isNotificationQueueFull; it stays 0 when the queue is disabled, and a
     * cached queue never updates it.
     */
    private int maxSize;
    /**
     * Ordered by Long natural order, so the head is the smallest id; null while the feature is
     * disabled.
     */
    private PriorityQueue<Long> q;

    private NotificationPriorityQueue() {
    	
    	int queueSize = MelrerelManager.getNumOfPushNotificationsToDisplay().intValue();
    	
    	// Only a positive count enables the queue; otherwise q and maxSize keep their defaults of
    	// null and 0.
    	if (queueSize > 0) {
    		Utils.Debug("NotificationPriorityQueue Enabled from server side");
    		initQueue(queueSize);
    	} else {
    		Utils.Debug("NotificationPriorityQueue Disabled from server side");
    	}
    }

    public static NotificationPriorityQueue getInstance() {
        return INSTANCE;
    }

    private void initQueue(int size) {
    	
    	Utils.Debug("initQueue(" + size + ")");
    	
        // The argument is only an initial capacity, and PriorityQueue grows past it, so the limit
        // exists only in maxSize.
        this.q = new PriorityQueue<Long>(size);
            
            if (this.q != null) {
        		
        		Utils.Debug("initQueue maxSize=(" + size + ")");
        		
            	this.maxSize = size;
            }
            // Runs after the empty queue is built, so an empty or failed cache read leaves that
            // empty queue in place, while a successful read replaces it.
            this.loadQueueFromCache();
    }

    public boolean addNotificationToQueue(Long id) {

    	Utils.Debug("addNotificationToQueue : " + id);
    	
        // PriorityQueue.add accepts duplicates and returns true for any non-null id, so every add
        // is followed by a cache write; no size check happens here.
        boolean success = this.q.add(id);
        
        if (success) {
        	this.serializeQueueToCache();
        }
        
        return success;
        
    }

    public boolean removeMessageFromNotificationManager(NotificationManager notificationManager, long id) {
    	
    	// The count is read fresh here and compared against -1, while q reflects the count from
    	// class initialization, so this block can run with q null.
    	if (MelrerelManager.getNumOfPushNotificationsToDisplay() != -1) {
    	
	    	if (q!=null && q.size() > 0) {
	    		
	    		// Loop to see all elements in queue 
	    		
	    		int i = 1;
	    		
	    		for (Long value : q) {
	    			
	    			Utils.Debug("(Before Removal) MessageID in Queue : " + value + " in place [" + i + "]");
	    			
	    			i++;
	    		}
	    		
		    	// Remove the Message Id from the Queue
	    		
				if (this.q.remove(id)) {
					
					Utils.Debug("MessageID " + id + " was removed from Queue , reordering");
					
					// We removed it from the Priority Queue, now we just need it to re-order
					// just create a new one and copy the old into the new
					try {
						
						// The remaining ids are copied into a fresh queue with initial capacity
						// maxSize, which becomes q; if the copy throws, the exception is logged
						// and the old q, already without id, stays.
						PriorityQueue<Long> reorderedQueue = new PriorityQueue<Long>(maxSize);
						
						reorderedQueue.addAll(q);
						
						q = reorderedQueue;
						
						Utils.Debug("Success in ReOrdering Queue");
					} catch (Exception ex) {
						Utils.Debug("Error in ReOrdering Queue");
					}
					
				} else {
					Utils.Debug("MessageID " + id + " was not removed from Queue");
				}
	    		
	    		i = 1;
	    		
	    		for (Long value : q) {
	    			
	    			Utils.Debug("(After Removal) MessageID in Queue : " + value + " in place [" + i + "]");
	    			
	    			i++;
	    		}
	    		
	    	} else {
	    		Utils.Debug("MessageID " + id + " was not removed from Queue , Queue Empty/Missing");
	    	}
	    	
	    	// Runs whether or not the id was found, so after this block the cache matches q.
	    	this.serializeQueueToCache();
	    	
    	}
    	
    	// Finally remove Message from Device
    	
    	NotificationManager manager = notificationManager;
    	
    	// A null manager is replaced by the system notification service from MelrerelManager's
    	// context.
    	if (manager == null) {
    	
	    	manager = (NotificationManager) 
	        		MelrerelManager.getmContext().getSystemService(Context.NOTIFICATION_SERVICE);
	
    	}
    	
    	// Cancels even when the id was not queued or the count is -1. The cast keeps the low 32
    	// bits: id 4294967297 (2^32 + 1) cancels notification 1.
    	manager.cancel((int) id);
        
        // Always true, whatever happened to the queue.
        return true;
    }
    
    public boolean removeBottomOfQueue(NotificationManager notificationManager) {
    	
    	// copy all but the head into a new Q, remove the head's notification from the notification bar and set the new q as primary
    	
    	PriorityQueue<Long> remainingQueue = new PriorityQueue<Long>(q.size());
    	
		// The counter tracks iteration position: the first value yielded, which for the
		// heap-backed PriorityQueue is its head and smallest id, is cancelled and left out, and
		// every later value is copied.
		int i = 1;
		
		// Later values come out in heap array order rather than sorted order, so the logged places
		// are not ranks; the new queue re-heaps them as they are added.
		for (Long value : q) {
			
			Utils.Debug("MessageID in Regular Queue : " + value + " in place [" + i + "]");
			
			if (i > 1) {
				
				Utils.Debug("MessageID is Added to New Queue : " + value + " in place [" + (i-1) + "]");
				
				remainingQueue.add(value);
				
			} else if (i == 1) {
				
				Utils.Debug("MessageID is Removed from Regular Queue : " + value + " in place [" + i + "]");
				
				NotificationManager manager = notificationManager;
		    	
		    	if (manager == null) {
		    	
			    	manager = (NotificationManager) 
			        		MelrerelManager.getmContext().getSystemService(Context.NOTIFICATION_SERVICE);
			
		    	}
		        
		        // Same int truncation as removeMessageFromNotificationManager uses.
		        manager.cancel((int) value.longValue());
				
			}
			
			i++;
		}
		
		i = 1;
		
		for (Long value : remainingQueue) {
			
			Utils.Debug("MessageID in New Regular Queue : " + value + " in place [" + i + "]");
			
			i++;
		}
    	
		// The old queue is emptied before it is replaced, so anything still holding it, such as a
		// reference from getNotificationQueue, sees it empty.
		q.clear();
    	
    	q = remainingQueue;
    	
    	this.serializeQueueToCache();
		
		return true;
    }

    public boolean containsNotification(Long id) {
    	
    	Utils.Debug("containsNotification : " + id);
    	
        // contains compares with equals, so a different Long object with the same value matches.
        return q.contains(id);
    }

    /**
     * Drops the id from the queue and the cache only; unlike removeMessageFromNotificationManager,
     * it leaves the notification on screen.
     */
    public boolean removeNotificationFromQueue(Long id) {
    	
    	Utils.Debug("removeNotificationToQueue : " + id);
    	
        // Written back to the cache, as removeMessageFromNotificationManager does.
        boolean removed = q.remove(id);
        this.serializeQueueToCache();
        // False when the id was absent; if the id is present more than once, only one copy is
        // removed.
        return removed;
    }

    public int notificationQueueSize() {
        return q.size();
    }

    public boolean isNotificationQueueFull() {
        // A queue that has grown past maxSize, such as a cached one after the count was
        // lowered, is full too.
        return (q.size() >= maxSize);
    }

    public PriorityQueue<Long> getNotificationQueue() {
        // Returns the live queue, not a copy; changes made through it skip the cache write.
        return q;
    }

    public void printQueue() {
    	// Logs in heap array order, not ascending id order.
    	for (Long value : q) {
    		Utils.Debug("MessageID in Queue : " + value);
    	}
    }
    
    private void serializeQueueToCache() {
    	
    	Utils.Debug("serializeQueueToCache() Called ");
    	
    	try {
			
			String stringValue = ObjectSerializer.serialize(q);

			// Written through MelrerelManager.setConfiguration under the same key that
			// loadQueueFromCache reads from the shared preferences.
			MelrerelManager.setConfiguration("notification_list", stringValue);

			Utils.Debug("serializeQueueToCache() Finished ");
		} catch (IOException e) {
			
			// A serialization failure is only printed, and the previously cached value stays.
			e.printStackTrace();
		}
    }
    
    private void loadQueueFromCache() {
    	
    	Utils.Debug("loadQueueFromCache() Called ");
    	
    	// The empty default marks a missing entry.
    	final String stringValue = MelrerelManager.getSharedPreferences().getString("notification_list", "");
		
    	try {
    		
			if (!stringValue.equalsIgnoreCase("")) {
			
				// Only the PriorityQueue part of the cast is checked at run time: any other
				// serialized type fails here and is caught below, while the Long element type is
				// assumed.
				PriorityQueue<Long> cachedQueue = (PriorityQueue<Long>) ObjectSerializer.deserialize(stringValue);
		    	
		    	for (Long value : cachedQueue) {
		    		Utils.Debug("MessageID from Cache in Queue : " + value);
		    	}
		    	
		    	// The cached queue replaces the one built in initQueue and keeps all its contents,
		    	// even more than maxSize.
		    	q = cachedQueue;
		    	
		    	Utils.Debug("loadQueueFromCache() Loaded from Cache");
		    	
			} else {
				
				Utils.Debug("loadQueueFromCache() Nothing to load from Cache ");
			}
	    	
		} catch (Exception e) {
			
			// Any failure, including a malformed string, leaves the empty queue from initQueue in
			// use.
			Utils.Error("loadQueueFromCache() Failed : " + e.toString());
			
			e.printStackTrace();
		}
    	
    }

}
