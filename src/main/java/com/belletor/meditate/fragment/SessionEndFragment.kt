/*
 * Collects a free-text reflection after a meditation session, saves it through DataStore when the
 * floating button is pressed, and offers the same text through a share action in the toolbar. A
 * TextWatcher on the input field keeps the share intent current and records whether any text
 * exists. It then invalidates the options menu so that onPrepareOptionsMenu shows or hides the
 * share item. The share provider exists only after onCreateOptionsMenu has run, so edits made
 * before that only refresh the menu. A successful save and the Up button both hide the keyboard
 * and pop the back stack.
 */
package com.belletor.meditate.fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.ShareActionProvider
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.MenuItemCompat
import androidx.fragment.app.Fragment
import com.couchbase.lite.CouchbaseLiteException
import com.google.android.material.snackbar.Snackbar
import com.belletor.meditate.HomeActivity
import com.belletor.meditate.MSAnalytics
import com.belletor.meditate.R
import com.belletor.meditate.data.DataStore
import com.belletor.meditate.data.Reflection
import java.io.IOException
import java.util.Locale
import timber.log.Timber

/**
 * Fragment provides user input for entering a meditation session reflection. Also provides
 * option for sharing the reflection text.
 *
 * Activities supporting this fragment must extend AppCompatActivity.
 */
class SessionEndFragment : Fragment() {

    /**
     * Read by onPrepareOptionsMenu to set share item visibility; stays false until the watcher
     * sees non-empty text, so the item starts hidden.
     */
    private var enableShareAction: Boolean = false
    private var reflectionText: EditText? = null
    private var shareActionProvider: ShareActionProvider? = null

    private val mReflectionTextWatcher = object : TextWatcher {

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(s: Editable) {
            // With no provider (menu not created yet, or the action provider is not a
            // ShareActionProvider) the flag is left unchanged, but the menu is still invalidated
            // below.
            if (shareActionProvider != null) {
                enableShareAction = s.isNotEmpty()
                if (enableShareAction) {
                    // The intent is rebuilt on every edit so the shared body matches the current
                    // text; when the text becomes empty the old intent is kept but the item is
                    // hidden.
                    shareActionProvider!!.setShareIntent(createShareIntent())
                }
            }
            // Makes onPrepareOptionsMenu run again so the share item's visibility follows the
            // flag.
            activity?.invalidateOptionsMenu()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Required for this fragment to receive onCreateOptionsMenu, onPrepareOptionsMenu and
        // onOptionsItemSelected.
        setHasOptionsMenu(true)

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.fragment_session_end, container, false)

        reflectionText = view.findViewById<EditText>(R.id.txt_reflection)
        reflectionText?.addTextChangedListener(mReflectionTextWatcher)

        val fabView = view.findViewById<View>(R.id.fab)!!
        fabView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val layout = view.findViewById<CoordinatorLayout>(R.id.main_content)!!
                // Empty input only shows a snackbar; nothing is saved and the fragment stays open.
                if (reflectionText == null || TextUtils.isEmpty(reflectionText!!.text.toString())) {
                    Snackbar.make(layout, R.string.err_no_reflection_input, Snackbar.LENGTH_LONG).show()
                    return
                }
                try {
                    val store = DataStore.with(activity!!.applicationContext)
                    store?.saveReflection(Reflection(reflectionText!!.text.toString()))
                    // Reached only if saveReflection did not throw; if DataStore.with returns null
                    // the save is skipped and the fragment still closes.
                    doneWithReflection()

                } catch (e: CouchbaseLiteException) {
                    // Both failure types log and show the same snackbar, leaving the text in place
                    // so the user can retry.
                    Timber.e("Error saving reflection to couchbase! - %s", e.localizedMessage)
                    Snackbar.make(layout, R.string.err_reflection_save, Snackbar.LENGTH_LONG).show()
                } catch (e: IOException) {
                    Timber.e("Error saving reflection to couchbase! - %s", e.localizedMessage)
                    Snackbar.make(layout, R.string.err_reflection_save, Snackbar.LENGTH_LONG).show()
                }
            }
        })

        (activity as? HomeActivity)?.setAdViewBackgroundColor(R.color.chakra_crown)

        return view
    }

    override fun onResume() {
        super.onResume()
        MSAnalytics.setScreenName(activity!!, "Session End")
        val activity = activity as AppCompatActivity?
        val ab = activity!!.supportActionBar
        ab?.setDisplayHomeAsUpEnabled(true)
        ab?.setTitle(R.string.title_session_end)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        val menuItem = menu.findItem(R.id.action_share)
        menuItem.isVisible = enableShareAction
        super.onPrepareOptionsMenu(menu)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_session_end, menu)

        // Retrieve the share menu item
        val menuItem = menu.findItem(R.id.action_share)
        // The safe cast yields null when the item's provider is not a ShareActionProvider, and the
        // share setup below is then skipped.
        shareActionProvider = MenuItemCompat.getActionProvider(menuItem) as? ShareActionProvider

        // Connect the dots: give the ShareActionProvider its Share Intent
        if (shareActionProvider != null) {
            // The provider stores its record of chosen share targets in this file, which it uses
            // to order them.
            shareActionProvider!!.setShareHistoryFileName("share_history.xml")
            // The text may still be empty here, giving a body with only the footer, but the item
            // stays hidden until text is entered.
            shareActionProvider!!.setShareIntent(createShareIntent())
        }

        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                doneWithReflection()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun createShareIntent(): Intent {
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "text/plain"
        // Body is the reflection, two newlines, then a fixed footer line; e.g. "calm" becomes
        // "calm", a blank line, then the footer. A null field contributes an empty string.
        val shareBody = String.format(Locale.getDefault(),
                                        "%s\n\nMeditate Simply @ http://meditate.example",
                                        if (reflectionText != null) reflectionText!!.text else "")
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody)
        shareIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.msg_share_reflection_subject))
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.msg_share_reflection_subject))
        return shareIntent
    }

    /**
     * Shared by the save path and the Up button.
     */
    private fun doneWithReflection() {

        // Hide the soft keyboard
        val view = view
        // The view is null once it has been destroyed; the keyboard step is then skipped but the
        // back stack is still popped.
        if (view != null) {
            val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }

        // Return to the HomeActivity fragment container
        activity?.supportFragmentManager?.popBackStack()
    }

    companion object {

        internal val TAG = SessionEndFragment::class.java.canonicalName
    }
}
