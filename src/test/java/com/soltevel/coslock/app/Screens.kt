package com.soltevel.coslock.app

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.io.FileOutputStream

/**
 * Starts the program the way Android does (the manifest's launcher), follows the screens it opens
 * and writes what a person would see: a text dump of the views and a PNG, under target/screens/.
 */
object Screens {

    val app: Application get() = RuntimeEnvironment.getApplication()

    /** The launcher activity of the manifest, created and resumed. */
    fun launch(): Activity {
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val info = app.packageManager.queryIntentActivities(main, 0).single().activityInfo
        val cls = Class.forName(info.name).asSubclass(Activity::class.java)
        return Robolectric.buildActivity(cls, main.setClassName(app, info.name)).setup().get()
    }

    /** Starts the activity that [from] asked Android to start, or null when it started none. */
    fun follow(from: Activity): Activity? {
        val next = shadowOf(from).nextStartedActivity ?: return null
        return start(next)
    }

    fun start(intent: Intent): Activity {
        val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Row [position] of [list], scrolled to and laid out. */
    fun row(list: RecyclerView, position: Int): View {
        idle()
        list.scrollToPosition(position)
        idle()
        return list.layoutManager!!.findViewByPosition(position)!!
    }

    /** The text of view [id] in each row of a list, in order. */
    fun rows(list: RecyclerView, id: Int): List<String> {
        idle()
        return (0 until (list.adapter?.itemCount ?: 0)).map { row(list, it).findViewById<TextView>(id).text.toString() }
    }

    /**
     * A person answering the system's permission prompt that [activity] raised last: the prompt's
     * result comes back to the activity as the system's permission controller returns it.
     */
    fun answerPermissions(activity: Activity, grant: Boolean) {
        var prompt = shadowOf(activity).nextStartedActivityForResult
        while (prompt.intent.action != "android.content.pm.action.REQUEST_PERMISSIONS") prompt = shadowOf(activity).nextStartedActivityForResult
        val asked = prompt.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
        if (grant) shadowOf(app).grantPermissions(*asked)
        val results = IntArray(asked.size) { if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results))
        idle()
    }

    /** The dialog in front, if one is showing. */
    fun dialog(): android.app.Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** The window of [activity] as text, also saved with a PNG; then the dialog in front, if any. */
    fun dump(activity: Activity, name: String): String {
        idle()
        val text = StringBuilder(window(activity.window.decorView, "$name: ${activity.javaClass.simpleName}", name))
        dialog()?.let { text.append(window(it.window!!.decorView, "$name: dialog over ${activity.javaClass.simpleName}", "$name-dialog")) }
        return text.toString()
    }

    private fun window(root: View, title: String, name: String): String {
        val text = StringBuilder("== $title\n")
        walk(root, 0, text)
        val dir = File("target/screens").apply { mkdirs() }
        File(dir, "$name.txt").writeText(text.toString())
        png(root, File(dir, "$name.png"))
        return text.toString()
    }

    /**
     * Walks the program from its launcher through the screens it opens by itself, dumping each;
     * on the first run's privacy dialog it agrees, as a person would.
     */
    fun walkFromStart(prefix: String) {
        var screen: Activity? = launch()
        var step = 1
        while (screen != null) {
            print(dump(screen, "$prefix-$step-${screen.javaClass.simpleName}"))
            dialog()?.findViewById<View>(com.soltevel.coslock.R.id.fl_sure)?.let {
                it.performClick()
                idle()
            }
            screen = follow(screen)
            step++
        }
    }

    private fun walk(view: View, depth: Int, out: StringBuilder) {
        if (view.visibility == View.GONE) return
        val id = if (view.id != View.NO_ID) try { view.resources.getResourceEntryName(view.id) } catch (e: Exception) { null } else null
        out.append("  ".repeat(depth)).append(view.javaClass.simpleName)
        if (id != null) out.append(" #").append(id)
        if (view is TextView && view.text.isNotEmpty()) out.append(" \"").append(view.text).append('"')
        if (view is TextView && !view.hint.isNullOrEmpty()) out.append(" hint=\"").append(view.hint).append('"')
        if (view.visibility == View.INVISIBLE) out.append(" (invisible)")
        out.append('\n')
        if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i), depth + 1, out)
    }

    private fun png(root: View, file: File) {
        val w = if (root.width > 0) root.width else 720
        val h = if (root.height > 0) root.height else 1280
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
