/*
 * Shows and edits the logged-in user's profile: nickname, avatar, sex and age range, with logout,
 * two protocol links and a hidden debug menu. onCreate fills the views from the locally stored
 * user, then fetches the homepage header for sex and age code and, only after that, the age option
 * list. Edits are held in mSex, mAgeRegionCode, mAvatarUrl and the nickname field until onStop
 * sends whatever changed to the server and refreshes the stored user. Avatar picking runs album
 * launch, then onActivityResult, then startUpload for an STS token, then realUpload on a separate
 * thread.
 */
package com.cytelix.piaoquanvideoplus.activity.user

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.os.SystemClock
import android.text.Editable
import android.text.InputFilter
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.UnderlineSpan
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lxj.xpopup.XPopup
import com.cytelix.piaoquanvideoplus.MainActivity
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.activity.CommonWebViewActivity
import com.cytelix.piaoquanvideoplus.album.matisse.Matisse
import com.cytelix.piaoquanvideoplus.album.matisse.launchAlbumForImage
import com.cytelix.piaoquanvideoplus.api.CommonService
import com.cytelix.piaoquanvideoplus.api.RequestService
import com.cytelix.piaoquanvideoplus.api.UserService
import com.cytelix.piaoquanvideoplus.base.BaseActivity
import com.cytelix.piaoquanvideoplus.bean.CommonDataConfig
import com.cytelix.piaoquanvideoplus.bean.OssStsToken
import com.cytelix.piaoquanvideoplus.bean.UserMainHeaderBean
import com.cytelix.piaoquanvideoplus.common.AvatarNickUpdateEvent
import com.cytelix.piaoquanvideoplus.common.PROTOCOL_ADDR
import com.cytelix.piaoquanvideoplus.common.PROTOCOL_ADDR_USER
import com.cytelix.piaoquanvideoplus.common.RecommendDebugModeEvent
import com.cytelix.piaoquanvideoplus.common.favoriteRxManager
import com.cytelix.piaoquanvideoplus.common.abtest.isNewLoginType
import com.cytelix.piaoquanvideoplus.common.abtest.isNewTabLogin
import com.cytelix.piaoquanvideoplus.database.dao.UserDao
import com.cytelix.piaoquanvideoplus.http.BaseResponseSubscriber
import com.cytelix.piaoquanvideoplus.imageloader.libin.com.images.loader.ImageLoader
import com.cytelix.piaoquanvideoplus.util.KeyBoardUtils
import com.cytelix.piaoquanvideoplus.util.MidUtils
import com.cytelix.piaoquanvideoplus.util.PackageUtil
import com.cytelix.piaoquanvideoplus.album.matisse.internal.utils.PathUtils
import com.cytelix.piaoquanvideoplus.util.PrefUtils
import com.cytelix.piaoquanvideoplus.util.TextWatcherAdapter
import com.cytelix.piaoquanvideoplus.util.ToastUtil
import com.cytelix.piaoquanvideoplus.util.Utils
import com.cytelix.piaoquanvideoplus.util.getCurrentUser
import com.cytelix.piaoquanvideoplus.util.logout
import com.shuyu.gsyvideoplayer.utils.CommonUtil
import org.greenrobot.eventbus.EventBus

class MineInfoSettingActivity : BaseActivity() {

    /**
     * Stays false until the debugModeAvailable response arrives, so the ten-tap gesture does
     * nothing before then or when the server answers false.
     */
    private var mDebugAvailable: Boolean = false

    private val clickCount = 10
    private val duration = 2000
    /**
     * Sliding window holding the times of the last clickCount taps on the version text, oldest at
     * index 0; it starts as zeros so fewer than ten taps can never pass the time check.
     */
    private var hits = LongArray(clickCount)

    /**
     * -1 means not yet known; onStop saves ext info only when both this and mAgeRegionCode are
     * non-negative, so nothing is saved before the header response or a user choice fills them.
     */
    var mSex: Int = -1
    var mAgeRegionCode: Int = -1

