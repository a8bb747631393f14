package com.cytelix.piaoquanvideoplus.activity.user

import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.api.UserService
import com.cytelix.piaoquanvideoplus.database.dao.UserDao
import com.cytelix.piaoquanvideoplus.http.BaseResponseSubscriber
import com.cytelix.piaoquanvideoplus.http.RxManager
import com.cytelix.piaoquanvideoplus.util.ToastUtil
import com.cytelix.piaoquanvideoplus.util.bindPhoneCallBack
import com.cytelix.piaoquanvideoplus.util.currentUser

/**
 * Binds a phone number by SMS code (the way when one-tap binding is not available): asks for a
 * code for the number, checks the code, stores the number with the user and runs the pending
 * bindPhoneCallBack.
 */
class BindPhoneActivity : AppCompatActivity() {
    private val rxManager = RxManager()
    private var codeId = 0
    private var codePhone = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bind_phone)
        val phoneInput = findViewById<EditText>(R.id.bind_phone_number_input)
        val codeInput = findViewById<EditText>(R.id.bind_phone_code_input)
        findViewById<TextView>(R.id.bind_phone_back).setOnClickListener { finish() }
        findViewById<TextView>(R.id.bind_phone_send_code).setOnClickListener {
            val user = currentUser ?: return@setOnClickListener
            val sentPhone = phoneInput.text.toString().trim()
            rxManager.add(UserService.getInstance().sendIndetifyCode(user.uid, sentPhone)
                .subscribe(object : BaseResponseSubscriber<Int>() {
                    override fun responseOnNext(t: Int?) {
                        codeId = t ?: 0
                        codePhone = sentPhone
                        ToastUtil.showToast("验证码已发送")
                    }

                    override fun responseOnError(message: String?) {
                        ToastUtil.showToast(message ?: "")
                    }
                }))
        }
        findViewById<TextView>(R.id.bind_phone_submit).setOnClickListener {
            val user = currentUser ?: return@setOnClickListener
            val phone = codePhone
            rxManager.add(UserService.getInstance().checkIndetifyCode(user.uid, codeId, codeInput.text.toString().trim())
                .subscribe(object : BaseResponseSubscriber<String>() {
                    override fun responseOnNext(t: String?) {
                        user.phoneNumber = phone
                        UserDao.updateCurrentUser(user)
                        bindPhoneCallBack.invoke()
                        finish()
                    }

                    override fun responseOnError(message: String?) {
                        ToastUtil.showToast(message ?: "")
                    }
                }))
        }
    }

    override fun onDestroy() {
        rxManager.clear()
        super.onDestroy()
    }
}
