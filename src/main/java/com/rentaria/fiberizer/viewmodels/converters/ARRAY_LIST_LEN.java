/*
 * Binding converter whose value is the number of elements in a single ArrayListObservable. The
 * constructor subscribes it to that list as a collection observer. Add, Remove and Reset events
 * are then passed to onPropertyChanged, so the size is read again through calculateValue.
 */
package com.rentaria.fiberizer.viewmodels.converters;

import gueei.binding.CollectionChangedEventArg;
import gueei.binding.CollectionObserver;
import gueei.binding.Converter;
import gueei.binding.IObservable;
import gueei.binding.IObservableCollection;
import gueei.binding.collections.ArrayListObservable;

import java.util.Collection;

public class ARRAY_LIST_LEN extends Converter<Integer> implements CollectionObserver{

	public ARRAY_LIST_LEN(IObservable<?>[] dependents) {
		super(Integer.class, dependents);
		if (dependents.length != 1)
			throw new IllegalStateException("ARRAY_LIST_LEN should be used with exactly one" +
					"ArrayListObservable param");
		// A dependent that is not an ArrayListObservable fails with ClassCastException here.
		// Subscribing is what lets collection events reach onCollectionChanged.
		ArrayListObservable<?> array = (ArrayListObservable<?>) dependents[0];
		array.subscribe(this);
	}

	@Override
	public Integer calculateValue(Object... args) throws Exception {
		if (args.length != 1)
			throw new IllegalStateException("ARRAY_LIST_LEN should be used with exactly one" +
					"ArrayListObservable param");
		// The single argument is cast back to the list and its size returned. An empty list gives
		// 0.
		ArrayListObservable<?> array = (ArrayListObservable<?>) args[0];
		return array.size();
	}

	@Override
	public void onCollectionChanged(IObservableCollection<?> collection,
			CollectionChangedEventArg args, Collection<Object> initiators) {
		// Only Reset, Add and Remove change the element count, so only these trigger a recount.
		// Any other action leaves the value as it was.
		switch (args.getAction()) {
		case Reset:
		case Add:
		case Remove:
			onPropertyChanged(collection, initiators);
			break;
		default:
			break;
		}		
	}
}
