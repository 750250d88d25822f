/*
 * Shows a post caption in a bottom sheet with two buttons: one copies the whole caption to the
 * clipboard and the other copies only its hashtags. create() puts the caption in the arguments,
 * and the caption getter reads it back on each use. Because of this, the text view and both click
 * handlers see the same value. On API 27 and up, onCreateDialog gives the sheet's window a
 * two-layer background before the view is built.
 */
package com.melvonex.saver.view.fragments

import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.core.os.bundleOf
import com.melvonex.saver.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import java.util.regex.Matcher
import java.util.regex.Pattern

class PostTextDialog : BottomSheetDialogFragment() {
    /**
     * Set by create() in the arguments, so a recreated sheet shows it too; shown as it is, so a
     * null caption shows an empty text view.
     */
    val caption: String?
        get() = arguments?.getString("caption")

    companion object Factory {
        fun create(caption: String): PostTextDialog {
            return PostTextDialog().apply {
                arguments = bundleOf("caption" to caption)
            }
        }



    }

    /**
     * Builds a window background from two layers: an empty top layer and a white rectangle beneath
     * it. The white layer is inset from the top by the full screen height, so its top sits at the
     * bottom edge of the screen. For example, on a screen 2400 pixels tall it starts at 2400. If
     * the dialog has no window, nothing changes.
     */
    private fun applyLayeredBackground(dialog: Dialog) {
        val window = dialog.window ?: return

        val displayMetrics = DisplayMetrics()
        window.windowManager.defaultDisplay.getMetrics(displayMetrics)
        val screenHeight: Int = displayMetrics.heightPixels

        val topDrawable = GradientDrawable()

        val bottomDrawable = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(Color.WHITE)
        }

        val layers = arrayOf<Drawable>(topDrawable, bottomDrawable)
        val layerDrawable = LayerDrawable(layers)

        layerDrawable.setLayerInsetTop(1, screenHeight)

        window.setBackgroundDrawable(layerDrawable)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)

        // The layered background is set only on API 27 (O_MR1) or newer. Older versions keep the
        // default background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            applyLayeredBackground(dialog)
        }
        return dialog
    }



    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.dialog_bottom_sheet_post_text, container, false)

        val textViewCaption = view.findViewById<TextView>(R.id.txt_caption)
        textViewCaption.text = caption

        val btnCopyCaption = view.findViewById<TextView>(R.id.btn_copy_caption)
        btnCopyCaption.setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                try {
                    val clipboardManager: ClipboardManager =
                        requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    // The caption is copied unchanged, and this button still copies when the
                    // caption is null. Any exception is dropped, for example when requireContext()
                    // finds no attached context, and then no toast appears.
                    val clipData = ClipData.newPlainText("insta-downloader", caption)
                    clipboardManager.setPrimaryClip(clipData)
                    Toast.makeText(
                        requireContext(),
                        getString(R.string.copy_clipboard_message),
                        Toast.LENGTH_LONG
                    ).show()
                } catch (e: Exception) {

                }
            }
        })

        val btnCopyHashTags = view.findViewById<TextView>(R.id.btn_copy_hashtags)
        btnCopyHashTags.setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                try {
                    // With a null caption, nothing is copied and no toast is shown.
                    caption?.let { captionText ->
                        // Collect every #hashtag found in the caption
                        val hashtags = ArrayList<String>()
                        // Each # followed by one or more word characters counts as one match. For
                        // example, "Fun day #sun #sea_life!" gives "#sun" and "#sea_life", while a
                        // lone "#" is skipped.
                        val pattern = Pattern.compile("(#\\w+)")
                        val matcher: Matcher = pattern.matcher(captionText)
                        while (matcher.find()) {
                            matcher.group(1)?.let { hashtags.add(it) }
                        }
                        // The matches are joined with single spaces, so the example copies "#sun
                        // #sea_life". If there are no hashtags, an empty string is copied and the
                        // toast still shows.
                        val hashtagvalue = hashtags.joinToString(separator = " ")

                        val clipboardManager: ClipboardManager =
                            requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        val clipData = ClipData.newPlainText("insta-downloader", hashtagvalue)
                        clipboardManager.setPrimaryClip(clipData)
                        Toast.makeText(
                            requireContext(),
                            getString(R.string.copy_clipboard_message),
                            Toast.LENGTH_LONG
                        )
                            .show()
                    }


                } catch (e: Exception) {

                }
            }
        })
        return view;
    }

    private var cache: HashMap<*, *>? = null
    fun clearCache() {
        this.cache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }
}
