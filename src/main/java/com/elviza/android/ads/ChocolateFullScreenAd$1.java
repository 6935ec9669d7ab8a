package com.elviza.android.ads;
