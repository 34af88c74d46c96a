/*
 * Shows the settings screen inside HomeActivity. onCreateView tints the activity's ad area and
 * fills in the version from App. onResume reports the screen to analytics and sets the action
 * bar's Up arrow and title. A tap on that arrow pops the fragment back stack. onCreate must opt
 * into the options menu, or the Up tap never reaches onOptionsItemSelected.
 */
package com.belletor.meditate.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.belletor.meditate.App
import com.belletor.meditate.HomeActivity
import com.belletor.meditate.MSAnalytics
import com.belletor.meditate.R

/**
 * Settings screen: the app's version and the Twitter and Facebook buttons, whose clicks the layout
 * sends to HomeActivity.
 */
class AppPreferenceFragment : Fragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        (activity as HomeActivity?)?.setAdViewBackgroundColor(R.color.windowBackground)
        val view = inflater.inflate(R.layout.fragment_app_preference, container, false)
        view.findViewById<TextView>(R.id.app_version)!!.text =
                getString(R.string.lbl_version, (activity!!.application as App).getApplicationVersion())
        return view
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so coming back to this screen reports it again.
        MSAnalytics.setScreenName(activity!!, "Settings")
        (activity as AppCompatActivity?)?.supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setTitle(R.string.title_settings)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // Pops the newest back-stack entry. This returns to the previous screen only when
                // this fragment was added with the back stack.
                activity?.supportFragmentManager?.popBackStack()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    companion object {
        /**
         * One fixed name per class, for finding this fragment by tag.
         */
        val TAG: String = AppPreferenceFragment::class.java.canonicalName
    }
}
