package com.valrelor.beat.utils

import android.content.Context
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.valrelor.beat.activities.BeatActivity
import com.valrelor.beat.rights.TrackBuyHelper
import de.greenrobot.event.EventBus

/*
 * Shared Kotlin helpers: dp to px, resources by id, event bus registration, inflating and buying.
 */

/** dp to pixels, rounded. */
fun Context.px(dp: Int): Int = (dp * resources.displayMetrics.density + 0.5f).toInt()

fun View.px(dp: Int): Int = context.px(dp)

fun Fragment.px(dp: Int): Int = (dp * resources.displayMetrics.density + 0.5f).toInt()

fun Context.string(resId: Int): String = getString(resId)

fun View.string(resId: Int): String = context.getString(resId)

fun Fragment.string(resId: Int): String = getString(resId)

fun Context.color(resId: Int): Int = ContextCompat.getColor(this, resId)

fun View.color(resId: Int): Int = ContextCompat.getColor(context, resId)

fun Fragment.color(resId: Int): Int = resources.getColor(resId)

/** A dimension resource in whole pixels. */
fun Context.dimen(resId: Int): Int = resources.getDimensionPixelSize(resId)

fun View.dimen(resId: Int): Int = resources.getDimensionPixelSize(resId)

fun Fragment.dimen(resId: Int): Int = resources.getDimensionPixelSize(resId)

fun Context.inflate(layoutId: Int, root: ViewGroup?): View = LayoutInflater.from(this).inflate(layoutId, root)

/** Registers the receiver on the default event bus, once; an object with no onEvent methods has nothing to receive and stays unsubscribed. */
@JvmOverloads
fun Any.register(sticky: Boolean = false) {
    val bus = EventBus.getDefault()
    if (bus.isRegistered(this) || javaClass.methods.none { it.name.startsWith("onEvent") }) return
    if (sticky) bus.registerSticky(this) else bus.register(this)
}

fun Any.unregister() {
    val bus = EventBus.getDefault()
    if (bus.isRegistered(this)) bus.unregister(this)
}

/** Buys the tracks directly (adult verification first when needed). */
fun BeatActivity.buyTrack(trackIds: List<String?>) = TrackBuyHelper.buyTrack(this, trackIds.filterNotNull())
