package com.cytabex.fastresult.session

import android.content.Context

/** The signed-in user's session, kept in SharedPreferences. */
class MySession(context: Context) {

    private val prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE)

    fun getSession_userid(): String? = prefs.getString("user_id", null)
}
