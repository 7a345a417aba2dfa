package com.welvivel.app

import androidx.appcompat.app.AppCompatActivity

class SettingsActivity : AppCompatActivity()
