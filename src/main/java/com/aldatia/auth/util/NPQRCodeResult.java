package com.aldatia.auth.util;

/**
 * What a QR scan gave back. The empty result stands for a cancelled or failed scan.
 */
public class NPQRCodeResult {

	private final String contents;
	private final String formatName;
	private final byte[] rawBytes;
	/**
	 * Boxed, so a result can leave the orientation as null.
	 */
	private final Integer orientation;
	private final String errorCorrectionLevel;
	private final String barcodeImagePath;

	/**
	 * Every field null; getContents() then answers null, which marks the cancelled or failed scan.
	 */
	public NPQRCodeResult() {
		this(null, null, null, null, null, null);
	}

	public NPQRCodeResult(String contents, String formatName, byte[] rawBytes, Integer orientation,
			String errorCorrectionLevel, String barcodeImagePath) {
		this.contents = contents;
		this.formatName = formatName;
		this.rawBytes = rawBytes;
		this.orientation = orientation;
		this.errorCorrectionLevel = errorCorrectionLevel;
		this.barcodeImagePath = barcodeImagePath;
	}

	/** the scanned text, null for a cancelled scan */
	public String getContents() {
		return contents;
	}
}