    private var mNickname = ""
    var mAvatarUrl = ""

    override fun getLayoutId(): Int {
        return R.layout.activity_mine_info_setting
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Pan mode shifts the window instead of resizing it when the keyboard opens for the
        // nickname field.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        super.onCreate(savedInstanceState)

        findViewById<ImageView>(R.id.close_icon).setOnClickListener {
            KeyBoardUtils.closeKeybord(findViewById<EditText>(R.id.edit_nickname_input), this)
            finish()
        }
        findViewById<TextView>(R.id.version_text).setText("V" + PackageUtil.getVersionName(this))

        findViewById<ImageView>(R.id.more_icon).setOnClickListener(MoreIconClickListener(this))

        // A missing user gives an empty field here, but the later !! reads in this method still
        // need a logged-in user.
        findViewById<EditText>(R.id.edit_nickname_input).setText(SpannableStringBuilder(getCurrentUser()?.nickName ?: ""))

        // Puts the caret after the existing nickname so typing appends.
        findViewById<EditText>(R.id.edit_nickname_input).setSelection(findViewById<EditText>(R.id.edit_nickname_input).text.length)
        setNicknameLengthText()
        // The filter is added after setText, so an existing nickname longer than 20 characters is
        // kept and the counter can read, for example, 23/20.
        findViewById<EditText>(R.id.edit_nickname_input).filters = arrayOf<InputFilter>(InputFilter.LengthFilter(20))
        findViewById<EditText>(R.id.edit_nickname_input).addTextChangedListener(object : TextWatcherAdapter(){
            override fun afterTextChanged(p0: Editable) {
                super.afterTextChanged(p0)
                setNicknameLengthText()
            }
        })

        mNickname = getCurrentUser()!!.nickName
        mAvatarUrl = getCurrentUser()!!.avatarUrl
        loadAvatar(mAvatarUrl)
        findViewById<ImageView>(R.id.avatar_image).setOnClickListener {
            // Request code 20001 is the one onActivityResult checks for the picked image.
            launchAlbumForImage(this as FragmentActivity, 20001, 1, 1)
        }

        // With mSex still -1 neither branch restyles the icons, but the two click listeners are
        // attached, so the user can pick a sex before the header arrives.
        setSex(mSex)

        // The age config request is nested inside this response so selectedAge already holds the
        // server value when the adapter is built.
        mRxManager.add(UserService.getInstance().getHomepagehead(getCurrentUser()!!.uid).subscribe(object : BaseResponseSubscriber<UserMainHeaderBean>(){
            override fun responseOnNext(t: UserMainHeaderBean) {
                mSex = t.userExtInfoVO.sex
                mAgeRegionCode = t.userExtInfoVO.ageRegionCode
                setSex(t.userExtInfoVO.sex)

                mRxManager.add(CommonService.getInstance().loadCommonDataConfig("user_age").subscribe(object: BaseResponseSubscriber<List<CommonDataConfig>>(){
                    override fun responseOnNext(t: List<CommonDataConfig>) {
                        // The adapter highlights whichever item's itemId equals selectedAge, so a
                        // code of -1 highlights nothing.
                        val adapter = AgeAdapter(R.layout.layout_item_age, t.toMutableList())
                        adapter.selectedAge = mAgeRegionCode
                        findViewById<RecyclerView>(R.id.age_list).adapter = adapter
                        findViewById<RecyclerView>(R.id.age_list).addItemDecoration(AgeItemItemDecoration(CommonUtil.dip2px(this@MineInfoSettingActivity, 6f)))
                        findViewById<RecyclerView>(R.id.age_list).layoutManager = GridLayoutManager(this@MineInfoSettingActivity, 3)
                        // Changing the selection redraws every item so the old highlight is
                        // cleared along with setting the new one.
                        adapter.setOnItemClickListener { baseQuickAdapter, view, position ->
                            val bean = adapter.getItem(position)!!
                            mAgeRegionCode = bean.itemId
                            adapter.selectedAge = mAgeRegionCode
                            adapter.notifyDataSetChanged()
                        }
                    }
                }))
            }
        }))

        val protocolText: CharSequence = resources.getString(R.string.app_user_protocol)
        val span = SpannableString(protocolText)
        val underlineSpan = UnderlineSpan()
        // The underline spans the whole protocol string, from 0 to its length.
        span.setSpan(underlineSpan, 0, resources.getString(R.string.app_user_protocol).length, 0)
        findViewById<TextView>(R.id.protocol_text).setText(span)

        findViewById<TextView>(R.id.logout_button).setOnClickListener {
            // Only the positive button logs out; the negative button has an empty handler and just
            // closes the dialog.
            val dialog = AlertDialog.Builder(this)
                    .setTitle("退出？")
                    .setCancelable(true)
                    .setNegativeButton("取消") { di, i -> }
                    .setPositiveButton("退出", { di, i ->
                        di.dismiss()
                        doLogout()
                    })
                    .create()
            dialog.show()
        }

        findViewById<TextView>(R.id.protocol_text).setOnClickListener {
            CommonWebViewActivity.launchActivity(this@MineInfoSettingActivity, "", PROTOCOL_ADDR)
        }

        val userProtocolText: CharSequence = resources.getString(R.string.user_protocol)
        val userProtocolSpan = SpannableString(userProtocolText)
        val userProtocolUnderlineSpan = UnderlineSpan()
        userProtocolSpan.setSpan(userProtocolUnderlineSpan, 0, resources.getString(R.string.user_protocol).length, 0)
        findViewById<TextView>(R.id.protocol_user_text).setText(userProtocolSpan)

        findViewById<TextView>(R.id.protocol_user_text).setOnClickListener {
            CommonWebViewActivity.launchActivity(this@MineInfoSettingActivity, "", PROTOCOL_ADDR_USER)
        }

        // Read once here, so toggling the fake-account flag from the debug menu does not change
        // this label until the activity is created again.
        val isFakeAccount = PrefUtils.getBoolean(this, "IS_FAKE_ACCOUNT", false)
        findViewById<TextView>(R.id.fake_account_text).visibility = if (isFakeAccount) (View.VISIBLE) else (View.GONE)

        // Tapping the version text clickCount times within duration opens the debug window
        findViewById<TextView>(R.id.version_text).setOnClickListener {
            // Shifts every stored time one slot toward index 0, dropping the oldest tap.
            System.arraycopy(hits, 1, hits, 0, hits.size - 1)
            hits[hits.size - 1] = SystemClock.uptimeMillis()
            // Example: ten taps within 1.5 s leave hits[0] at the first of them, 1500 ms before
            // now, which is within 2000 ms, so it passes; the array is then zeroed so the next
            // trigger needs ten fresh taps.
            if (hits[0] >= SystemClock.uptimeMillis() - duration) {
                hits = LongArray(clickCount)

                if (mDebugAvailable) {
                    showDebugWindow()
                }
            }
        }

        // Availability is asked per device, using the id from MidUtils.getUniqueID.
        mRxManager.add(RequestService.getInstance().debugModeAvailable(MidUtils.getUniqueID(this)).subscribe(object : BaseResponseSubscriber<Boolean>() {
            override fun responseOnNext(t: Boolean) {
                mDebugAvailable = t
            }
        }))
    }

