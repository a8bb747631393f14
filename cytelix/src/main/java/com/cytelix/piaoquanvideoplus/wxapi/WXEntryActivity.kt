package com.cytelix.piaoquanvideoplus.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.cytelix.piaoquanvideoplus.api.UserService
import com.cytelix.piaoquanvideoplus.bean.WXAccessTokenInfo
import com.cytelix.piaoquanvideoplus.bean.WXUserInfo
import com.cytelix.piaoquanvideoplus.common.LoginEvent
import com.cytelix.piaoquanvideoplus.common.sWxApi
import com.cytelix.piaoquanvideoplus.database.dao.UserDao
import com.cytelix.piaoquanvideoplus.database.model.UserModel
import com.cytelix.piaoquanvideoplus.http.BaseResponseSubscriber
import com.cytelix.piaoquanvideoplus.util.ToastUtil
import com.cytelix.piaoquanvideoplus.util.currentUser
import com.cytelix.piaoquanvideoplus.util.loginPageSource
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import org.greenrobot.eventbus.EventBus
import rx.Observer

/**
 * WeChat's answer comes here. A sign-in answer's code is traded for WeChat's token and user info, which log in at
 * the backend; the user it gives becomes the current user (stored as UserDao keeps it) and LoginEvent tells the
 * screens. Other answers (shares) just close the page.
 */
class WXEntryActivity : Activity(), IWXAPIEventHandler {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!sWxApi.handleIntent(intent, this)) finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        sWxApi.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq?) {
        finish()
    }

    override fun onResp(resp: BaseResp?) {
        if (resp !is SendAuth.Resp || resp.errCode != BaseResp.ErrCode.ERR_OK) {
            finish()
            return
        }
        UserService.getInstance().getWXAccessTokenInfo(resp.code).subscribe(object : WxObserver<WXAccessTokenInfo>() {
            override fun onNext(token: WXAccessTokenInfo) {
                UserService.getInstance().getWXUserInfo(token.access_token, token.openid).subscribe(object : WxObserver<WXUserInfo>() {
                    override fun onNext(info: WXUserInfo) = login(info)
                })
            }
        })
    }

    private fun login(info: WXUserInfo) {
        UserService.getInstance().login(loginPageSource, info.unionid, info.openid, info.nickname, info.headimgurl)
            .subscribe(object : BaseResponseSubscriber<UserModel>() {
                override fun responseOnNext(user: UserModel) {
                    currentUser = user
                    UserDao.updateCurrentUser(user)
                    EventBus.getDefault().post(LoginEvent())
                    finish()
                }

                override fun responseOnError(message: String?) {
                    super.responseOnError(message)
                    fail()
                }
            })
    }

    private fun fail() {
        ToastUtil.showToast("登录失败，请重试")
        finish()
    }

    private abstract inner class WxObserver<T> : Observer<T> {
        override fun onCompleted() = Unit

        override fun onError(e: Throwable) = fail()
    }
}
