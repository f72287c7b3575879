package com.quanoria.android.apps.gps.coordinates.main

import android.content.DialogInterface

// Dialog button listener that does nothing
internal object EmptyDialogClickListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, i: Int) {
    }
}
