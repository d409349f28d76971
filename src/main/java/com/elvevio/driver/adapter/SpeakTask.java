/*
 * A TimerTask that, when the timer fires, passes the stored message and context to XFUtil.speak,
 * and skips null or empty messages.
 */
package com.elvevio.driver.adapter;

import android.content.Context;
import android.text.TextUtils;

import com.elvevio.driver.xf.XFUtil;

import java.util.TimerTask;

public class SpeakTask extends TimerTask {



    private Context context;

    private String message;
    public SpeakTask(Context context ,String message){
        this.context = context;
        this.message = message;
    }


    public void run() {
        if (!TextUtils.isEmpty(message)) {
            XFUtil.speak(context, message);
        }
    }
}