    /**
     * Builds the option labels from the current prefs and user, then identifies the tapped option
     * by string equality against those same labels, so every label must be distinct and the toggle
     * states are the ones captured when the list was built.
     */
    private fun showDebugWindow() {
        val uid = getCurrentUser()?.uid
        // String concatenation turns a null uid into the text "null", so the label still builds
        // without a user.
        val uidOption = "uid：" + uid
        val mid = MidUtils.getUniqueID(this)
        val midOption = "mid：" + mid
        val phone = getCurrentUser()?.phoneNumber
        val phoneOption = "phone：" + phone

        val isFakeAccount = PrefUtils.getBoolean(this, "IS_FAKE_ACCOUNT", false)
        val fakeAccountOption: String = if (isFakeAccount) {
            "还原账号"
        } else {
            "创建虚拟账号"
        }

        val recommendDebugMode = PrefUtils.getBoolean(this, "RECOMMEND_DEBUG_MODE", false)
        val recommendDebugModeOption = if (recommendDebugMode) {
            "隐藏推荐参数"
        }else {
            "显示推荐参数"
        }

        val wechatShareDevMode = PrefUtils.getBoolean(this, "wechatShareDevMode", false)
        val shareDevModeOption = if (wechatShareDevMode) {
            "关闭分享开发版小程序"
        } else {
            "打开分享开发版小程序"
        }

        // The first and last entries match no branch of the handler below, so tapping them only
        // closes the list.
        val xPopupOption = arrayOf("生产环境", uidOption, midOption, phoneOption, fakeAccountOption, "清除绑定的手机号", recommendDebugModeOption, shareDevModeOption, "取消")

        XPopup.Builder(this)
                .isDarkTheme(true) //深色
                .hasShadowBg(true)
                .dismissOnTouchOutside(false)
                .asCenterList("", xPopupOption) { _, option ->
                    if (option == uidOption || option == midOption || option == phoneOption) {
                        Utils.copyText(this@MineInfoSettingActivity, option)
                    } else if (option == "创建虚拟账号" || option == "还原账号") {
                        val title: String
                        if (option == "创建虚拟账号") {
                            title = "你确定要进入虚拟账号？"
                        } else {
                            title = "你确定要还原账号？"
                        }
                        val dialog = AlertDialog.Builder(this@MineInfoSettingActivity)
                                .setTitle(title)
                                .setCancelable(true)
                                .setNegativeButton("取消") { di, i -> }
                                .setPositiveButton("确定", { di, i ->
                                    PrefUtils.putBoolean(this@MineInfoSettingActivity, "IS_FAKE_ACCOUNT", option == "创建虚拟账号")
                                })
                                .create()
                        dialog.show()
                    } else if (option == "清除绑定的手机号") {
                        // Clears the number on the in-memory user first, then persists that user
                        // through UserDao.
                        getCurrentUser()?.phoneNumber = ""
                        UserDao.updateCurrentUser(getCurrentUser())
                    } else if (option == recommendDebugModeOption) {
                        // The toast wording comes from the old state, while the saved value and
                        // the posted event both carry the negated state, so listeners see the new
                        // mode.
                        val isOpen = if (recommendDebugMode) ("已关闭") else ("已打开")
                        ToastUtil.showToast("${isOpen}推荐参数")
                        PrefUtils.putBoolean(this@MineInfoSettingActivity, "RECOMMEND_DEBUG_MODE", !recommendDebugMode)
                        EventBus.getDefault().post(RecommendDebugModeEvent(!recommendDebugMode))
                    } else if (option == shareDevModeOption) {
                        // Same pattern as the recommend toggle: message from the old value, pref
                        // saved as its negation.
                        val isOpen = if (wechatShareDevMode) ("已关闭") else ("已打开")
                        ToastUtil.showToast("${isOpen}分享小程序开发版")
                        PrefUtils.putBoolean(this@MineInfoSettingActivity, "wechatShareDevMode", !wechatShareDevMode)
                    }
                }
                .show()
    }

