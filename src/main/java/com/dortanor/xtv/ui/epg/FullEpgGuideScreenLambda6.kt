package com.dortanor.xtv.ui.epg
