// Stand-in for JPush's message receiver: turns a push broadcast into a CustomMessage for onMessage.
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.JPushInterface;

/**
 * Unlike JPush's receiver, this stub sends every broadcast to onMessage without checking its
 * action.
 */
public abstract class JPushMessageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        CustomMessage customMessage = new CustomMessage();
        customMessage.message = intent.getStringExtra(JPushInterface.EXTRA_MESSAGE);
        customMessage.extra = intent.getStringExtra(JPushInterface.EXTRA_EXTRA);
        onMessage(context, customMessage);
    }

    public void onMessage(Context context, CustomMessage customMessage) {
    }
}
