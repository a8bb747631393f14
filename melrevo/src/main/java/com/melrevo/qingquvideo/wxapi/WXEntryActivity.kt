/*
 * onCreate and onNewIntent pass the intent to sWxApi, which calls back onReq or onResp. Only a
 * successful SendAuth response goes on to wxLogin. onReq, every other response and both outcomes
 * of wxLogin finish the activity. The login subscription is held in rxManager until onDestroy.
 */
package com.melrevo.qingquvideo.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.melrevo.qingquvideo.api.UserService
import com.melrevo.qingquvideo.common.currentUser
import com.melrevo.qingquvideo.common.sWxApi
import com.melrevo.qingquvideo.database.dao.UserDao
import com.melrevo.qingquvideo.database.model.UserModel
import com.melrevo.qingquvideo.event.user.LoginEvent
import com.melrevo.qingquvideo.http.BaseResponseSubscriber
import com.melrevo.qingquvideo.http.RxManager
import com.melrevo.qingquvideo.util.ToastUtil
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import org.greenrobot.eventbus.EventBus

/**
 * WeChat's callback screen: WeChat hands it the answer to a sign-in (login()) or a share. A sign-in's code is traded
 * for WeChat's token and user info, and those for this app's user (login/wx/app), which becomes the current user
 * (UserDao, [currentUser]) before LoginEvent is posted.
 */
class WXEntryActivity : Activity(), IWXAPIEventHandler {
    private val rxManager = RxManager()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // handleIntent returns false for an intent it cannot handle, and the screen then closes at
        // once.
        if (!sWxApi.handleIntent(intent, this)) finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent in step with the newest callback.
        setIntent(intent)
        sWxApi.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq?) {
        finish()
    }

    override fun onResp(resp: BaseResp?) {
        // Share responses, and sign-ins that were cancelled or failed, close the screen without
        // any call.
        if (resp is SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            wxLogin(resp.code)
        } else {
            finish()
        }
    }

    private fun wxLogin(code: String) {
        val userService = UserService.getInstance()
        // Three calls in a row. The code gives an access token and openid, and those give the
        // WeChat profile. The profile's unionid, openid, nickname and head image then go to the
        // app's login.
        rxManager.add(userService.getWXAccessTokenInfo(code)
                .flatMap { userService.getWXUserInfo(it.access_token, it.openid) }
                .flatMap { userService.login(it.unionid, it.openid, it.nickname, it.headimgurl) }
                .subscribe(object : BaseResponseSubscriber<UserModel>() {
                    override fun responseOnNext(t: UserModel) {
                        // The user is stored and set as currentUser before LoginEvent is posted,
                        // so subscribers that read currentUser see the new user.
                        UserDao.updateCurrentUser(t)
                        currentUser = t
                        EventBus.getDefault().post(LoginEvent())
                        finish()
                    }

                    override fun responseOnError(message: String?) {
                        ToastUtil.showToast("登录失败：$message")
                        finish()
                    }
                }))
    }

    override fun onDestroy() {
        super.onDestroy()
        // The subscription added in wxLogin is held by rxManager, which is cleared here when the
        // screen goes.
        rxManager.clear()
    }
}
