/*
 * Builds a six-character key for this device from several system properties plus a caller-supplied
 * number, then loads /game.odf through OdfFile and sets licensed only when the file's decoded
 * title equals that key. All the work happens in the constructor, so getLicenseKey, isLicensed and
 * getOwner only report stored results. getOwner reads the owner field of OdfFile, which holds a
 * value only after a successful load.
 */
package com.garvibex.miniengine.license;

// Descrambles an ODF file and checks if it is a valid license for this platform
public final class LicenseChecker {
	// Local stored license key
	private String licenseKey;

	// ODF file instance
	private OdfFile odfFile;

	// True if valid ODF, false otherwise
	private boolean licensed;

	public final String getLicenseKey() {
		return licenseKey;
	}

	public final boolean isLicensed() {
		return licensed;
	}

	public final String getOwner() {
		if (licensed) {
			return odfFile.owner;
		} else {
			return "Unknown";
		}
	}

	// Line shown when the check fails, with the key the player quotes
	public final String getMessage() {
		return "No licence for key " + licenseKey;
	}

	// Generate a key from a system property string
	private int hashProperty(String property, String substitute) {
		String value = null;

		// key is the sum of (character code + 4) over the value, times 8; for "ab" that is (101 +
		// 102) * 8 = 1624.
		int key = 0;

		// Get system property contents
		try {
			// A null or empty property, or any exception while reading it, falls back to
			// substitute, so value is never null when the summing loop runs.
			value = System.getProperty(property);
			if (value == null) {
				// Reading the property failed, fail back by key substition
				value = substitute;
			} else // Reading the property succeeded
			{
				// Check the property isn't blank
				if (value.length() == 0) {
					// Fail back to substitute
					value = substitute;
				}
			}
		} catch (Exception e) {
			// Something went wrong while reading, fail back to substitute
			value = substitute;
		}

		// Sum contents of property value
		for (int i = 0; i < value.length(); i++) {
			// Sum each character, but add some more to keep it going
			key += (value.charAt(i) + 4);
		}

		// Pump up the volume with some shifts
		key = (key * 8);

		// Return calculated key
		return key;
	}

	/**
	 * licensed stays false unless the resource loads and its title matches the key, so a different
	 * checkValue produces a different key and the same file then fails.
	 */
	public LicenseChecker(int checkValue) {
		String compareValue;
		int tempKey = 0;

		// Try and read platform ids
		tempKey += hashProperty("microedition.platform", "0a7236");

		// Try and read device model
		tempKey += hashProperty("device.model", "0a4f96");

		// Try and read Sony Ericsson phones IMEI
		tempKey += hashProperty("com.sonyericsson.imei", "ff3j9");

		// Try and read general phone IMEI
		tempKey += hashProperty("phone.imei", "abjfyeo");

		// Try and read Siemens phones IMEI
		tempKey += hashProperty("com.siemens.IMEI", "e21idfi");

		// Complicate stuff some more...
		tempKey += checkValue;

		// No negative numbers
		if (tempKey < 0) {
			tempKey = (0 - tempKey);
		}

		// Now finally convert to a string
		compareValue = tempKey + "";
		// length is taken before truncation, so the padding step below sees the original length
		// and runs only for keys shorter than six digits.
		int length = compareValue.length();

		// Truncate to 6 characters
		if (compareValue.length() > 6) {
			// If string was over 6 characters, truncate it to 6 characters
			compareValue = compareValue.substring(0, 6);
		}

		// Pad out to 6 characters
		if (length < 6) {
			// Short keys get descending digits starting at 9 appended: 1234 becomes 123498 and 7
			// becomes 798765.
			int numChar = 9;
			// String is smaller than 6 characters, pad it by 9 backwards
			for (int i = 0; i < 6 - length; i++) {
				compareValue += numChar;
				numChar--;
			}
		}

		// Store comparison key
		licenseKey = compareValue;

		// Create ODF instance to check
		odfFile = new OdfFile();

		// Try and load the license file
		if (odfFile.load("/game.odf")) {
			// Check for title match
			if (odfFile.getTitle().equals(licenseKey)) {
				// Valid license for this device
				licensed = true;
			}
		}
	}
}
