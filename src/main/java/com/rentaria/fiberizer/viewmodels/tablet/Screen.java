/*
 * Base for every tablet screen. It stores the view model and layout id of each panel in four
 * observables and notifies its own Screen.Observer list whenever any of them changes, so a holder
 * such as the main view model can read the getters again. Subclasses change panels by setting the
 * protected observables.
 */
package com.rentaria.fiberizer.viewmodels.tablet;

import gueei.binding.IObservable;
import gueei.binding.Observable;
import gueei.binding.observables.IntegerObservable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Holds references for 2 panels (left and right). Panels can contain VM classes and their layout IDs.
 */
public class Screen
{
  protected Observable<Object> leftPanelVM = new Observable<>(Object.class);
  protected IntegerObservable leftPanelLayoutId = new IntegerObservable(0);
  protected Observable<Object> rightPanelVM = new Observable<>(Object.class);
  protected IntegerObservable rightPanelLayoutId = new IntegerObservable(0);

  /**
   * Observers are only added, never removed, and are called in subscription order.
   */
  private List<Observer> observers = new ArrayList<>();

  /**
   * Ignores which property changed: any of the four triggers one changed call per observer, so
   * setting both a model and a layout id notifies twice.
   */
  private final gueei.binding.Observer attributesObserver = new gueei.binding.Observer() {
    @Override
    public void onPropertyChanged(IObservable<?> prop, Collection<Object> initiators) {
      for (Observer observer : observers) {
        observer.changed(Screen.this);
      }
    }
  };

  public Screen(Object leftPanelVM, int leftPanelLayoutId, Object rightPanelVM, int rightPanelLayoutId)
  {
    // Initial values are set before subscribing, so construction itself notifies nobody.
    this.leftPanelVM.set(leftPanelVM);
    this.leftPanelLayoutId.set(leftPanelLayoutId);
    this.rightPanelVM.set(rightPanelVM);
    this.rightPanelLayoutId.set(rightPanelLayoutId);

    subscribeToAttributesChanges();
  }

  public Object getLeftPanelVM() { return leftPanelVM.get(); }
  public int getLeftPanelLayoutId() { return leftPanelLayoutId.get(); }
  public Object getRightPanelVM() { return rightPanelVM.get(); }
  public int getRightPanelLayoutId() { return rightPanelLayoutId.get(); }

  private void subscribeToAttributesChanges()
  {
    this.leftPanelVM.subscribe(attributesObserver);
    this.leftPanelLayoutId.subscribe(attributesObserver);
    this.rightPanelVM.subscribe(attributesObserver);
    this.rightPanelLayoutId.subscribe(attributesObserver);
  }

  public static interface Observer
  {
    void changed(Screen screen);
  }

  public void subscribeToChanges(Observer observer)
  {
    this.observers.add(observer);
  }
}
