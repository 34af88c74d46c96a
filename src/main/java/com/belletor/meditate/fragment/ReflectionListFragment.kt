/*
 * Shows the stored reflections in a list that refreshes itself from a live query, and lets the
 * user open one in a detail fragment or delete it from a long-press menu. onResume sets up the
 * toolbar, starts the query and registers the context menu, and onPause undoes both, so the query
 * runs only while the fragment is resumed. Each query change swaps in a new ReflectionsAdapter,
 * and the detail and delete paths both read rows by position from whichever adapter is current.
 */
package com.belletor.meditate.fragment

import android.content.DialogInterface
import android.os.Bundle
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.ListFragment
import com.couchbase.lite.CouchbaseLiteException
import com.couchbase.lite.LiveQuery
import com.google.android.material.snackbar.Snackbar
import com.belletor.meditate.HomeActivity
import com.belletor.meditate.MSAnalytics
import com.belletor.meditate.R
import com.belletor.meditate.data.DataStore
import com.belletor.meditate.data.Reflection
import com.belletor.meditate.data.ReflectionsAdapter
import java.io.IOException
import timber.log.Timber

/**
 * Displays all reflections in a list.
 */
class ReflectionListFragment : ListFragment() {
    /**
     * Replaced on every resume; stays uninitialized if getReflectionQuery throws, which is why
     * onPause checks isInitialized before stopping it.
     */
    private lateinit var mReflectionsLiveQuery: LiveQuery

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this the fragment would not receive the up button in onOptionsItemSelected.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        (activity as HomeActivity?)?.setAdViewBackgroundColor(R.color.windowBackground)
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_reflection_list, container, false)
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume, so coming back from the detail screen reports the screen again.
        MSAnalytics.setScreenName(activity!!, "Reflections")

        // Show the reflection list title and an up button in the toolbar
        (activity as AppCompatActivity?)?.supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setTitle(R.string.title_reflection_list)
        }

        // Set up a live query to handle displaying of reflections
        try {
            val store = DataStore.with(activity!!.applicationContext)!!
            mReflectionsLiveQuery = store.getReflectionQuery()
            // Reverses the sort order the query was built with.
            mReflectionsLiveQuery.setDescending(true)
            // The listener can fire off the main thread, so the adapter is swapped on the UI thread,
            // with the activity it was posted from, which may have detached by then.
            mReflectionsLiveQuery.addChangeListener { event: LiveQuery.ChangeEvent ->
                activity?.let { activity -> activity.runOnUiThread { listAdapter = ReflectionsAdapter(activity.applicationContext, event.rows) } }
            }
            // The list has no adapter until the first change event arrives after this call.
            mReflectionsLiveQuery.start()
        } catch (e: CouchbaseLiteException) {
            // On failure the list is left without an adapter, but the context menu below is still
            // registered.
            Timber.e("Problem setting up Reflection adapter: %s", e.localizedMessage)
        } catch (e: IOException) {
            Timber.e("Problem setting up Reflection adapter: %s", e.localizedMessage)
        }

        // Add context menu to our listView
        registerForContextMenu(listView)
    }

    override fun onPause() {
        super.onPause()
        // Paired with the registration in onResume, so each resume registers the list once and
        // each pause removes it; the query that resume started stops here too.
        unregisterForContextMenu(listView)
        if (::mReflectionsLiveQuery.isInitialized) mReflectionsLiveQuery.stop()
    }

    override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo?) {
        super.onCreateContextMenu(menu, v, menuInfo)
        activity?.menuInflater?.inflate(R.menu.menu_reflections, menu)
    }

    /**
     * Handle clicks on our context menu.
     */
    override fun onContextItemSelected(item: MenuItem): Boolean {
        var handled = super.onContextItemSelected(item)

        // The context menu is registered only for the list view, so its menu info carries the
        // pressed row's position.
        val info = item.menuInfo as AdapterView.AdapterContextMenuInfo
        when (item.itemId) {
            R.id.action_delete_reflection -> {
                // Only the position is passed; the row is looked up later, when the user confirms.
                deleteReflection(info.position)
                handled = true
            }
        }

        return handled
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // Popping the back stack returns to whatever fragment was shown before this list.
                activity?.supportFragmentManager?.popBackStack()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Handle clicks on our list items.
     */
    override fun onListItemClick(listView: ListView, view: View, position: Int, id: Long) {
        val extras = Bundle()
        // The adapter's item at this position is cast to Reflection and passed as a Parcelable
        // argument.
        extras.putParcelable(ReflectionDetailFragment.EXTRA_REFLECTION, getListView().adapter.getItem(position) as Reflection)
        val fragment = ReflectionDetailFragment()
        fragment.arguments = extras

        // The same fade is used for entering and for popping, and adding to the back stack lets
        // Back return here, where onResume restarts the query.
        activity?.supportFragmentManager?.beginTransaction()
                ?.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out, android.R.animator.fade_in, android.R.animator.fade_out)
                ?.replace(R.id.container_fragment, fragment, ReflectionDetailFragment.TAG)
                ?.addToBackStack(null)
                ?.commit()
    }

    private fun deleteReflection(reflectionPosition: Int) {
        AlertDialog.Builder(activity!!)
                .setTitle(R.string.title_reflection_delete)
                .setMessage(R.string.msg_confirm_reflection_delete)
                .setCancelable(false)
                .setPositiveButton(R.string.lbl_delete) { _: DialogInterface?, _: Int ->
                    var deletedReflection = false
                    try {
                        val reflection = (listView.adapter as ReflectionsAdapter).getRow(reflectionPosition)
                        // The list is not edited here; it changes only when the live query reports
                        // new rows.
                        deletedReflection = reflection!!.document.delete()
                    } catch (e: CouchbaseLiteException) {
                        Timber.e("Could not delete reflection: %s", e.localizedMessage)
                    } catch (e: NullPointerException) {
                        // A null row from getRow fails at the !! and lands here, so it is reported
                        // like any other failed delete.
                        Timber.e("Could not delete reflection: %s", e.localizedMessage)
                    }
                    // Covers thrown errors as well as delete returning false.
                    if (!deletedReflection) {
                        Snackbar.make(view!!, R.string.err_reflection_delete, Snackbar.LENGTH_SHORT).show()
                    }
                }
                .setNegativeButton(android.R.string.cancel) { dialog: DialogInterface, _: Int -> dialog.cancel() }
                .show()
    }

    companion object {
        /**
         * Built from the class's canonical name.
         */
        internal val TAG = ReflectionListFragment::class.java.canonicalName
    }
}
