/*
 * Event carrying a single wizard step number in a public, mutable field.
 */
package com.belsaria.smartplugs.events;

public class NextWizardEvent {
  public int step;

  public NextWizardEvent(int step) {
    this.step = step;
  }
}
