package com.dormeren.vvmclient.android.ui.adapter;

import com.dormeren.vvmclient.android.storage.item.Greeting;

class GreetinglistAdapter$3
{
    /**
     * Holds one int per Greeting.Type constant; every entry starts at 0.
     */
    static final int[] $SwitchMap$com$dormeren$vvmclient$android$storage$item$Greeting$Type = new int[Greeting.Type.values().length];
}
