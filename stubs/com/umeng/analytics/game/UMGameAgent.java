/*
 * Stand-in for UMeng's game analytics agent (not served for this project): each called member
 * writes its call and arguments to the log under the tag "UMGameAgent".
 */
package com.umeng.analytics.game;

import android.content.Context;
import android.util.Log;

import java.util.List;

/**
 * Unlike UMeng's game agent, which reports these events to its analytics service, every method
 * here only writes a log line, and none keeps any state between calls.
 */
public class UMGameAgent {
    private static void record(String call) {
        Log.i("UMGameAgent", call);
    }

    public static void init(Context context) {
        record("init");
    }

    public static void onResume(Context context) {
        record("onResume");
    }

    public static void onPause(Context context) {
        record("onPause");
    }

    public static void onKillProcess(Context context) {
        record("onKillProcess");
    }

    public static void onPageStart(String pageName) {
        record("onPageStart " + pageName);
    }

    public static void onPageEnd(String pageName) {
        record("onPageEnd " + pageName);
    }

    public static void onEvent(String eventId, String label) {
        record("onEvent " + eventId + " " + label);
    }

    public static void onEvent(Context context, List<String> events, int value, String label) {
        record("onEvent " + events + " " + value + " " + label);
    }

    public static void startLevel(String level) {
        record("startLevel " + level);
    }

    public static void finishLevel(String level) {
        record("finishLevel " + level);
    }

    public static void failLevel(String level) {
        record("failLevel " + level);
    }

    public static void pay(double money, String item, int number, double price, int source) {
        record("pay " + money + " " + item + " " + number + " " + price + " " + source);
    }
}
