/*
 * Shows one user's profile page: photo, name, counts, highlight reels, follow and unfollow
 * buttons, a bookmark toggle and a three-tab pager of post, story and IGTV pages. onCreateView
 * reads the "user" argument and an optional "friendship" argument, then registers view-model
 * LiveData observers that fill in the views as results arrive. A follow or unfollow result
 * switches the buttons, updates the local engaged-user record in a background coroutine and then
 * posts the user id over EventBus on the main thread. The pager adapter records live tab pages in
 * tabFragments, and the back arrow, select icon and permission callback use that map with
 * currentTab to start or stop selection mode on the visible tab. Bookmarked ids live as a list in
 * app storage under "BookmarkedUsers" and are mirrored in the repository.
 */
package com.melvonex.saver.view.fragments

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.melvonex.saver.AppLocator
import com.melvonex.saver.R
import com.melvonex.saver.adapters.HighlightReelAdapter
import com.melvonex.saver.events.LongListHolder
import com.melvonex.saver.utils.loadFromUrl
import com.melvonex.saver.view.activities.BaseActivity
import com.melvonex.saver.view.activities.HighlightActivity
import com.google.android.material.tabs.TabLayout
import com.pritador.instalib.InstalibSDK
import com.pritador.instalib.database.models.EngagedUserBookmarkedModel
import com.pritador.instalib.database.models.EngagedUserModel
import com.pritador.instalib.database.models.EngagedUserWithMetadataModel
import com.pritador.instalib.database.models.InstaUserMetadataModel
import com.pritador.instalib.models.FriendDetailResponseModel
import com.pritador.instalib.models.FriendshipShowResponseModel
import com.pritador.instalib.models.HighlightReelModel
import com.pritador.instalib.models.UnfollowResponseModel

import de.hdodenhof.circleimageview.CircleImageView

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.greenrobot.eventbus.EventBus

class UserProfileFragment : BaseFragment() {

    /**
     * Set from the "user" argument in onCreateView; listeners, BookmarkClickListener and the tab
     * pages' newInstance calls read it through getUserMetadata.
     */
    private var userMetadata: InstaUserMetadataModel? = null
    /**
     * Latest friend detail from the view model; the zoom click reads it when clicked, so it always
     * shows the most recent emission.
     */
    private var friendDetail: FriendDetailResponseModel? = null
    /**
     * Changed only in onPageSelected; it starts at 0, so until the user changes page the selection
     * actions target the first tab.
     */
    private var currentTab: Int = 0
    /**
     * Keyed by page position 0 to 2; holds only pages the adapter created or restored and has not
     * destroyed.
     */
    var tabFragments = SparseArray<BaseFragment>()
    /**
     * Compared with requestCode in onRequestPermissionsResult to match the storage permission
     * request.
     */
    private val storagePermissionRequestCode = 100

