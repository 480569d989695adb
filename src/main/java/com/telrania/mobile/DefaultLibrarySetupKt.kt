package com.telrania.mobile
