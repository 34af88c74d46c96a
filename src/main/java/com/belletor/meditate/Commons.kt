/*
 * Shows a long Snackbar with a red background on the given view with the Google Play sign-in error
 * text, and lets its message wrap to five lines.
 */
package com.belletor.meditate

import android.graphics.Color
import android.view.View
import android.widget.TextView

import com.google.android.material.snackbar.Snackbar

fun displayBillingError(view: View){
    with(Snackbar.make(view, R.string.err_google_play_signin, Snackbar.LENGTH_LONG)){
        val snackbarView = this.view
        snackbarView.findViewById<TextView?>(R.id.snackbar_text)?.maxLines = 5
        snackbarView.setBackgroundColor(Color.parseColor("#ef5350"))
        show()
    }
}
