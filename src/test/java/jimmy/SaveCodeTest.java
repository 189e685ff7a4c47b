/*
 * Checks SaveCode on its own, without a phone. encode packs eight numbers into a record of
 * OFFSET_END bytes, and the constructor reads them back along with a record id and sets valid. A
 * record of any other length is refused, even one byte longer, and a score of 1234567 makes encode
 * return null.
 */
package jimmy;

import static org.junit.Assert.*;

import org.junit.Test;

public class SaveCodeTest {
	@Test
	public void aSaveCodeReadsBackWhatWasEncoded() {
		byte[] data = SaveCode.encode(2, 4, 123456, 7, 400, 150, 1, 14);
		assertEquals(SaveCode.OFFSET_END, data.length);
		SaveCode code = new SaveCode(data, 9);
		assertTrue(code.valid);
		assertEquals(2, code.savesLeft);
		assertEquals(4, code.lives);
		assertEquals(123456, code.points);
		assertEquals(7, code.items);
		assertEquals(400, code.spawnX);
		assertEquals(150, code.timeLeft);
		assertEquals(1, code.slot);
		assertEquals(14, code.level);
		assertEquals(9, code.recordId);
	}

	@Test
	public void aRecordOfTheWrongLengthIsRefused() {
		assertFalse(new SaveCode(new byte[20], 1).valid);
		assertFalse(new SaveCode("0".concat(new String(SaveCode.encode(2, 4, 1, 7, 400, 150, 1, 14))).getBytes(), 1).valid);
		assertNull(SaveCode.encode(2, 4, 1234567, 7, 400, 150, 1, 14));
	}
}
