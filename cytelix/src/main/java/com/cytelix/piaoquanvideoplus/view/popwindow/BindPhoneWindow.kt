/*
 * Shows a centered popup asking the user to bind a phone number, with a tappable protocol link in
 * its message. onCreate gets the shared PhoneNumberAuthHelper, installs the real token listener,
 * checks once whether one-tap verification is available and, if it is, preloads the auth page.
 * Pressing confirm calls buildAuthDialog to configure the auth page and then requests a login
 * token. The token listener exchanges the token through UserService.getMobile, saves the number on
 * currentUser and fires bindPhoneCallBack. Token failure, an unexpected result code, a getMobile
 * error or an unavailable environment instead open BindPhoneActivity and dismiss the popup.
 */
package com.cytelix.piaoquanvideoplus.view.popwindow

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.lxj.xpopup.core.CenterPopupView
import com.mobile.auth.gatewayauth.AuthRegisterXmlConfig
import com.mobile.auth.gatewayauth.AuthUIConfig
import com.mobile.auth.gatewayauth.AuthUIControlClickListener
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import com.mobile.auth.gatewayauth.PreLoginResultListener
import com.mobile.auth.gatewayauth.TokenResultListener
import com.mobile.auth.gatewayauth.model.TokenRet
import com.mobile.auth.gatewayauth.ui.AbstractPnsViewDelegate
import com.cytelix.piaoquanvideoplus.App
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.activity.CommonWebViewActivity
import com.cytelix.piaoquanvideoplus.activity.user.BindPhoneActivity
import com.cytelix.piaoquanvideoplus.api.UserService
import com.cytelix.piaoquanvideoplus.common.PROTOCOL_ADDR_USER
import com.cytelix.piaoquanvideoplus.database.dao.UserDao
import com.cytelix.piaoquanvideoplus.http.BaseResponseSubscriber
import com.cytelix.piaoquanvideoplus.http.RxManager
import com.cytelix.piaoquanvideoplus.util.ToastUtil
import com.cytelix.piaoquanvideoplus.util.bindPhoneCallBack
import com.cytelix.piaoquanvideoplus.util.currentUser
import com.shuyu.gsyvideoplayer.utils.CommonUtil
import org.jetbrains.anko.runOnUiThread

class BindPhoneWindow(context: Context) : CenterPopupView(context) {

    private val SERVICE_TYPE_AUTH = 1
    private val SERVICE_TYPE_LOGIN = 2

    /**
     * Assigned in onCreate and null before that, so every use goes through a safe call; the token
     * listener, the confirm click, buildAuthDialog and onDismiss all share this instance.
     */
    var alicomAuthHelper: PhoneNumberAuthHelper? = null

