package com.nothingsecure

import android.content.SharedPreferences
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import unnamed.IdiomStore

class RegisterActivity : AppCompatActivity() {
    lateinit var pref: SharedPreferences
    lateinit var r_a_idioms: IdiomStore
    lateinit var storedHash: ByteArray

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        pref = getSharedPreferences("pref", MainActivity.MODE)
        r_a_idioms = IdiomStore(pref, 2)
        TODO("issue 3")
    }
}