    /**
     * Lets the anonymous listeners and the nested static-style classes reach userMetadata.
     */
    fun getUserMetadata() = userMetadata

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Reuse the view already kept by the base fragment
        if (getCachedView() != null) {
            // Returning early skips every observer and listener registration below, so none of
            // them are set up twice for the same view.
            return getCachedView()
        }
        val view = inflater.inflate(R.layout.fragment_user_profile, container, false)
        // The "user" argument is required: the cast is to a non-null type, so it throws if the
        // argument is absent.
        userMetadata = arguments?.getSerializable("user") as InstaUserMetadataModel
        // "friendship" is optional; null here makes the code fetch the friendship status from the
        // view model further down.
        var friendship = if (arguments?.getSerializable("friendship") != null) {
            arguments?.getSerializable("friendship") as FriendshipShowResponseModel
        } else {
            null
        }
        val profilePhoto = view.findViewById<CircleImageView>(R.id.profile_photo)
        profilePhoto.loadFromUrl(userMetadata?.profilePictureUrl)
        val userNameText = view.findViewById<TextView>(R.id.txt_user_name)
        userNameText.text = userMetadata?.userName
        // Horizontal and not reversed, so highlight reels scroll left to right.
        val layoutManager = LinearLayoutManager(
            context,
            LinearLayoutManager.HORIZONTAL,
            false
        )
        val highlightRecyclerView = view.findViewById<RecyclerView>(R.id.userHighlightItemsRecyclerView)
        highlightRecyclerView.layoutManager = layoutManager
        getViewModel().getUserHighlights(userMetadata?.userId).observe(viewLifecycleOwner, object: Observer<ArrayList<HighlightReelModel>>{
            override fun onChanged(highlights: ArrayList<HighlightReelModel>?) {
                // Only an empty list hides the row; a null or non-empty emission shows it.
                // Example: 0 highlights gives GONE, 3 gives VISIBLE.
                if(highlights != null && highlights.size == 0){
                    view?.findViewById<RecyclerView>(R.id.userHighlightItemsRecyclerView)?.visibility = View.GONE
                }
                else{
                    view?.findViewById<RecyclerView>(R.id.userHighlightItemsRecyclerView)?.visibility = View.VISIBLE
                }
                // A new adapter is built on each emission; tapping a reel opens HighlightActivity
                // with the reel and the profile user as extras.
                view?.findViewById<RecyclerView>(R.id.userHighlightItemsRecyclerView)?.adapter = HighlightReelAdapter(highlights){ highlight ->
                    val intent = Intent(context, HighlightActivity::class.java)
                    intent.putExtra("highlight", highlight)
                    intent.putExtra("user", getUserMetadata())
                    startActivity(intent)
                }
            }
        })
        getViewModel().getFriendDetail(userMetadata?.userId).observe(viewLifecycleOwner, object :
            Observer<FriendDetailResponseModel> {
            override fun onChanged(detail: FriendDetailResponseModel?) {
                view.findViewById<TextView>(R.id.txt_post_count).text = detail?.user?.media_count.toString()
                view.findViewById<TextView>(R.id.txt_follower_count).text = detail?.user?.follower_count.toString()
                view.findViewById<TextView>(R.id.txt_following_count).text = detail?.user?.following_count.toString()
                // The zoom listener is reset on each emission, but it reads friendDetail at click
                // time rather than capturing detail.
                friendDetail = detail
                view?.findViewById<ImageView>(R.id.profilePhotoZoom)?.setOnClickListener(
                    object :
                        View.OnClickListener {
                        override fun onClick(v: View?) {
                            ProfilePhotoDialogFragment.newInstance(friendDetail?.user)
                                .show(childFragmentManager, "ShowProfilePhotoDialogFragment")
                        }
                    })
            }
        })
        // Both buttons keep their layout visibility until one of these branches makes a single one
        // visible.
        if (friendship == null) {
            getViewModel().getFriendshipShow(userMetadata?.userId)
                .observe(viewLifecycleOwner, FriendshipVisibilityObserver(view))
        } else {
            // A pending request counts like following. Example: following=false with
            // outgoing_request=true shows Unfollow.
            if (friendship.following == false && friendship.outgoing_request == false) {
                view.findViewById<Button>(R.id.btnFollow)?.visibility = View.VISIBLE
            } else {
                view.findViewById<Button>(R.id.btnUnfollow)?.visibility = View.VISIBLE
            }
        }
        view.findViewById<Button>(R.id.btnFollow)?.setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                // Each click observes a new LiveData returned by followUser, so repeated clicks
                // add further observers.
                getViewModel().followUser(getUserMetadata()?.userId)
                    .observe(viewLifecycleOwner, object : Observer<UnfollowResponseModel> {
                        override fun onChanged(response: UnfollowResponseModel?) {
                            if (response?.status == "ok") {
                                // The buttons follow the returned following flag, so a follow that
                                // comes back with following=false leaves Follow visible.
                                if (response.friendship_status?.following == false) {
                                    view.findViewById<Button>(R.id.btnFollow)?.visibility =
                                        View.VISIBLE
                                    view.findViewById<Button>(R.id.btnUnfollow)?.visibility =
                                        View.GONE
                                } else {
                                    view.findViewById<Button>(R.id.btnFollow)?.visibility =
                                        View.GONE
                                    view.findViewById<Button>(R.id.btnUnfollow)?.visibility =
                                        View.VISIBLE
                                }
                                // Runs on GlobalScope with its default dispatcher, so it is not
                                // cancelled with the fragment. It sets isYouFollowing to true
                                // whenever the status is "ok", whatever following flag drove the
                                // buttons.
                                GlobalScope.launch {
                                    val engagedUser =
                                        InstalibSDK.getRepository().getEngagedUser(
                                            getUserMetadata()?.userId
                                        )
                                    if (engagedUser != null) {
                                        engagedUser.isYouFollowing = true
                                        InstalibSDK.getRepository().updateEngagedUser(
                                            engagedUser
                                        )
                                    } else {
                                        // No local record yet, so a metadata row and an engagement
                                        // row are built from the profile user; missing ids fall
                                        // back to 0L, and the owner is BaseActivity.currentUser.
                                        val newEngagedUser = EngagedUserWithMetadataModel(InstaUserMetadataModel(), EngagedUserModel())
                                        newEngagedUser.userMetadataModel.userId = getUserMetadata()?.userId
                                        newEngagedUser.userMetadataModel.fullName = getUserMetadata()?.fullName
                                        newEngagedUser.userMetadataModel.userName = getUserMetadata()?.userName
                                        newEngagedUser.userMetadataModel.profilePictureUrl = getUserMetadata()?.profilePictureUrl
                                        newEngagedUser.userMetadataModel.isPrivate = getUserMetadata()?.isPrivate
                                        newEngagedUser.userMetadataModel.isVerified = getUserMetadata()?.isVerified
                                        newEngagedUser.engagedUserModel.userId = getUserMetadata()?.userId ?: 0L
                                        newEngagedUser.engagedUserModel.ownerUserId = BaseActivity.currentUser?.userId ?: 0L
                                        newEngagedUser.engagedUserModel.isYouFollowing = true
                                        // The user row is inserted before the engagement row that
                                        // refers to the same userId.
                                        InstalibSDK.getRepository().insertUser(newEngagedUser.userMetadataModel)
                                        InstalibSDK.getRepository().insertUserEngagement(newEngagedUser.engagedUserModel)
                                    }
                                    withContext(Dispatchers.Main) {
                                        // Posts a one-element id list; the null-id case posts 0.
                                        EventBus.getDefault() .post(LongListHolder(arrayListOf(getUserMetadata()?.userId ?: 0L)))
                                    }
                                }
                            }
                        }
                    })
            }
        })
        view.findViewById<Button>(R.id.btnUnfollow)?.setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                // Same response handling as Follow, but the local step only updates an existing
                // engaged-user record and never inserts one.
                getViewModel().unfollowUser(getUserMetadata()?.userId)
                    .observe(viewLifecycleOwner, object : Observer<UnfollowResponseModel> {
                        override fun onChanged(response: UnfollowResponseModel?) {
                            if (response?.status == "ok") {
                                if (response.friendship_status?.following == false) {
                                    view.findViewById<Button>(R.id.btnFollow)?.visibility =
                                        View.VISIBLE
                                    view.findViewById<Button>(R.id.btnUnfollow)?.visibility =
                                        View.GONE
                                } else {
                                    view.findViewById<Button>(R.id.btnFollow)?.visibility =
                                        View.GONE
                                    view.findViewById<Button>(R.id.btnUnfollow)?.visibility =
                                        View.VISIBLE
                                }
                                // Marks the stored record as not followed; when no record exists,
                                // only the EventBus post happens.
                                GlobalScope.launch {
                                    val engagedUser =
                                        InstalibSDK.getRepository().getEngagedUser(
                                            getUserMetadata()?.userId
                                        )
                                    if (engagedUser != null) {
                                        engagedUser.isYouFollowing = false
                                        InstalibSDK.getRepository().updateEngagedUser(
                                            engagedUser
                                        )
                                    }
                                    withContext(Dispatchers.Main) {
                                        EventBus.getDefault() .post(LongListHolder(arrayListOf(getUserMetadata()?.userId ?: 0L)))
                                    }
                                }
                            }
                        }
                    })
            }
        })
        // Tab titles come from getPageTitle once the adapter below is attached to the pager.
        view.findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(view.findViewById<ViewPager>(R.id.viewpager))
        // With three pages, a limit of 3 keeps every created page attached, so tabFragments
        // normally holds all of them.
        view.findViewById<ViewPager>(R.id.viewpager).offscreenPageLimit = 3
        view.findViewById<ViewPager>(R.id.viewpager).adapter =
            object : FragmentPagerAdapter(childFragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
                override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
                    super.destroyItem(container, position, `object`)
                    // Dropping destroyed pages keeps the selection helpers from calling into a
                    // fragment the adapter has released.
                    tabFragments.remove(position)
                }

                override fun getPageTitle(position: Int): CharSequence? {
                    when (position) {
                        0 -> return getString(R.string.label_timeline)
                        1 -> return getString(R.string.label_story)
                        else -> return getString(R.string.label_igtv)
                    }
                }

                // FragmentPagerAdapter calls getItem only when its fragment manager holds no
                // fragment for that page; a page it restored (after a rotation) is recorded in
                // instantiateItem below.
                override fun getItem(position: Int): Fragment {
                    if (position == 0) {
                        // SparseArray.append also accepts a key below existing keys, and
                        // instantiateItem then stores the same fragment again under this position.
                        tabFragments.append(position, PagerPostFragment.newInstance(getUserMetadata()))
                        return tabFragments[position]
                    } else if (position == 1) {
                        tabFragments.append(position, PagerStoryFragment.newInstance(getUserMetadata()))
                        return tabFragments[position]
                    } else {
                        tabFragments.append(position, PagerIgtvFragment.newInstance(getUserMetadata()))
                        return tabFragments[position]
                    }
                }

                override fun instantiateItem(container: ViewGroup, position: Int): Any {
                    // put overwrites, so freshly created and restored pages both end up recorded.
                    // Each page must be a BaseFragment or the cast throws.
                    return super.instantiateItem(container, position).also { tabFragments.put(position, it as BaseFragment) }
                }

                override fun getCount(): Int {
                    return 3
                }
            }
        view.findViewById<ViewPager>(R.id.viewpager).addOnPageChangeListener(object :
            ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {

            }

            override fun onPageSelected(position: Int) {
                currentTab = position
                // A page that is not created yet counts as not selecting and shows the back arrow.
                if (tabFragments[currentTab] != null && tabFragments[currentTab].isSelectionMode()) {
                    view.findViewById<ImageView>(R.id.backArrow)
                        .setImageResource(R.drawable.ic_close_black_24dp)
                } else {
                    view.findViewById<ImageView>(R.id.backArrow)
                        .setImageResource(R.drawable.ic_arrow_back_black_24dp)
                }
            }
        })
        // Ids are read as Array<Long> with an empty default and copied into a mutable list.
        // BookmarkClickListener gets this same list, so its edits persist for the life of this
        // view.
        val bookmarks = AppLocator.getAppStorage()
            .getObject("BookmarkedUsers", Array<Long>::class.java, arrayOf())
            ?.toMutableList()
        if (bookmarks != null) {
            // Example: stored [5, 9] and profile id 9 gives the filled bookmark icon; otherwise
            // the layout's own icon stays.
            if (bookmarks.contains(userMetadata?.userId)) {
                view.findViewById<ImageView>(R.id.bookmark)
                    .setImageResource(R.drawable.ic_bookmark)
            }
        }
        view.findViewById<ImageView>(R.id.bookmark).setOnClickListener(BookmarkClickListener(this,bookmarks,view))
        view.findViewById<ImageView>(R.id.backArrow).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                // While the current tab is selecting, the arrow acts as a close button and ends
                // selection instead of going back.
                if (isCurrentTabSelectionActive()) {
                    resetToBackArrow()
                } else {
                    activity?.onBackPressed()
                }
            }
        })
        view.findViewById<ImageView>(R.id.selectIcon).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                startSelectionWithPermission()
            }
        })
        view.findViewById<ImageView>(R.id.userNameAction).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                openUserName(getUserMetadata()?.userName)
            }
        })

        return view
    }

    fun showBackArrowIcon() {
        // Only swaps the icon; unlike resetToBackArrow it leaves the tab's selection mode as it
        // is.
        view?.findViewById<ImageView>(R.id.backArrow)
            ?.setImageResource(R.drawable.ic_arrow_back_black_24dp)
    }

    private fun isCurrentTabSelectionActive(): Boolean {
        // Returns false when the current tab's page has not been created.
        return if (tabFragments[currentTab] != null) tabFragments[currentTab].isSelectionMode() else false
    }

    private fun resetToBackArrow() {
        // The icon is reset even when no page exists for currentTab.
        view?.findViewById<ImageView>(R.id.backArrow)
            ?.setImageResource(R.drawable.ic_arrow_back_black_24dp)
        if (tabFragments[currentTab] != null) {
            tabFragments[currentTab].stopSelectionMode()
        }
    }

    private fun startCurrentTabSelection() {
        // Does nothing when the current tab's page is absent, but callers still switch the icon to
        // close.
        if (tabFragments[currentTab] != null) {
            tabFragments[currentTab].startSelectionMode()
        }
    }

    private fun startSelectionWithPermission() {
        // Above Android 9 (API 29 and up) selection starts without asking for storage permission.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.P) {
            startCurrentTabSelection()
            view?.findViewById<ImageView>(R.id.backArrow)
                ?.setImageResource(R.drawable.ic_close_black_24dp)

        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(
                    requireContext(),
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                requestPermissions(
                    arrayOf<String>(android.Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    storagePermissionRequestCode
                )
            } else {
                startCurrentTabSelection()
                view?.findViewById<ImageView>(R.id.backArrow)
                    ?.setImageResource(R.drawable.ic_close_black_24dp)
            }
        } else {
            // Below API 23 the permission is granted at install time, so selection starts
            // directly.
            startCurrentTabSelection()
            view?.findViewById<ImageView>(R.id.backArrow)
                ?.setImageResource(R.drawable.ic_close_black_24dp)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Only the first result is checked. A different request code, an empty result from a
        // cancelled dialog or a denial all show the warning toast.
        if (requestCode == storagePermissionRequestCode && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCurrentTabSelection()
            view?.findViewById<ImageView>(R.id.backArrow)
                ?.setImageResource(R.drawable.ic_close_black_24dp)
        } else {
            Toast.makeText(
                context,
                getString(R.string.permission_denied_warning),
                Toast.LENGTH_LONG
            ).show()
        }
    }
    override fun onDestroyView() {
        // Adds nothing to the base behaviour.
        super.onDestroyView()
    }

    /**
     * Holds the fragment, the list shared with onCreateView and the root view. When bookmarks is
     * null, every click takes the removal branch.
     */
    private class BookmarkClickListener(private val fragment:UserProfileFragment,private val bookmarks:MutableList<Long>?,private val view:View): View.OnClickListener{
        override fun onClick(v: View?) {
            if(bookmarks != null && !bookmarks.contains(fragment.getUserMetadata()?.userId)){
                // The owner id is the stored string parsed with toLong; "0" is used when nothing
                // is stored.
                val currentInstaId = AppLocator.getAppStorage().getString("CurrentUserInstaId","0")
                val bookmarkedUser = EngagedUserBookmarkedModel()
                bookmarkedUser.userId = fragment.getUserMetadata()?.userId
                bookmarkedUser.ownerUserId = currentInstaId?.toLong()
                GlobalScope.launch {
                    // The user row is inserted before the bookmark that refers to it; then the id
                    // is added to the shared list and the whole list is written back.
                    InstalibSDK.getRepository().insertUser(fragment.getUserMetadata())
                    InstalibSDK.getRepository().insertBookmarkedUser(bookmarkedUser)
                    bookmarks.add(bookmarkedUser.userId ?: 0L)
                    AppLocator.getAppStorage().storeObject("BookmarkedUsers",bookmarks)
                    withContext(Dispatchers.Main) {
                        // View changes go back to the main thread after the background writes.
                        view.findViewById<ImageView>(R.id.bookmark).setImageResource(R.drawable.ic_bookmark)
                    }
                }
            }
            else{
                GlobalScope.launch {
                    // Deletes by user id, removes the id from the shared list and stores the list,
                    // then shows the empty bookmark icon.
                    InstalibSDK.getRepository().deleteBookmark(fragment.getUserMetadata()?.userId)
                    bookmarks?.remove(fragment.getUserMetadata()?.userId)
                    AppLocator.getAppStorage().storeObject("BookmarkedUsers",bookmarks)
                    withContext(Dispatchers.Main) {
                        view.findViewById<ImageView>(R.id.bookmark).setImageResource(R.drawable.ic_bookmark_border)
                    }
                }
            }
        }
    }

    private class FriendshipVisibilityObserver(private val view:View?) : Observer<FriendshipShowResponseModel>{
        override fun onChanged(friendship: FriendshipShowResponseModel?) {
            // Only following=false shows Follow; true, or a null response, shows Unfollow. Unlike
            // the argument path, outgoing_request is not consulted.
            if (friendship?.following == false) {
                view?.findViewById<Button>(R.id.btnFollow)?.visibility = View.VISIBLE
            } else {
                view?.findViewById<Button>(R.id.btnUnfollow)?.visibility = View.VISIBLE
            }
        }
    }
}