    override fun onCreate() {
        Log.e("bindPhone", "onCreate window = ${this}")
        // The message is "应", then the protocol string, then a trailing sentence; the single
        // leading character sits at index 0, so the spans start at 1, e.g. a 6-character protocol
        // string gets a clickable span over indexes 1 to 7 exclusive, which is all six characters.
        val ssb = SpannableStringBuilder()
        ssb.append("应")
        ssb.append(context.getString(R.string.comment_protocol))
        ssb.setSpan(
            ForegroundColorSpan(ContextCompat.getColor(context, R.color.c_07C160)), 1,
            context.getString(R.string.comment_protocol).length,
            SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // Opens the protocol page in CommonWebViewActivity with an empty title; updateDrawState
        // keeps the link green and drops the default underline.
        ssb.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                CommonWebViewActivity.launchActivity(
                    context,
                    "",
                    "http://www.cac.gov.cn/2017-08/25/c_1121541842.htm"
                )
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.color = ContextCompat.getColor(context, R.color.c_07C160)
                ds.isUnderlineText = false
            }
        }, 1, context.getString(R.string.comment_protocol).length + 1, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE)
        // Appended after the spans are set, and SPAN_EXCLUSIVE_EXCLUSIVE keeps the spans from
        // growing over this trailing text.
        ssb.append("，发言评论和上传需绑定手机号")
        // A transparent highlight hides the tap flash, and LinkMovementMethod is what lets the
        // ClickableSpan receive taps at all.
        findViewById<TextView>(R.id.bind_phone_content).highlightColor = ContextCompat.getColor(context, android.R.color.transparent)
        findViewById<TextView>(R.id.bind_phone_content).movementMethod = LinkMovementMethod.getInstance()
        findViewById<TextView>(R.id.bind_phone_content).text = ssb
        findViewById<TextView>(R.id.bind_phone_cancel).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                Log.e("bindPhone", "cancel window = ${this@BindPhoneWindow}")
                dismiss()
            }
        })

        // Each callback posts to the UI thread before touching the helper's page, starting
        // activities or dismissing the popup.
        val mTokenResultListener = object : TokenResultListener {
            override fun onTokenFailed(ret: String?) {
                Log.e("bindPhone", "onTokenFailed = ${ret}")
                // On failure the loading indicator and auth page are closed first, then the manual
                // BindPhoneActivity takes over.
                context.runOnUiThread {
                    alicomAuthHelper?.hideLoginLoading()
                    alicomAuthHelper?.quitLoginPage()
                    context.startActivity(Intent(context,BindPhoneActivity::class.java))
                    dismiss()
                }
            }

            override fun onTokenSuccess(ret: String?) {
                context.runOnUiThread {
                    Log.e("bindPhone", "onTokenSuccess = ${ret} , ${Thread.currentThread().name}")
                    Log.e("bindPhone", "onTokenSuccess window = ${this@BindPhoneWindow}")
                    var tokenRet: TokenRet? = null
                    try {
                        // If parsing throws, tokenRet stays null and the callback does nothing
                        // further.
                        tokenRet = JSON.parseObject(ret, TokenRet::class.java)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    // A null result or code "600001" is ignored here; "600000" goes on to fetch
                    // the number, and any other code falls back to manual binding.
                    if (tokenRet != null && tokenRet!!.code != "600001") {
                        when (tokenRet!!.code) {
                            "600000" -> {
                                val token = tokenRet!!.token
                                // The token is sent to the server, which returns the phone number;
                                // the subscription is registered with a new RxManager.
                                RxManager().add(
                                    UserService.getInstance().getMobile(token)
                                        .subscribe(object : BaseResponseSubscriber<String>() {
                                            // Stores the number on currentUser, persists it, then
                                            // runs bindPhoneCallBack once and resets it to an
                                            // empty lambda so a later bind does not run it again.
                                            override fun responseOnNext(t: String) {
                                                dismiss()
                                                val user = currentUser
                                                user?.phoneNumber = t
                                                UserDao.updateCurrentUser(currentUser)
                                                ToastUtil.showToast("手机号绑定成功")
                                                bindPhoneCallBack.invoke()
                                                bindPhoneCallBack = {}
                                            }

                                            // Falls back to manual binding and shows the network
                                            // error toast.
                                            override fun responseOnError(t: String) {
                                                super.responseOnError(t)
                                                dismiss()
                                                context.startActivity(Intent(context,BindPhoneActivity::class.java))
                                                ToastUtil.showToast(context.getString(R.string.error_network))
                                            }

                                            // Also closes the auth page and loading indicator, so
                                            // dismiss may run more than once in one flow.
                                            override fun requestComplete() {
                                                super.requestComplete()
                                                alicomAuthHelper?.hideLoginLoading()
                                                alicomAuthHelper?.quitLoginPage()
                                                dismiss()
                                            }
                                        })
                                )
                            }

                            else -> {
                                // Any result code other than "600000" shows the network error
                                // toast, closes the auth page and opens manual binding.
                                ToastUtil.showToast(context.getString(R.string.error_network))
                                alicomAuthHelper?.hideLoginLoading()
                                alicomAuthHelper?.quitLoginPage()
                                context.startActivity(Intent(context,BindPhoneActivity::class.java))
                                dismiss()
                            }
                        }
                    }
                }
            }
        }
        // Initial listener; the real one is set through setAuthListener below
        alicomAuthHelper = PhoneNumberAuthHelper.getInstance(
            context,
            object : TokenResultListener {
                override fun onTokenSuccess(ret: String?) {
                }

                override fun onTokenFailed(ret: String?) {
                }
            }
        )
        // setAuthListener replaces the empty listener passed to getInstance. envCheckResult is
        // computed once here and captured by the confirm click, so availability is not checked
        // again when the button is pressed.
        alicomAuthHelper?.apply {
            setAuthListener(mTokenResultListener)
            setLoggerEnable(false)
            setAuthSDKInfo("AUTH_SDK_INFO_PLACEHOLDER")
            val envCheckResult = checkEnvAvailable()
            if (envCheckResult){
                // Preloads the auth page with a 5000 timeout; the outcome is only logged, and
                // confirm works whether or not preloading succeeded.
                accelerateLoginPage(5000, object : PreLoginResultListener {
                    override fun onTokenSuccess(s: String?) {
                        Log.e("bindPhone", "PreLoginResultListener onTokenSuccess = ${s}")
                    }

                    override fun onTokenFailed(s: String?, s1: String?) {
                        Log.e("bindPhone", "PreLoginResultListener onTokenFailed = ${s}")
                    }
                })
            }
            // If the environment is available, the auth page is configured and a token is
            // requested from the Activity that scanForActivity finds behind the context; otherwise
            // manual binding opens directly.
            findViewById<TextView>(R.id.bind_phone_confirm).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    if (envCheckResult){
                        buildAuthDialog()
                        getLoginToken(CommonUtil.scanForActivity(context),5000)
                    } else {
                        context.startActivity(Intent(context,BindPhoneActivity::class.java))
                        dismiss()
                    }
                }
            })
            // Only code "700001" is acted on: it closes the auth page and switches to manual
            // binding, while every other code is only logged. The lambda's context parameter
            // shadows the popup's, so the popup's context is used to start the activity.
            setUIClickListener(object :AuthUIControlClickListener {
                override fun onClick(code: String?, context: Context?, jsonObj: JSONObject?) {
                    Log.e("bindPhone", "OnUIControlClick:code=$code" + ", jsonObj=" + (jsonObj?.toJSONString() ?: ""))
                    if (code == "700001") {
                        alicomAuthHelper?.hideLoginLoading()
                        alicomAuthHelper?.quitLoginPage()
                        this@BindPhoneWindow.context.startActivity(Intent(context,BindPhoneActivity::class.java))
                        dismiss()
                    }
                }
            })
        }

    }

    override fun getImplLayoutId(): Int = R.layout.layout_window_bind_phone

    override fun onShow() {
        super.onShow()
        Log.e("bindPhone", "onShow window = ${this}")
    }

    /**
     * Removes previously registered XML and view configs before adding new ones, so pressing
     * confirm again does not stack duplicate action bars. The custom action bar's close button
     * only quits the auth page, and the popup stays open.
     */
    private fun buildAuthDialog() {
        alicomAuthHelper?.apply {
            removeAuthRegisterXmlConfig()
            removeAuthRegisterViewConfig()
            addAuthRegisterXmlConfig(
                AuthRegisterXmlConfig.Builder().setLayout(
                    R.layout.custom_port_dialog_action_bar,
                    object : AbstractPnsViewDelegate() {
                        override fun onViewCreated(view: View) {
                            findViewById(com.melrevo.qingquvideo.R.id.btn_close)
                                .setOnClickListener(object : View.OnClickListener {
                                    override fun onClick(v: View?) {
                                        quitLoginPage()
                                    }
                                })
                        }
                    }
                ).build()
            )
            // The dialog width is 85% of the screen width after px2dip, e.g. if px2dip returns
            // 360, the width becomes 306.
            setAuthUIConfig(
                AuthUIConfig.Builder().setAppPrivacyOne("《APP用户协议》", PROTOCOL_ADDR_USER)
                    .setWebNavColor(Color.BLACK)
                    .setWebViewStatusBarColor(Color.BLACK)
                    .setNumFieldOffsetY(20)
                    .setLogBtnOffsetY(80)
                    .setSwitchOffsetY(140)
                    .setLogBtnHeight(40)
                    .setLogBtnTextSize(15)
                    .setSwitchAccTextSize(14)
                    .setNavReturnHidden(true)
                    .setLogBtnText("本机号码一键绑定")
                    .setSwitchAccText("绑定其他手机号码")
                    .setLogBtnTextColor(ContextCompat.getColor(context, R.color.white))
                    .setPageBackgroundPath("dialog_page_background")
                    .setLogBtnBackgroundPath("login_button_background")
                    .setVendorPrivacyPrefix("《")
                    .setSloganHidden(true)
                    .setVendorPrivacySuffix("》")
                    .setDialogWidth((CommonUtil.px2dip(context, App.get().screenWidth) * 0.85f).toInt())
                    .setDialogHeight(320)
                    .setDialogBottom(false)
                    .setDialogAlpha(0.5f)
                    .setCheckboxHidden(true)
                    .setWebNavTextSize(0)
                    .setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                    .create()
            )
        }
    }

    /**
     * Closes any auth page or loading indicator still open, so the helper's page does not outlive
     * the popup.
     */
    override fun onDismiss() {
        super.onDismiss()
        alicomAuthHelper?.hideLoginLoading()
        alicomAuthHelper?.quitLoginPage()
    }

}