    /**
     * Grid adapter for age options; selectedAge defaults to 0 and is overwritten with
     * mAgeRegionCode before the adapter is attached.
     */
    class AgeAdapter(layoutResId: Int, data: MutableList<CommonDataConfig>):
            BaseQuickAdapter<CommonDataConfig, BaseViewHolder>(layoutResId, data), LoadMoreModule {

        var selectedAge = 0

        /**
         * Each bind picks the selected or normal text colour and background by comparing
         * selectedAge with the item's itemId.
         */
        override fun convert(helper: BaseViewHolder, item: CommonDataConfig) {
            helper.setText(R.id.age_text, item.nameZhCn)
            if (selectedAge == item.itemId) {
                helper.setTextColor(R.id.age_text, ContextCompat.getColor(this.context, R.color.white))
                helper.getView<TextView>(R.id.age_text).setBackgroundResource(R.drawable.background_age_selected)
            }else {
                helper.setTextColor(R.id.age_text, ContextCompat.getColor(this.context, R.color.c666666))
                helper.getView<TextView>(R.id.age_text).setBackgroundResource(R.drawable.background_age_normal)
            }
        }
    }

    /**
     * Spacing for the three-column age grid: column 0 gets a right margin, column 1 both sides,
     * column 2 a left margin, so outer edges get none and each inner gap is two margins, for
     * example 2 × 6 dp.
     */
    class AgeItemItemDecoration(var margin: Int): RecyclerView.ItemDecoration(){
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            super.getItemOffsets(outRect, view, parent, state)
            // The cast holds only while the list uses a GridLayoutManager, which onCreate sets.
            val lp = view.layoutParams as GridLayoutManager.LayoutParams
            val column = lp.spanIndex
            if (column == 0) {
                outRect.right = margin
            }else if (column == 1) {
                outRect.left = margin
                outRect.right = margin
            }else if(column == 2){
                outRect.left = margin
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Any other request code or a cancelled pick is ignored.
        if (requestCode == 20001 && resultCode == Activity.RESULT_OK) {
            val mSelected = Matisse.obtainResult(data)
            // Only the first selected image is used.
            if (mSelected.isNotEmpty()) {
                // The resolved path can be null; startUpload turns null or empty into a failure
                // toast.
                val filePath = PathUtils.getPath(this@MineInfoSettingActivity, mSelected[0])
                startUpload(filePath)
            }
        }
    }

