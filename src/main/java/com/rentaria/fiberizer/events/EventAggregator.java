/*
 * Process-wide publish/subscribe hub keyed by event name. Subscribers register under a name
 * through either a strong or a weak reference. publish calls every living subscriber for that name
 * with the publisher and a Bundle, and unsubscribe removes an entry by name and identity. Weak
 * entries whose subscribers were garbage-collected are swept on each publish for that name.
 * Returned Subscription objects are built with this aggregator as the target they unsubscribe
 * from.
 */
package com.rentaria.fiberizer.events;

import android.os.Bundle;

import com.rentaria.utils.common.ExceptionsUtils;
import com.rentaria.utils.observer.NamedSubscription;
import com.rentaria.utils.observer.Subscription;
import com.rentaria.utils.observer.UnsubscriptableByName;

import gueei.binding.labs.EventSubscriber;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EventAggregator implements UnsubscriptableByName<EventSubscriber> {
	
	private static EventAggregator instance;
	
	/**
	 * Per event name, the entries in subscription order; each may be strong or weak, and a weak
	 * one can turn null between publishes.
	 */
	private HashMap<String, ArrayList<Ref<EventSubscriber>>> nameToSubscribersMap;
	
	private EventAggregator() {
		this.nameToSubscribersMap = new HashMap<String, ArrayList<Ref<EventSubscriber>>>();
	}

	
	/**
	 * Creates the single instance on the first call and returns that same instance afterwards.
	 */
	public static EventAggregator getInstance() {
		if (EventAggregator.instance == null) {
			EventAggregator.instance = new EventAggregator();
		}
		return EventAggregator.instance;
	}
	
	/**
	 * Collects first and removes afterwards, because removing from an ArrayList inside its
	 * for-each loop throws ConcurrentModificationException.
	 */
	private void cleanupDeadWeakReferences(ArrayList<Ref<EventSubscriber>> array) {
		List<Ref<EventSubscriber>> refsToBeRemoved = new ArrayList<Ref<EventSubscriber>>(array.size());
		
		for (Ref<EventSubscriber> ref : array) {
			if (ref.get() == null) {
				refsToBeRemoved.add(ref);
			}
		}
		
		for (Ref<EventSubscriber> ref : refsToBeRemoved) {
			array.remove(ref);
		}
	}
	
	/**
	 * Subscribers are called synchronously, in subscription order, on the caller's thread. A name
	 * with no list, or with only dead entries, reaches nobody. data is passed through unchecked
	 * and may be null.
	 */
	public void publish(String eventName, Object publisher, Bundle data) {
		ExceptionsUtils.throwIfArgumentIsNull(eventName, "eventName");
		ExceptionsUtils.throwIfArgumentIsNull(publisher, "publisher");
		ArrayList<Ref<EventSubscriber>> subscribers = this.nameToSubscribersMap.get(eventName);
		if (subscribers != null) {
			cleanupDeadWeakReferences(subscribers);
			if (subscribers.size() == 0) { // no living subscribers for this event type
				return;
			}
			for (Ref<EventSubscriber> subscriberRef : subscribers) {
				// Checked again because a weak referent can be collected after the cleanup pass.
				EventSubscriber subscriber = subscriberRef.get();
				if (subscriber != null) {
					subscriber.onEventTriggered(eventName, publisher, data);
				}
			}
		}
	}
	
	private void subscribe(String eventName, Ref<EventSubscriber> subscriber) {
		ExceptionsUtils.throwIfArgumentIsNull(eventName, "eventName");
		assert subscriber != null;
		// Checks the referent rather than the holder, so both public subscribe variants reject a
		// null subscriber.
		ExceptionsUtils.throwIfArgumentIsNull(subscriber.get(), "subscriber.get()");
		
		ArrayList<Ref<EventSubscriber>> subscribers = this.nameToSubscribersMap.get(eventName);
		if (subscribers == null) {
			subscribers = new ArrayList<Ref<EventSubscriber>>();
			this.nameToSubscribersMap.put(eventName, subscribers);
		}
		// The same subscriber added twice is called twice per publish and needs two unsubscribe
		// calls.
		subscribers.add(subscriber); // duplicates are not checked
	}
	
	/**
	 * The strong holder keeps the subscriber reachable until it is unsubscribed.
	 */
	public Subscription subscribe(String eventName, EventSubscriber subscriber) {
		subscribe(eventName, new StrongRef<EventSubscriber>(subscriber));
		return new NamedSubscription<EventSubscriber>(eventName, subscriber, this);
	}
	
	/**
	 * The aggregator holds the subscriber only weakly, so its entry goes dead once the subscriber
	 * is collected.
	 */
	public Subscription weakSubscribe(String eventName, EventSubscriber subscriber) {
		Subscription s = new NamedSubscription<EventSubscriber>(eventName, subscriber, this);
		subscribe(eventName, new WeakRef<EventSubscriber>(subscriber));
		return s;
	}
	
	@Override
	public void unsubscribe(String eventName, EventSubscriber subscriber) {
		ArrayList<Ref<EventSubscriber>> subscribers = this.nameToSubscribersMap.get(eventName);
		if (subscribers != null) {
			Ref<EventSubscriber> subscriberToBeRemoved = null;
			for (Ref<EventSubscriber> currSubscriber : subscribers) {
				if (currSubscriber.get() == subscriber) {
					subscriberToBeRemoved = currSubscriber;
					break;
				}
			}
			if (subscriberToBeRemoved != null) {
				subscribers.remove(subscriberToBeRemoved);
			}
		}
	}


}
