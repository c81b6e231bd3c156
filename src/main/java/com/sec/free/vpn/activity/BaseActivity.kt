package com.sec.free.vpn.activity

import androidx.appcompat.app.AppCompatActivity

/**
 * The AppCompatActivity the app's screens extend.
 */
open class BaseActivity : AppCompatActivity()
