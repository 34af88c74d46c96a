/*
 * Shows one Reflection passed in the fragment arguments and lets the user edit, save, delete or
 * share it. onCreate reads the Reflection, onCreateView builds an EditText in code beside the
 * views from the layout, and onResume fills in the action bar title, the time and the text. The
 * edit and save menu actions swap which view the scroll view holds, flip isEditing, and invalidate
 * the menu so onPrepareOptionsMenu shows the matching items. Saving calls updateReflection, which
 * asks to delete when the edited text is empty and otherwise writes the text to DataStore and into
 * the held Reflection.
 */
package com.belletor.meditate.fragment

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.text.format.DateFormat
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.ShareActionProvider
import androidx.core.view.MenuItemCompat
import androidx.fragment.app.Fragment

import com.couchbase.lite.CouchbaseLiteException
import com.belletor.meditate.HomeActivity
import com.belletor.meditate.MSAnalytics
import com.belletor.meditate.R
import com.belletor.meditate.data.DataStore
import com.belletor.meditate.data.Reflection

import java.io.IOException
import java.util.Locale

import org.joda.time.DateTimeZone
import org.joda.time.format.DateTimeFormat

import timber.log.Timber

/**
 * A [Fragment] representing a single Reflection detail screen.
 */
class ReflectionDetailFragment : Fragment() {
  /**
   * Stays null when there are no arguments or the key is absent; its text is what sharing and a
   * cancelled delete fall back to.
   */
  private var reflection: Reflection? = null
  /**
   * True from the edit action until the save action; it drives which menu items show and keeps
   * onResume from overwriting text being typed.
   */
  private var isEditing = false
  private var reflectionTextView: TextView? = null
  private var reflectionEditText: EditText? = null
  private var scrollView: ScrollView? = null
  private var dateTimeView: TextView? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setHasOptionsMenu(true)

