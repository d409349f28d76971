/*
 * Speaks text with the platform TextToSpeech engine, created lazily once and shared statically;
 * text given before the engine is ready is queued and spoken in order once it is.
 */
package com.elvevio.driver.xf;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import java.util.ArrayList;
import java.util.List;

/**
 * 语音播报，使用系统的TextToSpeech
 */
public class XFUtil {

	private static TextToSpeech textToSpeech;

	private static boolean ready = false;

	/** 引擎就绪之前要播报的内容 */
	private static final List<String> pending = new ArrayList<String>();

	/**
	 * 播报一段文字；引擎只创建一次，就绪之前的内容在就绪时播报
	 * @param context
	 * @param message
	 */
	public static synchronized void speak(Context context, String message) {
		if (ready) {
			textToSpeech.speak(message, TextToSpeech.QUEUE_ADD, null, null);
			return;
		}
		pending.add(message);
		if (textToSpeech == null) {
			textToSpeech = new TextToSpeech(context.getApplicationContext(), new TextToSpeech.OnInitListener() {
				@Override
				public void onInit(int status) {
					// Takes the same class lock as speak, so no message is added while the queue
					// is flushed or dropped.
					synchronized (XFUtil.class) {
						ready = status == TextToSpeech.SUCCESS;
						if (ready) {
							for (String text : pending) {
								textToSpeech.speak(text, TextToSpeech.QUEUE_ADD, null, null);
							}
						} else {
							// 初始化失败时下次播报再创建
							textToSpeech = null;
						}
						// Cleared in both cases, so text queued before a failed start is never
						// spoken.
						pending.clear();
					}
				}
			});
		}
	}
}
