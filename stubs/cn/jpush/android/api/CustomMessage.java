// Stand-in for JPush's custom (pass-through) message: the text and its extra JSON.
package cn.jpush.android.api;

public class CustomMessage {
    public String message;
    public String extra;
}
