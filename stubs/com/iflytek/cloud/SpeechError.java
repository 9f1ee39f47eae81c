// Stand-in for iFlytek's speech SDK: a failed synthesis.
package com.iflytek.cloud;

public class SpeechError extends Exception {
}
