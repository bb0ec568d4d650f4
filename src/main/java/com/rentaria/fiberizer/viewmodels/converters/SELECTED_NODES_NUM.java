/*
 * Binding converter that counts how many FilesystemNodeViewModel items in one ArrayListObservable
 * report isSelected(). It observes both the list and each item's Selected observable, so a
 * collection change or a selection toggle each lead to a recount through calculateValue. After
 * every collection change the per-item subscriptions are rebuilt, so items added later are
 * observed too.
 */
package com.rentaria.fiberizer.viewmodels.converters;

import com.rentaria.fiberizer.viewmodels.FilesystemNodeViewModel;

import gueei.binding.CollectionChangedEventArg;
import gueei.binding.CollectionObserver;
import gueei.binding.Converter;
import gueei.binding.IObservable;
import gueei.binding.IObservableCollection;
import gueei.binding.collections.ArrayListObservable;

import java.util.Collection;

public class SELECTED_NODES_NUM extends Converter<Integer> implements CollectionObserver{

	/**
	 * Unsubscribing before subscribing keeps each item at a single subscription even when it was
	 * already observed. Repeated calls therefore don't pile up duplicate notifications.
	 */
	private void resubscribeToFilesystemNodeViewModels(
				Iterable<FilesystemNodeViewModel> nodeViewModels) {
		for (FilesystemNodeViewModel nodeViewModel : nodeViewModels) {
			nodeViewModel.Selected.unsubscribe(this);
			nodeViewModel.Selected.subscribe(this);
		}
	}
	
	public SELECTED_NODES_NUM(IObservable<?>[] dependents) {
		super(Integer.class, dependents);
		if (dependents.length != 1)
			throw new IllegalStateException("SELECTED_NODES_NUM should be used with " +
					"exactly oneArrayListObservable param");
		@SuppressWarnings("unchecked")
		ArrayListObservable<FilesystemNodeViewModel> nodeViewModels = 
				(ArrayListObservable<FilesystemNodeViewModel>) dependents[0];
		nodeViewModels.subscribe(this);
		// This covers the items present at construction. Later items are picked up in
		// onCollectionChanged.
		resubscribeToFilesystemNodeViewModels(nodeViewModels);
	}

	@Override
	public Integer calculateValue(Object... args) throws Exception {	
		if (args.length != 1)
			throw new IllegalStateException("SELECTED_NODES_NUM should be used with " +
					"exactly oneArrayListObservable param");
		@SuppressWarnings("unchecked")
		Iterable<FilesystemNodeViewModel> nodeViewModels = 
					(Iterable<FilesystemNodeViewModel>) args[0];
			
		// Linear count over the list: three items with two selected give 2, and an empty list
		// gives 0.
		int selectedNum = 0;
		for (FilesystemNodeViewModel nodeViewModel : nodeViewModels)
			if (nodeViewModel.isSelected())
				++selectedNum;
		
		return selectedNum;
	}

	@Override
	public void onCollectionChanged(IObservableCollection<?> collection,
			CollectionChangedEventArg args, Collection<Object> initiators) {
		@SuppressWarnings("unchecked")
		Iterable<FilesystemNodeViewModel> nodeViewModels = 
						(Iterable<FilesystemNodeViewModel>) collection;
					
		// Every collection action triggers a recount, not only Add or Remove. The current items
		// are then resubscribed so new ones report their selection changes.
		onPropertyChanged(collection, initiators);
		resubscribeToFilesystemNodeViewModels(nodeViewModels);
	}
	
	
}
