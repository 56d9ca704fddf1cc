package com.dortanor.xtv.ui.sports
