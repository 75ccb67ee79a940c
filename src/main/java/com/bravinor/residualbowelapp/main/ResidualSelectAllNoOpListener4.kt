/*
 * Stateless singleton dialog click listener; clicking a button with it has no effect.
 */
package com.bravinor.residualbowelapp.main

import android.content.DialogInterface

internal object ResidualSelectAllNoOpListener4 : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // do nothing.
    }
}
