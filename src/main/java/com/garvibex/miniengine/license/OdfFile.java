/*
 * Parses a small license resource made of a fixed header and three length-prefixed, checksummed
 * strings, keeping the first as title and the second as owner. Each string byte is stored one
 * below its character, so decoding adds 1. load returns true only when the header, the version and
 * all three checksums match. On any failure title and owner keep their earlier values.
 */
package com.garvibex.miniengine.license;

import java.io.InputStream;

// Reads and descrambles an ODF license file
public final class OdfFile {
	private String title = "";

	protected String owner = "";

	public final String getTitle() {
		return title;
	}

	/**
	 * Sums the character codes of line; for "AB" this gives 65 + 66 = 131, which load compares
	 * with a stored two-byte value.
	 */
	private int checksum(String line) {
		int num = 0;

		for (int i = 0; i < line.length(); i++) {
			num += line.charAt(i);
		}

		return num;
	}

	public final boolean load(String fileName) {
		byte bytebuffer[];
		boolean Result = false;

		// When the resource is absent, in is null, and the exception raised by read is caught, so
		// load returns false.
		InputStream in = getClass().getResourceAsStream(fileName);

		try {
			// Only the first 256 bytes are read, so all three strings and their headers must fit
			// in them; an index past the buffer throws and load returns false.
			bytebuffer = new byte[256];
			in.read(bytebuffer);
			in.close();

			String temp = "";
			int filepos = 0;

			if (bytebuffer[0] == 42 && bytebuffer[1] == 0
					&& bytebuffer[2] == 0 && bytebuffer[3] == 4) {
				if (bytebuffer[4] == 1 && bytebuffer[5] == 0) {
					filepos = filepos + 6;
					int LenA = bytebuffer[6] & 255;
					filepos++;
					// The checksum is stored low byte first: bytes 0x34, 0x12 give 0x34 + 0x12 *
					// 256 = 0x1234.
					int ChecksumA = (bytebuffer[7] & 255)
							+ ((bytebuffer[8] & 255) * 256);
					filepos = filepos + 2;
					temp = "";
					for (int x = 0; x < LenA; x++) {
						// Bytes are signed, so a stored 0x7F decodes to (char) 128, while 0xFF
						// decodes to (char) 0.
						temp = temp + "" + (char) (bytebuffer[filepos] + 1);
						filepos++;
					}

					if (checksum(temp) == ChecksumA) {
						int LenB = bytebuffer[filepos] & 255;
						filepos++;
						int ChecksumB = (bytebuffer[filepos] & 255)
								+ ((bytebuffer[filepos + 1] & 255) * 256);
						filepos = filepos + 2;

						String temp2 = "";
						for (int x = 0; x < LenB; x++) {
							temp2 = temp2 + "" + (char) (bytebuffer[filepos] + 1);
							filepos++;
						}

						if (checksum(temp2) == ChecksumB) {
							int LenC = bytebuffer[filepos] & 255;
							filepos++;
							int ChecksumC = (bytebuffer[filepos] & 255)
									+ ((bytebuffer[filepos + 1] & 255) * 256);
							filepos = filepos + 2;

							String temp3 = "";
							for (int x = 0; x < LenC; x++) {
								temp3 = temp3 + ""
										+ (char) (bytebuffer[filepos] + 1);
								filepos++;
							}

							// The third string must pass its checksum but is not kept.
							if (checksum(temp3) == ChecksumC) {
								title = temp;
								owner = temp2;
								Result = true;
							}
						}
					}
				}
			}
		} catch (Exception e) {

		}

		return Result;
	}
}