    arguments?.let {
      // Read under EXTRA_REFLECTION, the key declared in the companion object.
      reflection = it.getParcelable(EXTRA_REFLECTION)
    }
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                            savedInstanceState: Bundle?): View? {

    (activity as HomeActivity).setAdViewBackgroundColor(R.color.windowBackground)
    val rootView = inflater.inflate(R.layout.fragment_reflection_detail, container, false)
    // Built in code rather than taken from the layout, and wrapped in a theme so the detail text
    // style applies; it stays out of the hierarchy until the edit action adds it to the scroll
    // view.
    reflectionEditText = EditText(ContextThemeWrapper(activity, R.style.Reflection_Text_Detail))
    reflectionEditText!!.layoutParams = ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    reflectionEditText!!.gravity = Gravity.TOP
    reflectionEditText!!.visibility = View.GONE
    // The same margin dimension pads all four sides; getDimension returns pixels as a float, which
    // is truncated to an int here.
    reflectionEditText!!.setPadding(
        resources.getDimension(R.dimen.activity_horizontal_margin).toInt(),
        resources.getDimension(R.dimen.activity_horizontal_margin).toInt(),
        resources.getDimension(R.dimen.activity_horizontal_margin).toInt(),
        resources.getDimension(R.dimen.activity_horizontal_margin).toInt())
    reflectionTextView = rootView.findViewById<TextView>(R.id.detail_reflection)
    // The container whose single child is swapped between the text view and the edit box.
    scrollView = rootView.findViewById<ScrollView>(R.id.detail_container)
    dateTimeView = rootView.findViewById<TextView>(R.id.detail_datetime)
    return rootView
  }

  override fun onResume() {
    super.onResume()

    MSAnalytics.setScreenName(activity!!, "Reflection-Detail")

    val actionBar = (activity as AppCompatActivity?)?.supportActionBar
    actionBar?.setDisplayHomeAsUpEnabled(true)
    // The title is the creation date in the medium style for the device's time zone and locale;
    // with no reflection the title is set to null.
    actionBar?.title = reflection?.created?.toString(
        DateTimeFormat.mediumDate().withZone(DateTimeZone.getDefault()).withLocale(Locale.getDefault())
    )

    view?.let {
      // The time follows the device's clock setting, so 14:05 shows as "14:05" in 24-hour mode and
      // "2:05 PM" otherwise.
      dateTimeView?.text = reflection!!.created.toString(
          if (DateFormat.is24HourFormat(activity)) "HH:mm" else "h:mm a", Locale.getDefault())
      if (!isEditing) reflection?.let {
        // The text is reloaded from the reflection each time the screen resumes, except mid-edit.
        reflectionTextView!!.text = reflection!!.text
        reflectionEditText!!.setText(reflection!!.text)
      }
    }
  }

  override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
    inflater.inflate(R.menu.menu_session_detail, menu)
    val actionMenuItem = menu.findItem(R.id.action_share)
    val shareActionProvider: ShareActionProvider? = MenuItemCompat.getActionProvider(actionMenuItem) as? ShareActionProvider
    shareActionProvider?.setShareHistoryFileName("share_history.xml")
    // The share text is built when the menu is made, from the reflection's last saved text.
    shareActionProvider?.setShareIntent(createShareIntent())
    super.onCreateOptionsMenu(menu, inflater)
  }

  override fun onPrepareOptionsMenu(menu: Menu) {
    super.onPrepareOptionsMenu(menu)
    // Edit and share show only while reading and save only while editing; each action handler
    // calls invalidateOptionsMenu so this runs again.
    menu.findItem(R.id.action_edit)?.isVisible = !isEditing
    menu.findItem(R.id.action_save)?.isVisible = isEditing
    menu.findItem(R.id.action_share)?.isVisible = !isEditing
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    when (item.itemId) {
    // Respond to the action bar's Up/Home button
      android.R.id.home -> activity!!.supportFragmentManager.popBackStack()
      R.id.action_edit -> {
        isEditing = true
        dateTimeView?.visibility = View.GONE
        // The scroll view is emptied before the edit box is added, so it never holds both views;
        // the text view stays referenced and is put back on save.
        scrollView?.removeAllViews()
        reflectionTextView?.visibility = View.GONE
        reflectionEditText?.let {
          // The edit box starts from whatever the text view currently shows.
          it.setText(reflectionTextView!!.text)
        }
        reflectionEditText?.visibility = View.VISIBLE
        scrollView?.addView(reflectionEditText)
        reflectionEditText?.requestFocus()
        activity?.invalidateOptionsMenu()
      }
      R.id.action_save -> {
        isEditing = false
        dateTimeView?.visibility = View.VISIBLE
        scrollView?.removeAllViews()
        reflectionTextView?.let {
          // The text view shows the edited text at once; if a delete is then cancelled, the
          // negative button puts back the saved text.
          it.text = reflectionEditText!!.text.toString()
        }
        reflectionEditText?.visibility = View.GONE
        reflectionTextView?.visibility = View.VISIBLE
        scrollView?.addView(reflectionTextView)
        activity?.invalidateOptionsMenu()
        // Runs after the views are swapped back, so the read-only text is already showing when the
        // delete dialog or the save happens.
        updateReflection()
      }
      else -> {
        return super.onOptionsItemSelected(item)
      }
    }
    // Edit, save and home all report the item as handled.
    return true
  }

  private fun createShareIntent(): Intent {
    val sendIntent = Intent()
    sendIntent.action = Intent.ACTION_SEND
    sendIntent.type = "text/plain"
    // The share body is the reflection's text, two newlines and a footer line; with no text the
    // body starts with the newlines.
    sendIntent.putExtra(Intent.EXTRA_TEXT, String.format(
        Locale.getDefault(),
        "%s\n\nMeditate Simply @ http://app.example",
        reflection?.text ?: ""))
    sendIntent.putExtra(Intent.EXTRA_TITLE,
        this.getString(R.string.msg_share_reflection_subject))
    sendIntent.putExtra(Intent.EXTRA_SUBJECT,
        this.getString(R.string.msg_share_reflection_subject))
    return sendIntent
  }

  private fun updateReflection() {
    val imm = activity?.getSystemService(
        Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // Hides the keyboard using the window token of whichever view has focus.
    imm.hideSoftInputFromWindow(activity?.currentFocus?.windowToken, 0)

    // An empty edit means delete, confirmed by a dialog that can't be dismissed without a choice;
    // any other text is saved.
    if (TextUtils.isEmpty(reflectionEditText?.text.toString())) {
      AlertDialog.Builder(activity!!)
          .setTitle(R.string.title_reflection_delete)
          .setMessage(R.string.msg_confirm_reflection_delete)
          .setCancelable(false)
          .setPositiveButton(R.string.lbl_delete,
              object : DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface?, i: Int) {
                  try {
                    val dataStore = DataStore.with(activity!!)
                    // The screen is left only when deleteReflection returns true; on false or on
                    // an exception it stays, and exceptions are only logged.
                    if (dataStore!!.deleteReflection(reflection!!.documentId!!)) {
                      fragmentManager?.popBackStack()
                    }
                  } catch (e: IOException) {
                    Timber.e("Failed deleting Reflection: %s", e.localizedMessage)
                  } catch (e: CouchbaseLiteException) {
                    Timber.e("Failed deleting Reflection: %s", e.localizedMessage)
                  }
                }
              })
          .setNegativeButton(android.R.string.cancel,
              object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, i: Int) {
                  reflectionTextView?.let {
                    // Cancelling puts back the last saved text.
                    it.text = reflection?.text
                  }
                  dialog.cancel()
                }
              })
          .show()
    } else {

      try {
        val dataStore = DataStore.with(activity!!)
        // The store is written first and the held Reflection second, so if the store throws,
        // reflection.text keeps its old value and the error is only logged.
        dataStore?.updateReflection(reflection?.documentId!!,
            reflectionEditText!!.text.toString())
        reflection?.text = reflectionEditText!!.text.toString()
      } catch (e: IOException) {
        Timber.e("Failed updating Reflection: %s", e.localizedMessage)
      } catch (e: CouchbaseLiteException) {
        Timber.e("Failed updating Reflection: %s", e.localizedMessage)
      }

    }
  }

  companion object {
    /**
     * The class's canonical name, kept as a string tag.
     */
    val TAG: String = ReflectionDetailFragment::class.java.canonicalName
    /**
     * Argument key under which the Reflection parcelable is expected.
     */
    const val EXTRA_REFLECTION = "extra.reflection"
  }
}
