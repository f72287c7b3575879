/*
 * Holds a sub-view's expanded flag and a clear-location-photo flag as value flows. expanded starts
 * false and is flipped atomically by toggleExpanded. expandedState is derived from it through a
 * mapping lambda in the view-model scope. clearLocationPhoto is fixed at construction from the
 * saved-state entry.
 */
package com.quanoria.android.apps.gps.coordinates.ui.preview;

import lambdas.SharedLambda;

import preview.PreviewSubViewModel;

import androidx.lifecycle.SavedStateHandle;

import stateflows.ValueFlows;

import model.PhotoOption;

import flows.MutableValueFlow;
import flows.ReadableFlow;
import flows.ReadonlyValueFlow;
import flows.WritableFlow;

import coroutines.CoroutineHelpers;

import runtime.NullChecks;

public final class PreviewSubViewModelImpl extends PreviewSubViewModel {
    public final MutableValueFlow clearLocationPhoto;
    public final MutableValueFlow expanded;
    public final ReadonlyValueFlow expandedState;
    public final SavedStateHandle savedStateHandle;

   public PreviewSubViewModelImpl(SavedStateHandle stateHandle) {
      NullChecks.checkParameter(stateHandle, "stateHandle");
      this.savedStateHandle = stateHandle;
      MutableValueFlow expandedFlow = ValueFlows.of(false);
      this.expanded = expandedFlow;
      this.expandedState = CoroutineHelpers.mapState(expandedFlow, CoroutineHelpers.viewModelScope(this), new SharedLambda(this, 16));
      // A missing entry gives null, which is not equal to NONE, so the flag starts true; only a
      // stored PhotoOption.NONE makes it false.
      this.clearLocationPhoto = ValueFlows.of(!NullChecks.areEqual(stateHandle.get("clearLocationPhoto"), PhotoOption.NONE));
   }

   @Override
   public final WritableFlow getExpanded() {
      return this.expanded;
   }

   @Override
   public final ReadableFlow getExpandedState() {
      return this.expandedState;
   }

   @Override
   public final ReadableFlow getClearLocationPhoto() {
      return this.clearLocationPhoto;
   }

   @Override
   public final void toggleExpanded() {
      MutableValueFlow expandedFlow;
      Object value;
      // Reads, negates and compareAndSets until no other writer changed the value in between, so
      // two racing toggles each apply once: false goes to true and then back to false.
      do {
         expandedFlow = this.expanded;
      } while (!expandedFlow.compareAndSet(value = expandedFlow.getValue(), !((Boolean) value).booleanValue()));
   }
}
