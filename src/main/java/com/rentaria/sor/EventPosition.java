/*
 * Mutable set of five float positions for an event: outer and inner markers of each arm plus the
 * center, with a copy constructor and a tolerance compare.
 */
package com.rentaria.sor;

import com.rentaria.utils.common.ExceptionsUtils;

public final class EventPosition {
  public float leftArmOuter;
  public float leftArmInner;
  public float center;
  public float rightArmInner;
  public float rightArmOuter;

  public EventPosition(float leftArmOuter, float leftArmInner, float center, float rightArmInner, float rightArmOuter) {
    this.leftArmOuter = leftArmOuter;
    this.leftArmInner = leftArmInner;
    this.center = center;
    this.rightArmInner = rightArmInner;
    this.rightArmOuter = rightArmOuter;
  }
  
  public EventPosition(EventPosition other) {
    ExceptionsUtils.throwIfArgumentIsNull(other, "other");
    leftArmOuter = other.leftArmOuter;
    leftArmInner = other.leftArmInner;
    center = other.center;
    rightArmInner = other.rightArmInner;
    rightArmOuter = other.rightArmOuter;
  }
  
  /**
   * True only when every one of the five fields differs by less than 0.0001; e.g. centers 10.00005
   * and 10.0 match, 10.0002 and 10.0 do not. A null argument is rejected by throwIfArgumentIsNull.
   */
  public boolean isApproximatelyEqual(EventPosition pos) {
    ExceptionsUtils.throwIfArgumentIsNull(pos, "pos");
    return (Math.abs(leftArmOuter - pos.leftArmOuter) < 0.0001f && 
            Math.abs(leftArmInner - pos.leftArmInner) < 0.0001f &&
            Math.abs(center - pos.center) < 0.0001f &&
            Math.abs(rightArmInner - pos.rightArmInner) < 0.0001f &&
            Math.abs(rightArmOuter - pos.rightArmOuter) < 0.0001f);
  }
}
