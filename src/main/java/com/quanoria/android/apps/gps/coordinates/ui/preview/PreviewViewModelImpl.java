/*
 * Backs the preview screen by keeping the current LocationState, which LocationUseCase builds from
 * LocationData, and by exposing a location flow. The state is first restored from the saved-state
 * entry "locationData". setLocationData replaces the state and then passes the new data to the
 * handle under the same key. Photo clearing and reloading are handed to execute as
 * ClearLocationPhotoTask and ReloadTask. Both tasks receive this view model, so they can reach its
 * public use-case fields.
 */
package com.quanoria.android.apps.gps.coordinates.ui.preview;

import preview.ClearLocationPhotoTask;
import preview.PreviewViewModel;
import preview.ReloadTask;

import androidx.lifecycle.SavedStateHandle;

import com.quanoria.android.apps.location.lib.android.reader.LocationReaderImpl;

import database.DatabaseManager;

import share.ShareUseCase;
import share.ShareUseCaseImpl;

import locations.LocationUseCase;

import export.ExportUseCase;

import reader.LocationReader;

import usecases.PhotoUseCase;
import usecases.PhotoUseCaseImpl;
import usecases.SensorUseCase;
import usecases.SensorUseCaseImpl;

import flows.MutableValueFlow;
import flows.ReadableFlow;

import runtime.NullChecks;

import states.LocationState;

import stateflows.ValueFlows;

import model.LocationData;

public final class PreviewViewModelImpl extends PreviewViewModel {
    public final ExportUseCase exportUseCase;
    /**
     * Starts holding null, so collectors see null until some other code sets a value.
     */
    public final MutableValueFlow locationFlow;
    /**
     * Not final, because setLocationData replaces it.
     */
    public LocationState locationState;
    public final LocationUseCase locationUseCase;
    public final LocationReader mapUseCase;
    public final PhotoUseCase photoUseCase;
    public final ShareUseCase shareUseCase;
    public final SavedStateHandle savedStateHandle;
    public final DatabaseManager databaseManager;
    public final SensorUseCase sensorUseCase;

   public PreviewViewModelImpl(SavedStateHandle savedStateHandle, DatabaseManager databaseManager, LocationUseCase locationUseCase, PhotoUseCaseImpl photoUseCase, ShareUseCaseImpl shareUseCase, ExportUseCase exportUseCase, SensorUseCaseImpl sensorUseCase, LocationReaderImpl locationReader) {
      NullChecks.checkParameter(savedStateHandle, "savedStateHandle");
      NullChecks.checkParameter(databaseManager, "databaseManager");
      this.savedStateHandle = savedStateHandle;
      this.databaseManager = databaseManager;
      this.locationUseCase = locationUseCase;
      this.photoUseCase = photoUseCase;
      this.shareUseCase = shareUseCase;
      this.exportUseCase = exportUseCase;
      this.sensorUseCase = sensorUseCase;
      this.mapUseCase = locationReader;
      this.locationFlow = ValueFlows.of(null);
      // toState is called even when the saved state has no entry, in which case it is passed null.
      this.locationState = locationUseCase.toState((LocationData) savedStateHandle.get("locationData"));
   }

   @Override
   public final ReadableFlow getLocationFlow() {
      return this.locationFlow;
   }

   @Override
   public final LocationState getLocationState() {
      return this.locationState;
   }

   @Override
   public final void setLocationData(LocationData locationData) {
      // The state is rebuilt first, then the data goes to the handle under "locationData", the key
      // the constructor reads.
      this.locationState = this.locationUseCase.toState(locationData);
      this.savedStateHandle.c(locationData, "locationData");
   }

   @Override
   public final void updateClearLocationPhoto(boolean updateVal) {
      // execute comes from PreviewViewModel; the task receives the flag and this view model.
      this.execute(new ClearLocationPhotoTask(updateVal, this, null));
   }

   @Override
   public final void reload() {
      this.execute(new ReloadTask(this, null));
   }
}
