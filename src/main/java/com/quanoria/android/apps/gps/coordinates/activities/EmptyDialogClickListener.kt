/*
 * A dialog button listener whose click does nothing, for buttons that need a listener.
 */
package com.quanoria.android.apps.gps.coordinates.activities

import android.content.DialogInterface

internal object EmptyDialogClickListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
    }
}
