/*
 * Copies plain text to the system clipboard, and makes a TextView copy its own text when clicked,
 * then show a short toast naming the copied text.
 */
package z.adv.utils

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.TextView
import android.widget.Toast
import z.adv.R

fun setPrimaryClipboardClip(context: Context, text: String) {
  // If the clipboard service is unavailable, the cast yields null and the safe call turns the copy
  // into a silent no-op.
  val clipboardService = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
  val clipData = ClipData.newPlainText("text", text)
  clipboardService?.setPrimaryClip(clipData)
}

fun TextView.copyToClipboardOnClick(): TextView {
  setOnClickListener {
    val targetTv = it as TextView
    val text = targetTv.text.toString()
    val context = targetTv.context

    setPrimaryClipboardClip(context!!, text)
    val msg = context.resources.getString(R.string.generic_didCopy_arg, text)
    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
  }
  return this
}