    private fun startUpload(uploadFilePath: String?) {
        if (uploadFilePath.isNullOrEmpty()) {
            ToastUtil.showToast("操作失败，请重试～")
            return
        }

        // The loading dialog is shown before the token request, so it covers the whole token and
        // upload sequence.
        showLoadingDialog(true)

        mRxManager.add(RequestService.getInstance().getStsToken().subscribe(object : BaseResponseSubscriber<OssStsToken>() {
            override fun responseOnNext(ossToken: OssStsToken) {
                // The token supplies both the bucket and the object key used for the put request.
                realUpload(ossToken, uploadFilePath)
            }
        }))
    }

    fun doLogout() {
        logout()

        // With either login test flag on, the user is sent to MainActivity in a new task with the
        // backMainActivity extra; otherwise this screen just closes.
        if (isNewLoginType() || isNewTabLogin()) {
            val intent = Intent(this, MainActivity::class.java)
            intent.putExtra("backMainActivity", true)
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        } else {
            finish()
        }
    }

    private fun realUpload(ossToken: OssStsToken, uploadFilePath: String) {

        val put = PutObjectRequest(ossToken.bucket, ossToken.fileName, uploadFilePath)
        // The put request runs on a plain new thread that RealUploadTask drives, not on the Rx
        // chain.
        Thread(RealUploadTask(this, ossToken, put, uploadFilePath)).start()
    }

