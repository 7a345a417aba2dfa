package com.welvivel.app

import androidx.appcompat.app.AppCompatActivity

class HomeActivity : AppCompatActivity()
