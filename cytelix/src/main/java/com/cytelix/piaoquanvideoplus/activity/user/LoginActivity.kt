/*
 * Shows a login screen that lets the user call login only after agreeing to the software and user
 * protocols, tracked in the shared isAgreeProtocol flag that also decides the agree_icon image.
 * The activity is started through launchActivity, which writes four extras that onCreate reads
 * back to decide whether to finish after login, whether to show a toast, and how to lay out the
 * header for tab entry points. Tapping login either calls login with the page source at once or
 * first shows a consent dialog whose agree callback sets the flag and then logs in. Success
 * arrives as a LoginEvent on the EventBus, which runs and then clears the shared loginCallback.
 */
package com.cytelix.piaoquanvideoplus.activity.user

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.UnderlineSpan
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.activity.CommonWebViewActivity
import com.cytelix.piaoquanvideoplus.base.BaseActivity
import com.cytelix.piaoquanvideoplus.common.LoginEvent
import com.cytelix.piaoquanvideoplus.common.LogoutEvent
import com.cytelix.piaoquanvideoplus.common.PROTOCOL_ADDR
import com.cytelix.piaoquanvideoplus.common.PROTOCOL_ADDR_USER
import com.cytelix.piaoquanvideoplus.common.abtest.isNewLoginType
import com.cytelix.piaoquanvideoplus.util.agreeIconRes
import com.cytelix.piaoquanvideoplus.util.isAgreeProtocol
import com.cytelix.piaoquanvideoplus.util.login
import com.cytelix.piaoquanvideoplus.util.loginCallback
import com.cytelix.piaoquanvideoplus.util.PackageUtil
import com.cytelix.piaoquanvideoplus.util.ToastUtil
import com.cytelix.piaoquanvideoplus.view.CommonTipsDialog

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class LoginActivity : BaseActivity() {
    /**
     * Set from the "finishAfterLogin" extra in onCreate; this true default only applies when the
     * extra is absent, while launchActivity always writes the extra and defaults it to false.
     */
    private var mFinishAfterLogin = true  // 登录成功后调用finish
    /**
     * Passed to login; onCreate sets it from the "pageSource" extra and, for tab logins, appends
     * "_login", so "speedApp-mine" becomes "speedApp-mine_login".
     */
    var mPageSource: String = ""
    override fun getLayoutId(): Int {
        return R.layout.activity_login
    }

    override fun enableSwipeBack(): Boolean {
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // 透明状态栏
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
        // Registering here lets onLogin receive the LoginEvent produced after a login attempt;
        // onDestroy unregisters it so the bus does not keep delivering to a destroyed activity.
        EventBus.getDefault().register(this)

        mFinishAfterLogin = intent.getBooleanExtra("finishAfterLogin", true)

        findViewById<RelativeLayout>(R.id.login_button).setOnClickListener {
            // mPageSource is read when the button is tapped, so it already carries any "_login"
            // suffix added at the end of onCreate.
            if (isAgreeProtocol) {
                login(mPageSource)
            } else {
                // The agree lambda redraws the icon before logging in so the checkbox matches the
                // flag it just set; the disagree lambda does nothing, so the user stays on this
                // screen.
                showProtocolDialog(this, {
                    isAgreeProtocol = true
                    findViewById<ImageView>(R.id.agree_icon).setImageResource(agreeIconRes)
                    login(mPageSource)
                }, {}, true)
            }
        }

        findViewById<ImageView>(R.id.login_close_icon).setOnClickListener {
            finish()
        }
        val spannableString = SpannableString(getString(R.string.software_protocol))
        spannableString.setSpan(UnderlineSpan(), 0, getString(R.string.software_protocol).length, 0)
        findViewById<TextView>(R.id.protocol_text).text = spannableString
        findViewById<TextView>(R.id.protocol_text).setOnClickListener {
            CommonWebViewActivity.launchActivity(
                    this, "", PROTOCOL_ADDR
            )
        }
        val userSpannableString = SpannableString(getString(R.string.user_protocol))
        userSpannableString.setSpan(UnderlineSpan(), 0, getString(R.string.user_protocol).length, 0)
        findViewById<TextView>(R.id.user_protocol_text).text = userSpannableString
        findViewById<TextView>(R.id.user_protocol_text).setOnClickListener {
            CommonWebViewActivity.launchActivity(
                    this, "", PROTOCOL_ADDR_USER
            )
        }
        findViewById<ImageView>(R.id.agree_icon).setImageResource(agreeIconRes)
        // Tapping anywhere in the bottom row flips agreement and redraws the icon from
        // agreeIconRes, which follows the current flag.
        findViewById<LinearLayout>(R.id.login_bottom_protocol).setOnClickListener {
            isAgreeProtocol = !isAgreeProtocol
            findViewById<ImageView>(R.id.agree_icon).setImageResource(agreeIconRes)
        }

        findViewById<TextView>(R.id.app_base_info_text).visibility = View.VISIBLE
        findViewById<TextView>(R.id.app_base_info_text).text = "v" + PackageUtil.getVersionName(this)
        // launchActivity always puts a "toast" extra that defaults to an empty string, so this
        // check keeps that default from showing an empty toast.
        if (!TextUtils.isEmpty(intent.getStringExtra("toast"))) {
            ToastUtil.showToast(intent.getStringExtra("toast"))
        }
        // isNewLoginType picks one of two headers: the new one shows the background, app icon and
        // app name and hides the title; the other shows the default head image and the title.
        findViewById<View>(R.id.login_page_background).visibility = if (isNewLoginType()) View.VISIBLE else View.GONE
        findViewById<ImageView>(R.id.login_user_avatar).setImageResource(if (isNewLoginType()) R.mipmap.login_app_icon else R.mipmap.pic_head)
        findViewById<TextView>(R.id.login_app_name_text).visibility = if (isNewLoginType()) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.login_title_text).visibility = if (isNewLoginType()) View.GONE else View.VISIBLE

        val isTabLogin = intent.getBooleanExtra("isTabLogin", false)
        mPageSource = intent.getStringExtra("pageSource") ?: ""
        // These overrides run after the isNewLoginType settings, so they take precedence:
        // "speedApp-follow" replaces the header with the follow container, "speedApp-mine" hides
        // only the title, and any other source keeps the earlier layout.
        if (isTabLogin) {
            if (mPageSource == "speedApp-follow"){
                findViewById<LinearLayout>(R.id.login_follow_container).visibility = View.VISIBLE
                findViewById<TextView>(R.id.login_title_text).visibility = View.GONE
                findViewById<ImageView>(R.id.login_user_avatar).visibility = View.GONE
                findViewById<TextView>(R.id.login_app_name_text).visibility = View.GONE
            }else if(mPageSource == "speedApp-mine"){
                findViewById<TextView>(R.id.login_title_text).visibility = View.GONE
            }
            mPageSource += "_login"
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Delivered on the main thread. It invokes the shared loginCallback once and resets it to an
     * empty lambda so a later login does not run it again, then finishes only when
     * mFinishAfterLogin is true.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLogin(loginEvent: LoginEvent) {
        ToastUtil.showToast("登录成功")
        loginCallback.invoke()
        loginCallback = {}
        if (mFinishAfterLogin) {
            finish()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLogout(logoutEvent: LogoutEvent) {
    }

    /**
     * Builds the consent text from three pieces and uses their cumulative lengths as span offsets.
     * For example, if text has 60 characters and protocolStr has 6, the software protocol range is
     * 60 to 66, and the user protocol range starts after the one-character "和" at 67 and ends at
     * 67 plus the length of userStr. Passing cancelable as false blocks dismissal by back press or
     * outside touch.
     */
    fun showProtocolDialog(context: Context, agree: () -> Unit, dissAgree: () -> Unit, cancelable: Boolean = true) {
        val text = "感谢您选择" + context.getString(R.string.app_name) + "APP\n我们非常重视您的个人信息安全和隐私保护。依据最新法律要求，登录我们的产品前，请仔细阅读并同意"
        val protocolStr = context.getString(R.string.software_protocol)
        val userStr = context.getString(R.string.user_protocol)
        val text2 = "和$userStr，以便我们向您提供更优质的服务！\n\n我们承诺将尽全力保护您的个人信息及合法权益，再次感谢您的信任！"
        val spannableString = SpannableString("$text$protocolStr$text2")
        // Each protocol range gets a clickable span that opens its page plus a color span over the
        // same offsets; SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge outside the
        // span.
        spannableString.setSpan(
                object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        CommonWebViewActivity.launchActivity(context, "", PROTOCOL_ADDR)
                    }
                },
                text.length,
                (text + protocolStr).length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        spannableString.setSpan(
                ForegroundColorSpan(Color.parseColor("#08B706")),
                text.length,
                (text + protocolStr).length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        spannableString.setSpan(
                object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        CommonWebViewActivity.launchActivity(context, "", PROTOCOL_ADDR_USER)
                    }
                },
                (text + protocolStr + "和").length,
                (text + protocolStr + "和" + userStr).length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        spannableString.setSpan(
                ForegroundColorSpan(Color.parseColor("#08B706")),
                (text + protocolStr + "和").length,
                (text + protocolStr + "和" + userStr).length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        val dialog = CommonTipsDialog(context)
        dialog.setTitle("服务协议与隐私政策")
        dialog.setCancel("不同意") { dissAgree() }
        dialog.setConfirm("同意并登录") { agree() }
        dialog.show()
        dialog.setCancelTextColor("#999999")
        dialog.setContentSpannableString(spannableString)
        // Only the false case changes behavior; with true, the dialog keeps its default cancel
        // settings.
        if (!cancelable) {
            dialog.setCancelable(false)
            dialog.setCanceledOnTouchOutside(false)
        }
    }

    companion object {
        /**
         * Always writes all four extras. Because finishAfterLogin defaults to false here, a caller
         * that omits it leaves this screen open after a successful login.
         */
        fun launchActivity(
            context: Context,
            finishAfterLogin: Boolean = false,
            toast: String = "",
            isTabLogin: Boolean = false,
            pageSource: String = ""
        ) {
            val intent = Intent(context, LoginActivity::class.java).apply {

                putExtra("finishAfterLogin", finishAfterLogin)
                putExtra("toast", toast)
                putExtra("isTabLogin", isTabLogin)
                putExtra("pageSource", pageSource)
            }
            context.startActivity(intent)
        }
    }
}