    /**
     * Only 1 and 2 restyle the icons and text; any other value leaves them as they are. Each call
     * reattaches both click listeners, and each listener stores the choice in mSex and calls this
     * method again to restyle.
     */
    fun setSex(sex: Int) {
        if (sex == 1) {
            findViewById<ImageView>(R.id.sex_man_icon).setImageResource(R.mipmap.icon_man_do)
            findViewById<ImageView>(R.id.sex_woman_icon).setImageResource(R.mipmap.icon_woman)
            findViewById<TextView>(R.id.sex_man_text).setTextColor(ContextCompat.getColor(this, R.color.man_text_color))
            findViewById<TextView>(R.id.sex_woman_text).setTextColor(ContextCompat.getColor(this, R.color.c_cccccc))
        } else if (sex == 2) {
            findViewById<ImageView>(R.id.sex_man_icon).setImageResource(R.mipmap.icon_man)
            findViewById<ImageView>(R.id.sex_woman_icon).setImageResource(R.mipmap.icon_woman_do)
            findViewById<TextView>(R.id.sex_man_text).setTextColor(ContextCompat.getColor(this, R.color.c_cccccc))
            findViewById<TextView>(R.id.sex_woman_text).setTextColor(ContextCompat.getColor(this, R.color.woman_text_color))
        }

        findViewById<LinearLayout>(R.id.sex_man_layout).setOnClickListener {
            mSex = 1
            setSex(mSex)
        }

        findViewById<LinearLayout>(R.id.sex_woman_layout).setOnClickListener {
            mSex = 2
            setSex(mSex)
        }
    }

    private fun setNicknameLengthText() {
        val length = findViewById<EditText>(R.id.edit_nickname_input).text.length
        // Shows the current character count against the 20-character limit.
        findViewById<TextView>(R.id.edit_nickname_length_text).setText("$length/20")
    }

    fun loadAvatar(avatarUrl: String?) {
        // A null URL skips loading and leaves whatever the view already shows.
        if (avatarUrl != null) {
            ImageLoader.with(this)
                    .asCircle()
                    .placeHolder(R.mipmap.pic_personage)
                    .url(avatarUrl)
                    .into(findViewById<ImageView>(R.id.avatar_image))
        }
    }

    /**
     * Runs on every stop, including when the album picker covers this screen, so edits can be sent
     * before the user leaves; without a logged-in user nothing is sent.
     */
    override fun onStop() {
        if (null == getCurrentUser()) {
            super.onStop()
            return
        }

        if (mSex >= 0 && mAgeRegionCode >= 0) {
            // Sex and age are sent on each stop where both are known, whether or not they changed.
            favoriteRxManager.add(UserService.getInstance().saveExtInfo(mSex, mAgeRegionCode).subscribe(object : BaseResponseSubscriber<String>() {
                override fun responseOnNext(t: String?) {

                }
            }))
        }

        // An empty field falls back to the stored nickname, so clearing the field never blanks the
        // name.
        val nickName = if (TextUtils.isEmpty(findViewById<EditText>(R.id.edit_nickname_input).text)) (getCurrentUser()!!.nickName) else (findViewById<EditText>(R.id.edit_nickname_input).text.toString())
        // An empty mAvatarUrl falls back to the stored avatar URL.
        val avatarUrl = if (TextUtils.isEmpty(mAvatarUrl)) (getCurrentUser()!!.avatarUrl) else (mAvatarUrl)

        // When neither value differs from the stored user the avatar and nickname update is
        // skipped.
        if (nickName == getCurrentUser()!!.nickName && avatarUrl == getCurrentUser()!!.avatarUrl) {
            super.onStop()
            return
        }

        // These requests go to favoriteRxManager, not the activity's mRxManager.
        favoriteRxManager.add(UserService.getInstance().updateAvatarNick(nickName, avatarUrl).subscribe(object : BaseResponseSubscriber<String>() {
            override fun responseOnNext(t: String?) {
                //头像修改
                favoriteRxManager.add(UserService.getInstance().getHomepagehead(getCurrentUser()?.uid ?: 0).subscribe(object : BaseResponseSubscriber<UserMainHeaderBean>(){
                    override fun responseOnNext(t: UserMainHeaderBean) {
                        getCurrentUser()?.nickName =  t.nickName
                        getCurrentUser()?.avatarUrl = t.avatarUrl
                        UserDao.updateCurrentUser(getCurrentUser())
                        // Persists the refreshed user, then posts AvatarNickUpdateEvent for other
                        // screens.
                        EventBus.getDefault().post(AvatarNickUpdateEvent())
                    }
                }))

            }
        }))

        super.onStop()
    }
}
