/*
 * Exposes account, loading and sync state to the UI. The view model registers with the data
 * manager when it is built and reloads the account state on every data change. Callers must call
 * detach to stop these callbacks.
 */
package com.quanoria.android.apps.gps.coordinates.ui.account

import account.AccountStateSource
import androidx.lifecycle.viewModelScope
import data.AccountViewModel
import data.DataManager
import data.DataManagerImpl
import data.SyncHelper
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import viewmodel.BaseViewModel

class AccountViewModelImpl(
    private val dataManager: DataManager,
    private val syncHelper: SyncHelper,
    accountStateSource: AccountStateSource
) : BaseViewModel(), AccountViewModel {

    private val loadingState = MutableStateFlow(0)

    override fun loadingFlow(): MutableStateFlow<Int> = loadingState

    private val accountState = MutableStateFlow(accountStateSource.current())

    override fun accountFlow() = accountState

    override fun syncFlow() = (dataManager as DataManagerImpl).syncState

    /**
     * Requires a DataManagerImpl; any other DataManager throws ClassCastException at construction.
     */
    init {
        (dataManager as DataManagerImpl).listeners.add(this)
    }

    override fun refresh() {
        // The reload runs in viewModelScope, so it is cancelled when the view model is cleared.
        viewModelScope.launch { accountState.refreshAccount(loadingState) }
    }

    override fun detach() {
        (dataManager as DataManagerImpl).listeners.remove(this)
    }

    override fun onDataChanged() {
        refresh()
    }

    override fun sync() {
        syncHelper.sync()
    }
}
