/*
 * Small extensions used across the screens: locale and WebView context fixes, dp-to-pixel
 * conversion, copying a short user record into stored metadata, layout inflation and Glide image
 * loading. None keeps state of its own; only changeLocale also changes process-wide state.
 */
package com.melvonex.saver.utils

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.pritador.instalib.database.models.InstaUserMetadataModel
import com.pritador.instalib.models.UserShort
import java.util.Locale

/**
 * Also replaces the process-wide default Locale. Only the returned context carries the new locale
 * in its resources.
 */
fun Context.changeLocale(language: String): Context {
    val contextLocale = Locale(language)
    // Affects locale-dependent formatting everywhere in the process, not only in the returned
    // context.
    Locale.setDefault(contextLocale)
    val config = resources.configuration
    config.setLocale(contextLocale)
    return createConfigurationContext(config)
}

/**
 * The result is truncated toward zero: 1.5dp at density 1.5 gives 2.25, which becomes 2.
 */
fun dpToPx(dp: Float, context: Context) = TypedValue.applyDimension(
    TypedValue.COMPLEX_UNIT_DIP,
    dp,
    context.resources.displayMetrics
).toInt()


/**
 * A null userShort sets every field to null.
 */
fun InstaUserMetadataModel.convertFromUserShort(userShort: UserShort?) {
    // The receiver's userId takes the pk of the short record.
    userId = userShort?.pk
    userName = userShort?.username
    fullName = userShort?.full_name
    isPrivate = userShort?.is_private
    isVerified = userShort?.is_verified
    profilePictureUrl = userShort?.profile_pic_url
}

// On API 21-22 the WebView gets a context with a fresh configuration
fun Context.getLollipopFixWebView(): Context {
    var ret = this
    // The range is inclusive. Every other API level gets this same context back.
    if (Build.VERSION.SDK_INT in Build.VERSION_CODES.LOLLIPOP..Build.VERSION_CODES.LOLLIPOP_MR1) {
        ret = ret.createConfigurationContext(Configuration())
    }
    return ret
}

fun ViewGroup.inflate(layoutId: Int, attachToRoot: Boolean): View {
    // With attachToRoot false, the parent only supplies layout params, and the caller decides
    // where the view goes.
    return LayoutInflater.from(this.context).inflate(layoutId, this, attachToRoot)
}

fun ImageView.loadFromUrl(url: String?, cacheStrategy: DiskCacheStrategy = DiskCacheStrategy.NONE) {
    // Only errors thrown while the load request is being set up are caught here.
    try {
        // Glide.with(this) ties the request to the view's lifecycle, and into() replaces any
        // earlier load on the same view, which recycled rows rely on.
        Glide
            .with(this)
            .load(url)
            .diskCacheStrategy(cacheStrategy)
            .into(this)
    } catch (e: Throwable) {
        Toast.makeText(this.context, "خطایی رخ داده است دوباره امتحان کنید", Toast.LENGTH_LONG).show()
    }
}

/**
 * A post link as the embed parsers join it: the query dropped and the path ending with a slash.
 */
fun String.postBaseUrl(): String = substringBefore("?").let { if (it.endsWith("/")) it else "$it/" }
