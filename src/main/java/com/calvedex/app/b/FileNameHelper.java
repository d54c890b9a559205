/*
 * Locale.US keeps the digits ASCII in every device locale.
 */
package com.calvedex.app.b;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileNameHelper {

	// 로그 파일 이름 끝부분: 오늘 날짜와 확장자, 예) 20261216.log
	public static String getSuffix() {
		return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()) + ".log";
	}
}
