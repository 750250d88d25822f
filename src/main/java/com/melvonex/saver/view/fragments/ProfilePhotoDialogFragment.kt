/*
 * Shows a friend's HD profile photo full screen in a zoomable PhotoView and lets the user download
 * or share it through the host BaseActivity. Factory.newInstance passes the friend through
 * setFriend, which must come before onCreateView. There the photo URL is chosen and wrapped in a
 * FeedNodeModel that every action passes on. A download first asks the activity whether the URL
 * was already saved. saveMedia then requests the storage permission only on API 23 to 28, and the
 * permission callback resumes the download.
 */
package com.melvonex.saver.view.fragments

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import com.melvonex.saver.R
import com.melvonex.saver.utils.loadFromUrl
import com.melvonex.saver.view.activities.BaseActivity
import com.github.chrisbanes.photoview.PhotoView
import com.pritador.instalib.models.FeedNodeModel
import com.pritador.instalib.models.FriendModel
import java.util.HashMap

class ProfilePhotoDialogFragment : DialogFragment() {
    private var friend: FriendModel? = null
    private var feedNode: FeedNodeModel? = null
    private var viewCache: HashMap<Int, View>? = null
    /**
     * onRequestPermissionsResult compares against this code to recognise this fragment's storage
     * request.
     */
    private val PERMISSION_REQUEST_CODE = 100

    private fun saveMedia() {
        // Above Android 9 the download goes ahead without WRITE_EXTERNAL_STORAGE. From 6 to 9 a
        // runtime grant is needed; below 6 the permission is granted at install time.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P)
            (activity as BaseActivity).downloadFile(feedNode, view)
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
                != PackageManager.PERMISSION_GRANTED
            ) {
                // The fragment's own requestPermissions sends the answer to this fragment's
                // onRequestPermissionsResult.
                requestPermissions(
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    PERMISSION_REQUEST_CODE
                )
            } else {
                (activity as BaseActivity).downloadFile(feedNode, view)
            }
        } else
            (activity as BaseActivity).downloadFile(feedNode, view)



    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // An empty grantResults, as when the request is cancelled, counts as a denial and shows
        // the warning.
        if (requestCode == PERMISSION_REQUEST_CODE
            && grantResults.isNotEmpty()
            && grantResults[0] == PackageManager.PERMISSION_GRANTED
        ) {
            (activity as BaseActivity).downloadFile(feedNode, view)
        } else {
            Toast.makeText(
                context,
                getString(R.string.permission_denied_warning),
                Toast.LENGTH_LONG
            ).show()
        }
    }

    override fun onStart() {
        super.onStart()
        // setLayout needs the dialog's window, which exists by onStart; MATCH_PARENT on both sides
        // makes the dialog fill the screen.
        dialog?.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
    }

    fun setFriend(friend: FriendModel?) {
        this.friend = friend
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle must run before the dialog is created, which is why it is called in onCreate.
        setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyle)
        isCancelable = true
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val mainView = inflater.inflate(
            R.layout.fragment_show_profile_photo_dialog,
            container,
            false
        )

        // The single HD URL wins; otherwise the first HD version is used, and with neither the URL
        // is null.
        val url: String? =
            if (friend?.hd_profile_pic_url_info != null)
                friend?.hd_profile_pic_url_info?.url
            else friend?.hd_profile_pic_versions?.firstOrNull()?.url

        mainView
            .findViewById<PhotoView>(R.id.imgview)
            .also { it.loadFromUrl(url) }

        // Download and both share actions read this node, so its sourceUrl is the HD URL chosen
        // above, while the thumbnail is the small profile picture.
        feedNode = FeedNodeModel().apply {
            __typename = "GraphImage"
            fullName = friend?.full_name
            id = "0"
            sourceUrl = url
            thumbnailUrl = friend?.profile_pic_url
            userId = friend?.pk
            userName = friend?.username
            userProfilePicture = friend?.profile_pic_url
        }

        mainView.findViewById<ImageView>(R.id.download).setOnClickListener {
            (activity as BaseActivity).checkExistingDownload(feedNode?.sourceUrl) {
                if (!it) saveMedia()
                else Toast.makeText(context, getString(R.string.file_already_downloaded_warning), Toast.LENGTH_SHORT).show()
            }
        }
        // true and false select sharePost's two modes, with and without the caption.
        mainView.findViewById<ImageView>(R.id.shareWithCaption).setOnClickListener {
            (activity as BaseActivity).sharePost(feedNode, true, 0, mainView)
        }
        mainView.findViewById<ImageView>(R.id.share).setOnClickListener {
            (activity as BaseActivity).sharePost(feedNode, false, 0, mainView)
        }

        return mainView
    }

    fun clearViewCache() {
        viewCache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    companion object Factory {
        fun newInstance(model: FriendModel?): DialogFragment {
            return ProfilePhotoDialogFragment().also { it.setFriend(model) }
        }
    }
}
